package seesaw.shadowpuppet.co.seesaw.utils;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.widget.TextView;

/**
 * Utils for TextViews
 */
public class TextViewUtils {

    /**
     * For a plain text string, ensures that the TextView.setAutoLinkMask(Linkify.WEB_URLS)
     * Linkify flag will correctly match the last word in the string if it's a URL
     */
    public static String getLinkifySafeText(String testString) {
        return testString + "\u0000";
    }

    /**
     * Utility to strip the underline from any URLSpans embedded in the TextView's content.
     * Intended to be applied to a TextView after setText().
     */
    public static void stripLinkUnderlines(TextView textView) {
        Spannable spannable         = new SpannableString(textView.getText());
        int length                  = spannable.length();

        URLSpan[] spans = spannable.getSpans(0, length, URLSpan.class);

        for (URLSpan span : spans) {
            int start   = spannable.getSpanStart(span);
            int end     = spannable.getSpanEnd(span);

            spannable.removeSpan(span);
            span = new URLSpanNoUnderline(span.getURL());
            spannable.setSpan(span, start, end, 0);
        }

        textView.setText(spannable);
    }

    private static class URLSpanNoUnderline extends URLSpan {
        public URLSpanNoUnderline(String linkUrl) {
            super(linkUrl);
        }
        @Override public void updateDrawState(TextPaint paint) {
            super.updateDrawState(paint);
            paint.setUnderlineText(false);
        }
    }

}
