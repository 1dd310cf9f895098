/*
 * Drives the legacy android.hardware.Camera API through the shared CameraManager flow, using
 * Integer camera ids. Opening goes through the Camera singleton, which builds a CameraV1 that
 * calls back into onCameraOpened. That callback sets the display orientation, starts the preview
 * on the view's SurfaceTexture, and then applies picture size, rotation and focus parameters.
 * takePicture may auto-focus first, then captures a JPEG. The JPEG is decoded, rotated by its Exif
 * orientation or by the window rotation, and mirrored for the front lens in some rotations. Open,
 * capture and preview errors restart the session on the first failure and report the message after
 * that.
 */
package seesaw.shadowpuppet.co.seesaw.activity.media.camera;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.Camera.CameraInfo;
import android.util.Log;
import android.view.Surface;

import androidx.exifinterface.media.ExifInterface;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.utils.CameraUtils;
import seesaw.shadowpuppet.co.seesaw.utils.StringUtils;
import seesaw.shadowpuppet.co.seesaw.utils.objects.Size;
import seesaw.shadowpuppet.co.seesaw.views.CameraPreview;

final class CameraManagerV1 extends CameraManager<Integer> {
    private static final String LOG_TAG = "CameraManagerV1";

    protected CameraManagerV1(
            final Activity activity,
            final CameraPreview preview,
            final Camera.Callback callback,
            final CaptureResultListener captureResultListener) {

        super(activity, preview, callback, captureResultListener);
    }

    /**
     * Requests only the JPEG callback, with no shutter or raw callback, so the result arrives
     * later in onPictureTaken. A RuntimeException thrown synchronously by takePicture takes the
     * retry-or-report path.
     */
    private void captureStillImage() {
        try {
            getCameraDevice().takePicture(null, null, new android.hardware.Camera.PictureCallback() {
                @Override
                public void onPictureTaken(final byte[] data, final android.hardware.Camera camera) {
                    // getBitmapFromByteArray needs the camera id to look up the lens facing, so a
                    // missing id or missing buffer ends here as a capture failure.
                    if (data == null || mCurrentCameraId == null) {
                        mCameraManagerCallback.onCameraFailed(
                                mActivity.getString(R.string.camera_error_photo_capture_failed));
                        return;
                    }

                    final Bitmap jpegImage = getBitmapFromByteArray(data);
                    // A null bitmap means decoding failed; this is reported as a post-processing
                    // failure, not as a camera failure.
                    if (jpegImage == null) {
                        mCaptureResultListener.onImageCapturePostProcessingFailed();
                    } else {
                        mCaptureResultListener.onImageCaptured(jpegImage);
                    }
                }
            });
        } catch (RuntimeException e) {
            Log.e("CameraManagerV1", "Error capturing still image");
            handleStartCameraSessionFailure(e,
                    mActivity.getString(R.string.camera_error_photo_capture_failed));
        }
    }

