/*
 * Shows a play-instructions button labelled with the audio's duration and swaps it for an
 * AudioPlayerView once tapped. mHasStartedPlaying drives updateUI, which picks one of three
 * states: player visible, button visible, or player reset when there is no audio.
 * setAudioURLObject supplies the audio and refreshes the UI. prepareForReuse clears the played
 * flag so the button comes back.
 */
package seesaw.shadowpuppet.co.seesaw.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.AudioURLObject;
import seesaw.shadowpuppet.co.seesaw.utils.ImageUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Utils;

/**
 * Layout handling display of an AudioPlayerView that is hidden until the user clicks the play instructions button.
 */
public class PromptAudioInstructionsLayout extends LinearLayout {
	private AudioURLObject mAudioURLObject;

	private AudioPlayerView mAudioPlayerView;
	private Button mPlayButton;
	/**
	 * Set only by the play button's tap handler and cleared only by prepareForReuse.
	 */
	private boolean mHasStartedPlaying;

	public PromptAudioInstructionsLayout(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);

		View.inflate(context, R.layout.prompt_audio_instructions_layout, this);

		mPlayButton = (Button) findViewById(R.id.play_instructions_button);
		ImageUtils.setSingleButtonDrawableForSide(mPlayButton, ContextCompat.getDrawable(context, R.drawable.ic_play_gray), ImageUtils.Side.LEFT);
		mPlayButton.setTransformationMethod(null);
		mPlayButton.setOnClickListener(v -> {
			mHasStartedPlaying = true;
			// updateUI runs before playAudio so the player is visible and set up with the current
			// URL and duration when playback starts.
			updateUI();
			mAudioPlayerView.playAudio();
		});

		mAudioPlayerView = (AudioPlayerView) findViewById(R.id.prompt_audio_instructions_player);
	}

	private void toggleAudioDisplayState(boolean isPlayButtonOn) {
		if (isPlayButtonOn) {
			mAudioPlayerView.setVisibility(GONE);
			mPlayButton.setVisibility(VISIBLE);
		} else {
			mPlayButton.setVisibility(GONE);
			mAudioPlayerView.setVisibility(VISIBLE);
		}
	}

	private void updateUI() {
		AudioURLObject audioURLObject = getAudioURLObject();

		if (mHasStartedPlaying) {
			toggleAudioDisplayState(false);
			String url = audioURLObject.getURL();
			double duration = audioURLObject.getDuration();
			mAudioPlayerView.setup(duration, url);
		} else if (audioURLObject != null) {
			toggleAudioDisplayState(true);
			final String formattedDuration = Utils.formatTime(audioURLObject.getDuration());
			final String buttonMessage = getContext().getString(R.string.prompts_play_audio_instructions, formattedDuration);
			mPlayButton.setText(buttonMessage);
		} else {
			//no audio to display, reset audio player view
			mAudioPlayerView.prepareForReuse();
		}
	}

	public AudioURLObject getAudioURLObject() {
		return mAudioURLObject;
	}

	public void pauseAudio() {
		mAudioPlayerView.pauseAudio();
	}

	public void prepareForReuse() {
		mHasStartedPlaying = false;
		updateUI();

		mAudioPlayerView.prepareForReuse();
	}

	public void setAudioURLObject(AudioURLObject audioURLObject) {
		// Compares references. Passing the same object again skips re-setting up the player, while
		// an equal but distinct object sets it up again.
		if (audioURLObject != mAudioURLObject) {
			mAudioURLObject = audioURLObject;
			mAudioPlayerView.setup(audioURLObject.getDuration(), audioURLObject.getURL());
		}

		updateUI();
	}

	/**
	 * Convenience pass-through methods for playButton.
     */
	public void setPlayButtonClickListener(View.OnClickListener listener) {
		// Replacing the listener drops the constructor's handler. Taps then no longer set the
		// played flag, reveal the player or start audio unless the new listener does so.
		mPlayButton.setOnClickListener(listener);
	}

	public void setPlayButtonText(String text) {
		mPlayButton.setText(text);
	}
}
