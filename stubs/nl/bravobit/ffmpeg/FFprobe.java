// Stand-in for bravobit's nl.bravobit.ffmpeg.FFprobe. The native ffprobe binary is not part of
// this build, so the device reports it as unsupported, and a run that is started anyway fails.
package nl.bravobit.ffmpeg;

import android.content.Context;

public class FFprobe {
    private static FFprobe instance;

    private FFprobe() {
    }

    /** The shared instance. */
    public static synchronized FFprobe a(Context context) {
        if (instance == null) instance = new FFprobe();
        return instance;
    }

    /** Whether ffprobe can run on this device: never here. */
    public boolean a() {
        return false;
    }

    /** Runs ffprobe with cmd; here reports start, failure and finish at once. */
    public void a(String[] cmd, ExecuteBinaryResponseHandler handler) {
        if (handler == null) return;
        handler.onStart();
        handler.onFailure("ffprobe is not available on this device");
        handler.onFinish();
    }
}