    /**
     * Runs after the preview has started. It picks the supported picture size that
     * CameraUtils.findBestSize chooses within MAX_IMAGE_SIZE on both sides. It then normalizes
     * rotation and sets focus, writes everything in one setParameters call, and asks the view to
     * lay out and redraw.
     */
    private void configureCameraPreview() {
        final android.hardware.Camera.Parameters params = getCameraDevice().getParameters();
        CameraInfo info = new CameraInfo();
        android.hardware.Camera.getCameraInfo(CameraInfo.CAMERA_FACING_BACK, info);

        final Size maxSize = CameraUtils.findBestSize(
                params.getSupportedPictureSizes(), MAX_IMAGE_SIZE, MAX_IMAGE_SIZE);
        params.setPictureSize(
                maxSize.getWidthAsInt(),
                maxSize.getHeightAsInt());

        // This edits the local params for the current camera id; nothing reaches the device until
        // setParameters below.
        CameraUtils.normalizeRotation(mActivity, mCurrentCameraId, params);
        if (isAutoFocusSupported()) {
            params.setFocusMode(android.hardware.Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }

        // All of the picture-size, rotation and focus changes take effect only with this write.
        getCameraDevice().setParameters(params);
        mCameraView.requestLayout();
        mCameraView.invalidate();
    }

    /**
     * Flip the Matrix horizontally.
     *
     * @param matrixA the Matrix object to mutate
     * @return Matrix Object flipped horizontally
     */
    private Matrix flip(Matrix matrixA) {
        // postConcat applies this mirror after whatever matrixA already holds; with the fresh
        // Matrix passed in, the result is a pure horizontal mirror.
        Matrix matrixB = new Matrix();
        matrixB.setValues(new float[]{
                -1, 0, 0,
                0, 1, 0,
                0, 0, 1
        });

        // matrixB mirrors x, so a point (x, y) ends at (-x, y).
        matrixA.postConcat(matrixB);
        return matrixA;
    }

    /**
     * Generate an android.graphics.Bitmap object from a byte[] and
     * process Exif metadata to bring the photo as displayed in the Preview.
     *
     * @param jpeg a byte[] containing the PictureCallback data
     * @return Bitmap object of image
     */
    private Bitmap getBitmapFromByteArray(final byte[] jpeg) {
        // Stays null unless a mirror or a rotation is needed; with null, the decoded bitmap is
        // returned without being redrawn.
        Matrix bitmapMatrix = null;
        CameraInfo cameraInfo = new CameraInfo();
        android.hardware.Camera.getCameraInfo(mCurrentCameraId, cameraInfo);
        int rotation = CameraUtils.getCameraRotation(mActivity);

        // Camera flip if we're using the front facing camera.
        if (cameraInfo.facing == CameraInfo.CAMERA_FACING_FRONT) {
            // A front-lens frame is mirrored only when getCameraRotation reports 90 or 270; at 0
            // or 180 the matrix stays null here.
            if (rotation == 90 || rotation == 270) {
                bitmapMatrix = flip(new Matrix());
            }
        }

        int angle = 0;
        ByteArrayInputStream bais = new ByteArrayInputStream(jpeg);

        try {
            // Exif is read from the in-memory JPEG. An IOException leaves angle at 0, so the image
            // is at most mirrored.
            ExifInterface exifInterface = new ExifInterface(bais);
            // A missing tag reads as ORIENTATION_NORMAL, which no case below matches, so angle
            // stays 0.
            final int orientation = exifInterface.getAttributeInt("Orientation", ExifInterface.ORIENTATION_NORMAL);

            int windowRotation = mActivity.getWindowManager().getDefaultDisplay().getRotation();
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    angle = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    angle = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    angle = 270;
                    break;
                // With no Exif orientation, the display rotation decides. ROTATION_270 gives 180.
                // ROTATION_0 gives 270 for the front camera and 90 for the rear; for example, a
                // rear photo taken in natural portrait is turned 90 degrees. Any other rotation
                // gives 0.
                case ExifInterface.ORIENTATION_UNDEFINED:
                    if (windowRotation == Surface.ROTATION_270) {
                        angle = 180;
                    } else if (windowRotation == Surface.ROTATION_0) {
                        angle = (isFacingFront())
                                ? 270
                                : 90;
                    } else {
                        angle = 0;
                    }
                    break;
            }
        } catch (IOException e) {
            Log.e("CameraManagerV1", "Failed to convert byte[] to Bitmap");
        } finally {
            try {
                bais.close();
            } catch (IOException ioe) {
                // no-op
            }
        }

        // Process the null or valid Matrix.
        if (angle != 0) {
            // Reuses the mirror matrix when one exists, so the rotation is applied after the flip.
            // For example, a front photo at rotation 90 with Exif ROTATE_90 is mirrored first and
            // then turned 90 degrees.
            bitmapMatrix = (bitmapMatrix == null)
                    ? new Matrix()
                    : bitmapMatrix;
            bitmapMatrix.postRotate(angle);
        }

        // Decoded at full size. When a matrix exists, createBitmap redraws through it with
        // filtering, and the source is recycled at once because only the new bitmap is returned.
        Bitmap courier = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        if (bitmapMatrix != null && courier != null) {
            Bitmap sourceBitmap = courier;
            courier = Bitmap.createBitmap(
                    sourceBitmap,
                    0,
                    0,
                    sourceBitmap.getWidth(),
                    sourceBitmap.getHeight(),
                    bitmapMatrix,
                    true
            );

            sourceBitmap.recycle();
        }

        return courier;
    }

