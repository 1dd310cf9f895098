package seesaw.shadowpuppet.co.seesaw.views;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

/**
 * Image span whose drawable is centred vertically on the text of its line instead of sitting on
 * the baseline. A drawable taller than the font grows the line evenly above and below. The
 * drawable must already have its bounds set.
 */
public class CenteredImageSpan extends ImageSpan {

    public CenteredImageSpan(Drawable drawable) {
        super(drawable);
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        Rect bounds = getDrawable().getBounds();
        if (fm != null) {
            Paint.FontMetricsInt fontMetrics = paint.getFontMetricsInt();
            // Centre of the text relative to the baseline (negative is above it).
            int textCenter = (fontMetrics.ascent + fontMetrics.descent) / 2;
            int halfHeight = bounds.height() / 2;
            fm.ascent = Math.min(fontMetrics.ascent, textCenter - halfHeight);
            fm.descent = Math.max(fontMetrics.descent, textCenter + halfHeight);
            fm.top = Math.min(fontMetrics.top, fm.ascent);
            fm.bottom = Math.max(fontMetrics.bottom, fm.descent);
        }
        return bounds.right;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y,
                     int bottom, Paint paint) {
        Drawable drawable = getDrawable();
        Paint.FontMetricsInt fontMetrics = paint.getFontMetricsInt();
        int textCenter = y + (fontMetrics.ascent + fontMetrics.descent) / 2;
        int translateY = textCenter - drawable.getBounds().height() / 2 - drawable.getBounds().top;

        canvas.save();
        canvas.translate(x, translateY);
        drawable.draw(canvas);
        canvas.restore();
    }
}
