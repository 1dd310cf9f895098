package seesaw.shadowpuppet.co.seesaw.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Text view that shows image tags embedded in its text, written as [img src=NAME/] with NAME a
 * drawable resource name, as inline images. The detector type decides how the images sit in the
 * text: EMOJI images are sized like a glyph and sit on the baseline, FEED_COMMENTS images fill the
 * line height and are centred on it. Until a type is set, tags are shown as plain text.
 *
 * The text is always held as a SpannableString, so callers may cast getText() and edit its spans.
 */
public class TextViewWithImages extends AppCompatTextView {

    public enum EmbeddedImageDetectorType {
        EMOJI,
        FEED_COMMENTS
    }

    private static final Pattern IMAGE_TAG_PATTERN = Pattern.compile("\\[img src=([A-Za-z0-9_]+)/\\]");
    /**
     * The character an image tag is replaced with. It is not a tag, so setting the same text again
     * does not add the image twice.
     */
    private static final String IMAGE_PLACEHOLDER = "\uFFFC";

    private EmbeddedImageDetectorType mEmbeddedImageDetectorType;

    public TextViewWithImages(Context context) {
        super(context);
    }

    public TextViewWithImages(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextViewWithImages(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Sets how tags are shown and applies it to the current text.
     */
    public void setEmbeddedImageDetectorType(EmbeddedImageDetectorType type) {
        mEmbeddedImageDetectorType = type;
        setText(getText());
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // The TextView constructor calls this before the fields of this class are set, so the
        // type may still be null here.
        if (type == BufferType.NORMAL) {
            type = BufferType.SPANNABLE;
        }
        super.setText(replaceImageTags(text), type);
    }

    private CharSequence replaceImageTags(CharSequence text) {
        if (text == null || mEmbeddedImageDetectorType == null) {
            return text;
        }

        Matcher matcher = IMAGE_TAG_PATTERN.matcher(text);
        SpannableStringBuilder builder = null;
        // Offsets of the tags in the original text; replacing from the last one keeps the earlier
        // offsets valid.
        List<int[]> ranges = new ArrayList<>();
        List<String> names = new ArrayList<>();
        while (matcher.find()) {
            ranges.add(new int[]{matcher.start(), matcher.end()});
            names.add(matcher.group(1));
        }

        for (int i = ranges.size() - 1; i >= 0; i--) {
            Drawable drawable = getImageDrawable(names.get(i));
            // A tag naming no drawable is left in the text as it is.
            if (drawable == null) {
                continue;
            }
            if (builder == null) {
                builder = new SpannableStringBuilder(text);
            }
            int start = ranges.get(i)[0];
            builder.replace(start, ranges.get(i)[1], IMAGE_PLACEHOLDER);
            builder.setSpan(createImageSpan(drawable), start, start + IMAGE_PLACEHOLDER.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return builder != null ? builder : text;
    }

    private Drawable getImageDrawable(String name) {
        Context context = getContext();
        int resId = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        if (resId == 0) {
            return null;
        }
        Drawable drawable = ContextCompat.getDrawable(context, resId);
        if (drawable == null) {
            return null;
        }

        int height = mEmbeddedImageDetectorType == EmbeddedImageDetectorType.EMOJI
                ? Math.round(getTextSize())
                : getLineHeight();
        int intrinsicWidth = drawable.getIntrinsicWidth();
        int intrinsicHeight = drawable.getIntrinsicHeight();
        // Keeps the drawable's proportions; one without a size of its own is drawn square.
        int width = (intrinsicWidth > 0 && intrinsicHeight > 0)
                ? Math.round(height * (intrinsicWidth / (float) intrinsicHeight))
                : height;
        drawable.setBounds(0, 0, width, height);
        return drawable;
    }

    private ImageSpan createImageSpan(Drawable drawable) {
        if (mEmbeddedImageDetectorType == EmbeddedImageDetectorType.FEED_COMMENTS) {
            return new CenteredImageSpan(drawable);
        }
        return new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE);
    }
}