    /**
     * Needs an open session in the singleton. The cast holds because both this manager and the
     * CameraV1 device are created below API 21.
     */
    private android.hardware.Camera getCameraDevice() {
        return ((CameraV1) Camera.getCamera().getCameraDevice()).getCamera();
    }

    /**
     * The retry decision is taken before anything else. The first failure restarts the session,
     * and restartCameraSessionOnError sets the flag; any later failure is passed on with
     * errorMessage. If StringUtils.isNotEmpty rejects the message, no callback fires.
     */
    private void handleStartCameraSessionFailure(final Exception e, final String errorMessage) {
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
     * Fills the id only if the caller has not already done so.
     */
    private void openCamera() {
        if (mCurrentCameraId == null) {
            assignCurrentCameraId();
        }

        try {
            // CameraV1 opens synchronously and calls onCameraOpened or onCameraFailed before
            // returning. An exception thrown inside onCameraOpened, for example during preview
            // setup, is caught in CameraV1 and becomes onCameraFailed, not this catch.
            Camera.getCamera().openCameraSession(mActivity, mCurrentCameraId);
        } catch (RuntimeException e) {
            Log.e(LOG_TAG, "Error starting legacy camera");
            handleStartCameraSessionFailure(e, mActivity.getString(R.string.camera_error_opening));
        }
    }

    /**
     * The setParameters call here is outside the try, so a rejected preview size is thrown to the
     * caller; from onCameraOpened, that lands in CameraV1's handler.
     */
    private void startCameraPreviewSession(final SurfaceTexture surfaceTexture) {
        final android.hardware.Camera.Parameters params = getCameraDevice().getParameters();

        // Stored for shared use, and bounded by MAX_PREVIEW_WIDTH by MAX_PREVIEW_LENGTH through
        // CameraUtils.findBestSize.
        mPreviewSize = CameraUtils
                .findBestSize(params.getSupportedPreviewSizes(), MAX_PREVIEW_WIDTH, MAX_PREVIEW_LENGTH);
        params.setPreviewSize(mPreviewSize.getWidthAsInt(), mPreviewSize.getHeightAsInt());
        getCameraDevice().setParameters(params);

        try {
            // The texture is attached before startPreview, and a failure in either step goes to
            // retry-or-report.
            getCameraDevice().setPreviewTexture(surfaceTexture);
            getCameraDevice().startPreview();
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error starting camera preview");
            handleStartCameraSessionFailure(e,
                    mActivity.getString(R.string.camera_error_failed_to_display_preview));
        }
    }

    @Override
    protected void assignAvailableCameraIds() {
        // Scans every camera. The stored ids are the facing constants, not the loop index, so
        // later opens pass CAMERA_FACING_FRONT or CAMERA_FACING_BACK to Camera.open.
        int cameraCount = android.hardware.Camera.getNumberOfCameras();
        for (int i = 0; i < cameraCount; i++) {
            CameraInfo cameraInfo = new CameraInfo();
            android.hardware.Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == CameraInfo.CAMERA_FACING_FRONT) {
                mFrontCameraId = CameraInfo.CAMERA_FACING_FRONT;
            } else if (cameraInfo.facing == CameraInfo.CAMERA_FACING_BACK) {
                mRearCameraId = CameraInfo.CAMERA_FACING_BACK;
            }
        }
    }

