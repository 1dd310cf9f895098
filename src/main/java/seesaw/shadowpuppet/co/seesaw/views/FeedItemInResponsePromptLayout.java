/*
 * Shows a single line saying that a feed item responds to a prompt, filling the prompt's name into
 * a string resource after the layout is inflated into this view.
 */
package seesaw.shadowpuppet.co.seesaw.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.Prompt;

public class FeedItemInResponsePromptLayout extends LinearLayout {
    private TextView mResponseTextView;

    public FeedItemInResponsePromptLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        View.inflate(context, R.layout.feed_item_prompt_in_response_layout, this);

        mResponseTextView = (TextView) findViewById(R.id.in_response_text);
    }

    public void updateWithPrompt(Prompt prompt) {
        // prompt must be non-null; its name is the format argument of the resource.
        mResponseTextView.setText(getContext().getString(R.string.adapter_feed_items_in_response_to_prompt, prompt.name));
    }
}
