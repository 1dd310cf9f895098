package seesaw.shadowpuppet.co.seesaw.utils;

import android.util.Log;

import com.arthenica.mobileffmpeg.Config;
import com.arthenica.mobileffmpeg.FFmpeg;

import java.io.File;
import java.util.Map;
import java.util.UUID;

import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

public class AudioTranscoderManager {

    private static final String LOG_TAG = "androidAudioTranscoding";

    // -i flag specifies input file
    // -acodec specifies the audio codec to use - mp3 in this case
    // rest is the file we want to write out
    private static final String COMMAND_FORMAT = "-i %s -acodec libmp3lame %s";

    /**
     * Callback that should be implemented for UI updates to finish the transcoding process
     */
    public static abstract class AudioTranscoderCallback {
        public abstract void onSuccess(String pathToMp3File);
        public abstract void onFailure();

    }

    /**
     * Determine if we can transcode path
     *
     */
    public static boolean canTranscodePath(String path) {
        // Only paths ending in lowercase ".wav" qualify, and only while the flag is on; a null
        // path throws NullPointerException.
        boolean isWaveFile = path.endsWith(".wav");
        FeatureFlagManager mgr = FeatureFlagManager.getInstance();
        boolean shouldTranscode = mgr.evaluateFlagForBooleanFeature("android-client-audio-transcoder");
        return isWaveFile && shouldTranscode;
    }

    /**
     * Returns the location of the new transcoded file in the application cache
     */
    private static String getFilePathForTranscodedAudio() {
        String cacheFolder =
                CanvasAutoSave.getOutputDirectoryForAsset().getAbsolutePath();
        // A random UUID name keeps each output from overwriting an earlier one in the asset output
        // directory.
        String fileName = UUID.randomUUID() + ".mp3";
        return cacheFolder + File.separator + fileName;
    }

    /** Performs audio transcoding from .wav audio files to .mp3 files
     *
     * @param path - The path to the file that will need to be converted. Should be a path to a .wav file
     * @param logObject - This object can be used for logging, in case clients of this API wish to expand the log data with custom info
     * @param callback - Anonymous class that will take care of successes and failures
     */
    public static void transcodeAudio(String path, final Map<String, Object> logObject, final AudioTranscoderCallback callback)  {
        final String pathToNewMP3File = getFilePathForTranscodedAudio();
        final long startTime = System.currentTimeMillis();

        // Populate bag with transcoding event start data
        String command = String.format(COMMAND_FORMAT, path, pathToNewMP3File);
        // logObject is filled in place, so the caller's map receives these entries and must be
        // mutable.
        logObject.put("device", android.os.Build.DEVICE);
        logObject.put("brand", android.os.Build.BRAND);
        logObject.put("manufacturer", android.os.Build.MANUFACTURER);
        logObject.put("model", android.os.Build.MODEL);
        logObject.put("android_version", android.os.Build.VERSION.SDK_INT);
        final File oldFile = new File(path);
        // Read before transcoding, because the original file is deleted on success.
        final long originalFileSize = oldFile.length();
        logObject.put("original_file_size_bytes", originalFileSize);

        try {
            FFmpeg.a(command, (executionId, returnCode) -> {
                if (returnCode == 0) {
                    // The source file is deleted only on return code 0; on any other code it is
                    // kept.
                    oldFile.delete();
                    // Populate data bag with all relevant metrics

                    long timeToTranscode = System.currentTimeMillis() - startTime;
                    File newFile = new File(pathToNewMP3File);
                    long newFileSize = newFile.length();
                    logObject.put("original_file_size_bytes", originalFileSize);
                    logObject.put("transcoded_file_size_bytes", newFileSize);
                    // Stored as the fraction new/old: 250000 of 1000000 bytes gives 0.25. A 0-byte
                    // original gives Infinity, or NaN if both are 0.
                    logObject.put("file_size_reduction_percentage", (double)newFileSize / originalFileSize);

                    // Success is sent to the network log only behind this flag; both failure paths
                    // always send it.
                    if(FeatureFlagManager.getInstance().evaluateFlagForBooleanFeature("audio-transcoding-success-logging")) {
                        NetworkAdaptor.logDebugInfoWithTiming(LOG_TAG,
                                "Android Audio Transcoding: Success", timeToTranscode, logObject);
                    }
                    Log.d(LOG_TAG, logObject.toString());
                    callback.onSuccess(pathToNewMP3File);
                } else {
                    logObject.put("error_message", Config.d());
                    long endTime = System.currentTimeMillis() - startTime;
                    NetworkAdaptor.logDebugInfoWithTiming(LOG_TAG, "Android Audio Transcoding: Failed (Ffmpeg Failed)", endTime, logObject);
                    Log.d(LOG_TAG, logObject.toString());
                    callback.onFailure();
                }
            });
        } catch (Exception e) {
            // If there's any exceptions in the process - will be caught here
            long timeToFailedTranscode = System.currentTimeMillis() - startTime;
            // An exception ends in the same onFailure() as a nonzero return code, so callers
            // handle one failure path.
            logObject.put("error_message", e.getMessage());
            NetworkAdaptor.logDebugInfoWithTiming(LOG_TAG, "Android Audio Transcoding: Failed (Exception Raised)",
                    timeToFailedTranscode, logObject);

            Log.d(LOG_TAG, logObject.toString());
            callback.onFailure();
        }
    }
}
