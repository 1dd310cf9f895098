/*
 * Lays out a horizontal row of radio buttons drawn as a segmented bar, one button per title passed
 * to setElementTitles. Each button's id is its index, so RadioGroup's checked id doubles as the
 * segment index reported to the callback and returned by getSelectedIndex. createRadioButtons
 * picks a corner shape per position and builds checked and unchecked backgrounds from a mutated
 * copy of one shape drawable. All buttons share one layout params object. setSelectedSegment
 * checks a button without firing the callback.
 */
package seesaw.shadowpuppet.co.seesaw.family.view.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.utils.DimensionUtils;

public class SegmentedControl extends RadioGroup implements RadioGroup.OnCheckedChangeListener {
    public interface SegmentedControlCallback {
        void didSelectSegment(int segmentIndex);
    }

    private enum SegmentPosition {
        START,
        MIDDLE,
        END,
    }

    /**
     * Notified on check changes made while the listener is attached; when null, changes go
     * unreported.
     */
    private SegmentedControlCallback mCallback;

    public SegmentedControl(Context context) {
        super(context);
        init();
    }

    public SegmentedControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void createRadioButtons(String[] elementTitles) {
        /*
         * Prepare constants:
         */
        Context context = getContext();
        Resources resources = getResources();
        int textGrayColor = getResources().getColor(R.color.text_gray);

        // A state prefixed with minus matches when that state is absent, so unchecked text is gray
        // and checked text is white.
        ColorStateList textColorStateList = new ColorStateList(new int[][] {
            new int[] {
                -android.R.attr.state_checked
            },
            new int[] {
                android.R.attr.state_checked
            }
        }, new int[] {
            textGrayColor, // unselected button state
            Color.WHITE // selected button state
        });

        int numberOfElements = elementTitles.length;
        // Splits the weight sum evenly: with weight sum 1.0 and 4 titles, each button gets weight
        // 0.25 and a quarter of the width.
        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            getWeightSum() / numberOfElements);

        int padding = (int) resources.getDimension(R.dimen.padding_small);

        // An empty state list has no image for any state, which hides the radio circle.
        StateListDrawable noButtonDrawable = new StateListDrawable();

        /*
         * Generate the drawables:
         */
        for (int i = 0; i < elementTitles.length; i++) {
            SegmentPosition position = getPositionForIndexInCount(i, numberOfElements);
            float[] cornerRadiiArray = getCornerRadii(position);

            // Checked segments are filled gray, and unchecked ones are white; both have the same
            // gray 1dp stroke.
            GradientDrawable selectedBackgroundDrawable = getSegmentedButtonDrawable
                (textGrayColor, textGrayColor, cornerRadiiArray);
            GradientDrawable normalBackgroundDrawable = getSegmentedButtonDrawable(Color.WHITE, textGrayColor, cornerRadiiArray);

            StateListDrawable backgroundDrawable = new StateListDrawable();
            backgroundDrawable.addState(new int[] {
                -android.R.attr.state_checked
            }, normalBackgroundDrawable);
            backgroundDrawable.addState(new int[] {
                android.R.attr.state_checked
            }, selectedBackgroundDrawable);

            /*
             * Prepare radio button:
             */
            RadioButton radioButton = new RadioButton(context);
            radioButton.setPadding(padding, padding, padding, padding);
            radioButton.setLayoutParams(params);
            radioButton.setButtonDrawable(noButtonDrawable);
            radioButton.setBackground(backgroundDrawable);
            // Ids run from 0 to n-1, so the checked id equals the segment index.
            radioButton.setId(i);

            String elementTitle = elementTitles[i];

            radioButton.setTextAlignment(TEXT_ALIGNMENT_CENTER);

            radioButton.setLines(1);
            radioButton.setTextColor(textColorStateList);

            /*
             * Set text:
             */
            radioButton.setText(elementTitle);

            addView(radioButton);
        }
    }

    /**
     * GradientDrawable reads eight values as x/y radius pairs for the top-left, top-right,
     * bottom-right and bottom-left corners. So START rounds the left corners, END rounds the right
     * ones, and MIDDLE rounds none, with a radius of 5dp in pixels.
     */
    private float[] getCornerRadii(SegmentPosition position) {
        float radius = DimensionUtils.dpToPixels(getContext(), 5.0f);
        float zero = 0;

        switch (position) {
            case START:
                return new float[] {
                    radius, radius, zero, zero, zero, zero, radius, radius
                };

            case MIDDLE:
                return new float[] {
                    zero, zero, zero, zero, zero, zero, zero, zero
                };

            case END:
                return new float[] {
                    zero, zero, radius, radius, radius, radius, zero, zero
                };

            default:
                throw new AssertionError("Invalid SegmentPosition");
        }
    }

    /**
     * Index 0 is tested before the last index, so with a single title the lone button gets START;
     * with three titles the indices map to START, MIDDLE and END.
     */
    private static SegmentPosition getPositionForIndexInCount(int index, int count) {
        if (index == 0) {
            return SegmentPosition.START;
        }

        if (index == (count - 1)) {
            return SegmentPosition.END;
        }

        return SegmentPosition.MIDDLE;
    }

    private GradientDrawable getSegmentedButtonDrawable(
        int fillColor,
        int strokeColor,
        float[] cornerRadii) {
        int strokeWidth = DimensionUtils.dpToPixels(getContext(), 1.0f);

        // mutate gives this drawable its own state, so setting color, stroke and radii leaves
        // other drawables loaded from the same resource unchanged; the cast requires the resource
        // to be a shape drawable.
        Drawable drawable = getResources().getDrawable(R.drawable.segmented_control_element)
            .mutate();
        GradientDrawable gradientDrawable = (GradientDrawable) drawable;

        gradientDrawable.setColor(fillColor);
        gradientDrawable.setStroke(strokeWidth, strokeColor);
        gradientDrawable.setCornerRadii(cornerRadii);

        return gradientDrawable;
    }

    private void init() {
        setOrientation(HORIZONTAL);
        // Weight sum 1.0 is the total that createRadioButtons divides among the buttons.
        setWeightSum(1.0f);

        setOnCheckedChangeListener(this);
    }

    public int getSelectedIndex() {
        // Returns -1 when no button is checked, otherwise the index stored as the id.
        return getCheckedRadioButtonId();
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (mCallback != null) {
            mCallback.didSelectSegment(checkedId);
        }
    }

    public void setCallback(SegmentedControlCallback callback) {
        mCallback = callback;
    }

    public void setElementTitles(String[] elementTitles) {
        // Old buttons are dropped first, so repeated calls replace the segments rather than append
        // to them.
        removeAllViews();
        createRadioButtons(elementTitles);
    }

    public void setSelectedSegment(int index) {
        // The listener is detached so these programmatic checks do not reach the callback, then
        // restored; an index outside 0..count-1 leaves every button unchecked.
        setOnCheckedChangeListener(null);

        for (int i = 0; i < getChildCount(); i++) {
            RadioButton radioButton = (RadioButton) getChildAt(i);

            radioButton.setChecked(i == index);
        }

        setOnCheckedChangeListener(this);
    }
}
