/*
 * Runs a camera screen that captures a photo into the draft item and then opens
 * ComposeItemActivity to continue composing. onCreate builds the CameraManager only when CAMERA
 * permission is granted, using the front camera if saved state asked for it, and onResume starts
 * the session. A shutter tap captures at once for teacher or parent sessions. Otherwise a
 * hold-still countdown runs: a 30 ms Timer adds elapsed time, any accelerometer movement resets it
 * to zero, and after 1200 ms of stillness the main thread takes the picture. Orientation is locked
 * while the camera opens or swaps and unlocked when it opens, fails or disconnects.
 */
package seesaw.shadowpuppet.co.seesaw.activity.composeItems;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.util.Timer;
import java.util.TimerTask;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.media.camera.Camera;
import seesaw.shadowpuppet.co.seesaw.activity.media.camera.CameraManager;
import seesaw.shadowpuppet.co.seesaw.family.view.activity.ToolbarBaseActivity;
import seesaw.shadowpuppet.co.seesaw.utils.AcceleratorSession;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.Utils;
import seesaw.shadowpuppet.co.seesaw.utils.itemUpload.DraftItem;
import seesaw.shadowpuppet.co.seesaw.views.CameraPreview;

@SuppressLint("LongLogTag")
public class ComposePhotoCameraActivity extends ComposeItemBaseActivity implements Camera.Callback, CameraManager.CaptureResultListener {
  private static final String LOG_TAG = "ComposePhotoCameraActivity";

  /**
   * Request code for ComposeItemActivity, matched in onActivityResult.
   */
  private static final int COMPOSE_ITEM = 0x65;

  private CameraManager mCameraManager;
  private MenuItem mSwitchCameraMenuItem;

  private View mHoldStillToolbar;
  private View mHoldStillBackground;
  private View mHoldStillProgress;

  /**
   * mHoldStillElapsedTime is written by the timer thread and by the accelerometer callback; both
   * take the activity's monitor around it.
   */
  private Timer mHoldStillTimer;
  private Long mHoldStillElapsedTime;

  private AcceleratorSession mHoldStillAcceleratorSession;

  private View mSavingToolbar;
  /**
   * True from takePicture until a capture result or failure arrives; onBackPressed ignores back
   * while it is set.
   */
  private boolean mIsSavingPhoto;

  /**
   * Locks orientation before opening the session; the Camera.Callback methods unlock it once the
   * camera opens or fails.
   */
  private void loadCamera() {
    Utils.setActivityOrientationLocked(true, ComposePhotoCameraActivity.this);
    mCameraManager.startCameraSession();
  }

  private void resetViews() {
    setShutterButtonsVisible(true);
    mHoldStillToolbar.setVisibility(View.GONE);
    mSavingToolbar.setVisibility(View.GONE);
  }

  @Override
  protected ToolbarBaseActivity.ToolbarLeftButtonMode getInitialToolbarLeftButtonMode() {
    return ToolbarBaseActivity.ToolbarLeftButtonMode.BACK;
  }

  @Override
  protected String getToolbarCenterTitle() {
    // Returns an empty title while there is no draft, and a different title when the draft is an
    // attachment.
    if (mDraftItem == null) {
      return "";
    } else if (mDraftItem.isAttachment()) {
      return getString(R.string.compose_activity_add_photo_attachment);
    } else {
      return getString(R.string.title_activity_compose_photo);
    }
  }

  private void setShutterButtonsVisible(boolean isVisible) {
    // Ids that the layout lacks are skipped by the null check, not treated as errors.
    int[] children = { R.id.shutter_button_1, R.id.shutter_button_2, R.id.shutter_button_3, R.id.shutter_toolbar_layout };
    for (int child : children) {
      View button = findViewById(child);
      if (null != button) {
        button.setVisibility(isVisible ? View.VISIBLE : View.GONE);
      }
    }
  }

