package seesaw.shadowpuppet.co.seesaw.activity.recording;

/**
 * Provides basic video recording functionality.
 */
public interface VideoRecorder extends Recorder {

    /**
     * Redeclared from Recorder. VideoRecorderDefaults supplies a body that returns
     * getVideoMetadata().
     */
    @Override
    Recorder.Metadata getMetadata();

    /**
     * @return the {@link VideoMetadata} object describing the current state of the
     * {@link VideoRecorder} and the files that it created.
     */
    VideoMetadata getVideoMetadata();

    /**
     * Initializes the underlying recorder resources and prepares the recorder to commence
     * recording. This method should be called before {@link Recorder#start()}.
     */
    void prepare(double frameRate);



    /**
     * Class that provides details about a video recording instance and the files
     * that are created.
     */
    class VideoMetadata extends Recorder.Metadata {
        /**
         * Stored in the shared Recorder.Metadata map, so reset() clears these keys too.
         */
        private static final String VIDEO_HEIGHT = "key_video_height";
        private static final String VIDEO_WIDTH = "key_video_width";

        public VideoMetadata() {
        }

        /**
         * @return the height of the recorded video in pixels. If the video file was
         * not saved successfully, -1 is returned.
         */
        public int getVideoHeight() {
            // Returns -1 only while the key is absent. DrawingRecordingManager sets the size in
            // prepare().
            return metadata.containsKey(VIDEO_HEIGHT) ?
                    Integer.valueOf(metadata.get(VIDEO_HEIGHT)) : DEFAULT_INT;
        }

        /**
         * @return the width of the recorded video in pixels. If the video file was
         * not saved successfully, -1 is returned.
         */
        public int getVideoWidth() {
            return metadata.containsKey(VIDEO_WIDTH) ?
                    Integer.valueOf(metadata.get(VIDEO_WIDTH)) : DEFAULT_INT;
        }

        /**
         * Sets the height of the recorded video in pixels.
         * @param videoHeight to set
         */
        public void setVideoHeight(int videoHeight) {
            metadata.put(VIDEO_HEIGHT, String.valueOf(videoHeight));
        }

        /**
         * Sets the width of the recorded video in pixels.
         * @param videoWidth to set
         */
        public void setVideoWidth(int videoWidth) {
            metadata.put(VIDEO_WIDTH, String.valueOf(videoWidth));
        }

    }

}
