/*
 * Keeps one process-wide camera session behind a lazily created singleton, building a CameraV2
 * device on API 21 and above and a CameraV1 device below. A caller registers its Callback first
 * and then opens a session; the device is built with the callback held at that moment. Closing
 * releases the device and clears the reference, and release also drops the singleton so the next
 * getCamera builds a fresh one.
 */
package seesaw.shadowpuppet.co.seesaw.activity.media.camera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;

public class Camera {
    private static final String LOG_TAG = "co.seesaw.activity.media.camera.Camera";
    private static Camera sInstance;
    /**
     * Fixed when the singleton is built; picks which CameraDevice openCameraSession creates.
     */
    private final boolean mIsCamera2 = (Build.VERSION.SDK_INT >= 21);
    private Callback mCameraCallback;
    private CameraDevice mCameraDevice;

    enum CameraDeviceState {
        OPENED,
        DISCONNECTED,
        ERROR,
        WAITING_LOCK
    }

    private Camera() {}

    public static Camera getCamera() {
        if (sInstance == null) {
            sInstance = new Camera();
        }

        return sInstance;
    }

    protected void closeCameraSession() {
        if (mCameraDevice != null) {
            mCameraDevice.releaseCamera();
            mCameraDevice = null;
        }
    }

    protected CameraDevice getCameraDevice() {
        return mCameraDevice;
    }

    @SuppressLint("NewApi")
    protected <T> void openCameraSession(Activity activity, T cameraId) {
        if (mIsCamera2) {
            mCameraDevice = new CameraV2(mCameraCallback);
        } else {
            mCameraDevice = new CameraV1(mCameraCallback);
        }

        // Replaces any current device without closing it, so callers close first, as swapCameras
        // does.
        mCameraDevice.openCamera(activity, cameraId);
    }

    protected void setCameraCallbackListener(final Callback callback) {
        mCameraCallback = callback;
    }

    public void release() {
        closeCameraSession();
        sInstance = null;
    }

    // Callback that parent view can update its preview UI based on.
    public interface Callback {
        void onCameraOpened();
        void onCameraFailed(String errorMessage);
        void onCameraDisconnected();
    }
}
