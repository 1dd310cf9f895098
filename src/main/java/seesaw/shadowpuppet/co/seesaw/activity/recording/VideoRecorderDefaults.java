package seesaw.shadowpuppet.co.seesaw.activity.recording;

/**
 * Helper class providing the default {@link VideoRecorder#getMetadata()} implementation.
 */
public final class VideoRecorderDefaults {
    /**
     * Returns the same object as getVideoMetadata().
     */
    public static Recorder.Metadata $default$getMetadata(VideoRecorder _this) {
        return _this.getVideoMetadata();
    }
}
