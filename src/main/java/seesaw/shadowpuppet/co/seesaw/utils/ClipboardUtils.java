/*
 * Copies plain text under a label to the system clipboard, replacing its current primary clip. It
 * can also show a short toast using the copied-to-clipboard string resource.
 */
package seesaw.shadowpuppet.co.seesaw.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.Toast;

import seesaw.shadowpuppet.co.seesaw.R;

public class ClipboardUtils {
    public static void copyTextToClipboard(Context context, CharSequence label, CharSequence text, boolean showToast) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(label, text);
        clipboard.setPrimaryClip(clip);
        if (showToast) {
            Toast.makeText(context, context.getString(R.string.copied_to_clipboard), Toast.LENGTH_SHORT).show();
        }
    }
}
