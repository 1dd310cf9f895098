/*
 * Inline audio player that fetches a clip, plays it with a MediaPlayer and shows play, pause,
 * loading, progress and elapsed-time state. setup must run before playAudio to supply the
 * duration, the URL, an optional id and an optional callback. A static field tracks the view
 * currently playing: starting one view pauses or resets the previous one, and the static
 * pauseActiveAudio and stopAudio act on that view. Playback either prepares the URL directly or
 * first downloads the file through NetworkUtils, then calls prepareAsync. The prepared listener
 * then starts the player and a 100 ms UI refresh loop.
 */
package seesaw.shadowpuppet.co.seesaw.views;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestHandle;

import java.io.IOException;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Utils;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkUtils;

public class AudioPlayerView extends RelativeLayout {
    /**
     * Shared by all instances; cleared only by prepareForReuse on the same view, which also runs
     * when the view leaves its window.
     */
    private static AudioPlayerView mActivePlayerView;

    private TextView mElapsedTimeTextView;
    private TextView mDurationTextView;
    private ImageButton mPlayButton;
    private ImageButton mPauseButton;
    private ImageButton mDismissButton;
    private ProgressBar mProgressBar;
    private View mLoadingView;

    private MediaPlayer mMediaPlayer;

    private boolean mHasPrepared = false;
    private String mAudioId;
    private String mAudioUrl;
    private double mAudioDuration;

    private AudioPlayerCallback mAudioPlayerCallback;

    /**
     * The Handler is created on the constructing thread's looper, so the update task runs on that
     * thread.
     */
    private Handler mSliderHandler = new Handler();
    private RequestHandle mRequestHandle = null;

    public interface AudioPlayerCallback {
        void onAudioToggled(boolean isPlaying);
    }

    /**
     * The task reschedules itself every 100 ms until removeCallbacks for it runs, either on
     * completion or in prepareForReuse.
     */
    private Runnable mUpdateTimeTask = new Runnable() {
        public void run() {
            long currentDuration = mMediaPlayer.getCurrentPosition();

            int progress;
            // At 30500 ms into a 61000 ms clip the ratio is 0.5, which gives progress 50 out of
            // 100.
            double absolute = (double) currentDuration / mMediaPlayer.getDuration();
            progress = (int) (absolute * 100.0);
            mProgressBar.setProgress(progress);

            // Integer division happens before widening to double, so 1999 ms shows as 1 second.
            double elapsedSeconds = mMediaPlayer.getCurrentPosition() / 1000;
            mElapsedTimeTextView.setText(Utils.formatTime(elapsedSeconds));

            // Running this thread every 100 milliseconds as the timer progress unit
            mSliderHandler.postDelayed(this, 100);
        }
    };

