/*
 * Applies label styles to Android views and composites label bitmaps into one image. Background
 * application depends on the style's background type. Color styles are applied at once, while
 * pattern styles load the pattern through Glide in the background and then post the change to the
 * view's thread. An optional callback runs after the background is in place, and text styling
 * waits on that callback. Rendering takes normalized descriptions and draws each matching bitmap,
 * rotated about its denormalized center, on a container-sized canvas, then scales the result.
 */
package seesaw.shadowpuppet.co.seesaw.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.util.List;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.common.LabelBackgroundDrawable;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.DimensionUtils;
import seesaw.shadowpuppet.co.seesaw.utils.ImageUtils;
import seesaw.shadowpuppet.co.seesaw.utils.objects.Size;

public class DrawingLabelDecalUtil
{
    /**
     * Carries the style a label should change to; it holds only that reference.
     */
    public static class LabelStyleChangeEvent
    {
        private DrawingLabelDecalStyle mToLabelStyle;

        public LabelStyleChangeEvent(DrawingLabelDecalStyle toLabelStyle)
        {
            mToLabelStyle = toLabelStyle;
        }

        public DrawingLabelDecalStyle getToLabelStyle()
        {
            return mToLabelStyle;
        }
    }

    /**
     * For NONE and COLOR the background and callback run synchronously on the caller's thread; for
     * PATTERN the method returns before the image arrives.
     */
    public static void applyDrawingLabelDecalStyleBackgroundToView(View view,
                                                                   DrawingLabelDecalStyle drawingLabelDecalStyle,
						   StyleLoadingCallback loadingCallback)
    {
        Context context = view.getContext();

        switch(drawingLabelDecalStyle.backgroundType)
        {
            case NONE:
            case COLOR:
                // A null bitmap makes the drawable use only the parsed color, which is 0 when the
                // style has no color string.
                Drawable drawable = getLabelBackgroundDrawable(null, drawingLabelDecalStyle);
                view.setBackground(drawable);

                if (loadingCallback != null)
                {
                    loadingCallback.onBackgroundLoaded();
                }
                break;
            case PATTERN:
                RequestBuilder<Bitmap> requestBuilder = ImageUtils.getBitmapFromUriAsync(context, drawingLabelDecalStyle.backgroundPatternUrl);

                requestBuilder.listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource)
                    {
                        // The alert is posted to the view so it runs on the view's thread rather
                        // than Glide's callback thread; the loading callback is not called on this
                        // path.
                        view.post(() -> DialogUtils.showAlert(context, context.getString(R.string.label_styles_load_failed_title),
                                context.getString(R.string.label_styles_load_failed_message)));

                        // Returning false lets Glide go on with its normal failure handling.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap bitmap, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource)
                    {
                        // The drawable is built on the callback thread, and only the view update
                        // is posted.
                        Drawable drawable = getLabelBackgroundDrawable(bitmap, drawingLabelDecalStyle);
                        view.post(() ->
                        {
                            view.setBackground(drawable);

                            if (loadingCallback != null)
                            {
                                loadingCallback.onBackgroundLoaded();
                            }
                        });

                        // Returning true tells Glide the resource was handled here, so it is not
                        // passed on to the target.
                        return true;
                    }
                });

                // submit() starts the load without binding a view target, so the result reaches
                // the view only through this listener.
                requestBuilder.submit();
                break;
        }
    }

    /**
     * Text size, font and color are set inside the callback, so they are applied after the
     * background and not at all when a pattern fails to load. The style must be in pixels, because
     * its font size is converted back to sp.
     */
    public static void applyDrawingLabelDecalStyleToTextView(TextView targetView, DrawingLabelDecalStyle drawingLabelDecalStyle)
    {
        DrawingLabelDecalUtil.applyDrawingLabelDecalStyleBackgroundToView(targetView, drawingLabelDecalStyle, () ->
        {
            Context context = targetView.getContext();

            // TextView.setTextSize(float) takes sp, so the stored pixel size is converted back
            // before it is applied.
            targetView.setTextSize(DimensionUtils.pixelsToSp(context, drawingLabelDecalStyle.textFontSize));

            targetView.setTypeface(DrawingLabelDecalStyle.getFontFromFontName(context, drawingLabelDecalStyle.textFontName));
            targetView.setTextColor(Color.parseColor(drawingLabelDecalStyle.textColorCSSString));
        });
    }

    /**
     * Every description must be normalized, and labelBitmaps must hold a bitmap at each
     * description's index, matched by position; any extra bitmaps are ignored. Labels are drawn at
     * containerSize, then the whole image is rescaled with filtering to desiredSize, whose
     * dimensions are truncated to ints.
     */
    public static Bitmap createScaledLabelsBitmapWithNormalizedDescriptions(List<Bitmap> labelBitmaps, List<DrawingLabelDecalDescription> descriptions,
                                                                            Size containerSize, Size desiredSize)
    {
        Bitmap denormalizedResultBitmap = Bitmap.createBitmap((int)containerSize.width,
                (int)containerSize.height, Bitmap.Config.ARGB_8888);

        Canvas renderCanvas = new Canvas(denormalizedResultBitmap);

        for(int ii = 0; ii < descriptions.size(); ii++)
        {
            DrawingLabelDecalDescription labelDescription = descriptions.get(ii);
            Bitmap labelBitmap = labelBitmaps.get(ii);

            DrawingLabelDecalDescription denormalizedDescription = labelDescription.denormalizedWithContainerSize(containerSize);

            PointAPIObject centerPoint = denormalizedDescription.getCenter();

            // Rotation
            renderCanvas.save();

            // The stored radians go back to degrees because Canvas.rotate takes degrees, and
            // rotating about the center turns the label in place.
            float rotationDegrees = (float)Math.toDegrees((double)denormalizedDescription.rotation);
            renderCanvas.rotate(rotationDegrees, centerPoint.x, centerPoint.y);

            // Center the bitmap
            float labelCenterX = centerPoint.x - labelBitmap.getWidth()/2;
            float labelCenterY = centerPoint.y - labelBitmap.getHeight()/2;
            // Moves the origin to the bitmap's top-left corner so the bitmap is centered on the
            // point: center (300, 200) with a 100 x 40 bitmap gives (250, 180). Halving uses
            // integer division, so a width of 101 gives 50.
            renderCanvas.translate(labelCenterX, labelCenterY);

            renderCanvas.drawBitmap(labelBitmap, 0, 0, null);

            // Restoring undoes this label's rotate and translate, so the next label starts from
            // the untransformed canvas.
            renderCanvas.restore();
        }

        return Bitmap.createScaledBitmap(denormalizedResultBitmap, (int)desiredSize.width,
                (int)desiredSize.height, true);
    }

    /**
     * Parses the background color with the same null-to-0 rule as the style's getBackgroundColor.
     */
    private static Drawable getLabelBackgroundDrawable(Bitmap bitmap, DrawingLabelDecalStyle style)
    {
        int color = style.backgroundColorCSSString == null ? 0 : Color.parseColor(style.backgroundColorCSSString);

        return new LabelBackgroundDrawable(style, bitmap, color);
    }

    public interface StyleLoadingCallback
    {
        void onBackgroundLoaded();
    }
}
