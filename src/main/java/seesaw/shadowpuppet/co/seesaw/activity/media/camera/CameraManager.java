package seesaw.shadowpuppet.co.seesaw.activity.media.camera;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.TextureView;

import java.io.File;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.utils.objects.Size;
import seesaw.shadowpuppet.co.seesaw.views.CameraPreview;

/**
 * Base for the per-API camera managers. T is the camera id type (Integer in CameraManagerV1). It
 * listens to the preview TextureView and receives open, fail and disconnect events from Camera.
 */
public abstract class CameraManager<T> implements TextureView.SurfaceTextureListener, Camera.Callback {

    // -------------------- STATIC CONSTANTS -------------------------------
    public static final String KEY_REQUEST_FRONT_FACING_CAMERA = "request_front_facing_camera";
    private static final String LOG_TAG = "CameraManager";

    protected static final int MAX_PREVIEW_WIDTH = 1080;
    protected static final int MAX_PREVIEW_LENGTH = 1920;
    protected static final int MAX_IMAGE_SIZE = 1000;

    // -------------------- STATIC DATA MEMBERS ---------------------------
    private static boolean requestFrontFacingCamera = false;

    // -------------------- DATA MEMBERS ----------------------------------
    protected Activity mActivity;
    protected CameraPreview mCameraView;
    protected CaptureResultListener mCaptureResultListener;
    protected Camera.Callback mCameraManagerCallback;
    protected boolean mAttemptedRetryOpeningCameraOnError;

    protected HandlerThread mBackgroundThread;
    protected Handler mBackgroundThreadHandler;

    protected File mOutputFile;

    protected T mCurrentCameraId;
    protected T mFrontCameraId;
    protected T mRearCameraId;
    protected Size mPreviewSize;

    // -------------------- CONSTRUCTORS ----------------------------------
    protected CameraManager(
            final Activity activity,
            final CameraPreview preview,
            final Camera.Callback callback,
            final CaptureResultListener captureResultListener) {

        mActivity = activity;
        mCameraView = preview;
        mCameraManagerCallback = callback;
        mCaptureResultListener = captureResultListener;
    }

    /**
     * SDK 21 and above gets CameraManagerV2; anything lower gets CameraManagerV1.
     */
    public static CameraManager initializeCameraManager(
            final Activity activity,
            final CameraPreview preview,
            final Camera.Callback callback,
            final CaptureResultListener onCaptureResultListener) {

        if (Build.VERSION.SDK_INT >= 21) {
            return new CameraManagerV2(
                    activity, preview, callback, onCaptureResultListener);
        } else {
            //noinspection deprecation
            return new CameraManagerV1(
                    activity, preview, callback, onCaptureResultListener);
        }
    }

    public static CameraManager initializeCameraManagerWithFrontFacingCamera(
            final Activity activity,
            final CameraPreview preview,
            final Camera.Callback callback,
            final CaptureResultListener onCaptureResultListener) {

        // The flag is static, so it outlives this call. It is cleared only when
        // assignCurrentCameraId finds a front camera; without one it stays set.
        requestFrontFacingCamera = true;
        return initializeCameraManager(activity, preview, callback, onCaptureResultListener);
    }

    // -------------------- ABSTRACT METHODS --------------------------------
    protected abstract void assignAvailableCameraIds();
    protected abstract String[] getCameraIdList();
    protected abstract boolean isAutoFocusSupported();
    protected abstract void onCameraPreviewSurfaceTextureSizeChanged(
            final int width,
            final int height);
    protected abstract void openCamera(final int width, final int height);
    protected abstract void registerSessionListeners();
    protected abstract void resetSession();

    // -------------------- ABSTRACT PUBLIC METHODS -------------------------
    /**
     * Check if the CameraDevice has been successfully initialized and is opened.
     *
     * @return true if the CameraDevice has been initialized, else false
     */
    public abstract boolean isCameraDeviceInitialized();

    /**
     * Capture a photo from the CameraDevice.
     */
    public abstract void takePicture();


    // -------------------- PRIVATE METHODS ---------------------------------
    /**
     * Reset the CameraDevice session if in the process of capturing a photo or there is an issue
     * handling a photo request.
     */
    private void resetCameraSessionOnError() {
        if (isCameraDeviceInitialized()) {
            stopCameraSession();
            resetSession();
        } else {
            // No device is closed here, so no close callback ends the session's thread.
            stopBackgroundThread();
        }
    }

    /**
     * Start a background thread to handle camera tasks.
     */
    private void startBackgroundThread() {
        mBackgroundThread = new HandlerThread("CameraBackground");
        mBackgroundThread.start();
        mBackgroundThreadHandler = new Handler(mBackgroundThread.getLooper());
    }

