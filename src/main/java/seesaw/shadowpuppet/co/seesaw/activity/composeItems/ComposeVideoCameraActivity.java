/*
 * Records a video from the device camera and passes it either straight back to the caller or on to
 * the item composer. onResume resets the buttons and opens the camera once the preview texture
 * exists, either at once or through the texture listener callbacks. The shutter tap unlocks the
 * camera, builds a MediaRecorder and starts a once-a-second timer. A done tap, or the timer at the
 * maximum duration, stops recording and releases both objects, then either returns the file path
 * or makes a poster frame in the background and fills the draft item. The non-null mTimer marks a
 * recording in progress; onPause, cancelRecording and didTapDoneButton all cancel it.
 */
package seesaw.shadowpuppet.co.seesaw.activity.composeItems;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.TextureView;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import androidx.core.content.ContextCompat;
import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.family.view.activity.ToolbarBaseActivity;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.utils.CameraUtils;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.FeatureFlagManager;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.Utils;
import seesaw.shadowpuppet.co.seesaw.utils.VideoUtils;
import seesaw.shadowpuppet.co.seesaw.utils.itemUpload.DraftItem;
import seesaw.shadowpuppet.co.seesaw.utils.objects.Size;
import seesaw.shadowpuppet.co.seesaw.views.CameraPreview;
import me.drakeet.materialdialog.MaterialDialog;

/**
 * Records a video with the device camera and hands it on to compose an item.
 */
public class ComposeVideoCameraActivity extends ComposeItemBaseActivity implements TextureView.SurfaceTextureListener {
    /**
     * When the launching intent sets this extra to true, the finished recording skips the poster
     * and compose steps and the file path is returned as the result.
     */
    public static final String RETURN_GENERIC_VIDEO_REQUEST_KEY = "GENERIC_VIDEO_REQUEST_KEY";
    public final static String GENERIC_VIDEO_PATH_RESPONSE_KEY = "GENERIC_VIDEO_PATH_RESPONSE_KEY";

    /**
     * Bundle key under which the chosen camera id survives recreation, so a rotation or restore
     * keeps the same camera.
     */
    final private String CURRENT_CAMERA_KEY = "CURRENT_CAMERA_KEY";
    /**
     * Request code for the compose screen; onActivityResult only acts on this code.
     */
    private final static int COMPOSE_ITEM = 101;

    private CameraPreview mCameraPreview;
    private TextView mElapsedTimeTextView;
    private View mSavingToolBar;
    /**
     * Camera ids start at -1, meaning "none found"; initCameraIds fills them and
     * onOptionsItemSelected tests them before switching.
     */
    private int mFrontCameraId;
    private int mRearCameraId;
    private int mCurrentCameraId;
    private Timer mTimer;
    /**
     * Seconds recorded so far, counted by the timer thread and stored as the draft item's
     * duration.
     */
    private Long mElapsedTime;
    private MenuItem mSwitchCameraMenuItem;
    private Camera mCamera;
    private MediaRecorder mMediaRecorder;
    private File mVideoFile;
    /**
     * Profile actually used by the last initRecorder, kept so the poster task can read the
     * recorded frame size.
     */
    private CamcorderProfile mCamcorderProfile;

    public ComposeVideoCameraActivity() {
        mFrontCameraId = -1;
        mRearCameraId = -1;
        mCurrentCameraId = -1;
    }

    /**
     * Discards the current recording and returns to the ready state. The recorder is released
     * before the camera, and the camera is then reopened so the preview comes back.
     */
    private void cancelRecording() {
        // cancel timer
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }

        releaseMediaRecorder();
        releaseCamera();

        loadCamera();
        Utils.setActivityOrientationLocked(false, this);

        mElapsedTimeTextView.setText("00:00");

        setStopButtonsVisible(false);
        setShutterButtonsVisible(true);
        mSavingToolBar.setVisibility(View.GONE);

