/*
 * Wraps opening and closing a camera2 device behind the app's CameraDevice interface and reports
 * each outcome to a Camera.Callback. A one-permit semaphore is taken by openCamera and released by
 * the system state callback or by an immediate failure branch. closeCamera also takes that permit,
 * so a close waits until a pending open has settled. mCameraState records the stage reached, and
 * mCamera2 holds the opened device or null.
 */
package seesaw.shadowpuppet.co.seesaw.activity.media.camera;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraAccessException;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import seesaw.shadowpuppet.co.seesaw.R;

// class for Camera v2
public class CameraV2 implements CameraDevice {
	private final String LOG_TAG = "CameraV2";

	private android.hardware.camera2.CameraDevice mCamera2;

	/**
	 * One permit, held from the start of an open until its outcome is known, and briefly by
	 * closeCamera, so an open and a close do not overlap.
	 */
	private final Semaphore mCameraLock = new Semaphore(1);

	private Camera.CameraDeviceState mCameraState;

	/**
	 * Filled by openCamera from string resources because onError has no Activity to read strings
	 * from.
	 */
	private String mOpenErrorMessage;

	private final Camera.Callback mCameraCallback;

	protected CameraV2(Camera.Callback callback) {
		mCameraCallback = callback;
	}

	/**
	 * Passed to CameraManager.openCamera. Each handler releases the permit taken by openCamera and
	 * updates mCamera2 and mCameraState before notifying mCameraCallback.
	 */
	private final android.hardware.camera2.CameraDevice.StateCallback mStateCallback = new android.hardware.camera2.CameraDevice.StateCallback() {
		// called when camera is opened
		@Override
		public void onOpened(android.hardware.camera2.CameraDevice cameraDevice) {
			mCameraLock.release();
			mCamera2 = cameraDevice;
			mCameraState = Camera.CameraDeviceState.OPENED;
			mCameraCallback.onCameraOpened();
		}

		// called when camera is disconnected
		@Override
		public void onDisconnected(android.hardware.camera2.CameraDevice cameraDevice){
			// close camera
			mCameraLock.release();
			cameraDevice.close();
			mCamera2 = null;
			mCameraState = Camera.CameraDeviceState.DISCONNECTED;
			mCameraCallback.onCameraDisconnected();
		}

		// called when camera encounters problem
		@Override
		public void onError(android.hardware.camera2.CameraDevice cameraDevice, int error) {
			// close camera
			mCameraLock.release();
			cameraDevice.close();
			mCamera2 = null;
			mCameraState = Camera.CameraDeviceState.ERROR;
			mCameraCallback.onCameraFailed(mOpenErrorMessage);
		}


	};

	// close the camera
	private void closeCamera() {
		try {
			// Blocks with no timeout, so closing waits for any open still waiting on its state
			// callback.
			mCameraLock.acquire();
		} catch (InterruptedException e) {
			throw new RuntimeException("Interrupted while trying to lock camera closing.", e);
		}
		try {
			if (null != mCamera2) {
				mCamera2.close();
			}
		} finally {
			// In finally so the field and state are reset even when closing the device fails.
			mCamera2 = null;
			mCameraState = Camera.CameraDeviceState.DISCONNECTED;
			mCameraLock.release();
		}
	}

	/**
	 * Null until onOpened has run, and null again after a close, disconnect or error.
	 */
	protected android.hardware.camera2.CameraDevice getCamera() {
		return mCamera2;
	}

	// open camera
	@Override
	public <T> void openCamera(Activity activity, T cameraId) {
		Log.d(LOG_TAG, "cameraId (v2) opening = " + cameraId);

		// fetch camera service
		android.hardware.camera2.CameraManager camMan = (android.hardware.camera2.CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
		mOpenErrorMessage = activity.getString(R.string.camera_error_opening);
		try {
			mCameraState = Camera.CameraDeviceState.WAITING_LOCK;
			// Waits up to 2.5 seconds for another open or close to finish. Once acquired, the
			// permit stays held until a state callback or one of the failure branches below
			// releases it.
			if (!mCameraLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
				throw new RuntimeException("Time out waiting to lock camera opening.");
			}
			// check for permission access for camera
			// callback on camera state - camera callback handling success or fail conditions
			if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.CAMERA)
					== PackageManager.PERMISSION_GRANTED) {
				// cameraId must be a String camera id here, or the cast throws. With a null
				// handler the state callbacks run on the calling thread's looper.
				camMan.openCamera((String)cameraId, mStateCallback, null);
			} else {
				// No open was requested, so no state callback will come to release the permit.
				mCameraLock.release();
				mCameraState = Camera.CameraDeviceState.ERROR;
				mCameraCallback.onCameraFailed(activity.getString(R.string.camera_error_opening));
			}
		} catch (CameraAccessException e) {
			// The open failed synchronously, so the permit is released here instead of by a
			// callback.
			mCameraLock.release();
			mCameraState = Camera.CameraDeviceState.ERROR;
			e.printStackTrace();
			if (e.getMessage() != null) {
				Log.e(LOG_TAG, e.getMessage());
			}
			mCameraCallback.onCameraFailed(activity.getString(R.string.camera_error_opening));
		} catch (InterruptedException e) {
			throw new RuntimeException("Interrupted while trying to lock camera opening.", e);
		}
	}

	@Override
	public void releaseCamera() {
		closeCamera();
	}


}
