package seesaw.shadowpuppet.co.seesaw.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.LinearLayout;

/**
 * List row that a ListView in a choice mode can check. The checked state is added to the drawable
 * state (so selectors on the row and its children react), and every change is reported to the
 * listener the adapter set for the row.
 */
public class CheckableLayout extends LinearLayout implements Checkable {
    private static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};

    private boolean mChecked;
    private CheckStateDidChangeListener mCheckStateDidChangeListener;

    public interface CheckStateDidChangeListener {
        void updateCheckState(boolean isChecked);
    }

    public CheckableLayout(Context context) {
        super(context);
    }

    public CheckableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckableLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Replaces any earlier listener, so a recycled row only reports to its current binding.
     */
    public void setCheckStateDidChangeListener(CheckStateDidChangeListener listener) {
        mCheckStateDidChangeListener = listener;
    }

    @Override
    public boolean isChecked() {
        return mChecked;
    }

    /**
     * Only an actual change refreshes the drawable state and notifies the listener.
     */
    @Override
    public void setChecked(boolean checked) {
        if (mChecked == checked) {
            return;
        }
        mChecked = checked;
        refreshDrawableState();
        if (mCheckStateDidChangeListener != null) {
            mCheckStateDidChangeListener.updateCheckState(checked);
        }
    }

    @Override
    public void toggle() {
        setChecked(!mChecked);
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (mChecked) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }
}
