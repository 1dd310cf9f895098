/*
 * Records a microphone clip into a temporary .m4a file, lets the user play it back or record
 * again, and passes the file and its duration to a handler when Done is pressed. show() sets up
 * the layout, creates the MediaPlayer and wires the buttons. startRecording then runs an
 * AudioRecordingThread whose callbacks are posted to the main looper to drive the countdown, the
 * live waveform and the switch to the playback controls. One player is shared throughout: it is
 * reset for each recording, given the new file on success, prepared on the first play and released
 * on dismiss. show() must run before startRecording, because that is where the player and views
 * are created.
 */
package seesaw.shadowpuppet.co.seesaw.views.Dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import me.drakeet.materialdialog.MaterialDialog;

import java.io.File;
import java.io.IOException;
import java.util.List;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.utils.AppPermissionsUtils;
import seesaw.shadowpuppet.co.seesaw.utils.AudioRecording.AudioRecordingThread;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.StringUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Utils;
import seesaw.shadowpuppet.co.seesaw.views.AmplitudesView;
import seesaw.shadowpuppet.co.seesaw.views.WaveformView;

public class AudioInputDialog extends MaterialDialog {
    public interface AudioInputDialogHandler {
        void didFinishWithRecording(File outputFile, long duration);
    }

    /**
     * Limit compared against the elapsed seconds that onTimerChange receives; at 120 the recording
     * is stopped, and the last 10 seconds show a countdown.
     */
    static long MAX_RECORDING_DURATION = 120;

    private AudioRecordingThread mRecordingThread;
    Activity mActivity;
    WaveformView mWaveView;
    AmplitudesView mAmplitudesView;
    Button mStartRecordingButton;
    Button mFinishRecordingButton;
    Button mPlayButton;
    Button mRecordAgainButton;
    Button mDoneButton;
    MediaPlayer mMediaPlayer;
    TextView mMessageLabel;

    File mOutputFile;
    long mDuration;
    /**
     * mIsPreparing is true between prepareAsync and onPrepared, and mHasPrepared is true after
     * that; startRecording clears both so the next play press prepares the new file.
     */
    private boolean mHasPrepared = false;
    private boolean mIsPreparing = false;

    private AudioInputDialogHandler mHandler;
    public void setHandler(AudioInputDialogHandler handler) {
        mHandler = handler;
    }

    public AudioInputDialog(Activity activity) {
        super(activity);
        mActivity = activity;
    }

