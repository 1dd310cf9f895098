// Stand-in for androidx.emoji.text.EmojiCompat (no version of androidx.emoji is served). This
// one does no emoji processing: init records the configuration, and text is shown by the
// platform's own emoji font.
package androidx.emoji.text;

public class EmojiCompat {
    private static volatile EmojiCompat instance;

    private final Config config;

    private EmojiCompat(Config config) {
        this.config = config;
    }

    /** Initialises the shared instance with config; the first call wins. */
    public static EmojiCompat a(Config config) {
        if (instance == null) {
            synchronized (EmojiCompat.class) {
                if (instance == null) instance = new EmojiCompat(config);
            }
        }
        return instance;
    }

    public static EmojiCompat get() {
        if (instance == null) throw new IllegalStateException("EmojiCompat is not initialized");
        return instance;
    }

    public boolean isReplaceAll() {
        return config.replaceAll;
    }

    /** What EmojiCompat is set up with. */
    public abstract static class Config {
        boolean replaceAll;

        protected Config() {
        }

        /** Whether every emoji, not only those the system lacks, is replaced. */
        public Config a(boolean replaceAll) {
            this.replaceAll = replaceAll;
            return this;
        }
    }
}
