// Stand-in for ViewBadger's com.readystatesoftware.viewbadger.BadgeView, written from the
// project's use: a TextView declared in layouts that shows a count as white bold text on a
// rounded coloured background.
package com.readystatesoftware.viewbadger;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Styles itself in its constructors as a padded, centred, white bold label on a rounded rectangle
 * in DEFAULT_BADGE_COLOR; later setters recolour that rectangle or set layout margins.
 */
public class BadgeView extends TextView {
    private static final int DEFAULT_BADGE_COLOR = Color.parseColor("#CCFF0000");

    private final GradientDrawable background = new GradientDrawable();

    public BadgeView(Context context) {
        this(context, null);
    }

    public BadgeView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public BadgeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        int padH = dp(5);
        int padV = dp(1);
        setPadding(padH, padV, padH, padV);
        setTextColor(Color.WHITE);
        setTypeface(Typeface.DEFAULT_BOLD);
        setGravity(Gravity.CENTER);
        background.setShape(GradientDrawable.RECTANGLE);
        background.setCornerRadius(dp(8));
        background.setColor(DEFAULT_BADGE_COLOR);
        setBackground(background);
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    public void setBadgeBackgroundColor(int color) {
        background.setColor(color);
        invalidate();
    }

    /** Sets the badge's outer margin on every side, in dp. */
    public void setBadgeMargin(int margin) {
        ViewGroup.LayoutParams params = getLayoutParams();
        // Without margin-capable layout params, for example before the view has a parent, the
        // margin is not applied and is not stored for later.
        if (params instanceof ViewGroup.MarginLayoutParams) {
            int px = dp(margin);
            ((ViewGroup.MarginLayoutParams) params).setMargins(px, px, px, px);
            setLayoutParams(params);
        }
    }
}
