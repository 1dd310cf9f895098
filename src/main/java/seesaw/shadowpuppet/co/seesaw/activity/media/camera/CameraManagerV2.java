/*
 * Drives a camera2 device for a preview-and-photo screen. When the shared Camera singleton reports
 * the device open, onCameraOpened builds one capture session that feeds both the preview texture
 * and a JPEG ImageReader, with sizes picked by chooseSize and the view fitted by
 * configureTransform. takePicture records rotation and mirroring in volatile fields before issuing
 * a still capture. The reader's listener then decodes and turns the JPEG on the background handler
 * thread and posts the bitmap, or a failure, to the UI thread. Closing a session releases the
 * reader, surface and thread that session captured, and clears shared fields only if they still
 * point to them.
 */
package seesaw.shadowpuppet.co.seesaw.activity.media.camera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.Arrays;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.utils.StringUtils;
import seesaw.shadowpuppet.co.seesaw.utils.objects.Size;
import seesaw.shadowpuppet.co.seesaw.views.CameraPreview;

/**
 * Manager for the android.hardware.camera2 API, driving a CameraV2 device. The stored camera ids
 * are the camera2 id strings. The preview and a JPEG ImageReader share one capture session; a
 * captured JPEG is decoded, turned upright (and mirrored for the front camera, like its preview)
 * and handed to the CaptureResultListener on the main thread.
 */
@SuppressLint("NewApi")
final class CameraManagerV2 extends CameraManager<String> {
    private static final String LOG_TAG = "CameraManagerV2";

    /**
     * Written on the background handler thread in onConfigured and onClosed and read on the UI
     * thread in takePicture and resetSession, hence volatile; null whenever no configured session
     * exists.
     */
    private volatile CameraCaptureSession mCaptureSession;
    /**
     * Reader of the current session only; each clear of it first checks identity, so a newer
     * session's reader is never dropped.
     */
    private ImageReader mImageReader;
    /**
     * Nulled by resetSession; onConfigured works from a local copy, so clearing this field does
     * not affect a session still being configured.
     */
    private CaptureRequest.Builder mPreviewRequestBuilder;

    /**
     * Rotation and mirroring worked out when the shot was requested, applied when its image
     * arrives on the background thread.
     */
    private volatile int mCaptureRotation;
    /**
     * True for the front camera; the mirror is applied after the rotation in getUprightBitmap.
     */
    private volatile boolean mCaptureMirrored;

    /**
     * Only passes its arguments to the base class; no camera is touched until openCamera runs.
     */
    protected CameraManagerV2(
            final Activity activity,
            final CameraPreview preview,
            final Camera.Callback callback,
            final CaptureResultListener captureResultListener) {

        super(activity, preview, callback, captureResultListener);
    }

    // -------------------- PRIVATE METHODS ---------------------------------
    private android.hardware.camera2.CameraManager getSystemCameraManager() {
        return (android.hardware.camera2.CameraManager) mActivity.getSystemService(Context.CAMERA_SERVICE);
    }

    /**
     * Turns an access error or unknown id into null, so every caller here checks for null before
     * reading a key.
     */
    private CameraCharacteristics getCameraCharacteristics(final String cameraId) {
        try {
            return getSystemCameraManager().getCameraCharacteristics(cameraId);
        } catch (CameraAccessException | IllegalArgumentException e) {
            Log.e(LOG_TAG, "Error reading camera characteristics");
            return null;
        }
    }

    /**
     * The opened camera2 device, or null before it is open and after it is closed.
     */
    private android.hardware.camera2.CameraDevice getCameraDevice() {
        // Expects the active device, when there is one, to be a CameraV2.
        CameraDevice device = Camera.getCamera().getCameraDevice();
        return device == null ? null : ((CameraV2) device).getCamera();
    }

    /**
     * Falls back to 0 when characteristics or the key are missing, which treats the sensor as
     * already upright.
     */
    private int getSensorOrientation() {
        CameraCharacteristics characteristics = getCameraCharacteristics(mCurrentCameraId);
        Integer orientation = characteristics == null
                ? null
                : characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        return orientation == null ? 0 : orientation;
    }

