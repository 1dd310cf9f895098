/*
 * Holds the serializable position, offsets, rotation and style of one text label decal, and
 * converts them between pixel coordinates and coordinates relative to a container. A description
 * is read from a DrawingLabelDecalView in pixels. It can then be normalized against the widget
 * size, which divides x values by the container width and y values by its height, and later
 * denormalized against any container size by multiplying back. The mIsNormalized flag records
 * which form an instance is in. Each conversion method accepts only the opposite form, returns a
 * new copy and passes the same container size on to the style.
 */
package seesaw.shadowpuppet.co.seesaw.model;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;
import seesaw.shadowpuppet.co.seesaw.utils.DimensionUtils;
import seesaw.shadowpuppet.co.seesaw.utils.objects.Size;
import seesaw.shadowpuppet.co.seesaw.views.DrawingLabelDecalView;

public class DrawingLabelDecalDescription extends APIObject
{
    /**
     * Default offsets in dp; the factory converts them to pixels with the given context.
     */
    private static final int DEFAULT_BACKGROUND_OFFSET_X = 32;
    private static final int DEFAULT_TEXT_OFFSET_Y = 16;

    @SerializedName("text")
    public String text;

    @SerializedName("style_id")
    public String styleId;

    @SerializedName("center")
    private PointAPIObject center;

    @SerializedName("rotation")
    public float rotation;

    @SerializedName("background_offset")
    public PointAPIObject backgroundOffset;

    @SerializedName("text_offset")
    private PointAPIObject textOffset;

    @SerializedName("style")
    public DrawingLabelDecalStyle style;

    /**
     * True when center and offsets are fractions of a container and false when they are pixels; a
     * newly constructed instance starts as true.
     */
    private boolean mIsNormalized;

    public DrawingLabelDecalDescription()
    {
        backgroundOffset = new PointAPIObject(0, 0);
        textOffset = new PointAPIObject(0, 0);
        mIsNormalized = true;
    }

    /**
     * Copies the style and every point, so a converted instance shares no point or style object
     * with this one; center and style must be non-null when this runs.
     */
    private DrawingLabelDecalDescription deepCopy()
    {
        DrawingLabelDecalDescription newDescription = new DrawingLabelDecalDescription();
        newDescription.center = this.center.deepCopy();
        newDescription.rotation = rotation;
        newDescription.styleId = styleId;
        newDescription.style = style.deepCopy();
        newDescription.textOffset = textOffset.deepCopy();
        newDescription.backgroundOffset = backgroundOffset.deepCopy();
        newDescription.text = text;
        newDescription.mIsNormalized = mIsNormalized;
        return newDescription;
    }

    /**
     * Builds an empty-text description whose offsets and style are in pixels, taken from the dp
     * and sp defaults; center stays unset until setCenter is called.
     */
    public static DrawingLabelDecalDescription getDefaultDrawingLabelDecalDescription(Context context)
    {
        DrawingLabelDecalDescription description = new DrawingLabelDecalDescription();
        description.text = "";
        description.backgroundOffset = new PointAPIObject(DimensionUtils.dpToPixels(context, DEFAULT_BACKGROUND_OFFSET_X), 0);
        description.textOffset = new PointAPIObject(0, DimensionUtils.dpToPixels(context, DEFAULT_TEXT_OFFSET_Y));
        description.style = DrawingLabelDecalStyle.getDefaultDrawingLabelDecalStyle(context);

        return description;
    }

