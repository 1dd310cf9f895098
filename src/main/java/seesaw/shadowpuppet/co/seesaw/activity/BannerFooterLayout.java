/*
 * Footer view that inflates a description text and a single action button into itself, then lets
 * callers set the text, the button label and the click listener in one call.
 */
package seesaw.shadowpuppet.co.seesaw.activity;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import seesaw.shadowpuppet.co.seesaw.R;

public class BannerFooterLayout extends LinearLayout {
    private TextView mDescriptionTextView;
    private Button mActionButton;

    /**
     * Every constructor runs this first, because both view fields stay null until the layout is
     * inflated and looked up.
     */
    private void init(Context context) {
        inflate(context, R.layout.prompt_library_footer_layout, this);
        mDescriptionTextView = (TextView) findViewById(R.id.description_text_view);
        mActionButton = (Button) findViewById(R.id.action_button);
    }

    public void updateBanner(String description, String actionText, OnClickListener actionListener){
        mDescriptionTextView.setText(description);
        mActionButton.setText(actionText);
        mActionButton.setOnClickListener(actionListener);
    }

    public BannerFooterLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BannerFooterLayout(Context context) {
        super(context);
        init(context);
    }

    /**
     * Builds a ready-filled banner in code; init must come before updateBanner so there are views
     * to write to.
     */
    public BannerFooterLayout(Context context, String description, String actionText, OnClickListener onActionListener){
        super(context);
        init(context);
        updateBanner(description, actionText, onActionListener);
    }
}
