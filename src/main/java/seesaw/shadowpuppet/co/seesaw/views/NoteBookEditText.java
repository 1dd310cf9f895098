/*
 * An EditText that draws ruled notebook paper behind its text. It draws horizontal rules under
 * each laid-out line, continues them to the canvas bottom, and adds a vertical margin rule at
 * x=50, while a left padding of 80 px keeps typed text clear of that rule. Each constructor calls
 * setup to build the paints and the scratch Rect before any draw. onDraw paints all rules before
 * handing off to EditText, so the text lands on top.
 */
package seesaw.shadowpuppet.co.seesaw.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.EditText;

public class NoteBookEditText extends EditText {
    private Paint mHorizontalLinePaint;
    private Paint mVerticalLinePaint;
    /**
     * Scratch rectangle allocated once in setup and refilled on every draw, first with line bounds
     * and then with the canvas clip bounds.
     */
    private Rect mRect;

    public NoteBookEditText(Context context) {
        super(context);
        setup();
    }

    @SuppressWarnings("UnusedDeclaration")
    public NoteBookEditText(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        setup();
    }

    @SuppressWarnings("UnusedDeclaration")
    public NoteBookEditText(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        setup();
    }

    private void setup() {
        mRect = new Rect();
        mHorizontalLinePaint = new Paint();
        mHorizontalLinePaint.setStyle(Paint.Style.STROKE);
        mHorizontalLinePaint.setColor(0xffa5dbe7);

        // Stroke widths and padding are raw pixels, not density-scaled values.
        mHorizontalLinePaint.setStrokeWidth(4);

        mVerticalLinePaint = new Paint();
        mVerticalLinePaint.setStyle(Paint.Style.STROKE);
        mVerticalLinePaint.setColor(0xffe8a0a1);

        mVerticalLinePaint.setStrokeWidth(4);

        setPadding(80, 6, 5, 0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = this.getLineCount();
        Rect r = mRect;

        // Draw a line at the top.
        canvas.drawLine(0, 2, this.getWidth(), 2, mHorizontalLinePaint);

        /*
        for each line/row in the editText, draw a line at the bottom of the text.
         */
        for (int i = 0; i < count; i++) {
            this.getLineBounds(i, r);
            // Each rule sits 10 px above the line's bottom edge, e.g. a line whose bounds end at
            // y=60 gets its rule at y=50.
            final float firstYOfBottom = r.bottom-10;
            canvas.drawLine(0, firstYOfBottom, this.getWidth(), firstYOfBottom, mHorizontalLinePaint);
        }

        /*
        Draw lines until the bottom of this EditText. */
        while(r.bottom<canvas.getHeight()) {
            // r still holds the last text line's bounds here, so each pass steps one line height
            // further down and keeps the same 10 px offset as the rules under the text.
            r.bottom += this.getLineHeight();
            r.top += this.getLineHeight();
            canvas.drawLine(0, r.bottom-10, this.getWidth(), r.bottom-10, mHorizontalLinePaint);
        }
        // Draw the red line on the left.

        canvas.getClipBounds(r);
        canvas.drawLine(50, 0, 50, r.bottom, mVerticalLinePaint);

        super.onDraw(canvas);
    }
}
