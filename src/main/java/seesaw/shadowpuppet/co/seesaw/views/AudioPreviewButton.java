/*
 * Compact button that shows a title and a formatted duration. Both setters only write text into
 * child views looked up after the constructor inflates the layout.
 */
package seesaw.shadowpuppet.co.seesaw.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.utils.Utils;

public class AudioPreviewButton extends ConstraintLayout{
    private TextView mTitleTextView;
    private TextView mDurationTextView;

    public AudioPreviewButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        ViewGroup.inflate(context, R.layout.audio_preview_button_layout, this);
        mTitleTextView = findViewById(R.id.audio_preview_button_text);
        mDurationTextView = findViewById(R.id.audio_preview_duration_text);
    }

    public void setDuration(double durationTimeInSeconds) {
        // Utils.formatTime formats the seconds value, and the result is inserted into the duration
        // string resource, which sets the wording around it.
        String durationText = getResources().getString(R.string.duration, Utils.formatTime(durationTimeInSeconds));
        mDurationTextView.setText(durationText);
    }

    public void setTitleText(String titleText) {
        mTitleTextView.setText(titleText);
    }
}
