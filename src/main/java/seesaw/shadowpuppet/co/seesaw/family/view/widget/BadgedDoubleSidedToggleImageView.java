/*
 * A two-sided toggle with a label and a count badge on each side, built by inflating a layout into
 * this ConstraintLayout. Selection is held twice: mSelected stores LEFT or RIGHT for callers, and
 * mIsLeftSideSelected drives syncViewStates, which marks the views of one side selected and the
 * other side unselected. A click on the control or on either image flips the side, resyncs the
 * views, then notifies the DoubleSidedOnToggledListener, which must be set before the first click.
 */
package seesaw.shadowpuppet.co.seesaw.family.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.AppTheme;

public class BadgedDoubleSidedToggleImageView extends ConstraintLayout implements View.OnClickListener {
    private ImageView mLeftSideImageView;
    private TextView mLeftSideTextView;
    private TextView mLeftSideBadge;
    private ImageView mRightSideImageView;
    private TextView mRightSideTextView;
    private TextView mRightSideBadge;
    /**
     * Read by syncViewStates and set only by onClick and setSelectedSide, so it stays false until
     * one of them runs.
     */
    private boolean mIsLeftSideSelected;
    /**
     * Holds LEFT (1) or RIGHT (2) after a click; setSelectedSide stores whatever value it is
     * given.
     */
    private int mSelected;

    private DoubleSidedOnToggledListener mListener;

    public static final int LEFT = 1;
    public static final int RIGHT = 2;

    public BadgedDoubleSidedToggleImageView(Context context) {
        super(context);
        init();
    }

    public BadgedDoubleSidedToggleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // Calls the superclass setter with this as the listener, so taps on the container itself
        // also toggle.
        super.setOnClickListener(this);

        mSelected = LEFT;

        LayoutInflater.from(getContext()).inflate(R.layout.view_inbox_toggle_btn, this, true);

        mLeftSideTextView = (TextView) findViewById(R.id.inbox_btn_toggle_left_label);
        mLeftSideBadge = (TextView) findViewById(R.id.inbox_btn_toggle_left_badge);
        mLeftSideImageView = (ImageView) findViewById(R.id.inbox_btn_toggle_left);
        mRightSideTextView = (TextView) findViewById(R.id.inbox_btn_toggle_right_label);
        mRightSideBadge = (TextView) findViewById(R.id.inbox_btn_toggle_right_badge);
        mRightSideImageView = (ImageView) findViewById(R.id.inbox_btn_toggle_right);

        mLeftSideImageView.setOnClickListener(this);
        mRightSideImageView.setOnClickListener(this);

        // Marks the left views selected directly to match mSelected = LEFT, because syncViewStates
        // is not called here and mIsLeftSideSelected is still false.
        mLeftSideImageView.setSelected(true);
        mLeftSideBadge.setSelected(true);
        mLeftSideTextView.setSelected(true);

        // Tints both badge backgrounds with the current session theme color.
        AppTheme.setThemeToViews(mLeftSideBadge, mRightSideBadge);
    }

    private void syncViewStates() {
        mLeftSideImageView.setSelected(mIsLeftSideSelected);
        mLeftSideBadge.setSelected(mIsLeftSideSelected);
        mLeftSideTextView.setSelected(mIsLeftSideSelected);

        mRightSideImageView.setSelected(!mIsLeftSideSelected);
        mRightSideBadge.setSelected(!mIsLeftSideSelected);
        mRightSideTextView.setSelected(!mIsLeftSideSelected);
    }

    public int getSelectedSide() {
        return mSelected;
    }

    public String getText(int side) {
        switch (side) {
            case LEFT:
                return mLeftSideTextView.getText().toString();
            case RIGHT:
                return mRightSideTextView.getText().toString();
            default:
                // Any side other than LEFT or RIGHT fails here, while setText and the badge
                // methods ignore it.
                throw new AssertionError();
        }
    }

    public void hideBadge(int side){
        if (side == LEFT) {
            mLeftSideBadge.setVisibility(GONE);
        } else if (side == RIGHT){
            mRightSideBadge.setVisibility(GONE);

        }
    }

    @Override
    public void onClick(View v) {
        // The tapped view is not checked, so any click flips to the other side, even a tap on the
        // side already selected.
        if (mSelected == LEFT) {
            mSelected = RIGHT;

            mIsLeftSideSelected = false;
        } else {
            mSelected = LEFT;
            mIsLeftSideSelected = true;
        }

        syncViewStates();

        if (mListener != null) {
            mListener.onToggled();
        } else {
            // The toggle and view sync above have already run when this throws, so the listener
            // must be set before the control can be tapped.
            throw new RuntimeException("Caller must set " +
                    DoubleSidedOnToggledListener.class.getSimpleName());
        }
    }

    public void setBadgeCount(int side, int count) {
        if (side == LEFT) {
            // The count is shown as decimal text, e.g. 12 shows "12"; visibility is left to
            // showBadge and hideBadge.
            mLeftSideBadge.setText(String.valueOf(count));
        } else if (side == RIGHT){
            mRightSideBadge.setText(String.valueOf(count));

        }
    }

    public void setOnToggleClickListener(DoubleSidedOnToggledListener listener) {
        mListener = listener;
    }

    public void setSelectedSide(int position) {
        mSelected = position;

        // Any value other than LEFT shows the right side as selected, while getSelectedSide still
        // returns the value as given; no listener is called here.
        if (mSelected == LEFT) {
            mIsLeftSideSelected = true;
        } else {
            mIsLeftSideSelected = false;
        }

        syncViewStates();
    }

    public void setText(String text, int side) {
        switch (side) {
            case LEFT:
                mLeftSideTextView.setText(text);
                break;
            case RIGHT:
                mRightSideTextView.setText(text);
                break;
        }
    }

    public void showBadge(int side){
        if (side == LEFT) {
            mLeftSideBadge.setVisibility(VISIBLE);
        } else if (side == RIGHT){
            mRightSideBadge.setVisibility(VISIBLE);
        }
    }

    public interface DoubleSidedOnToggledListener {
        void onToggled();
    }
}
