package seesaw.shadowpuppet.co.seesaw.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import seesaw.shadowpuppet.co.seesaw.R;

/**
 * Error state shown in place of content that could not be loaded from the server: a message and a
 * retry button. The owner shows or hides the view and sets what retry does.
 */
public class CannotConnectToServerErrorView extends LinearLayout {
    public Button retryButton;

    public CannotConnectToServerErrorView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        int padding = dpToPixels(16);
        setPadding(padding, padding, padding, padding);

        TextView messageTextView = new TextView(context);
        messageTextView.setGravity(Gravity.CENTER);
        messageTextView.setText(R.string.network_error_message);
        addView(messageTextView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        retryButton = new Button(context);
        retryButton.setText(R.string.retry);
        LayoutParams buttonParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        buttonParams.topMargin = dpToPixels(8);
        addView(retryButton, buttonParams);
    }

    private int dpToPixels(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }
}
