package seesaw.shadowpuppet.co.seesaw.activity.recording;

import androidx.annotation.Nullable;

import java.util.HashMap;

/**
 * Provides basic media recording functionality.
 */

public interface Recorder {

    /**
     * Cancels the currently active recording. This method should return this {@link Recorder}
     * to its default state.
     */
    void cancel();


    /**
     * @return the {@link Recorder.Metadata} object describing the current state of the
     * {@link Recorder} and the files that it created.
     */
    seesaw.shadowpuppet.co.seesaw.activity.recording.Recorder.Metadata getMetadata();


    /**
     * Pauses the current recording session. This method should be used to
     * pause the underlying processing threads.
     */
    void pause();


    /**
     * Initializes the underlying recorder resources and prepares the recorder to commence
     * recording. This method should be called before {@link Recorder#start()}.
     */
    void prepare();


    /**
     * Resumes the currently active recording. This method should
     * be used to resume the underlying processing threads.
     */
    void resume();


    /**
     * Starts the recording session. This method should start the underlying processing threads.
     * This method should be called after {@link Recorder#prepare()}.
     */
    void start();


    /**
     * Stops the currently active recording, blocking until fully stopped. This method should stop
     * the underlying processing threads and finalize the recording file(s).
     */
    void stop();




    /**
     * Class that provides details about a recording instance and the files that are created.
     */
    class Metadata {

        /**
         * All values are stored as strings in one map under these keys. Subclasses add their own
         * keys to the same map.
         */
        private static final String DURATION = "key_duration";
        private static final String FILE_PATH = "key_file_path";
        public static final String TIMESTAMP_START = "key_timestamp_start";
        public static final String TIMESTAMP_END = "key_timestamp_end";

        /**
         * -1 is returned by the getters when a key is absent.
         */
        protected final int DEFAULT_INT = -1;
        protected final long DEFAULT_LONG = -1;

        /**
         * Getters parse values back from strings. The setters shown always store numbers through
         * String.valueOf().
         */
        protected final HashMap<String, String> metadata = new HashMap<>();

        public Metadata() {
        }

        /**
         * @return the duration, in milliseconds, of the recording. If the recording file was
         * not saved successfully, -1 is returned.
         */
        public long getDuration() {
            // Duration is only set after stop() and release() succeed, so it stays -1 otherwise.
            return metadata.containsKey(DURATION) ? Long.valueOf(metadata.get(DURATION)) : DEFAULT_LONG;
        }

        /**
         * @return the fully-qualified path to the output file. If no path has been set, null
         * is returned.
         */
        @Nullable
        public String getFilePath() {
            return metadata.containsKey(FILE_PATH) ? String.valueOf(metadata.get(FILE_PATH)) : null;
        }

        /**
         * Clears every key, including those added by subclasses such as the video size.
         */
        public void reset() {
            metadata.clear();
        }

        /**
         * Sets the duration, in milliseconds, of the recording. If the recording file was
         * not saved successfully, -1 should be set.
         * @param duration in milliseconds
         */
        public void setDuration(long duration) {
            metadata.put(DURATION, String.valueOf(duration));
        }

        /**
         * Sets the fully-qualified path to the output file.
         * @param filePath to set
         */
        public void setFilePath(String filePath) {
            metadata.put(FILE_PATH, filePath);
        }

    }

}
