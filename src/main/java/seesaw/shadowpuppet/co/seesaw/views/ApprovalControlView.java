/*
 * Builds a horizontal row, aligned to the end and centred vertically, that holds the send-back,
 * reject and approve buttons in that order, each 8dp from the previous view.
 */
package seesaw.shadowpuppet.co.seesaw.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import seesaw.shadowpuppet.co.seesaw.R;

/**
 * Row of moderation buttons under a post or comment that waits for approval: send back (hidden
 * until a row turns it on), reject and approve. The owner wires the click listeners.
 */
public class ApprovalControlView extends LinearLayout {
    public Button sendBackButton;
    public Button rejectButton;
    public ImageButton approveButton;

    public ApprovalControlView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setOrientation(HORIZONTAL);
        setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        int padding = dpToPixels(8);
        setPadding(padding, padding, padding, padding);

        // Send-back is only offered for some rows, so it starts hidden.
        sendBackButton = new Button(context);
        sendBackButton.setText(R.string.title_dialog_activity_ssplus_trial_send_back);
        sendBackButton.setVisibility(View.GONE);
        addView(sendBackButton, buttonLayoutParams());

        rejectButton = new Button(context);
        rejectButton.setText(R.string.delete);
        // White text is set so the label stands out on the red rounded background.
        rejectButton.setTextColor(0xFFFFFFFF);
        rejectButton.setBackgroundResource(R.drawable.red_button_rounded_background);
        addView(rejectButton, buttonLayoutParams());

        approveButton = new ImageButton(context);
        approveButton.setImageResource(R.drawable.ic_checkmark);
        approveButton.setBackgroundResource(R.drawable.green_check_button_background);
        // The approve button is a fixed 40dp square, unlike the two text buttons, which wrap their
        // content.
        int size = dpToPixels(40);
        LayoutParams approveParams = new LayoutParams(size, size);
        approveParams.setMarginStart(dpToPixels(8));
        addView(approveButton, approveParams);
    }

    /**
     * Returns a new params object on each call, so each text button gets its own wrap-content size
     * and 8dp start margin.
     */
    private LayoutParams buttonLayoutParams() {
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.setMarginStart(dpToPixels(8));
        return params;
    }

    /**
     * Scales by the display density and truncates the result: at density 2.625, 8dp gives 21
     * pixels and 40dp gives 105.
     */
    private int dpToPixels(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }
}
