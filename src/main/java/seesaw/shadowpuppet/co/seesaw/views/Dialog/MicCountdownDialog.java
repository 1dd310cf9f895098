/*
 * Builds its own layout in code and runs the countdown on a main-looper Handler, sharing mCount
 * and mCountTextView between the lifecycle methods and the tick. onCreate creates the text view
 * before onStart uses it. onStart resets the count, shows it and posts mTick. Each tick lowers the
 * count and either shows it and reposts itself or dismisses the dialog. onStop removes any pending
 * tick.
 */
package seesaw.shadowpuppet.co.seesaw.views.Dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import seesaw.shadowpuppet.co.seesaw.R;

/**
 * Counts down 3, 2, 1 over the microphone icon, one number a second, then dismisses itself. The
 * owner starts recording from its dismiss listener, so back or an outside tap skips the rest of
 * the countdown.
 */
public class MicCountdownDialog extends Dialog {
    private static final int COUNTDOWN_START = 3;
    private static final long TICK_MILLIS = 1000;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private TextView mCountTextView;
    private int mCount;

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            // From 3: the first tick shows 2, the second shows 1, the third reaches 0 and
            // dismisses, three seconds after onStart.
            mCount--;
            if (mCount <= 0) {
                // Dismisses only while still showing, so a dialog already closed is left alone.
                if (isShowing()) {
                    dismiss();
                }
                return;
            }
            mCountTextView.setText(String.valueOf(mCount));
            mHandler.postDelayed(this, TICK_MILLIS);
        }
    };

    public MicCountdownDialog(Context context) {
        super(context);
        // Window features must be requested before content is set, and the constructor runs before
        // onCreate calls setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Context context = getContext();
        // Converts 32 dp to pixels for the screen density; at a density of 2 this gives 64 px.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32,
                context.getResources().getDisplayMetrics());

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setPadding(padding, padding, padding, padding);

        ImageView micImageView = new ImageView(context);
        micImageView.setImageResource(R.drawable.ic_voice_circle);
        layout.addView(micImageView);

        mCountTextView = new TextView(context);
        mCountTextView.setGravity(Gravity.CENTER);
        mCountTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 72);
        layout.addView(mCountTextView);

        setContentView(layout);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reset here, not in onCreate, so a dialog shown again restarts from 3.
        mCount = COUNTDOWN_START;
        mCountTextView.setText(String.valueOf(mCount));
        // The first tick waits a full second, so "3" stays up as long as the other numbers.
        mHandler.postDelayed(mTick, TICK_MILLIS);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A dismissal before the end must not leave ticks running.
        mHandler.removeCallbacks(mTick);
    }
}
