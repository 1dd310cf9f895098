/*
 * A TextView that draws evenly spaced horizontal rules and a vertical margin rule at x=50 beneath
 * its text. It can also render a string into a 600x600 thumbnail bitmap. getThumbnailBitmap styles
 * the view, lays it out by hand and captures its drawing cache, which runs this same onDraw.
 */
package seesaw.shadowpuppet.co.seesaw.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

public class NotebookTextView extends AppCompatTextView {
    private Paint mHorizontalLinePaint;
    private Paint mVerticalLinePaint;

    public NotebookTextView(Context context) {
        super(context);
        setup();
    }

    @SuppressWarnings("UnusedDeclaration")
    public NotebookTextView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        setup();
    }

    private void setup() {
        /*
        Paint for the horizontal lines.
         */
        mHorizontalLinePaint = new Paint();
        mHorizontalLinePaint.setStyle(Paint.Style.STROKE);
        mHorizontalLinePaint.setColor(0xffa5dbe7);

        mHorizontalLinePaint.setStrokeWidth(4);

        /*
        Paint for the vertical line.
         */
        mVerticalLinePaint = new Paint();
        mVerticalLinePaint.setStyle(Paint.Style.STROKE);
        mVerticalLinePaint.setColor(0xffe8a0a1);

        mVerticalLinePaint.setStrokeWidth(4);

        /*
        Add padding to the text because of the line on the left side.
         */
        setPadding(80, 6, 5, 0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int y = 0;

        // Draws the horizontal lines
        while(y < getHeight()) {
            // y grows before each draw, so the first rule is one line height down. With height 600
            // and line height 50, the rules fall at 50, 100, …, 600, twelve in all.
            y += getLineHeight();
            canvas.drawLine(0, y, width, y, mHorizontalLinePaint);
        }

        // Draw the red line on the left
        canvas.drawLine(50, 0, 50, getHeight(), mVerticalLinePaint);

        super.onDraw(canvas);
    }

    public Bitmap getThumbnailBitmap(String content) {
        setText(content);
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, 28);
        setBackgroundColor(Color.WHITE);
        setTypeface(Typeface.SANS_SERIF);

        // Setting the bounds directly gives a detached view a 600x600 size, so onDraw sees that
        // width and height without any parent measure pass.
        layout(0, 0, 600, 600);

        buildDrawingCache();

        return Bitmap.createBitmap(getDrawingCache());
    }
}