    @Override
    public void show() {
        // The content view is set only after super.show(), so the views and the player below exist
        // only once show() has been called.
        super.show();
        setContentView(R.layout.dialog_audio_input);

        mMediaPlayer = new MediaPlayer();
        // Playback starts when asynchronous preparation completes, so the first play press
        // produces sound only after this callback.
        mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mMediaPlayer.start();
                mHasPrepared = true;
                mIsPreparing = false;
            }

        });

        mStartRecordingButton = findViewById(R.id.start_recording_button);
        mFinishRecordingButton = findViewById(R.id.finish_recording_button);
        mPlayButton = findViewById(R.id.play_button);
        mRecordAgainButton = findViewById(R.id.record_again_button);
        mDoneButton = findViewById(R.id.upload_recording_button);
        mWaveView = findViewById(R.id.wave_view);
        mMessageLabel = findViewById(R.id.recording_message);
        mAmplitudesView = findViewById(R.id.chart_view);

        mStartRecordingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startRecording();
            }
        });

        mFinishRecordingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This only finishes the thread; the playback controls appear when onRecordSuccess
                // arrives.
                stopRecording();
                mFinishRecordingButton.setVisibility(View.GONE);
            }
        });

        mPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Once the player is prepared, each press restarts from the beginning; presses
                // made while preparing are ignored, so prepareAsync is never called twice.
                if (mHasPrepared) {
                    mMediaPlayer.seekTo(0);
                    if (!mMediaPlayer.isPlaying()) {
                        mMediaPlayer.start();
                    }
                } else if (!mIsPreparing) {
                    mIsPreparing = true;
                    mMediaPlayer.prepareAsync();
                }
            }
        });

        mRecordAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmRedoRecording();
            }
        });
        mDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reports the file and duration of the latest successful recording, then
                // dismisses, which releases the player.
                if (mHandler != null) {
                    mHandler.didFinishWithRecording(mOutputFile, mDuration);
                }
                dismiss();
            }
        });

        this.getDialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Every dismissal, including the one from Done, releases the player, and a
                // recording that is still running is cancelled rather than finished.
                mMediaPlayer.stop();
                mMediaPlayer.reset();
                mMediaPlayer.release();
                if (mRecordingThread != null) {
                    mRecordingThread.cancelRecording();
                }
            }
        });
    }

    /**
     * Asks before discarding the current take; on confirm, startRecording writes to a fresh temp
     * file and mOutputFile then points to it.
     */
    private void confirmRedoRecording() {
        MaterialDialog dialog = new MaterialDialog(getContext());
        dialog.setTitle(R.string.dialog_audio_comment_rerecord_title);
        dialog.setMessage(R.string.dialog_audio_comment_rerecord_body);
        dialog.setPositiveButton(R.string.confirm, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                startRecording();
            }
        });
        dialog.setNegativeButton(R.string.cancel, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    final void stopRecording() {
        if (mRecordingThread != null) {
            mRecordingThread.finishRecording();
            // Clearing the reference turns later calls into no-ops, so the finish button and the
            // time limit cannot finish one thread twice, and dismissal does not cancel a thread
            // that has already finished.
            mRecordingThread = null;
        }
    }

    public void startRecording() {
        // Resetting returns the player to idle, so onRecordSuccess can give it the new file as its
        // data source.
        mMediaPlayer.stop();
        mMediaPlayer.reset();
        mIsPreparing = false;
        mHasPrepared = false;

        // The UI switch, the file creation and the thread start all happen inside the callback
        // passed to requestMicrophonePermission.
        AppPermissionsUtils.requestMicrophonePermission(mActivity, () -> {
            mStartRecordingButton.setVisibility(View.GONE);
            mPlayButton.setVisibility(View.GONE);
            mFinishRecordingButton.setVisibility(View.VISIBLE);
            mFinishRecordingButton.setEnabled(false);
            mWaveView.setVisibility(View.VISIBLE);
            mRecordAgainButton.setVisibility(View.INVISIBLE);
            mDoneButton.setVisibility(View.INVISIBLE);

            Context context = getContext();
            File dir = context.getCacheDir();

            try {
                // Each take gets a new uniquely named .m4a file in the app's cache directory.
                mOutputFile = File.createTempFile("temp", ".m4a", dir);
            } catch (IOException e) {
                DialogUtils.showAlert(getContext(), "Recording Error", "Failed to start recording. " + e.getLocalizedMessage());
                return;
            }

            // Recording callbacks arrive off the main thread, so UI updates are posted to the main looper
            mRecordingThread = new AudioRecordingThread(mOutputFile, new AudioRecordingThread.AudioRecordingHandler() {
                @Override
                public void onTimerChange(long seconds) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {

                            // Example: at 115 seconds the remaining time is 5, giving the plural
                            // countdown text; at 120 the recording stops as if Finish had been
                            // pressed.
                            if (seconds == MAX_RECORDING_DURATION) {
                                stopRecording();
                                mFinishRecordingButton.setVisibility(View.GONE);
                            } else if ((MAX_RECORDING_DURATION - seconds) <= 10) {
                                long remaining = MAX_RECORDING_DURATION - seconds;
                                mMessageLabel.setText(StringUtils.getString((int)remaining, "%d second remaining", "%d seconds remaining"));
                            } else {
                                // seconds is a whole number, so this first holds at 1; ticks in
                                // the countdown branch skip this check.
                                if (mFinishRecordingButton.isEnabled() == false && seconds >= 0.25) {
                                    mFinishRecordingButton.setEnabled(true);
                                }

                                mMessageLabel.setText(mActivity.getString(R.string.recording_audio_label, Utils.formatTime(seconds)));
                            }
                        }
                    });

                }

                @Override
                public void onAmplitudeChange(int amplitude) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // Scales the amplitude as a fraction of 18000 for the wave view, so
                            // 9000 gives 0.5.
                            final float percent = (float)(amplitude / 18000.0);
                            mWaveView.updateAmplitude(percent);
                        }
                    });

                }

                @Override
                public void onRecordingError(Exception ex) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Context context = getContext();
                            DialogUtils.showAlert(context, context.getString(R.string.error), context.getString(R.string.error_recording));
                        }
                    });
                }

                @Override
                public void onRecordSuccess(List<Integer> amplitudes, long duration) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            mAmplitudesView.setAmplitudes(amplitudes);
                            mMessageLabel.setText(mActivity.getString(R.string.recording_audio_length_label, Utils.formatTime(duration)));
                            // mDuration is stored here so that Done reports it; the live waveform
                            // gives way to the amplitude chart.
                            mDuration = duration;
                            mStartRecordingButton.setVisibility(View.GONE);
                            mPlayButton.setVisibility(View.VISIBLE);
                            mWaveView.setVisibility(View.GONE);
                            mAmplitudesView.setVisibility(View.VISIBLE);
                            mRecordAgainButton.setVisibility(View.VISIBLE);
                            mDoneButton.setVisibility(View.VISIBLE);

                            try {
                                // The player was reset in startRecording, so it can take this new
                                // file as its source, unless the dialog was dismissed (and the
                                // player released) while the recording was finishing.
                                mMediaPlayer.setDataSource(mOutputFile.getPath());
                            } catch (IOException | IllegalStateException e) {
                                Log.e("SEESAW-PARENTS", e.toString());
                            }
                        }
                    });
                }
            });
            mRecordingThread.start();
        });

    }
}
