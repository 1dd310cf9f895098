// Stand-in for androidx.emoji.bundled.BundledEmojiCompatConfig: the EmojiCompat configuration
// that would load the emoji font bundled with the app. No font is bundled here.
package androidx.emoji.bundled;

import android.content.Context;

import androidx.emoji.text.EmojiCompat;

public class BundledEmojiCompatConfig extends EmojiCompat.Config {
    public BundledEmojiCompatConfig(Context context) {
        super();
    }
}
