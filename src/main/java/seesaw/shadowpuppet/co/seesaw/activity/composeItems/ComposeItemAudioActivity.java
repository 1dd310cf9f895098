/*
 * Records a voice clip for the draft item. On resume it either asks for the microphone permission
 * or shows a countdown, and dismissing the countdown starts a recording into a new temp file. If
 * the shared session is already recording, as after recreation, the activity only re-registers
 * itself as the handler. Recording callbacks post to the main looper to move the waveform and the
 * timer. The green check finishes the recording; on success the file path, duration and an UPDATE
 * action go into the draft, which is returned as the result. The mIsSaving flag survives
 * recreation and blocks back while a finish is pending.
 */
package seesaw.shadowpuppet.co.seesaw.activity.composeItems;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.UUID;

import me.drakeet.materialdialog.MaterialDialog;
import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.utils.AudioRecording.AudioRecordingThread;
import seesaw.shadowpuppet.co.seesaw.utils.ComposeItemSession;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Utils;
import seesaw.shadowpuppet.co.seesaw.utils.itemUpload.DraftItem;
import seesaw.shadowpuppet.co.seesaw.views.Dialog.MicCountdownDialog;
import seesaw.shadowpuppet.co.seesaw.views.WaveformView;

public class ComposeItemAudioActivity extends ComposeItemBaseActivity implements AudioRecordingThread.AudioRecordingHandler {

    private static final int PERMISSION_REQUEST_CODE_AUDIO_RECORDING = 103;

    private TextView mElapsedTimeTextView;
    private WaveformView mWaveformView;
    private View mSpinner;
    /**
     * True from the check press until an error; it restores the spinner after recreation and makes
     * onBackPressed do nothing.
     */
    private boolean mIsSaving = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_compose_item_audio);
        mElapsedTimeTextView = ((TextView)findViewById(R.id.recording_time_label));
        mWaveformView = (WaveformView)findViewById(R.id.wave_view);
        mSpinner = findViewById(R.id.saving_progress);
        mElapsedTimeTextView.setText("Recording 00:00");

        if (savedInstanceState != null) {
            mIsSaving = savedInstanceState.getBoolean("IS_SAVING");
            // A recreated activity that was mid-save shows the spinner instead of the waveform.
            if (mIsSaving) {
                showSavingState();
            }
        }
        setGreenCheckToolbarRightButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The outcome arrives later through onRecordSuccess or onRecordingError on this
                // handler.
                mIsSaving = true;
                ComposeItemSession.getInstance().getRecordingThread().finishRecording();
                mWaveformView.setVisibility(View.GONE);
                mSpinner.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    protected ToolbarLeftButtonMode getInitialToolbarLeftButtonMode() {
        return ToolbarLeftButtonMode.DISMISS_BUTTON;
    }

    @Override
    protected String getToolbarCenterTitle() {
        return getString(R.string.title_activity_record_voice);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A denial closes the screen; an empty result, as from a cancelled request, is ignored.
        if (requestCode == PERMISSION_REQUEST_CODE_AUDIO_RECORDING && grantResults.length > 0) {
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                this.finish();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The session outlives this activity, so a recording already running is joined rather than
        // restarted.
        if (!ComposeItemSession.getInstance().isRecordingAudio()) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, PERMISSION_REQUEST_CODE_AUDIO_RECORDING);
            } else {
                showCountdown();
            }
        } else {
            // let the audio thread know about the new activity
            mElapsedTimeTextView.setVisibility(View.VISIBLE);
            mWaveformView.setVisibility(View.VISIBLE);
            ComposeItemSession.getInstance().getRecordingThread().setHandler(this);
        }
    }

    private void showCountdown() {
        mElapsedTimeTextView.setVisibility(View.GONE);
        MicCountdownDialog dia = new MicCountdownDialog(this);
        dia.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Recording begins only once the countdown dialog goes away.
                startRecording();
            }
        });
        dia.show();
    }

    private void startRecording() {
        mElapsedTimeTextView.setVisibility(View.VISIBLE);
        mWaveformView.setVisibility(View.VISIBLE);
        // Clears any earlier session recording before starting on a new file.
        ComposeItemSession.getInstance().cancelAudioRecording();
        File outputDir = getCacheDir();
        try {
            // The random UUID name keeps each take in its own file in the cache directory.
            File outputFile = File.createTempFile(UUID.randomUUID().toString(), ".m4a", outputDir);
            ComposeItemSession.getInstance().startAudioRecording(outputFile, this);

        } catch (IOException e) {
            // An IOException from creating the file or starting the recording shows an alert and
            // leaves the screen open.
            DialogUtils.showAlert(this, "Recording Error", "Failed to start recording. " + e.getLocalizedMessage());
        }

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putBoolean("IS_SAVING", mIsSaving);
    }

    // ----------------------------------------------------
    // Audio recording handler call backs
    @Override
    public void onAmplitudeChange(final int maxAmplitude) {
        // These callbacks come from the recording thread, and the views may only be touched on the
        // main thread, so each update is posted there.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The amplitude is scaled by 15000; for example, 7500 becomes 0.5, and values
                // above 15000 go past 1.
                mWaveformView.updateAmplitude((float) (maxAmplitude / 15000.0));
            }
        });
    }

    @Override
    public void onTimerChange(final long duration) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mElapsedTimeTextView.setText("Recording " + Utils.formatTime(duration));
            }
        });
    }

    @Override
    public void onRecordingError(Exception e) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // A failed finish leaves nothing to save, so back can cancel the recording again.
                mIsSaving = false;
                DialogUtils.showAlert(ComposeItemAudioActivity.this, "Recording Error", "Recording failed.");
            }
        });

    }

    @Override
    public void onRecordSuccess(List<Integer> amplitudes, long duration) {
        // The draft is stored as the result before finishing, so the caller's onActivityResult
        // receives the recorded path.
        mDraftItem.audioPath = ComposeItemSession.getInstance().getAudioRecordingFilePath();
        mDraftItem.audioDuration = duration;
        mDraftItem.audioAction = DraftItem.DraftItemEditType.UPDATE;
        saveDraftItemIntoResult();
        this.finish();
        overridePendingTransition(0, 0);
    }

    private void showSavingState() {
        mWaveformView.setVisibility(View.GONE);
        mSpinner.setVisibility(View.VISIBLE);
    }

    // ask for confirmation before cancelling the recording
    @Override
    public void onBackPressed() {
        // Back is ignored while a finish is pending, so the file being saved cannot be cancelled.
        if (mIsSaving) {
            return;
        }
        final MaterialDialog dialog = new MaterialDialog(this);
        dialog.setTitle("Cancel Recording");
        dialog.setMessage("Are you sure you want to cancel this recording?");
        // Here "Yes" confirms the cancel: it drops the session recording and closes the screen.
        dialog.setNegativeButton("Yes", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                ComposeItemSession.getInstance().cancelAudioRecording();
                ComposeItemAudioActivity.this.finish();

                // skip the transition animation
                ComposeItemAudioActivity.this.overridePendingTransition(0, 0);
            }
        });
        dialog.setPositiveButton("No", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
