/*
 * Draws a label's rounded-rectangle background, with an optional solid border stroked over it. The
 * style's background type chooses the fill: a tiled pattern bitmap, a solid color or transparency.
 * The constructor builds both paints once, and onBoundsChange sets the rectangle that draw uses.
 * Until bounds are assigned the rectangle is empty, so nothing shows.
 */
package seesaw.shadowpuppet.co.seesaw.common;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import seesaw.shadowpuppet.co.seesaw.model.DrawingLabelDecalStyle;

public class LabelBackgroundDrawable extends Drawable {

    private Paint mBackgroundPaint;
    private Paint mBorderPaint;
    private RectF mBackgroundRect;
    private float mCornerRadius;

    public LabelBackgroundDrawable(DrawingLabelDecalStyle labelStyle, Bitmap patternBitmap, int color) {

        mBackgroundRect = new RectF();
        mCornerRadius = labelStyle.borderCornerRadius;

        mBackgroundPaint = new Paint();
        mBackgroundPaint.setAntiAlias(true);
        switch (labelStyle.backgroundType) {

            case PATTERN:
                // REPEAT on both axes tiles the bitmap across the whole label; the color argument
                // is ignored in this case.
                Shader imageShader = new BitmapShader(patternBitmap,
                        Shader.TileMode.REPEAT,
                        Shader.TileMode.REPEAT);

                mBackgroundPaint.setShader(imageShader);

                break;

            case COLOR:
                mBackgroundPaint.setStyle(Paint.Style.FILL);
                mBackgroundPaint.setColor(color);

                break;

            case NONE:
                mBackgroundPaint.setStyle(Paint.Style.FILL);
                mBackgroundPaint.setColor(Color.TRANSPARENT);

                break;
        }

        // Without a border, mBorderPaint stays null, and draw checks for that; Color.parseColor
        // throws IllegalArgumentException on text it cannot parse.
        if(labelStyle.borderEnabled)
        {
            mBorderPaint = new Paint();
            mBorderPaint.setAntiAlias(true);
            mBorderPaint.setStyle(Paint.Style.STROKE);
            // The stroke is centered on the rectangle edge, so a width of 4 puts 2 pixels outside
            // the bounds.
            mBorderPaint.setStrokeWidth(labelStyle.borderWidth);
            mBorderPaint.setColor(Color.parseColor(labelStyle.borderColorCSSString));
        }
    }

    @Override
    public void draw(Canvas canvas) {

        canvas.drawRoundRect(mBackgroundRect, mCornerRadius, mCornerRadius, mBackgroundPaint);
        if (mBorderPaint != null) {
            canvas.drawRoundRect(mBackgroundRect, mCornerRadius, mCornerRadius, mBorderPaint);
        }

    }

    /**
     * Alpha and the color filter reach only the background paint; the border keeps its own.
     */
    @Override
    public void setAlpha(int alpha) {
        mBackgroundPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        mBackgroundPaint.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        mBackgroundRect.set(bounds);
    }
}
