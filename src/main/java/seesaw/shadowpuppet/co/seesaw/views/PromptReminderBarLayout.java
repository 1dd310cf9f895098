/*
 * Builds, entirely in code, a clickable bar that shows a prompt's name and, when available, its
 * audio instructions and a preview thumbnail. The constructor inflates the layout, fills these
 * views from the prompt, and sends both a tap on the bar and a tap on the audio play button to the
 * same callback with that prompt.
 */
package seesaw.shadowpuppet.co.seesaw.views;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.AudioURLObject;
import seesaw.shadowpuppet.co.seesaw.model.Item;
import seesaw.shadowpuppet.co.seesaw.model.Prompt;
import seesaw.shadowpuppet.co.seesaw.utils.AppUtils;

public class PromptReminderBarLayout extends ConstraintLayout {

    public interface PromptReminderBarCallback {
        void didClickReminderBar(Prompt prompt);
    }

    public PromptReminderBarLayout(Context context, Prompt prompt,
                                   PromptReminderBarCallback callback) {
        // Attributes are null because this view is built through this code-side constructor, which
        // has no XML attributes.
        super(context, null);
        inflate(context, R.layout.prompt_reminder_bar_layout, this);

        setBackground(ContextCompat.getDrawable(context, R.drawable.button_background_white));

        TextView promptNameView = findViewById(R.id.prompt_name_textview);
        PromptAudioInstructionsLayout promptAudioInstructionsLayout =
                findViewById(R.id.prompt_audio_instructions_layout);
        PromptItemThumbnailLayout previewThumbnail = findViewById(R.id.prompt_thumbnail_layout);

        promptNameView.setText(prompt.name);

        AudioURLObject audioURLObject = prompt.getAudioURLObject();
        // The audio and thumbnail views are only ever made visible here. When their data is absent
        // they keep the visibility set in the inflated layout.
        if (audioURLObject != null) {
            // Audio layout shown if audioURL exists
            promptAudioInstructionsLayout.setVisibility(View.VISIBLE);
            promptAudioInstructionsLayout.setAudioURLObject(audioURLObject);
        }
        Item item = prompt.getPreviewItem();
        if (item != null) {
            // Thumbnail shown if a preview exists
            previewThumbnail.setVisibility(View.VISIBLE);
            previewThumbnail.setItem(item);
        }

        // Both lambdas capture the prompt and the callback. A null callback would throw a
        // NullPointerException on the first tap, not at construction.
        setOnClickListener(view -> callback.didClickReminderBar(prompt));
        promptAudioInstructionsLayout.setPlayButtonClickListener(
                view -> callback.didClickReminderBar(prompt));

        // Only non-tablet devices get the play text label on the button.
        if (!AppUtils.isTablet(context)) {
            promptAudioInstructionsLayout.setPlayButtonText(context.getString(R.string.play));
        }
    }
}
