/*
 * Describes a label decal's look as exchanged through JSON: background kind, color or pattern,
 * font, text color, alignment and border. It also maps these values to Android drawing types. Font
 * size, border width and corner radius are stored either in pixels or as fractions of a
 * container's width. mIsNormalized marks which form is in use, and the normalize and denormalize
 * methods each require the opposite state and return a new copy. Color strings become ARGB ints
 * through Color.parseColor, font names become bundled Typeface resources, and a pattern URL
 * becomes a bitmap loaded synchronously through Universal Image Loader.
 */
package seesaw.shadowpuppet.co.seesaw.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.google.gson.annotations.SerializedName;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;
import seesaw.shadowpuppet.co.seesaw.utils.DimensionUtils;
import seesaw.shadowpuppet.co.seesaw.utils.objects.Size;
import seesaw.shadowpuppet.co.seesaw.views.DrawingLabelDecalView;

public class DrawingLabelDecalStyle extends APIObject
{
    /**
     * Default text size in sp; the factory converts it to pixels for the current display.
     */
    public static final int DEFAULT_TEXT_SIZE_SP = 30;

    /**
     * Serialized names match the constant names, so JSON carries the upper-case strings.
     */
    public enum BackgroundType
    {
        @SerializedName("NONE") NONE,
        @SerializedName("COLOR") COLOR,
        @SerializedName("PATTERN") PATTERN,
    }

    /**
     * Each constant bundles the matching alignment for Paint drawing and for text Layout plus an
     * int value, so callers can use whichever form their drawing API needs.
     */
    public static enum Alignment
    {
        @SerializedName("LEFT")   LEFT(2, Paint.Align.LEFT, Layout.Alignment.ALIGN_NORMAL),
        @SerializedName("MIDDLE") MIDDLE(4, Paint.Align.CENTER, Layout.Alignment.ALIGN_CENTER),
        @SerializedName("RIGHT")  RIGHT(3, Paint.Align.RIGHT, Layout.Alignment.ALIGN_OPPOSITE);

        private int mTextAlignment;
        private Paint.Align mPaintAlignment;
        private Layout.Alignment mLayoutAlignment;

        Alignment(int textAlignment, Paint.Align paintAlignment, Layout.Alignment layoutAlignment)
        {
            mTextAlignment = textAlignment;
            mPaintAlignment = paintAlignment;
            mLayoutAlignment = layoutAlignment;
        }

        public Layout.Alignment getLayoutAlignment() {
            return mLayoutAlignment;
        }

        public Paint.Align getPaintAlignment()
        {
            return mPaintAlignment;
        }

        public int getTextAlignment()
        {
            return mTextAlignment;
        }
    }

    @SerializedName("id")
    public String serverId;

    @SerializedName("background_type")
    public BackgroundType backgroundType;

    @SerializedName("background_color")
    public String backgroundColorCSSString;

    @SerializedName("background_pattern_id")
    public String backgroundPatternId;

    @SerializedName("background_pattern_url")
    public String backgroundPatternUrl;

    @SerializedName("text_font_name")
    public String textFontName;

    @SerializedName("text_font_size")
    public float textFontSize;

    @SerializedName("text_color")
    public String textColorCSSString;

    @SerializedName("text_alignment")
    public Alignment alignment;

    @SerializedName("border_enabled")
    public boolean borderEnabled;

    @SerializedName("border_color")
    public String borderColorCSSString;

    @SerializedName("border_width")
    public float borderWidth;

    @SerializedName("border_corner_radius")
    public float borderCornerRadius;

    /**
     * True when the three size fields are fractions of a container width. A newly constructed
     * style starts as true even though those fields are zero.
     */
    private boolean mIsNormalized;

    /**
     * Gson uses this no-argument constructor, so these defaults stay in place for any field the
     * JSON leaves out.
     */
    public DrawingLabelDecalStyle()
    {
        backgroundType = BackgroundType.COLOR;
        textFontName = "OpenSans";
        textColorCSSString = "#000000";
        alignment = Alignment.LEFT;
        mIsNormalized = true;
    }

    /**
     * Builds a style in pixels: the background color comes from the app's color resource as a hex
     * string and the text size from DEFAULT_TEXT_SIZE_SP converted to pixels, so it is flagged
     * denormalized. Border fields stay at zero.
     */
    public static DrawingLabelDecalStyle getDefaultDrawingLabelDecalStyle(Context context)
    {
        DrawingLabelDecalStyle style = new DrawingLabelDecalStyle();
        style.backgroundType = DrawingLabelDecalStyle.BackgroundType.COLOR;

        int labelBackgroundColor = ContextCompat.getColor(context, R.color.label_background_color);

        style.backgroundColorCSSString = DrawingLabelDecalView.getColorHexStringFromColor(labelBackgroundColor);

        float textSizeInPixels = DimensionUtils.spToPixels(context, DEFAULT_TEXT_SIZE_SP);
        style.textFontSize = textSizeInPixels;
        style.setIsNormalized(false);

        return style;
    }

