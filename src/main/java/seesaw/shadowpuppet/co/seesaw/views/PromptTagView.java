/*
 * Builds one tag row, an icon beside a title inflated from a shared layout, through static
 * factories that each choose the icon and whether the title is held to one ellipsized line. The
 * constructor is private, so tags are made only through these factories; every one of them
 * truncates except the compatibility tag, which lets its text wrap.
 */
package seesaw.shadowpuppet.co.seesaw.views;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.AppTheme;

/**
 * View for rendering a "tag" in a prompt. Usually rendered as a list
 */
public class PromptTagView extends LinearLayout
{
    private PromptTagView(Context context, Drawable drawable, String title, boolean allowEllipsize)
    {
        super(context);
        inflate(context, R.layout.prompt_tag_view, this);

        ImageView tagImageView = (ImageView) findViewById(R.id.tag_image_view);
        TextView descriptionView = (TextView) findViewById(R.id.description_text_view);
        descriptionView.setText(title);

        // setSingleLine(false) lets the title wrap across lines; when true, an ellipsis cuts off
        // the end of an overlong title.
        descriptionView.setSingleLine(allowEllipsize);
        if (allowEllipsize)
        {
            descriptionView.setEllipsize(TextUtils.TruncateAt.END);
        }


        tagImageView.setImageDrawable(drawable);
    }

    public static PromptTagView bookmarkPromptTagView(Context context, String title)
    {
        return new PromptTagView(context, ContextCompat.getDrawable(context, R.drawable.ic_like_meta_s), title, true);
    }

    public static PromptTagView collectionPromptTagView(Context context, String title, AppTheme themeColor)
    {
        Drawable pocketDrawable = ContextCompat.getDrawable(context, R.drawable.ic_bookmark_s);
        // mutate gives this drawable its own state so the color filter does not tint other uses of
        // the same resource; SRC_IN paints the icon's opaque pixels in the theme color.
        pocketDrawable.mutate()
                .setColorFilter(themeColor.getThemeColorValue(), PorterDuff.Mode.SRC_IN);

        return new PromptTagView(context, pocketDrawable, title, true);

    }

    public static PromptTagView promptCompatibilityTagView(Context context)
    {
        // Uses a fixed string and allows wrapping, so the full text is always shown.
        return new PromptTagView(context, ContextCompat.getDrawable(context, R.drawable.ic_devices), context.getString(R.string.prompt_compatibility), false);
    }

    public static PromptTagView promptLibraryAudienceTagView(Context context, String title)
    {
        return new PromptTagView(context, ContextCompat.getDrawable(context, R.drawable.ic_everyone_fill), title, true);
    }

    public static PromptTagView tagPromptTagView(Context context, String title)
    {
        return new PromptTagView(context, ContextCompat.getDrawable(context, R.drawable.ic_tag_s), title, true);
    }
}
