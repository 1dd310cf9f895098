/*
 * Wraps an inflated grey plus-button layout and lets callers set its label text.
 */
package seesaw.shadowpuppet.co.seesaw.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import seesaw.shadowpuppet.co.seesaw.R;

public class GreyPlusButton extends LinearLayout {
    private TextView mTextView;

    public GreyPlusButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    public GreyPlusButton(Context context) {
        super(context);

        init(context);
    }

    /**
     * Shared by both constructors so views built from XML and from code get the same children;
     * mTextView must be assigned here before setText is used.
     */
    private void init(Context context) {
        View.inflate(context, R.layout.grey_plus_button, this);
        mTextView = (TextView) findViewById(R.id.subject_text_view);
    }

    public void setText(String text) {
        mTextView.setText(text);
    }
}
