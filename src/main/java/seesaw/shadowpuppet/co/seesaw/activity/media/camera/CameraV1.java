/*
 * Wraps one android.hardware.Camera behind the CameraDevice contract. A one-permit semaphore keeps
 * opening and closing apart. Opening waits up to 2.5 seconds for the permit, opens the camera by
 * an Integer id, and reports through the callback while it still holds the permit. Closing stops
 * the preview, releases the camera and reports a disconnect, and the state field records the last
 * step reached.
 */
package seesaw.shadowpuppet.co.seesaw.activity.media.camera;

import android.app.Activity;
import android.util.Log;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import seesaw.shadowpuppet.co.seesaw.R;

public final class CameraV1 implements CameraDevice {
    private static final String LOG_TAG = "CameraV1";

    // Camera variables
    private final Camera.Callback mCameraCallback;
    /**
     * With one permit, a close started during an open waits until the open, including its
     * onCameraOpened callback, finishes.
     */
    private final Semaphore mCameraLock = new Semaphore(1);
    private Camera.CameraDeviceState mCameraState;
    private android.hardware.Camera mCamera;

    protected CameraV1(final Camera.Callback cameraCallback) {
        mCameraCallback = cameraCallback;
    }

    private void closeCamera() {
        try {
            mCameraLock.acquire();
            if (mCamera != null) {
                mCamera.stopPreview();
                mCamera.release();

                // A disconnect is reported only when a camera was actually released.
                if (mCameraCallback != null) {
                    mCameraCallback.onCameraDisconnected();
                }
            }
        } catch (InterruptedException e) {
            throw new RuntimeException(
                    "Interrupted while trying to lock camera closing.", e);
        } finally {
            // Cleared in finally, so getCamera returns null after any close attempt.
            mCamera = null;
            mCameraState = Camera.CameraDeviceState.DISCONNECTED;
            mCameraLock.release();
        }
    }

    public android.hardware.Camera getCamera() {
        return mCamera;
    }

    @Override
    public <T> void openCamera(final Activity activity, final T cameraType) {
        boolean locked = false;
        try {
            mCameraState = Camera.CameraDeviceState.WAITING_LOCK;
            // A timeout becomes a RuntimeException that the catch below turns into onCameraFailed.
            if (!mCameraLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                throw new RuntimeException("Time out waiting to lock camera opening.");
            }
            locked = true;

            // The id must be an Integer; any other type fails the cast and is reported as an open
            // failure.
            mCamera = android.hardware.Camera.open((Integer) cameraType);
            mCameraState = Camera.CameraDeviceState.OPENED;
            mCameraCallback.onCameraOpened();
        } catch (Exception e) {
            mCameraState = Camera.CameraDeviceState.ERROR;
            if (e.getMessage() != null) {
                Log.e(LOG_TAG, e.getMessage());
            }

            e.printStackTrace();
            mCameraCallback.onCameraFailed(activity.getString(R.string.camera_error_opening));
        } finally {
            // The flag makes sure a timed-out wait does not release a permit it never acquired.
            if (locked) {
                mCameraLock.release();
            }
        }
    }

    @Override
    public void releaseCamera() {
        closeCamera();
    }
}
