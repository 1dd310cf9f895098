/*
 * Draws a row of filled, vertically centred bars, one per amplitude in the list last passed to
 * setAmplitudes, each scaled against a fixed full-scale value of 20000. Every constructor goes
 * through init, which sets the paint colour and starts with an empty list, so nothing is drawn
 * until data arrives.
 */
package seesaw.shadowpuppet.co.seesaw.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.LinkedList;
import java.util.List;

import seesaw.shadowpuppet.co.seesaw.R;

public class AmplitudesView extends View {
    private Paint mPaint;
    private List<Integer> mAmplitudes;

    public AmplitudesView(Context context) {
        super(context);
        init();
    }

    public AmplitudesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AmplitudesView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(getResources().getColor(R.color.blue_button_color));

        mAmplitudes = new LinkedList<>();
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (mAmplitudes.size() == 0) { return; }

        int viewWidth = canvas.getWidth();
        int viewHeight = canvas.getHeight();
        // Integer division happens before the scaling. With a 100 px width and 7 amplitudes the
        // slot is 14 px, which gives 12 px bars and 1 px spacing, so the row can end short of the
        // right edge.
        int barWidth = (int) ((viewWidth / mAmplitudes.size()) * 0.9);
        int spacing = (int) ((viewWidth / mAmplitudes.size()) * 0.1);
        int nextX = 0;
        for (int currentAmplitude : mAmplitudes) {
            // An amplitude of 10000 in a 200 px tall view gives a 100 px bar. Values above 20000
            // give bars taller than the view.
            int barHeight = (int) (viewHeight * (currentAmplitude / 20000.));

            int currentX = nextX;
            int currentY = (viewHeight - barHeight) / 2;
            canvas.drawRect(currentX, currentY, currentX + barWidth, currentY + barHeight, mPaint);

            nextX += barWidth + spacing;
        }
    }

    public void setAmplitudes(List<Integer> amplitudes) {
        mAmplitudes = amplitudes;
        invalidate();
    }
}