    @Override
    public String[] getCameraIdList() {
        // The array length equals the camera count, and each slot holds its facing constant as a
        // string. A slot whose facing is neither front nor back stays null, and zero cameras give
        // an empty array.
        int cameraCount = android.hardware.Camera.getNumberOfCameras();
        String[] cameraList = new String[cameraCount];
        if (cameraCount > 0) {
            // One CameraInfo is reused, because getCameraInfo overwrites it on each pass.
            CameraInfo cameraInfo = new CameraInfo();

            for (int i = 0; i < cameraCount; i++) {
                android.hardware.Camera.getCameraInfo(i, cameraInfo);
                if (cameraInfo.facing == CameraInfo.CAMERA_FACING_BACK) {
                    cameraList[i] = CameraInfo.CAMERA_FACING_BACK + "";
                }

                if (cameraInfo.facing == CameraInfo.CAMERA_FACING_FRONT) {
                    cameraList[i] = CameraInfo.CAMERA_FACING_FRONT + "";
                }
            }
        }

        return cameraList;
    }

    /**
     * Check if the legacy camera object has auto-focus support or not.
     *
     * @return true if the camera can auto-focus, otherwise false
     */
    @Override
    protected boolean isAutoFocusSupported() {
        // Reads the supported modes from the open device, so it needs a current session in the
        // singleton.
        final android.hardware.Camera.Parameters params = getCameraDevice().getParameters();
        return params.getSupportedFocusModes().contains(android.hardware.Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
    }

    @Override
    public boolean isCameraDeviceInitialized() {
        // True while the singleton's CameraV1 holds a camera object; CameraV1 nulls it on close.
        return getCameraDevice() != null;
    }

    @Override
    public void onCameraDisconnected() {
        // Reached from CameraV1.closeCamera after the camera is released. The thread is joined
        // before resetSession drops the references.
        stopBackgroundThread();
        resetSession();
    }

    /**
     * CameraV1 calls this only from the catch in its openCamera, including for exceptions thrown
     * by onCameraOpened. This path starts no retry.
     */
    @Override
    public void onCameraFailed(String errorMessage) {
        // Override param error message
        mCameraManagerCallback.onCameraFailed(mActivity.getString(R.string.camera_error_opening));
    }

    @Override
    public void onCameraOpened() {
        // Set the display orientation of the camera device before configuring the preview, which
        // eventually calls setParameters().
        CameraUtils.setCameraDisplayOrientation(mActivity, mCurrentCameraId,getCameraDevice());
        // The preview starts before configureCameraPreview, so size, rotation and focus are
        // applied to a running preview. The outer callback fires only after both steps return.
        startCameraPreviewSession(getPreviewSurfaceTexture());
        configureCameraPreview();
        mCameraManagerCallback.onCameraOpened();
    }

    @Override
    protected void onCameraPreviewSurfaceTextureSizeChanged(int width, int height) {}

    @Override
    protected void registerSessionListeners() {
        // Must run before opening, because the singleton hands its stored callback to the device
        // it builds; startCameraSession calls this first.
        Camera.getCamera().setCameraCallbackListener(this);
    }

    @Override
    protected void resetSession() {
        // Drops the references without quitting the thread; onCameraDisconnected stops the thread
        // before calling this.
        mBackgroundThreadHandler = null;
        mBackgroundThread = null;
        mOutputFile = null;
    }

    @Override
    public void takePicture() {
        // Auto-focus is requested only where continuous-picture focus is listed, the same check
        // configureCameraPreview uses.
        if (isAutoFocusSupported()) {
            getCameraDevice().autoFocus(new android.hardware.Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, android.hardware.Camera camera) {
                    // With the legacy camera, still image is always captured.
                    captureStillImage();
                }
            });
        } else {
            // Otherwise prompt still image capture regardless.
            captureStillImage();
        }
    }

    @Override
    protected void openCamera(final int width, final int height) {
        // Width and height go unused on this path, since preview size comes from the supported
        // sizes.
        assignCurrentCameraId();
        openCamera();
    }
}