    /**
     * Maps the display's rotation constant to degrees; ROTATION_0 and any other value give 0.
     */
    private int getDisplayRotationDegrees() {
        switch (mActivity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }

    /**
     * Clockwise rotation that turns a sensor image upright for the current display rotation. The
     * front sensor turns the other way as seen from the user.
     */
    private int getImageRotation() {
        int sensorOrientation = getSensorOrientation();
        int displayRotation = getDisplayRotationDegrees();
        if (isFacingFront()) {
            // Example: front sensor 270 with display at 90 gives (270 + 90) % 360 = 0.
            return (sensorOrientation + displayRotation) % 360;
        }
        // Adding 360 keeps the result non-negative: back sensor 90 with display at 270 gives (90 -
        // 270 + 360) % 360 = 180; at display 90 it gives 0.
        return (sensorOrientation - displayRotation + 360) % 360;
    }

    /**
     * Largest size whose long side is at most maxLong and short side at most maxShort, preferring
     * the aspect ratio of aspectOf when given. Without a fitting size the smallest one is used.
     */
    private static android.util.Size chooseSize(
            final android.util.Size[] choices,
            final int maxLong,
            final int maxShort,
            final android.util.Size aspectOf) {

        // Example: choices 4032x3024, 1920x1080, 1440x1080 and 640x480 with limits 1920 and 1080
        // and a 4032x3024 aspect. The first is skipped, best becomes 1920x1080 and bestWithAspect
        // becomes 1440x1080, which is returned.
        android.util.Size bestWithAspect = null;
        android.util.Size best = null;
        android.util.Size smallest = null;
        for (android.util.Size size : choices) {
            long area = (long) size.getWidth() * size.getHeight();
            // Smallest is tracked over every size, including those over the limits, so there is
            // always a fallback; an empty array returns null, which callers guard against.
            if (smallest == null || area < (long) smallest.getWidth() * smallest.getHeight()) {
                smallest = size;
            }

            int longSide = Math.max(size.getWidth(), size.getHeight());
            int shortSide = Math.min(size.getWidth(), size.getHeight());
            // Limits compare long and short sides, so a size passes the same way in landscape or
            // portrait form.
            if (longSide > maxLong || shortSide > maxShort) {
                continue;
            }

            // Strict comparison keeps the first of equal-area sizes.
            if (best == null || area > (long) best.getWidth() * best.getHeight()) {
                best = size;
            }
            boolean sameAspect = aspectOf != null
                    && (long) size.getWidth() * aspectOf.getHeight() == (long) size.getHeight() * aspectOf.getWidth();
            if (sameAspect && (bestWithAspect == null
                    || area > (long) bestWithAspect.getWidth() * bestWithAspect.getHeight())) {
                bestWithAspect = size;
            }
        }

        if (bestWithAspect != null) {
            return bestWithAspect;
        }
        return best != null ? best : smallest;
    }

    /**
     * Scales and rotates the preview buffer into the view for the current display rotation.
     */
    private void configureTransform(final int viewWidth, final int viewHeight) {
        // Returns early before a preview size is chosen or before the view is laid out;
        // onCameraPreviewSurfaceTextureSizeChanged calls again with the real size.
        if (mPreviewSize == null || viewWidth == 0 || viewHeight == 0) {
            return;
        }

        int rotation = mActivity.getWindowManager().getDefaultDisplay().getRotation();
        Matrix matrix = new Matrix();
        RectF viewRect = new RectF(0, 0, viewWidth, viewHeight);
        // The buffer is in sensor (landscape) orientation, so its sides are swapped here.
        RectF bufferRect = new RectF(0, 0, mPreviewSize.height, mPreviewSize.width);
        float centerX = viewRect.centerX();
        float centerY = viewRect.centerY();
        // For ROTATION_90 (1) and ROTATION_270 (3), 90 * (rotation - 2) gives -90 and 90. The max
        // scale makes the buffer cover the whole view, cropping the excess: view 1920x1080 with
        // preview 1440x1080 scales by max(1.0, 1.333) = 1.333.
        if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
            bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
            matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
            float scale = Math.max((float) viewHeight / mPreviewSize.height, (float) viewWidth / mPreviewSize.width);
            matrix.postScale(scale, scale, centerX, centerY);
            matrix.postRotate(90 * (rotation - 2), centerX, centerY);
        } else if (rotation == Surface.ROTATION_180) {
            matrix.postRotate(180, centerX, centerY);
        }
        // At ROTATION_0 the identity matrix is set, clearing any earlier transform.
        mCameraView.setTransform(matrix);
    }

