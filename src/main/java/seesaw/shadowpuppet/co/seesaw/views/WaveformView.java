package seesaw.shadowpuppet.co.seesaw.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import java.util.ArrayDeque;
import java.util.Iterator;

import seesaw.shadowpuppet.co.seesaw.R;

/**
 * Live recording level meter: every updateAmplitude adds one vertically centred bar at the right
 * edge and the older bars scroll to the left. Levels are fractions of the full height (1 is
 * full height); larger values are drawn at full height and negative ones as nothing.
 */
public class WaveformView extends View {
    private static final float BAR_WIDTH_DP = 3;
    private static final float BAR_SPACING_DP = 2;
    /**
     * Even a silent sample shows a thin line, so the meter is visible while recording.
     */
    private static final float MIN_BAR_HEIGHT_DP = 2;

    private Paint mPaint;
    private ArrayDeque<Float> mAmplitudes;
    private float mBarWidth;
    private float mBarSpacing;
    private float mMinBarHeight;

    public WaveformView(Context context) {
        super(context);
        init();
    }

    public WaveformView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WaveformView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(getResources().getColor(R.color.blue_button_color));

        mBarWidth = dpToPixels(BAR_WIDTH_DP);
        mBarSpacing = dpToPixels(BAR_SPACING_DP);
        mMinBarHeight = dpToPixels(MIN_BAR_HEIGHT_DP);

        mAmplitudes = new ArrayDeque<>();
    }

    /**
     * Adds the newest level and redraws. Only as many levels as fit the width are kept.
     */
    public void updateAmplitude(float amplitude) {
        mAmplitudes.addLast(Math.max(0f, Math.min(amplitude, 1f)));

        int maxBars = getMaxBarCount();
        while (mAmplitudes.size() > maxBars) {
            mAmplitudes.removeFirst();
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        if (viewWidth == 0 || viewHeight == 0 || mAmplitudes.isEmpty()) {
            return;
        }

        float centerY = viewHeight / 2f;
        // The newest bar ends at the right edge; older ones go leftwards from there.
        float right = viewWidth;
        Iterator<Float> newestFirst = mAmplitudes.descendingIterator();
        while (newestFirst.hasNext() && right > 0) {
            float barHeight = Math.max(mMinBarHeight, viewHeight * newestFirst.next());
            canvas.drawRect(right - mBarWidth, centerY - barHeight / 2, right, centerY + barHeight / 2, mPaint);
            right -= mBarWidth + mBarSpacing;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        int maxBars = getMaxBarCount();
        while (mAmplitudes.size() > maxBars) {
            mAmplitudes.removeFirst();
        }
    }

    private int getMaxBarCount() {
        // Before the first layout the width is unknown, so levels are kept for a wide screen.
        int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
        return (int) Math.ceil(width / (mBarWidth + mBarSpacing));
    }

    private float dpToPixels(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }
}
