// Stand-in for io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip, written from the
// project's calls (the builder methods are named as the project calls them): a PopupWindow that
// shows an inflated layout on a rounded background next to an anchor view, on the side given by
// the gravity. No arrow is drawn.
package io.github.douglasjunior.androidSimpleTooltip;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

public class SimpleTooltip {
    private final PopupWindow popup;
    private final View anchor;
    private final int gravity;
    private final int margin;
    private final boolean fillWidth;

    private SimpleTooltip(Builder b) {
        Context context = b.context;
        anchor = b.anchor;
        gravity = b.gravity;
        margin = Math.round(b.margin);
        fillWidth = b.fillWidth;

        FrameLayout frame = new FrameLayout(context);
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(b.cornerRadius);
        background.setColor(b.backgroundColor);
        frame.setBackground(background);
        if (b.layoutId != 0) {
            frame.addView(LayoutInflater.from(context).inflate(b.layoutId, frame, false));
        }
        if (b.dismissOnTap) frame.setOnClickListener(v -> dismiss());

        popup = new PopupWindow(frame, fillWidth ? ViewGroup.LayoutParams.MATCH_PARENT
                : ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setOutsideTouchable(b.dismissOnTap);
        popup.setFocusable(false);
        popup.setElevation(b.showShadow ? 8 * context.getResources().getDisplayMetrics().density
                : 0);
    }

    /** Finds a view in the tooltip's layout (available before show()). */
    public View findViewById(int id) {
        return popup.getContentView().findViewById(id);
    }

    public boolean isShowing() {
        return popup.isShowing();
    }

    /** Shows the tooltip beside the anchor. */
    public void show() {
        if (anchor == null || popup.isShowing()) return;
        View frame = popup.getContentView();
        int screenWidth = anchor.getResources().getDisplayMetrics().widthPixels;
        frame.measure(View.MeasureSpec.makeMeasureSpec(screenWidth, fillWidth
                        ? View.MeasureSpec.EXACTLY : View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int w = frame.getMeasuredWidth();
        int h = frame.getMeasuredHeight();
        int[] loc = new int[2];
        anchor.getLocationOnScreen(loc);
        int ax = loc[0];
        int ay = loc[1];
        int x;
        int y;
        switch (Gravity.getAbsoluteGravity(gravity, anchor.getLayoutDirection())
                & (Gravity.HORIZONTAL_GRAVITY_MASK | Gravity.VERTICAL_GRAVITY_MASK)) {
            case Gravity.TOP:
                x = ax + (anchor.getWidth() - w) / 2;
                y = ay - h - margin;
                break;
            case Gravity.LEFT:
                x = ax - w - margin;
                y = ay + (anchor.getHeight() - h) / 2;
                break;
            case Gravity.RIGHT:
                x = ax + anchor.getWidth() + margin;
                y = ay + (anchor.getHeight() - h) / 2;
                break;
            case Gravity.BOTTOM:
            default:
                x = ax + (anchor.getWidth() - w) / 2;
                y = ay + anchor.getHeight() + margin;
                break;
        }
        if (fillWidth) x = 0;
        popup.showAtLocation(anchor.getRootView(), Gravity.NO_GRAVITY, Math.max(0, x),
                Math.max(0, y));
    }

    public void dismiss() {
        if (popup.isShowing()) popup.dismiss();
    }

    public static class Builder {
        private final Context context;
        private int layoutId;
        private View anchor;
        private int gravity = Gravity.BOTTOM;
        private float cornerRadius;
        private float margin;
        private boolean dismissOnTap = true;
        private boolean fillWidth;
        private int backgroundColor = Color.BLACK;
        private boolean showShadow = true;

        public Builder(Context context) {
            this.context = context;
        }

        /** The layout shown in the tooltip. */
        public Builder layout(int layoutId) {
            this.layoutId = layoutId;
            return this;
        }

        public Builder anchor(View anchor) {
            this.anchor = anchor;
            return this;
        }

        /** Side of the anchor: Gravity.TOP, BOTTOM, START/LEFT or END/RIGHT. */
        public Builder gravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        public Builder cornerRadius(float radius) {
            this.cornerRadius = radius;
            return this;
        }

        /** Gap between the anchor and the tooltip, in pixels. */
        public Builder margin(float margin) {
            this.margin = margin;
            return this;
        }

        /** Accepted for the callers; this stand-in never draws an arrow. */
        public Builder showArrow(boolean showArrow) {
            return this;
        }

        /** Whether a tap on the tooltip (or outside it) closes it. */
        public Builder dismissOnTap(boolean dismissOnTap) {
            this.dismissOnTap = dismissOnTap;
            return this;
        }

        /** Whether the tooltip spans the whole screen width. */
        public Builder fillWidth(boolean fillWidth) {
            this.fillWidth = fillWidth;
            return this;
        }

        public Builder backgroundColor(int color) {
            this.backgroundColor = color;
            return this;
        }

        public Builder showShadow(boolean showShadow) {
            this.showShadow = showShadow;
            return this;
        }

        /** Builds the tooltip, inflating its layout; throws if no anchor was set. */
        public SimpleTooltip build() {
            if (anchor == null) throw new IllegalArgumentException("anchor view not set");
            return new SimpleTooltip(this);
        }
    }
}