    // -------------------- PROTECTED METHODS ---------------------------------
    /**
     * Assign the current camera id physical camera device to open.
     */
    protected void assignCurrentCameraId() {
        // Ids are looked up only when none is known, so an id already chosen, e.g. by swapCameras,
        // is kept.
        if (mCurrentCameraId == null && mRearCameraId == null && mFrontCameraId == null) {
            assignAvailableCameraIds();
        }

        // A front-camera request overrides the current choice and is cleared once honoured.
        // Otherwise the rear camera is preferred, with the front one as fallback.
        if (requestFrontFacingCamera && mFrontCameraId != null) {
            requestFrontFacingCamera = false;
            mCurrentCameraId = mFrontCameraId;
        } else if (mCurrentCameraId == null) {
            if (mRearCameraId != null) {
                mCurrentCameraId = mRearCameraId;
            } else if (mFrontCameraId != null) {
                mCurrentCameraId = mFrontCameraId;
            }
        }

        if (mCurrentCameraId == null) {
            mCameraManagerCallback.onCameraFailed(
                    mActivity.getString(R.string.camera_error_detecting_cameradevice));
        }
    }

    /**
     * Get the SurfaceTexture of the view attached to the camera preview.
     *
     * @return the SurfaceTexture to display the camera preview
     */
    protected SurfaceTexture getPreviewSurfaceTexture() {
        return mCameraView.getSurfaceTexture();
    }

    /**
     * Determine if the device has both a front and a rear camera.
     *
     * @return true if there are more than one camera module, else false
     */
    public boolean hasMultipleCameras() {
        // Both facings must be known; extra cameras facing the same way are not counted.
        return mFrontCameraId != null && mRearCameraId != null;
    }

    /**
     * Determine if the current camera id is set to the front camera.
     *
     * @return true if the camera.id is set to the front camera, else false
     */
    public boolean isFacingFront() {
        if (mCurrentCameraId != null && mFrontCameraId != null) {
            return mCurrentCameraId.equals(mFrontCameraId);
        }

        return false;
    }

    // -------------------- PUBLIC METHODS --------------------------------
    @Override
    public void onSurfaceTextureAvailable(
            final SurfaceTexture surface,
            final int width,
            final int height) {

        openCamera(width, height);
    }

    @Override
    public void onSurfaceTextureSizeChanged(
            final SurfaceTexture surface,
            final int width,
            final int height) {

        onCameraPreviewSurfaceTextureSizeChanged(width, height);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning false tells the TextureView not to release the SurfaceTexture itself.
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {}

    /**
     * Release the static camera reference and clean up resources.
     */
    public void release() {
        // Session state is cleared first. Camera.release() then closes the device and drops the
        // singleton.
        resetSession();
        Camera.getCamera().release();
    }

    /**
     * Attempt to open the camera again when an error occurs in the process.
     */
    protected void restartCameraSessionOnError() {
        resetCameraSessionOnError();
        // Set before restarting, so a failure during the restarted session is reported instead of
        // retried.
        mAttemptedRetryOpeningCameraOnError = true;
        startCameraSession();
    }

    /**
     * Prepare the session, start the background thread and open the current camera device.
     */
    public void startCameraSession() {
        // Each session gets a fresh path, e.g. cameraPic_<millis>.jpg in the app's external files
        // dir.
        mOutputFile = new File(mActivity.getExternalFilesDir(null),
                "cameraPic_" + System.currentTimeMillis() + ".jpg");

        // Ids and listeners must be in place before the open below, which may run right away and
        // calls back into this manager.
        assignAvailableCameraIds();
        registerSessionListeners();
        startBackgroundThread();

        // The TextureView may already be available; otherwise wait for it.
        if (mCameraView.isAvailable()) {
            openCamera(mCameraView.getWidth(), mCameraView.getHeight());
        } else {
            mCameraView.setSurfaceTextureListener(this);
        }
    }

    /**
     * Terminate the background thread used in the session and set the objects to null.
     */
    protected void stopBackgroundThread() {
        if (mBackgroundThread != null) {
            mBackgroundThread.quitSafely();

            try {
                // quitSafely lets already-due messages run; join then blocks until the thread
                // ends. The references are cleared on both paths.
                mBackgroundThread.join();
                mBackgroundThread = null;
                mBackgroundThreadHandler = null;
            } catch (InterruptedException e) {
                Log.e(LOG_TAG, e.getMessage());

                // Reset the references even if joining was interrupted.
                mBackgroundThread = null;
                mBackgroundThreadHandler = null;
            }
        }
    }

    /**
     * Terminate the current CameraDevice session.
     */
    public void stopCameraSession() {
        Camera.getCamera().closeCameraSession();
    }

    /**
     * Switch between available front/rear cameras on the device.
     */
    public void swapCameras() {
        // The old device is released before the id changes; startCameraSession then opens the
        // other camera.
        Camera.getCamera().closeCameraSession();
        swapCurrentCameraId();
        startCameraSession();
    }

    /**
     * Traverse between a device's front/rear cameras.
     */
    protected void swapCurrentCameraId() {
        // With a single camera the id is left unchanged.
        if (hasMultipleCameras()) {
            // Rear switches to front; any other current id switches to rear.
            mCurrentCameraId = mCurrentCameraId.equals(mRearCameraId) ? mFrontCameraId : mRearCameraId;
        }
    }

    public interface CaptureResultListener {
        void onImageCaptured(final Bitmap jpegImage);
        void onImageCapturePostProcessingFailed();
    }
}