    /**
     * The view's state is in pixels, so the result is first marked not normalized; widgetSize is
     * only used when shouldNormalize is true.
     */
    public static DrawingLabelDecalDescription getDescriptionFromDecalView(DrawingLabelDecalView decalView, boolean shouldNormalize, Size widgetSize)
    {
        DrawingLabelDecalDescription description = new DrawingLabelDecalDescription();
        description.center = decalView.getCenter();
        description.text = decalView.getText();

        // Offsets store twice the start or top padding, so a 16 px start padding becomes an x
        // offset of 32.
        description.backgroundOffset = new PointAPIObject(decalView.getBackgroundPaddingStart() * 2, 0);
        description.textOffset = new PointAPIObject(decalView.getTextPaddingStart() * 2, decalView.getTextPaddingTop() * 2);

        description.mIsNormalized = false;

        // View rotation is in degrees and is stored here in radians; the renderer converts it back
        // with Math.toDegrees.
        description.rotation = (float)Math.toRadians((double)decalView.getRotation());

        description.style = new DrawingLabelDecalStyle();
        description.style.textFontSize = decalView.getTextSize();
        description.style.textFontName = decalView.getFontName();
        description.style.textColorCSSString = decalView.getTextColorString();

        description.style.borderEnabled = decalView.isBorderEnabled();
        description.style.borderWidth = decalView.getBorderWidth();
        description.style.borderColorCSSString = decalView.getBorderColorHexString();
        description.style.borderCornerRadius = decalView.getCornerRadius();
        // Alignment is always stored as MIDDLE, whatever the view's own alignment.
        description.style.alignment = DrawingLabelDecalStyle.Alignment.MIDDLE;

        description.style.backgroundType = decalView.getBackgroundType();
        description.style.backgroundColorCSSString = decalView.getBackgroundColorString();
        description.style.backgroundPatternUrl = decalView.getBackgroundPatternUrl();
        description.style.backgroundPatternId = decalView.getBackgroundPatternID();

        // The style values copied from the view are pixels, so the style is flagged denormalized,
        // otherwise normalizedWithContainerSize on it would throw.
        description.style.setIsNormalized(false);

        if(shouldNormalize)
        {
            return description.normalizedWithContainerSize(widgetSize);
        }
        else
        {
            return description;
        }
    }

    /**
     * Inverse of normalizedWithContainerSize: multiplies x values by size.width and y values by
     * size.height, so center (0.5, 0.25) in an 800 x 600 container becomes (400, 150). Throws
     * AssertionError on a description that is already in pixels.
     */
    public DrawingLabelDecalDescription denormalizedWithContainerSize(Size size)
    {
        if(!mIsNormalized)
        {
            throw new AssertionError("Must not call denormalizedWithContainerSize if already denormalized");
        }

        DrawingLabelDecalDescription newDescription = this.deepCopy();

        float width = size.width;
        float height = size.height;

        newDescription.center = new PointAPIObject(center.x * width, center.y * height);
        newDescription.textOffset = new PointAPIObject(textOffset.x * width, textOffset.y * height);
        newDescription.backgroundOffset = new PointAPIObject(backgroundOffset.x * width, backgroundOffset.y * height);

        newDescription.style = style.denormalizedWithContainerSize(size);

        newDescription.mIsNormalized = false;

        return newDescription;
    }

    /**
     * Descriptions carry no server identity, so id() returns null.
     */
    @Override
    public String id() {
        return null;
    }

    public PointAPIObject getCenter()
    {
        return center;
    }

    /**
     * The cast truncates toward zero, so 149.9 gives 149.
     */
    public int getCenterXAsInt()
    {
        return (int)center.x;
    }

    public int getCenterYAsInt()
    {
        return (int)center.y;
    }

    /**
     * Returns the text offset's y component, while getWidthOffset returns its x component.
     */
    public float getHeightOffset()
    {
        return textOffset.y;
    }

    public float getWidthOffset()
    {
        return textOffset.x;
    }


    /**
     * Returns the background offset's x component.
     */
    public float getWidthPadding()
    {
        return backgroundOffset.x;
    }

    public boolean isNormalized()
    {
        return mIsNormalized;
    }

    /**
     * Divides by the container's width and height, so widgetSize needs non-zero dimensions, since
     * float division by zero gives infinity or NaN. For example, center (300, 150) in a 600 x 300
     * widget becomes (0.5, 0.5).
     */
    public DrawingLabelDecalDescription normalizedWithContainerSize(Size widgetSize)
    {
        if(mIsNormalized)
        {
            throw new AssertionError("Must not call normalizedWithContainerSize if already normalized");
        }

        DrawingLabelDecalDescription newDescription = this.deepCopy();

        float width = widgetSize.width;
        float height = widgetSize.height;

        newDescription.center = new PointAPIObject(center.x / width, center.y / height);
        newDescription.textOffset = new PointAPIObject(textOffset.x / width, textOffset.y / height);
        newDescription.backgroundOffset = new PointAPIObject(backgroundOffset.x / width, backgroundOffset.y / height);

        newDescription.style = style.normalizedWithContainerSize(widgetSize);

        newDescription.mIsNormalized = true;

        return newDescription;
    }

    /**
     * Replaces the point instead of changing it, so a point returned earlier by getCenter keeps
     * its old values.
     */
    public void setCenter(float newX, float newY)
    {
        center = new PointAPIObject(newX, newY);
    }
}