  /**
   * The button finishes the activity, so a camera error leaves this screen.
   */
  private void showCameraErrorDialog(String title, String message) {
    DialogUtils.showAlert(ComposePhotoCameraActivity.this, title, message, new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        ComposePhotoCameraActivity.this.finish();
      }
    });
  }

  private void showToast(String message) {
    Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
  }

  /**
   * Resets elapsed time and cancels any earlier timer, so only one countdown runs. Timer(true)
   * uses a daemon thread, and ticks fire every 30 ms starting immediately.
   */
  private void startTimer() {
    mHoldStillElapsedTime = 0L;

    if (mHoldStillTimer != null) {
      mHoldStillTimer.cancel();
    }

    final Timer timer = new Timer(true);
    mHoldStillTimer = timer;
    mHoldStillTimer.scheduleAtFixedRate(new TimerTask() {
      public void run() {
        final float progress;
        synchronized (ComposePhotoCameraActivity.this) {
          mHoldStillElapsedTime += 30L;
          // Progress is clamped to 0..1. For example, after 20 ticks the elapsed time is 600 ms,
          // giving 0.5; at 40 ticks it is 1200 ms, giving 1.0.
          progress = Math.max(Math.min(mHoldStillElapsedTime / 1200f, 1.f), 0.f);
        }

        // TimerTask runs off the UI thread, so view changes are posted to the main looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
          @Override
          public void run() {
            // The bar width equals the background width times progress; a 400 px background at 0.5
            // gives 200 px.
            int newWidth = (int) (mHoldStillBackground.getWidth() * progress);
            ViewGroup.LayoutParams params = mHoldStillProgress.getLayoutParams();
            params.width = newWidth;
            mHoldStillProgress.setLayoutParams(params);
          }
        });

        // Cancelling inside run stops later ticks, and the capture itself is posted to the main
        // thread.
        if (progress >= 1.f) {
          timer.cancel();
          mHoldStillTimer = null;

          new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
              // onPause stops and nulls the session, so a capture posted just before pausing is
              // skipped here.
              if (mHoldStillAcceleratorSession == null) {
                return;
              }
              mHoldStillAcceleratorSession.stop();
              mHoldStillAcceleratorSession = null;
              takePicture();
            }
          });
        }
      }
    }, 0L, 30L);
  }

  /**
   * Switches to the saving UI before asking for the capture; the outcome arrives at
   * onImageCaptured or onImageCapturePostProcessingFailed.
   */
  private void takePicture() {
    mIsSavingPhoto = true;

    setShutterButtonsVisible(false);
    mHoldStillToolbar.setVisibility(View.GONE);
    mSavingToolbar.setVisibility(View.VISIBLE);

    mCameraManager.takePicture();
  }

  public void didTapShutterButton(View view) {
    // Before the device is ready, the tap only shows a toast and the buttons stay visible.
    if (!mCameraManager.isCameraDeviceInitialized()) {
      Toast.makeText(this, getString(R.string.camera_loading_please_wait), Toast.LENGTH_SHORT).show();
      return;
    }

    Utils.setActivityOrientationLocked(true, ComposePhotoCameraActivity.this);

    setShutterButtonsVisible(false);
    // The switch item, set in onCreateOptionsMenu, is hidden during capture; invalidateOptionsMenu
    // in onImageCaptured shows it again.
    mSwitchCameraMenuItem.setVisible(false);

    Session session = Session.getInstance();
    // Teacher and parent sessions skip the hold-still countdown.
    if (session.isTeacherSession() || session.isParentSession()) {
      takePicture();
    } else {
      mHoldStillToolbar.setVisibility(View.VISIBLE);

      mHoldStillAcceleratorSession = new AcceleratorSession(this);
      mHoldStillAcceleratorSession.start(new AcceleratorSession.AcceleratorSessionCallback() {
        @Override
        public void AcceleratorSessionDidMove() {
          synchronized (ComposePhotoCameraActivity.this) {
            mHoldStillElapsedTime = 0L;
          }
        }
      });

      startTimer();
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case COMPOSE_ITEM:
        // Only an OK result finishes this screen and passes the data back; a cancel leaves the
        // camera open.
        if (resultCode == Activity.RESULT_OK) {
          setResult(resultCode, data);
          finish();
        }
        break;
    }
  }

  @Override
  public void onBackPressed() {
    if (!mIsSavingPhoto) {
      super.onBackPressed();
    }
  }

  /**
   * Camera.Callback Method
   */
  @Override
  public void onCameraDisconnected() {
    Utils.setActivityOrientationLocked(false, ComposePhotoCameraActivity.this);
  }

  /**
   *  Camera.Callback Method
   */
  @Override
  public void onCameraFailed(String message) {
    showCameraErrorDialog(getString(R.string.camera_error_opening), message);
    Utils.setActivityOrientationLocked(false, ComposePhotoCameraActivity.this);
  }

  /**
   *  Camera.Callback Method
   */
  @Override
  public void onCameraOpened() {
    Utils.setActivityOrientationLocked(false, ComposePhotoCameraActivity.this);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_compose_photo_camera);

    CameraPreview cameraPreview = (CameraPreview) findViewById(R.id.camera_preview);
    mHoldStillToolbar = findViewById(R.id.hold_still_toolbar_layout);
    mHoldStillBackground = findViewById(R.id.hold_still_background);
    mHoldStillProgress = findViewById(R.id.hold_still_progress);
    mSavingToolbar = findViewById(R.id.saving_toolbar_layout);

    // Without permission the activity finishes and mCameraManager stays null, which onDestroy
    // checks.
    if (ContextCompat.checkSelfPermission(ComposePhotoCameraActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
      finish();
    } else {
      // Restores the lens choice stored by onSaveInstanceState under the same key.
      if (savedInstanceState != null && savedInstanceState.getBoolean("request_front_facing_camera")) {
        mCameraManager = CameraManager.initializeCameraManagerWithFrontFacingCamera(this, cameraPreview, this, this);
      } else {
        mCameraManager = CameraManager.initializeCameraManager(this, cameraPreview, this, this);
      }
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.menu_item_camera, menu);

    mSwitchCameraMenuItem = menu.findItem(R.id.header_camera_switch);
    mSwitchCameraMenuItem.setVisible(true);

    return true;
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

    if (mCameraManager != null) {
      mCameraManager.release();
      mCameraManager = null;
    }
  }

  /**
   * CameraManager.CaptureResultListener Method
   */
  @Override
  public void onImageCapturePostProcessingFailed() {
    // On failure the flag is cleared so back works again, and the session is restarted with the
    // shutter buttons restored.
    mIsSavingPhoto = false;

    showToast(getString(R.string.camera_error_processing_photo));

    mCameraManager.stopCameraSession();
    loadCamera();
    resetViews();
  }

  /**
   * CameraManager.CaptureResultListener Method
   */
  @Override
  public void onImageCaptured(Bitmap composedImage) {

    Log.d(LOG_TAG, "onImageCaptured width = " + composedImage.getWidth() + " height = " + composedImage.getHeight());
    mIsSavingPhoto = false;

    // A copy made with createBitmap becomes the photo image, while the original bitmap is set as
    // the composed image.
    mDraftItem.setPhotoImage(Bitmap.createBitmap(composedImage));

    mDraftItem.setComposedImage(composedImage);
    mDraftItem.draftItemType = DraftItem.DraftItemType.Image;

    Intent intent = new Intent(this, ComposeItemActivity.class);
    configIntent(intent);
    startActivityForResult(intent, COMPOSE_ITEM);

    invalidateOptionsMenu();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem) {
    int id = menuItem.getItemId();

    switch (id) {
      case R.id.header_camera_switch:
        // With only one camera, a toast is shown instead of swapping.
        if (mCameraManager.hasMultipleCameras()) {
          Utils.setActivityOrientationLocked(true, ComposePhotoCameraActivity.this);
          mCameraManager.swapCameras();
        } else {
          showToast(getString(R.string.camera_error_only_one_camera));
        }
        break;
    }

    return super.onOptionsItemSelected(menuItem);
  }

  @Override
  protected void onPause() {
    super.onPause();

    // Stops the countdown and the accelerometer, so no capture can start while paused.
    if (mHoldStillTimer != null) {
      mHoldStillTimer.cancel();
      mHoldStillTimer = null;
    }

    if (mHoldStillAcceleratorSession != null) {
      mHoldStillAcceleratorSession.stop();
      mHoldStillAcceleratorSession = null;
    }

    mCameraManager.stopCameraSession();
  }

  @Override
  public void onResume() {
    super.onResume();

    setShutterButtonsVisible(true);
    mHoldStillToolbar.setVisibility(View.GONE);
    mSavingToolbar.setVisibility(View.GONE);

    loadCamera();
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);

    // Saves the current lens so onCreate can reopen the same camera after recreation.
    savedInstanceState.putBoolean("request_front_facing_camera", mCameraManager.isFacingFront());
  }
}