    /**
     * Called from onCameraOpened on the UI thread; each early failure goes through
     * handleStartCameraSessionFailure, which may restart the session.
     */
    private void createCameraPreviewSession() {
        final android.hardware.camera2.CameraDevice device = getCameraDevice();
        final CameraCharacteristics characteristics = getCameraCharacteristics(mCurrentCameraId);
        final SurfaceTexture surfaceTexture = getPreviewSurfaceTexture();
        if (device == null || characteristics == null || surfaceTexture == null) {
            handleStartCameraSessionFailure(null,
                    mActivity.getString(R.string.camera_error_failed_to_display_preview));
            return;
        }

        StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        android.util.Size[] jpegSizes = map == null ? null : map.getOutputSizes(ImageFormat.JPEG);
        android.util.Size[] previewSizes = map == null ? null : map.getOutputSizes(SurfaceTexture.class);
        if (jpegSizes == null || jpegSizes.length == 0 || previewSizes == null || previewSizes.length == 0) {
            handleStartCameraSessionFailure(null,
                    mActivity.getString(R.string.camera_error_failed_to_display_preview));
            return;
        }

        // The preview keeps the photo's aspect ratio when it can, so what is seen is what is taken.
        final android.util.Size jpegSize = chooseSize(jpegSizes, MAX_IMAGE_SIZE, MAX_IMAGE_SIZE, null);
        // The preview's long side is capped by MAX_PREVIEW_LENGTH and its short side by
        // MAX_PREVIEW_WIDTH, and it prefers the JPEG size's ratio.
        final android.util.Size previewSize = chooseSize(previewSizes, MAX_PREVIEW_LENGTH, MAX_PREVIEW_WIDTH, jpegSize);
        // Stored before configureTransform, which does nothing without it.
        mPreviewSize = new Size(previewSize.getWidth(), previewSize.getHeight());

        // The view takes the buffer's ratio, turned upright in portrait.
        if (mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mCameraView.setAspectRatio(previewSize.getWidth(), previewSize.getHeight());
        } else {
            mCameraView.setAspectRatio(previewSize.getHeight(), previewSize.getWidth());
        }
        configureTransform(mCameraView.getWidth(), mCameraView.getHeight());

        // Makes the texture's buffers the chosen preview resolution rather than the view's size.
        surfaceTexture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
        final Surface previewSurface = new Surface(surfaceTexture);

        // The reader and the thread belong to this session; both end when it closes.
        final ImageReader imageReader = ImageReader.newInstance(
                jpegSize.getWidth(), jpegSize.getHeight(), ImageFormat.JPEG, 2);
        // The listener runs on the background handler, so decoding stays off the UI thread.
        imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader reader) {
                processCapturedImage(reader);
            }
        }, mBackgroundThreadHandler);
        mImageReader = imageReader;
        // Captured so onClosed quits the thread that served this session, even if a later session
        // has replaced the field.
        final HandlerThread sessionThread = mBackgroundThread;

        try {
            mPreviewRequestBuilder = device.createCaptureRequest(android.hardware.camera2.CameraDevice.TEMPLATE_PREVIEW);
            mPreviewRequestBuilder.addTarget(previewSurface);
            // Local copy used by the callbacks, since resetSession nulls the field.
            final CaptureRequest.Builder previewRequestBuilder = mPreviewRequestBuilder;

            device.createCaptureSession(Arrays.asList(previewSurface, imageReader.getSurface()),
                    new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(CameraCaptureSession session) {
                            // Stored before the repeating request, so takePicture can use the
                            // session once this callback has run.
                            mCaptureSession = session;
                            // Continuous-picture focus is set only when listed, like the legacy
                            // manager does.
                            if (isAutoFocusSupported()) {
                                previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                                        CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                            }
                            try {
                                // No per-frame callback is needed; the request repeats until the
                                // session closes.
                                session.setRepeatingRequest(previewRequestBuilder.build(), null, mBackgroundThreadHandler);
                            } catch (CameraAccessException | IllegalStateException e) {
                                Log.e(LOG_TAG, "Error starting camera preview");
                                // onConfigured runs on the background handler, so failure handling
                                // is posted to the UI thread.
                                postStartCameraSessionFailure(e,
                                        mActivity.getString(R.string.camera_error_failed_to_display_preview));
                            }
                        }

                        @Override
                        public void onConfigureFailed(CameraCaptureSession session) {
                            Log.e(LOG_TAG, "Camera session configuration failed");
                            postStartCameraSessionFailure(null,
                                    mActivity.getString(R.string.camera_error_failed_to_display_preview));
                        }

                        @Override
                        public void onClosed(CameraCaptureSession session) {
                            // Runs on the session's own thread, so the thread is only asked to
                            // quit; waiting for it here would never end.
                            if (mCaptureSession == session) {
                                mCaptureSession = null;
                            }
                            imageReader.close();
                            previewSurface.release();
                            if (sessionThread != null) {
                                sessionThread.quitSafely();
                            }
                            // Shared fields are cleared on the UI thread, where they are otherwise
                            // set; identity checks keep a newer session's thread and reader.
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (mBackgroundThread == sessionThread) {
                                        mBackgroundThread = null;
                                        mBackgroundThreadHandler = null;
                                    }
                                    if (mImageReader == imageReader) {
                                        mImageReader = null;
                                    }
                                }
                            });
                        }
                    }, mBackgroundThreadHandler);
        } catch (CameraAccessException | IllegalStateException e) {
            Log.e(LOG_TAG, "Error creating camera preview session");
            // No session exists on this path, so onClosed never runs; the reader and surface are
            // released here instead.
            imageReader.close();
            previewSurface.release();
            if (mImageReader == imageReader) {
                mImageReader = null;
            }
            handleStartCameraSessionFailure(e,
                    mActivity.getString(R.string.camera_error_failed_to_display_preview));
        }
    }

    /**
     * Runs on the background thread for every captured JPEG.
     */
    private void processCapturedImage(final ImageReader reader) {
        Image image = null;
        byte[] jpeg = null;
        try {
            // Older pending images are dropped, and null is possible when none is queued.
            image = reader.acquireLatestImage();
            if (image != null) {
                // A JPEG image has a single plane holding the compressed bytes.
                ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                // Bytes are copied out so the image can be closed in finally on every path,
                // returning its slot to the reader, which holds at most 2.
                jpeg = new byte[buffer.remaining()];
                buffer.get(jpeg);
            }
        } catch (IllegalStateException e) {
            Log.e(LOG_TAG, "Failed to read captured image");
        } finally {
            if (image != null) {
                image.close();
            }
        }

        // Decoding happens here on the background thread, before hopping to the UI thread.
        final Bitmap jpegImage = jpeg == null ? null : getUprightBitmap(jpeg);
        // The listener sees a failure when no image was queued, reading threw, or decoding
        // returned null.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (jpegImage == null) {
                    mCaptureResultListener.onImageCapturePostProcessingFailed();
                } else {
                    mCaptureResultListener.onImageCaptured(jpegImage);
                }
            }
        });
    }

    /**
     * Decodes the JPEG and applies the rotation (and mirroring) recorded when the shot was taken.
     * Returns null when the data cannot be decoded.
     */
    private Bitmap getUprightBitmap(final byte[] jpeg) {
        Bitmap decoded = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // Returns the decoded bitmap unchanged when no rotation or mirror is needed, and null when
        // decoding fails.
        if (decoded == null || (mCaptureRotation == 0 && !mCaptureMirrored)) {
            return decoded;
        }

        Matrix matrix = new Matrix();
        // createBitmap places the transformed bounds at the origin, so turning and flipping about
        // (0,0) needs no translation; a 4000x3000 image rotated 90 becomes 3000x4000.
        matrix.postRotate(mCaptureRotation);
        if (mCaptureMirrored) {
            matrix.postScale(-1.0f, 1.0f);
        }
        Bitmap upright = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), matrix, true);
        // createBitmap can hand back the same instance, which must then not be recycled.
        if (upright != decoded) {
            decoded.recycle();
        }
        return upright;
    }

    private void handleStartCameraSessionFailure(final Exception e, final String errorMessage) {
        // The retry flag belongs to the base class: before a retry has been attempted the session
        // is restarted, afterwards the message is reported.
        final boolean shouldRestartCameraSession = !mAttemptedRetryOpeningCameraOnError;
        if (e != null && e.getMessage() != null) {
            Log.e(LOG_TAG, "Camera Exception: " + e.getMessage());
        }

        if (shouldRestartCameraSession) {
            restartCameraSessionOnError();
        } else if (StringUtils.isNotEmpty(errorMessage)) {
            mCameraManagerCallback.onCameraFailed(errorMessage);
        }
    }

    /**
     * Failure handling touches the preview view and the UI callback, so from the background thread
     * it is moved to the main thread.
     */
    private void postStartCameraSessionFailure(final Exception e, final String errorMessage) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                handleStartCameraSessionFailure(e, errorMessage);
            }
        });
    }

    // -------------------- CameraManager METHODS ---------------------------
    @Override
    protected void assignAvailableCameraIds() {
        // The first camera of each facing is used; camera2 lists the main ones first.
        for (String cameraId : getCameraIdList()) {
            CameraCharacteristics characteristics = getCameraCharacteristics(cameraId);
            Integer facing = characteristics == null
                    ? null
                    : characteristics.get(CameraCharacteristics.LENS_FACING);
            // Cameras whose characteristics or facing cannot be read are skipped.
            if (facing == null) {
                continue;
            }

            // Only front and back facings are assigned, and a later camera with an already-filled
            // facing is ignored.
            if (facing == CameraCharacteristics.LENS_FACING_FRONT && mFrontCameraId == null) {
                mFrontCameraId = cameraId;
            } else if (facing == CameraCharacteristics.LENS_FACING_BACK && mRearCameraId == null) {
                mRearCameraId = cameraId;
            }
        }
    }

    @Override
    protected String[] getCameraIdList() {
        try {
            return getSystemCameraManager().getCameraIdList();
        } catch (CameraAccessException e) {
            Log.e(LOG_TAG, "Error listing cameras");
            // An access error yields no ids, so neither facing gets assigned.
            return new String[0];
        }
    }

    /**
     * Check if the current camera has continuous auto-focus for pictures.
     *
     * @return true if the camera can auto-focus, otherwise false
     */
    @Override
    protected boolean isAutoFocusSupported() {
        // Reads the current camera, so it reflects the facing chosen by assignCurrentCameraId.
        CameraCharacteristics characteristics = getCameraCharacteristics(mCurrentCameraId);
        int[] modes = characteristics == null
                ? null
                : characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
        if (modes == null) {
            return false;
        }

        for (int mode : modes) {
            // Only continuous-picture mode counts; other autofocus modes return false.
            if (mode == CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isCameraDeviceInitialized() {
        // True only while CameraV2 holds an open device.
        return getCameraDevice() != null;
    }

    @Override
    protected void onCameraPreviewSurfaceTextureSizeChanged(int width, int height) {
        // Reapplies the preview transform whenever the texture's size changes.
        configureTransform(width, height);
    }

    @Override
    protected void openCamera(final int width, final int height) {
        assignCurrentCameraId();
        // assignCurrentCameraId has already reported a device without cameras.
        if (mCurrentCameraId == null) {
            return;
        }

        try {
            // CameraV2 reports back through this manager's onCameraOpened or onCameraFailed.
            Camera.getCamera().openCameraSession(mActivity, mCurrentCameraId);
        } catch (RuntimeException e) {
            Log.e(LOG_TAG, "Error starting camera");
            // Opening errors thrown synchronously go through the same retry-or-report path as
            // session failures.
            handleStartCameraSessionFailure(e, mActivity.getString(R.string.camera_error_opening));
        }
    }

    @Override
    protected void registerSessionListeners() {
        // Routes CameraV2's open, failure and disconnect events to this manager's Camera.Callback
        // methods.
        Camera.getCamera().setCameraCallbackListener(this);
    }

    @Override
    protected void resetSession() {
        // Closing the session also ends its reader and background thread (see onClosed).
        CameraCaptureSession session = mCaptureSession;
        // Cleared before closing, so takePicture stops using it at once and onClosed's identity
        // check leaves the field alone.
        mCaptureSession = null;
        if (session != null) {
            try {
                // Close completes asynchronously through onClosed, which releases the reader,
                // surface and thread.
                session.close();
            } catch (IllegalStateException e) {
                // the device may already be closed, which closed the session too
            }
        }
        mPreviewRequestBuilder = null;
        // The base class's output file is cleared with the session.
        mOutputFile = null;
    }

    @Override
    public void takePicture() {
        final android.hardware.camera2.CameraDevice device = getCameraDevice();
        final CameraCaptureSession session = mCaptureSession;
        // Fails at once when no session is configured yet or the device is gone.
        if (device == null || session == null || mImageReader == null) {
            mCameraManagerCallback.onCameraFailed(
                    mActivity.getString(R.string.camera_error_photo_capture_failed));
            return;
        }

        // Recorded before the capture because the image arrives later on another thread and the
        // display may rotate in between; volatile makes the values visible there.
        mCaptureRotation = getImageRotation();
        mCaptureMirrored = isFacingFront();

        try {
            CaptureRequest.Builder captureBuilder =
                    device.createCaptureRequest(android.hardware.camera2.CameraDevice.TEMPLATE_STILL_CAPTURE);
            // Only the reader is targeted, so the still frame goes to processCapturedImage and not
            // to the preview.
            captureBuilder.addTarget(mImageReader.getSurface());
            if (isAutoFocusSupported()) {
                captureBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                        CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            }

            // Success needs no callback here; the result arrives through the reader's listener.
            session.capture(captureBuilder.build(), new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
                    Log.e(LOG_TAG, "Error capturing still image");
                    // Capture failures are posted to the UI thread and pass through the same
                    // retry-or-report logic as session start failures.
                    postStartCameraSessionFailure(null,
                            mActivity.getString(R.string.camera_error_photo_capture_failed));
                }
            }, mBackgroundThreadHandler);
        } catch (CameraAccessException | IllegalStateException e) {
            Log.e(LOG_TAG, "Error capturing still image");
            handleStartCameraSessionFailure(e,
                    mActivity.getString(R.string.camera_error_photo_capture_failed));
        }
    }

    // -------------------- Camera.Callback METHODS -------------------------
    @Override
    public void onCameraDisconnected() {
        // Only an unexpected disconnect reaches here; a normal close ends the session thread in
        // onClosed.
        stopBackgroundThread();
        // The reader is closed and cleared here, so takePicture fails early until a new session
        // exists.
        if (mImageReader != null) {
            mImageReader.close();
            mImageReader = null;
        }
        // Closes any session and clears the request builder and output file.
        resetSession();
    }

    @Override
    public void onCameraFailed(String errorMessage) {
        // The incoming message is replaced with the generic opening error string.
        mCameraManagerCallback.onCameraFailed(mActivity.getString(R.string.camera_error_opening));
    }

    @Override
    public void onCameraOpened() {
        // The session is built before the callback is told the camera opened; a failure inside may
        // already have started a restart.
        createCameraPreviewSession();
        mCameraManagerCallback.onCameraOpened();
    }
}
