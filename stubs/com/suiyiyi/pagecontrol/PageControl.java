// Stand-in for com.suiyiyi.pagecontrol.PageControl, written from the project's use: a page
// indicator declared in layouts that draws one dot per page, the current page's dot highlighted,
// and can follow a drag between two pages or be wired to a ViewPager.
package com.suiyiyi.pagecontrol;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class PageControl extends View {
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint currentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private final float gap;
    private int pointCount;
    /** Position of the highlighted dot, in dots (fractional while dragging). */
    private float position;

    public PageControl(Context context) {
        this(context, null);
    }

    public PageControl(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PageControl(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = getResources().getDisplayMetrics().density;
        radius = 4 * density;
        gap = 12 * density;
        dotPaint.setColor(Color.LTGRAY);
        currentPaint.setColor(Color.DKGRAY);
    }

    public void setPointCount(int count) {
        pointCount = Math.max(0, count);
        position = Math.max(0, Math.min(position, pointCount - 1));
        requestLayout();
        invalidate();
    }

    public int getPointCount() {
        return pointCount;
    }

    /** Index of the highlighted dot (rounded while between two). */
    public int getCurrentPoint() {
        return Math.round(position);
    }

    /**
     * Moves the highlight offset of the way from dot from to dot to (offset 0 to 1), as while a
     * page is dragged; when dragging is false the highlight settles on the nearer dot.
     */
    public void a(int from, int to, float offset, boolean dragging) {
        float p = from + (to - from) * Math.max(0f, Math.min(1f, offset));
        position = dragging ? p : Math.round(p);
        clampPosition();
        invalidate();
    }

    /** Moves the highlight from dot from to dot to at once. */
    public void a(int from, int to) {
        position = to;
        clampPosition();
        invalidate();
    }

    /** Makes control follow pager: its dot count from the adapter and its highlight from scrolls. */
    public static void a(ViewPager pager, final PageControl control) {
        if (pager == null || control == null) return;
        if (pager.getAdapter() != null) control.setPointCount(pager.getAdapter().getCount());
        control.a(pager.getCurrentItem(), pager.getCurrentItem());
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int pixels) {
                control.a(position, position + 1, positionOffset, true);
            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    control.a(pager.getCurrentItem(), pager.getCurrentItem());
                }
            }
        });
    }

    private void clampPosition() {
        if (pointCount == 0) position = 0;
        else position = Math.max(0, Math.min(position, pointCount - 1));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = (int) Math.ceil(pointCount == 0 ? 0 : pointCount * 2 * radius
                + (pointCount - 1) * gap) + getPaddingLeft() + getPaddingRight();
        int h = (int) Math.ceil(2 * radius) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (pointCount == 0) return;
        float step = 2 * radius + gap;
        float total = pointCount * 2 * radius + (pointCount - 1) * gap;
        float left = getPaddingLeft()
                + (getWidth() - getPaddingLeft() - getPaddingRight() - total) / 2 + radius;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < pointCount; i++) {
            canvas.drawCircle(left + i * step, cy, radius, dotPaint);
        }
        canvas.drawCircle(left + position * step, cy, radius, currentPaint);
    }
}
