/*
 * Plays a video from a URL passed as an intent extra, with on-screen media controls and no title
 * bar, and closes itself when playback ends. onCreate rejects a missing URL and registers the
 * activity as completion, prepared and error listener on the VideoView. It then starts playback,
 * while a loading view stays visible until onPrepared hides it. A playback error brings up a
 * dialog whose buttons either close the player or open a help page and then close it.
 */
package seesaw.shadowpuppet.co.seesaw.activity;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.MediaController;
import android.widget.VideoView;

import me.drakeet.materialdialog.MaterialDialog;

import java.util.Locale;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Utils;

public class VideoPlayerActivity extends Activity implements
        MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {
    /**
     * Extra key under which the caller must put the video URL string.
     */
    public static String VIDEO_URL_KEY = "VIDEO_URL_KEY";
    private VideoView mVideoView;
    private View mLoadingView;
    private MediaController mMediaController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_video_player);

        Bundle extras = getIntent().getExtras();
        String videoUrlString = extras.getString(VIDEO_URL_KEY);

        // A missing URL shows an alert and finishes before any view is set up.
        if (videoUrlString == null) {
            DialogUtils.showAlert(
                    VideoPlayerActivity.this,
                    "Video Error",
                    "Failed to play this video because of the invalid URL.");
            finish();
            return;
        }

        mVideoView = (VideoView) findViewById(R.id.video_view);
        mLoadingView = findViewById(R.id.video_progress);

        mVideoView.setOnCompletionListener(this);
        mVideoView.setOnPreparedListener(this);
        mVideoView.setOnErrorListener(this);

        Uri videoUri = Uri.parse(videoUrlString);
        mVideoView.setVideoURI(videoUri);
        mMediaController = new MediaController(this);
        mMediaController.setAnchorView(mVideoView);
        mVideoView.setMediaController(mMediaController);
        // Called before the video is prepared; VideoView defers actual playback until preparation
        // completes.
        mVideoView.start();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Reaching the end of the video closes the player and returns to the caller.
        finish();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Video is ready to play, remove progress indicator
        mLoadingView.setVisibility(View.GONE);
    }

    // Handles the error that might come when we play the video.
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        final MaterialDialog dialog = new MaterialDialog(this);
        dialog.setTitle("Video Playback Error");
        // errorInfo is built from the MediaPlayer error codes but is not placed in the dialog.
        String errorInfo = String.format(Locale.ENGLISH, "(%d, %d)", what, extra);
        dialog.setMessage(getString(R.string.error_failed_to_play_video));
        dialog.setNegativeButton("OK", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                VideoPlayerActivity.this.finish();
            }
        });
        // Both buttons dismiss the dialog and finish the activity; this one also opens the help
        // page first.
        dialog.setPositiveButton("Learn More", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                String videoPlaybackHelpUrl = "http://help.classroom.example/hc/en-us/articles/206457185";
                // open the help URL.
                Utils.openURL(VideoPlayerActivity.this, videoPlaybackHelpUrl);
                VideoPlayerActivity.this.finish();
            }
        });
        // show the alert
        dialog.show();
        // Returning true reports the error as handled, so MediaPlayer does not also call
        // onCompletion, which would finish the activity behind the dialog.
        return true;
    }

}