    public AudioPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.audio_player_view, this);

        mPlayButton = findViewById(R.id.audio_player_play_button);
        mPauseButton = findViewById(R.id.audio_player_pause_button);
        mLoadingView = findViewById(R.id.audio_player_progress);
        mProgressBar = findViewById(R.id.audio_player_progress_bar);
        mElapsedTimeTextView = findViewById(R.id.audio_player_elpased_text_view);
        mDurationTextView = findViewById(R.id.audio_player_duration_text_view);
        mDismissButton = findViewById(R.id.audio_player_dismiss_button);

        mPlayButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                didTapPlayButton();
            }
        });

        mPauseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                didTapPauseButton();
            }
        });

        // Each view has one MediaPlayer, which is reset rather than recreated between clips.
        mMediaPlayer = new MediaPlayer();

        // Listening to when the MediaPlayer has been prepared
        mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Playback starts as soon as preparation finishes, and resumePlaying also marks
                // the player as prepared.
                resumePlaying();
            }
        });

        // Listening to when the MediaPlayer reached the end of playback
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Resetting the player state
                mSliderHandler.removeCallbacks(mUpdateTimeTask);
                // playAudio checks for progress of exactly 100 to decide whether to rewind to the
                // start on the next play.
                mProgressBar.setProgress(100);
                mPlayButton.setVisibility(View.VISIBLE);
                mLoadingView.setVisibility(View.GONE);
                mPauseButton.setVisibility(View.GONE);
            }
        });

        // This puts the new view into its idle state: the play button is shown, both times read
        // 00:00 and the player is reset.
        prepareForReuse();
    }

    /**
     * A view leaving its window stops and resets its player, and stops being the active view.
     */
    @Override
    protected void onDetachedFromWindow() {
        prepareForReuse();
        super.onDetachedFromWindow();
    }

    private void didTapPauseButton() {
        mPlayButton.setVisibility(View.VISIBLE);
        mLoadingView.setVisibility(View.GONE);
        mPauseButton.setVisibility(View.GONE);
        // The update task keeps running while paused, so the bar and the elapsed time stay at the
        // paused position.
        mMediaPlayer.pause();
    }

    private void didTapPlayButton() {
        playAudio();
    }

    public static void pauseActiveAudio() {
        if (mActivePlayerView != null) {
            mActivePlayerView.pauseAudio();
        }
    }

    private void prepareAudioFile(final String audioFilePath) {
        // setDataSource is only accepted in MediaPlayer's idle state, which the reset in
        // prepareForReuse restores.
        try {
            mMediaPlayer.setDataSource(audioFilePath);
            mMediaPlayer.prepareAsync();
        } catch (IOException e) {
            mPlayButton.setVisibility(View.VISIBLE);
            mLoadingView.setVisibility(View.GONE);
            DialogUtils.showErrorMessage(getContext(), "Failed to load the audio file. " + e.toString());
        }
    }

    private void resumePlaying() {
        mHasPrepared = true;
        mPlayButton.setVisibility(View.GONE);
        mLoadingView.setVisibility(View.GONE);
        mPauseButton.setVisibility(View.VISIBLE);

        mSliderHandler.postDelayed(mUpdateTimeTask, 100);
        mMediaPlayer.start();
    }

    public static void stopAudio() {
        if (mActivePlayerView != null) {
            mActivePlayerView.prepareForReuse();
        }
    }

    public void pauseAudio() {
        if (mAudioPlayerCallback != null) {
            mAudioPlayerCallback.onAudioToggled(false);
        }
        didTapPauseButton();
    }

    /**
     * Pauses any other active view first without notifying its callback, or resets it if it is
     * still loading, then becomes the active one.
     */
    public void playAudio() {
        if (mActivePlayerView != null && mActivePlayerView != this) {
            // A prepared player can be paused and resumed later. A view that is still downloading
            // or preparing has nothing to pause, so it is reset instead, which also cancels its
            // download.
            if (mActivePlayerView.mHasPrepared) {
                mActivePlayerView.didTapPauseButton();
            } else {
                mActivePlayerView.prepareForReuse();
            }
        }

        mActivePlayerView = this;

        // Notifying the callback that playback is toggled on
        if(mAudioPlayerCallback != null) {
            mAudioPlayerCallback.onAudioToggled(true);
        }

        // There are three cases. A finished clip (progress 100) is rewound and restarted through
        // resumePlaying, which also restarts the update task. A clip paused partway simply resumes
        // the player. An unprepared player falls through to loading.
        if (mHasPrepared) {
            if (mProgressBar.getProgress() == 100) {
                mMediaPlayer.seekTo(0);
                resumePlaying();
            } else {
                mPlayButton.setVisibility(View.GONE);
                mLoadingView.setVisibility(View.GONE);
                mPauseButton.setVisibility(View.VISIBLE);

                mMediaPlayer.start();
            }

            return;
        }

        // Try to load the file and start playback
        mPlayButton.setVisibility(GONE);
        mLoadingView.setVisibility(View.VISIBLE);
        // Without an id, the URL goes straight to MediaPlayer. With an id, the file is first
        // downloaded as m4a and the local path is prepared.
        if (mAudioId == null) {
            prepareAudioFile(mAudioUrl);
        } else {
            // The handle is kept so that prepareForReuse can cancel a download that is still in
            // progress.
            mRequestHandle = NetworkUtils.downloadFile(getContext(), mAudioUrl, mAudioId, "m4a", true, new NetworkUtils.NetworkUtilsDownloadListener() {
                @Override
                public void updateDownloadProgress(int progress) {

                }

                @Override
                public void didFinishDownloadFile(String pathToFile) {
                    prepareAudioFile(pathToFile);
                }

                @Override
                public void didFailToDownloadFile(String errorMessage) {
                    // After a failure the play button shows again, but this view stays active and
                    // mHasPrepared stays false, so the next tap starts the download again.
                    mPlayButton.setVisibility(View.VISIBLE);
                    mLoadingView.setVisibility(View.GONE);
                    DialogUtils.showAlert(getContext(), "Audio Error", errorMessage);
                }
            });
        }
    }

    /**
     * Returns the view to idle. It resets the UI, tells the callback playback is off, stops and
     * resets the player, gives up active status if this view holds it, stops the update task and
     * cancels any pending download. It runs from the constructor, onDetachedFromWindow and
     * stopAudio, and from playAudio on another view when this one is still loading.
     */
    public void prepareForReuse() {
        mPlayButton.setVisibility(View.VISIBLE);
        mPauseButton.setVisibility(View.GONE);
        mLoadingView.setVisibility(View.GONE);
        mProgressBar.setProgress(0);
        mElapsedTimeTextView.setText("00:00");
        // The duration label is also cleared, so setup must run again to show the clip length.
        mDurationTextView.setText("00:00");

        // Resetting the active audio view
        if (mAudioPlayerCallback != null) {
            mAudioPlayerCallback.onAudioToggled(false);
        }

        // stop only runs after preparation; reset always runs so a new data source can be set.
        if (mHasPrepared) {
            mMediaPlayer.stop();
        }
        mMediaPlayer.reset();

        mHasPrepared = false;

        if (mActivePlayerView == this) {
            mActivePlayerView = null;
        }

        mSliderHandler.removeCallbacks(mUpdateTimeTask);

        NetworkUtils.cancelRequest(mRequestHandle);
        mRequestHandle = null;
    }

    /**
     * Hides or shows the dismiss button (showing it is typically done in conjunction with setDismissButtonOnClickListener()
     * @param isDismissed true if the button should be hidden
     */
    public void setDismissButtonHidden(boolean isDismissed) {
        if (isDismissed) {
            mDismissButton.setVisibility(View.GONE);
        } else {
            mDismissButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets the dismiss button onclick listener and also reveals the button
     * @param onClickListener the listener to use
     */
    public void setDismissButtonOnClickListener(View.OnClickListener onClickListener) {
        // A null listener clears the handler but leaves the button's visibility unchanged.
        if (onClickListener != null) {
            setDismissButtonHidden(false);
        }
        mDismissButton.setOnClickListener(onClickListener);
    }

    public void setup(final double audioDuration, final String audioUrl) {
        setup(audioDuration, audioUrl, null);
    }

    public void setup(final double audioDuration, final String audioUrl, String audioId) {
        setup(audioDuration, audioUrl, audioId, null);
    }

    /**
     * This only stores values and sets the duration label; it does not reset the player. Changing
     * the clip on a view that has already prepared one needs prepareForReuse first.
     */
    public void setup(final double audioDuration, final String audioUrl, String audioId, AudioPlayerCallback audioPlayerCallback) {
        mAudioDuration = audioDuration;
        mAudioUrl = audioUrl;
        mAudioId = audioId;
        mDurationTextView.setText(Utils.formatTime(mAudioDuration));
        mAudioPlayerCallback = audioPlayerCallback;
    }
}
