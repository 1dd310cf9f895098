/*
 * Custom action-bar view that inflates its own layout into itself when constructed and keeps the
 * dismiss button and title text view found there. Its methods only read or write those two child
 * views, so the layout must contain both ids.
 */
package seesaw.shadowpuppet.co.seesaw.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;

import seesaw.shadowpuppet.co.seesaw.R;

public class ActionBarSimple extends RelativeLayout {
    private AppCompatImageButton mDismissButton;
    private TextView mTitleTextView;

    public ActionBarSimple(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.action_bar_simple, this);

        mDismissButton = findViewById(R.id.action_bar_dismiss_button);
        mTitleTextView = findViewById(R.id.action_bar_title);
    }

    public String getTitle() {
        // A null text becomes an empty string, so callers get "" rather than null.
        if (mTitleTextView.getText() == null)
            return "";
        else
            return mTitleTextView.getText().toString();
    }

    public void setDismissButtonOnClickListener(View.OnClickListener onClickListener) {
        mDismissButton.setOnClickListener(onClickListener);
    }

    public void setTitle(String title) {
        mTitleTextView.setText(title);
    }
}
