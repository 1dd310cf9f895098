/*
 * Builds ffprobe arguments for a file, runs them through the FFprobe runner and hands either the
 * parsed FFProbeOutput or a user-facing error message to a VideoController2VideoInfoCallback.
 * getVideoInfo first goes through initializeFFProbe, whose outcome decides whether the probe runs
 * at all. Both an initialization failure and a failed probe arrive at the same
 * onVideoController2DidFailToLoadVideoInfo callback.
 */
package seesaw.shadowpuppet.co.seesaw.utils.videoChecker;

import android.content.Context;

import nl.bravobit.ffmpeg.ExecuteBinaryResponseHandler;
import nl.bravobit.ffmpeg.FFprobe;

import java.util.LinkedList;
import java.util.List;

import seesaw.shadowpuppet.co.seesaw.model.MCClass;

/**
 * Reads a video's streams and duration as JSON through the runner obtained from FFprobe.a(context).
 */
public class VideoController2 {

    private MCClass.VideoSettings mVideoSettings;
    private Context mContext;

    public VideoController2(Context context, MCClass.VideoSettings videoSettings) {
        mContext = context;
        mVideoSettings = videoSettings;
    }

    /**
     * Produces -v quiet -print_format json -show_format -show_streams followed by the file. The
     * output then holds only JSON with the format and streams sections that FFProbeOutput maps.
     */
    private String[] generateVideoInfoParams(String filename) {
        List<String> command = new LinkedList<>();
        command.add("-v");
        command.add("quiet");
        command.add("-print_format");
        command.add("json");
        command.add("-show_format");
        command.add("-show_streams");
        command.add(filename);
        return command.toArray(new String[0]);
    }

    /**
     * Calls back before returning: the success callback when ffmpegRunner.a() returns true,
     * otherwise the failure callback with a message telling the user the device cannot upload
     * video.
     */
    private void initializeFFProbe(final VideoController2InitializationFFProbeCallback callback) {
        FFprobe ffmpegRunner = FFprobe.a(mContext);
        if (ffmpegRunner.a()) {
            callback.onVideoController2DidInitializeFFProbe();
        } else {
            callback.onVideoController2DidFailToLoadFFProbe(
                    "Video upload is not supported on this device. Update your device to the newest Android " +
                    "operating system, or use a different device."
            );
        }
    }

    public void getVideoInfo(final String filename, final VideoController2VideoInfoCallback callback) {

        initializeFFProbe(new VideoController2InitializationFFProbeCallback() {
            @Override
            public void onVideoController2DidInitializeFFProbe() {

                // The runner is fetched again from the context here rather than passed down from
                // initializeFFProbe.
                FFprobe ffmpegRunner = FFprobe.a(mContext);
                ffmpegRunner.a(generateVideoInfoParams(filename), new ExecuteBinaryResponseHandler() {
                    @Override
                    public void onFailure(String s) {
                        // A failed run and a null parse result both report the same corrupted-file
                        // message.
                        callback.onVideoController2DidFailToLoadVideoInfo(
                                "This file appears to be corrupted. Please choose another video file."
                        );
                    }

                    @Override
                    public void onSuccess(String s) {
                        FFProbeOutput ffProbeOutput = FFProbeOutput.parse(s);
                        if (ffProbeOutput != null) {
                            callback.onVideoController2DidCollectVideoInfo(ffProbeOutput);
                        } else {
                            callback.onVideoController2DidFailToLoadVideoInfo(
                                    "This file appears to be corrupted. Please choose another video file."
                            );
                        }
                    }

                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onFinish() {

                    }
                });
            }

            @Override
            public void onVideoController2DidFailToLoadFFProbe(String message) {
                callback.onVideoController2DidFailToLoadVideoInfo(message);
            }
        });
    }

    /**
     * Private link between initializeFFProbe and getVideoInfo, so the probe runs only after
     * initialization succeeded.
     */
    private interface VideoController2InitializationFFProbeCallback {
        void onVideoController2DidInitializeFFProbe();
        void onVideoController2DidFailToLoadFFProbe(String message);
    }

    /**
     * Receives the outcome of getVideoInfo; failure messages are ready-made text for display to
     * the user.
     */
    public interface VideoController2VideoInfoCallback {
        void onVideoController2DidCollectVideoInfo(FFProbeOutput ffProbeOutput);
        void onVideoController2DidFailToLoadVideoInfo(String message);
    }
}
