/*
 * Builds a dialog header bar with a title and left and right image buttons, a grey bottom border
 * and 10dp vertical padding. Both constructors run initViews, which inflates the layout, finds the
 * three children and applies default icons: a grey exit image on the left and a green check on the
 * right. Callers then change icons, title, click listeners and visibility through the setters, or
 * reach the child views through the getters.
 */
package seesaw.shadowpuppet.co.seesaw.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.core.content.ContextCompat;
import androidx.constraintlayout.widget.ConstraintLayout;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.utils.DimensionUtils;
import seesaw.shadowpuppet.co.seesaw.utils.ImageUtils;

public class DialogHeaderLayout extends ConstraintLayout {

    private ImageButton mLeftButton;
    private ImageButton mRightButton;
    private TextView mTitleView;

    public DialogHeaderLayout(Context context) {
        super(context);
        initViews(context);
    }

    public DialogHeaderLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    /**
     * Loads the drawable and tints it with the color resource through ImageUtils; both image
     * setters use the result as the button's image drawable.
     */
    private Drawable getButtonBackground(@DrawableRes int imageResId, @ColorRes int colorResId) {

        Context context = getContext();
        Drawable imageDrawable = ContextCompat.getDrawable(context, imageResId);
        return ImageUtils.tintDrawable(context, imageDrawable, colorResId);
    }

    public ImageButton getLeftButton() {
        return mLeftButton;
    }

    public ImageButton getRightButton() {
        return mRightButton;
    }

    public TextView getTitleView() {
        return mTitleView;
    }

    /**
     * Must run before any setter or getter, since they all use the views found here. The 10dp
     * padding is converted to pixels so it scales with screen density.
     */
    public void initViews(Context context) {
        inflate(context, R.layout.dialog_header_layout, this);
        setBackground(ContextCompat.getDrawable(context, R.drawable.bottom_border_grey));
        int dp10 = DimensionUtils.dpToPixels(context, 10);
        setPadding(0, dp10, 0, dp10);
        mTitleView = findViewById(R.id.dialog_header_title);
        mLeftButton = findViewById(R.id.dialog_header_left_button);
        mRightButton = findViewById(R.id.dialog_header_right_button);
        // Clearing the buttons' own backgrounds leaves only the tinted image drawable visible.
        mLeftButton.setBackground(null);
        mRightButton.setBackground(null);
        setLeftButtonImage(R.drawable.exit_button_background, R.color.light_grey_color);
        setRightButtonImage(R.drawable.green_check_button_background, R.color.green_button_color);
    }

    public void setBorderHidden(boolean hidden) {
        // Resource id 0 removes the background, which also removes the bottom border; false
        // restores the grey border drawable.
        setBackgroundResource(hidden ? 0 : R.drawable.bottom_border_grey);
    }

    public void setLeftButtonClickListener(OnClickListener leftButtonClickListener) {
        mLeftButton.setOnClickListener(leftButtonClickListener);
    }

    public void setLeftButtonHidden(boolean hidden) {
        mLeftButton.setVisibility(hidden ? GONE : VISIBLE);
    }

    public void setLeftButtonImage(@DrawableRes int imageResId, @ColorRes int colorResId) {
        mLeftButton.setImageDrawable(getButtonBackground(imageResId, colorResId));
    }

    public void setRightButtonClickListener(OnClickListener rightButtonClickListener) {
        mRightButton.setOnClickListener(rightButtonClickListener);
    }

    public void setRightButtonHidden(boolean hidden) {
        mRightButton.setVisibility(hidden ? GONE : VISIBLE);
    }

    public void setRightButtonImage(@DrawableRes int imageResId, @ColorRes int colorResId) {
        mRightButton.setImageDrawable(getButtonBackground(imageResId, colorResId));
    }

    public void setTitleHidden(boolean hidden) {
        mTitleView.setVisibility(hidden ? GONE : VISIBLE);
    }

    public void setTitleText(String titleText) {
        mTitleView.setText(titleText);
    }
}