    /**
     * fontName must not be null, because a switch on a null String throws NullPointerException.
     * Any name not listed falls through to the OpenSans resource.
     */
    public static Typeface getFontFromFontName(Context context, String fontName) {
        Typeface tf;
        switch(fontName) {
            case "Lobster-Regular":
                tf = ResourcesCompat.getFont(context, R.font.lobster_regular);
                break;
            case "Merriweather-Regular":
                tf = ResourcesCompat.getFont(context, R.font.merriweather_regular);
                break;
            case "Oswald-Regular":
                tf = ResourcesCompat.getFont(context, R.font.oswald_regular);
                break;
            case "RobotoMono-Regular":
                tf = ResourcesCompat.getFont(context, R.font.robotomono_regular);
                break;
            case "YesevaOne":
                tf = ResourcesCompat.getFont(context, R.font.yesevaone_regular);
                break;
            case "ArchitectsDaughter":
                tf = ResourcesCompat.getFont(context, R.font.architects_daughter);
                break;
            case "Sniglet-Regular":
                tf = ResourcesCompat.getFont(context, R.font.sniglet_regular);
                break;
            case "OpenSans":
            default:
                tf = ResourcesCompat.getFont(context, R.font.opensans_regular);
        }
        return tf;
    }

    /**
     * Returns the server-assigned id read from "id".
     */
    @Override
    protected String id() {
        return serverId;
    }

    /**
     * Copies every field including the normalization flag; all fields are strings, enums or
     * primitives, so the copy and the original can change independently.
     */
    public DrawingLabelDecalStyle deepCopy()
    {
        DrawingLabelDecalStyle newStyle = new DrawingLabelDecalStyle();
        newStyle.serverId = serverId;
        newStyle.backgroundType = backgroundType;
        newStyle.backgroundColorCSSString = backgroundColorCSSString;
        newStyle.backgroundPatternId = backgroundPatternId;
        newStyle.backgroundPatternUrl = backgroundPatternUrl;
        newStyle.textFontName = textFontName;
        newStyle.textFontSize = textFontSize;
        newStyle.textColorCSSString = textColorCSSString;
        newStyle.alignment = alignment;
        newStyle.borderEnabled = borderEnabled;
        newStyle.borderColorCSSString = borderColorCSSString;
        newStyle.borderWidth = borderWidth;
        newStyle.borderCornerRadius = borderCornerRadius;
        newStyle.mIsNormalized = mIsNormalized;
        return newStyle;
    }

    /**
     * Multiplies the three size fields by the container width only, so text and borders scale with
     * width and ignore height; a normalized font size of 0.05 in a 600 px wide container becomes
     * 30 px. Throws AssertionError if the style is already in pixels.
     */
    public DrawingLabelDecalStyle denormalizedWithContainerSize(Size size)
    {
        if(!mIsNormalized)
        {
            throw new AssertionError("Must not call denormalizedWithContainerSize if already denormalized");
        }

        DrawingLabelDecalStyle newStyle = this.deepCopy();
        float width = size.width;

        newStyle.textFontSize = textFontSize * width;
        newStyle.borderWidth = borderWidth * width;
        newStyle.borderCornerRadius = borderCornerRadius * width;

        newStyle.mIsNormalized = false;
        return newStyle;
    }

    /**
     * Returns 0, fully transparent, when no color is set; otherwise Color.parseColor throws
     * IllegalArgumentException for a string it cannot parse.
     */
    public int getBackgroundColor()
    {
        return backgroundColorCSSString == null ? 0 : Color.parseColor(backgroundColorCSSString);
    }

    /**
     * Blocks the calling thread until the image loader has fetched and decoded
     * backgroundPatternUrl; IN_SAMPLE_INT lets the decoder subsample by an integer factor.
     */
    public Bitmap getBackgroundImageBitmap()
    {
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.imageScaleType(ImageScaleType.IN_SAMPLE_INT);

        DisplayImageOptions displayImageOptions = builder.build();

        return ImageLoader.getInstance().loadImageSync(backgroundPatternUrl, displayImageOptions);
    }

    /**
     * Follows the same null-to-0 rule as getBackgroundColor.
     */
    public int getBorderColor()
    {
        return borderColorCSSString == null ? 0 : Color.parseColor(borderColorCSSString);
    }

    public int getTextColor()
    {
        return textColorCSSString == null ? 0 : Color.parseColor(textColorCSSString);
    }

    /**
     * Divides the size fields by size.width, so a zero width gives infinity or NaN; a 30 px font
     * in a 600 px wide widget is stored as 0.05.
     */
    public DrawingLabelDecalStyle normalizedWithContainerSize(Size size)
    {
        if(mIsNormalized)
        {
            throw new AssertionError("Must not call normalizedWithContainerSize if already normalized");
        }

        DrawingLabelDecalStyle newStyle = this.deepCopy();

        float width = size.width;

        newStyle.textFontSize = textFontSize / width;
        newStyle.borderWidth = borderWidth / width;
        newStyle.borderCornerRadius = borderCornerRadius / width;

        newStyle.mIsNormalized = true;
        return newStyle;
    }

    /**
     * Only sets the flag and converts no values; callers use it after assigning pixel values
     * directly.
     */
    public void setIsNormalized(boolean mIsNormalized) {
        this.mIsNormalized = mIsNormalized;
    }
}