        mSwitchCameraMenuItem.setVisible(true);
    }

    /**
     * Picks a preview size from the session's video setting. Parent sessions ask for 720 wide by
     * 480 high; classes ask for 1280x720 on HIGH and 720x480 on MEDIUM or LOW. Any other setting
     * leaves both limits at Integer.MAX_VALUE. Needs mCamera to be open, since the supported sizes
     * come from its parameters.
     */
    private Size getVideoPreviewSize() {
        // We have to use the preview size to calculate bit rate for a preview with the same size
        Session session = Session.getInstance();
        int suggestedWidth = Integer.MAX_VALUE;
        int suggestedHeight = 480;
        boolean isParentSession = session.isParentSession();
        if (!isParentSession) {
            MCClass classObject = session.getClassObject();
            MCClass.VideoSettings videoSettings = classObject.getVideoSettings();
            switch (videoSettings) {
                case HIGH:
                    suggestedWidth = 1280;
                    suggestedHeight = 720;
                    break;
                case MEDIUM:
                case LOW:
                    suggestedWidth = 720;
                    suggestedHeight = 480;
                    break;
                default:
                    // no limit on the preview size
                    suggestedHeight = Integer.MAX_VALUE;
                    break;
            }
        } else {
            suggestedWidth = 720;
        }
        Camera.Parameters params = mCamera.getParameters();
        List<Camera.Size> supportedPreviewSizes = params.getSupportedPreviewSizes();
        return CameraUtils.findBestSize(supportedPreviewSizes, suggestedWidth, suggestedHeight);
    }

    /**
     * Returns the first CamcorderProfile this camera can supply, from highest to lowest quality.
     * The front camera always starts at 720p. Otherwise MEDIUM and LOW start at index 1, so a rear
     * camera on LOW tries 480p, then QVGA, then LOW. Returns null when no attempt succeeds.
     */
    private CamcorderProfile getVideoProfile() {
        int [] videoQualities = new int[] { CamcorderProfile.QUALITY_720P, CamcorderProfile.QUALITY_480P, CamcorderProfile.QUALITY_QVGA, CamcorderProfile.QUALITY_LOW };

        Session session = Session.getInstance();
        boolean isParentSession = session.isParentSession();
        MCClass.VideoSettings videoSettings;
        if (isParentSession) {
            videoSettings = MCClass.VideoSettings.MEDIUM;
        } else {
            videoSettings = session.getClassObject().getVideoSettings();
        }

        if (mCurrentCameraId == mFrontCameraId) {
            videoSettings = MCClass.VideoSettings.HIGH;
        }

        // Index into videoQualities; only MEDIUM and LOW move the start down one step, every other
        // setting starts at 720p.
        int currentQuality = 0;
        switch (videoSettings) {
            case MEDIUM:
            case LOW:
                currentQuality = 1;
        }

        for (int i = currentQuality; i <= videoQualities.length; i++) {
            try {
                return CamcorderProfile.get(mCurrentCameraId, videoQualities[i]);
            } catch (RuntimeException e) {
                // try the next lower quality
            }
        }

        return null;
    }

    /**
     * Scans every camera. When more than one faces the same way, the last index wins. A current id
     * restored from saved state is kept; otherwise the rear camera is preferred and the front one
     * is used only when no rear camera exists.
     */
    private void initCameraIds() {
        int numberOfCameras = Camera.getNumberOfCameras();
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(i, cameraInfo);

            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
                mFrontCameraId = i;
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
                mRearCameraId = i;
        }

        if (mCurrentCameraId == -1) {
            if (mRearCameraId >= 0) {
                mCurrentCameraId = mRearCameraId;
            } else {
                mCurrentCameraId = mFrontCameraId;
            }
        }
    }

    /**
     * Builds a fresh MediaRecorder for the given preview size and prepares it. Returns false if no
     * profile exists, the temp file can't be made, or prepare fails. The caller must already have
     * unlocked mCamera, because the recorder takes it over.
     */
    private boolean initRecorder(Size previewSize) {
        releaseMediaRecorder();
        if (mMediaRecorder == null) {
            mMediaRecorder = new MediaRecorder();
        }
        if (mCamera == null) {
            loadCamera();
        }

        // Step 1: Get a CamcorderProfile
        CamcorderProfile profile = getVideoProfile();
        if (profile == null) {
            DialogUtils.showAlert(this, "Video camera is not supported on this device.",null);
            return false;
        }

        // Step 2: Set camera and sources of recording (audio and video)
        mMediaRecorder.setCamera(mCamera);
        mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mMediaRecorder.setMaxDuration(-1);

        // Step 3: Configure and set the profile
        profile.videoCodec = MediaRecorder.VideoEncoder.H264;
        profile.audioCodec = MediaRecorder.AudioEncoder.AAC;
        profile.fileFormat = MediaRecorder.OutputFormat.MPEG_4;
        // The profile's own bit rate is replaced by one computed from the preview size, so the bit
        // rate follows the chosen preview size.
        profile.videoBitRate = VideoUtils.calculateBitRateFromSize(previewSize);
        mMediaRecorder.setProfile(profile);

        mMediaRecorder.setOrientationHint(CameraUtils.getNormalizedMediaRotation(this, mCurrentCameraId));

        mCamcorderProfile = profile;

        // Step 4: Set output file
        File videoCacheFileDirectory = getCacheDir();
        try {
            // Each recording goes to a new file in the app cache named by a random UUID, so
            // earlier recordings are never overwritten.
            mVideoFile = File.createTempFile(UUID.randomUUID().toString(), ".mp4", videoCacheFileDirectory);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        mMediaRecorder.setOutputFile(mVideoFile.toString());
        // Step 5: Prepare configured MediaRecorder
        try {
            mMediaRecorder.prepare();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * If the texture is already available, the camera is loaded at once; otherwise loading waits
     * for onSurfaceTextureAvailable.
     */
    private void initializePreview() {
        if (mCameraPreview.isAvailable()) {
            initCameraIds();
            loadCamera();
        } else {
            mCameraPreview.setSurfaceTextureListener(this);
        }
    }

    /**
     * Continuous video focus is only turned on when the camera lists that mode.
     */
    private boolean isCameraSupportAutoFocus() {
        Camera.Parameters parameters = mCamera.getParameters();
        List<String> supportedFocusModes = parameters.getSupportedFocusModes();
        if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO))
            return true;
        else
            return false;
    }

    /**
     * Opens the current camera and applies the preview size, rotation and focus mode, then hands
     * the camera to the preview view. If opening fails, a dialog offers to close the screen and no
     * parameters are set.
     */
    private void loadCamera() {
        try {
            mCamera = Camera.open(mCurrentCameraId);
            CameraUtils.setCameraDisplayOrientation(this, mCurrentCameraId, mCamera);
        } catch (RuntimeException e) {
            // open a dialog and tell the user that the camera is taken by another app
            DialogUtils.showAlert(this,"Camera Error", "The camera is currently being used by another app. Please quit that app and try again.", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ComposeVideoCameraActivity.this.finish();
                }
            });

            return;
        }
        Camera.Parameters params = mCamera.getParameters();
        Size previewSize = getVideoPreviewSize();
        params.setPreviewSize(previewSize.getWidthAsInt(), previewSize.getHeightAsInt());
        CameraUtils.normalizeRotation(this, mCurrentCameraId, params);

        if (isCameraSupportAutoFocus()) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        }

        mCamera.setParameters(params);

        mCameraPreview.refreshCamera(mCamera, previewSize.getWidthAsInt(), previewSize.getHeightAsInt());
    }

    /**
     * To release the camera
     */
    private void releaseCamera() {
        mCameraPreview.releaseCamera();
        if (mCamera != null) {
            mCamera.release();        // release the camera for other applications
            mCamera = null;
        }
    }

    /**
     * reset comes before release to clear the recorder's configuration. Relocking the camera takes
     * it back from the recorder after the unlock done in didTapShutterButton.
     */
    private void releaseMediaRecorder(){
        if (mMediaRecorder != null) {
            mMediaRecorder.reset();   // clear recorder configuration
            mMediaRecorder.release(); // release the recorder object
            mMediaRecorder = null;
            if (mCamera != null) {
                mCamera.lock();           // lock camera for later use
            }
        }
    }

    /**
     * Toggles the three shutter buttons and their toolbar together; ids missing from the current
     * layout are skipped.
     */
    private void setShutterButtonsVisible(boolean isVisible) {
        int[] ids = new int[] {R.id.shutter_button_1, R.id.shutter_button_2, R.id.shutter_button_3, R.id.shutter_toolbar_layout};
        for (int id : ids) {
            View view = findViewById(id);
            if (view != null) {
                int visibility = isVisible ? View.VISIBLE : View.GONE;
                view.setVisibility(visibility);
            }
        }
    }

    /**
     * Same pattern as the shutter buttons, for the stop buttons and the recording toolbar.
     */
    private void setStopButtonsVisible(boolean isVisible) {
        int[] ids = new int[] {R.id.stop_button_1, R.id.stop_button_2, R.id.stop_button_3, R.id.recording_toolbar_layout};
        for (int id : ids) {
            View view = findViewById(id);
            if (view != null) {
                int visibility = isVisible ? View.VISIBLE : View.GONE;
                view.setVisibility(visibility);
            }
        }
    }

    /**
     * Starts a daemon timer that ticks every 1000 ms, with the first tick at once. Each tick runs
     * off the main thread, so UI work is posted to the main looper. A tick adds one second and
     * updates the label. Once the count reaches the feature flag's maximum, the tick posts
     * didTapDoneButton instead.
     */
    private void startTimer() {
        mElapsedTime = 0L;
        if (mTimer != null) {
            mTimer.cancel();
        }
        mTimer = new Timer(true);
        mTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    if (mElapsedTime >= FeatureFlagManager.getInstance().evaluateMaxVideoRecordingDuration()) {
                        // stop recording
                        Handler mainHandler = new Handler(Looper.getMainLooper());
                        Runnable myRunnable = new Runnable() {
                            @Override
                            public void run() {
                                didTapDoneButton(null);
                            }
                        };
                        mainHandler.post(myRunnable);
                    } else {
                        mElapsedTime++;
                        Handler mainHandler = new Handler(Looper.getMainLooper());
                        Runnable myRunnable = new Runnable() {
                            @Override
                            public void run() {
                                mElapsedTimeTextView.setText(Utils.formatTime(mElapsedTime));
                            }
                        };
                        mainHandler.post(myRunnable);
                    }
                }
        }, 0, 1000L);
    }


    /**
     * Stops and saves the recording. MediaRecorder.stop throws a RuntimeException when it has
     * nothing valid to stop, and that path falls back to cancelRecording. The UI shows only the
     * saving toolbar while the poster task runs.
     */
    public void didTapDoneButton (View view) {
        // stop recording and release camera
        try {
            mMediaRecorder.stop();  // stop the recording
            releaseMediaRecorder(); // release the MediaRecorder object
            // The camera is locked again before it is released, after the recorder has been freed.
            mCamera.lock();
            releaseCamera();

            mTimer.cancel();
            mTimer = null;

            setShutterButtonsVisible(false);
            setStopButtonsVisible(false);

            mSavingToolBar.setVisibility(View.VISIBLE);

            boolean recordingGenericVideo = getIntent().getBooleanExtra(ComposeVideoCameraActivity.RETURN_GENERIC_VIDEO_REQUEST_KEY, false);

            if (recordingGenericVideo) {
                Intent result = new Intent();
                result.putExtra(GENERIC_VIDEO_PATH_RESPONSE_KEY, mVideoFile.getPath());

                setResult(RESULT_OK, result);
                finish();
            } else {
                new GeneratePosterImageTask().execute();
            }
        } catch (RuntimeException e) {
            cancelRecording();
        }
    }

    /**
     * implement the onClick listener for the shutter button
     * @param view the tapped shutter button
     */
    public void didTapShutterButton(View view) {
        if (mCamera == null) {
            Toast.makeText(this,"Initializing camera. Please wait...", Toast.LENGTH_SHORT).show();
            return;
        }

        // Orientation is locked for the whole recording so a rotation can't recreate the screen
        // mid-capture.
        Utils.setActivityOrientationLocked(true, this);

        try {
            Camera.Size previewSize = mCamera.getParameters().getPreviewSize();
            Size size = new Size(previewSize.width, previewSize.height);

            // make recorder and configure it
            mCamera.unlock();
            initRecorder(size);

            mMediaRecorder.start();
        } catch (RuntimeException e) {
            mCamera.lock();
            Utils.setActivityOrientationLocked(false, this);

            // A failure to record shows an error, and dismissing it closes the screen.
            DialogUtils.showAlert(this, getString(R.string.cannot_record_video_error_title), getString(R.string.cannot_record_video_error_message), view1 -> finish());

            return;
        }

        // Switching cameras is hidden while recording.
        mSwitchCameraMenuItem.setVisible(false);
        setStopButtonsVisible(true);
        setShutterButtonsVisible(false);
        startTimer();
    }

    @Override
    protected ToolbarBaseActivity.ToolbarLeftButtonMode getInitialToolbarLeftButtonMode() {
        return ToolbarBaseActivity.ToolbarLeftButtonMode.BACK;
    }

    @Override
    protected String getToolbarCenterTitle() {
        // mDraftItem comes from the base class; until it exists the title is empty.
        if (mDraftItem == null) {
            return "";
        } else if (mDraftItem.isAttachment()) {
            return getString(R.string.compose_activity_add_video_attachment);
        } else {
            return getString(R.string.title_activity_compose_video);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful compose result is passed back and closes this screen; any other result
        // leaves the user on the camera.
        if (requestCode == COMPOSE_ITEM && resultCode == RESULT_OK) {
            setResult(resultCode, data);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // A non-null timer means a recording is running, so leaving asks first. Confirming
        // discards the take and keeps the user on the camera.
        if (mTimer == null) {
            super.onBackPressed();
        } else {
            // while recording, ask for confirmation before discarding the recording
            final MaterialDialog materialDialog = new MaterialDialog(this);
            materialDialog.setTitle("Are you sure you want to start over?");

            View.OnClickListener confirmClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    materialDialog.dismiss();
                    cancelRecording();
                }
            };
            View.OnClickListener cancelClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    materialDialog.dismiss();
                }
            };

            materialDialog.setPositiveButton("Yes", confirmClickListener);
            materialDialog.setNegativeButton("No", cancelClickListener);

            materialDialog.show();
        }
    }

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_compose_video_camera);

        // bind the camera preview with UI
        mCameraPreview = (CameraPreview) findViewById(R.id.camera_preview);
        mSavingToolBar = (View) findViewById(R.id.saving_toolbar_layout);
        mElapsedTimeTextView = (TextView) findViewById(R.id.recording_time_label);

        // Restores the chosen camera; initCameraIds keeps it because it is no longer -1.
        if (savedInstanceState != null) {
            mCurrentCameraId = savedInstanceState.getInt(CURRENT_CAMERA_KEY, -1);
        }

        // bail if we don't have the permission to use camera
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_item_camera, menu);
        // Kept so recording and cancelling can hide and show the switch action.
        mSwitchCameraMenuItem = menu.findItem(R.id.header_camera_switch);
        mSwitchCameraMenuItem.setVisible(true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.header_camera_switch) {
            // Switching needs both a front and a rear camera.
            if (mRearCameraId < 0 || mFrontCameraId < 0) {
                Toast.makeText(this, "Sorry, you only have one camera on this device.", Toast.LENGTH_SHORT).show();
            } else {
                // Toggles between the two ids; any id other than the rear one switches to the rear
                // camera.
                if (mCurrentCameraId == mRearCameraId) {
                    mCurrentCameraId = mFrontCameraId;
                } else {
                    mCurrentCameraId = mRearCameraId;
                }
                // The old camera is released before the other one is opened.
                releaseMediaRecorder();         // release the MediaRecorder object
                releaseCamera();

                loadCamera();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // release the media recorder and the camera
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        releaseMediaRecorder();
        releaseCamera();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each resume starts in the ready state, with only the shutter controls showing.
        setShutterButtonsVisible(true);
        setStopButtonsVisible(false);
        mSavingToolBar.setVisibility(View.GONE);
        initializePreview();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Save the selected camera
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt(CURRENT_CAMERA_KEY, mCurrentCameraId);
    }

    /**
     * implemented the callback for the texture view
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // First time the texture exists: find the cameras, then open one.
        initCameraIds();
        loadCamera();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning false means the TextureView does not release the SurfaceTexture itself.
        return false;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {}

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {}

    /**
     * Grabs a full-screen thumbnail of the recorded file off the main thread and uses it as the
     * draft item's poster.
     */
    private class GeneratePosterImageTask extends AsyncTask<Void, Void, Bitmap> {
        @Override
        protected Bitmap doInBackground(Void... unused) {
            Bitmap posterBitmap = ThumbnailUtils.createVideoThumbnail(mVideoFile.getPath(), MediaStore.Video.Thumbnails.FULL_SCREEN_KIND);
            return posterBitmap;
        }

        @Override
        protected void onPostExecute(Bitmap posterBitmap) {
            // Recording is over, so rotation is unlocked and the menu rebuilt.
            Utils.setActivityOrientationLocked(false, ComposeVideoCameraActivity.this);

            invalidateOptionsMenu();

            // A null thumbnail means the file couldn't be read; the user sees an error and the
            // camera is reset to record again.
            if (posterBitmap == null) {
                DialogUtils.showAlert(ComposeVideoCameraActivity.this, "Error", "Failed to saved the video. Please try again.");
                cancelRecording();
            } else {
                mDraftItem.setPhotoImage(Bitmap.createBitmap(posterBitmap));
                mDraftItem.draftItemType = DraftItem.DraftItemType.Video;
                mDraftItem.mainComponentUriString = mVideoFile.getPath();
                // The duration is the timer's seconds count, not a value read from the file.
                mDraftItem.videoDuration = mElapsedTime;

                // At rotation 90 or 270 the profile's width and height are swapped. For example, a
                // 1280x720 profile at 90 becomes 720x1280.
                int cameraRotation = CameraUtils.getCameraRotation(ComposeVideoCameraActivity.this);
                if (cameraRotation == 90 || cameraRotation == 270) {
                    mDraftItem.videoSize = new Size(mCamcorderProfile.videoFrameHeight, mCamcorderProfile.videoFrameWidth);
                } else {
                    mDraftItem.videoSize = new Size(mCamcorderProfile.videoFrameWidth, mCamcorderProfile.videoFrameHeight);
                }

                // The compose screen's result comes back through onActivityResult under
                // COMPOSE_ITEM.
                Intent intent = new Intent(ComposeVideoCameraActivity.this, ComposeItemActivity.class);
                configIntent(intent);
                startActivityForResult(intent, COMPOSE_ITEM);
            }
        }
    }
}
