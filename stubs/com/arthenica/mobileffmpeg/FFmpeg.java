// Stand-in for mobile-ffmpeg's FFmpeg. The native FFmpeg binaries are not part of this build, so
// every run fails: the callback gets a non-zero return code (on the main thread, as an
// asynchronous run would report) and Config.d() says why.
package com.arthenica.mobileffmpeg;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicLong;

public class FFmpeg {
    /** Return code of a run that could not be carried out. */
    public static final int RETURN_CODE_NOT_AVAILABLE = 1;

    private static final AtomicLong NEXT_ID = new AtomicLong(3000);

    private FFmpeg() {
    }

    /** Runs command asynchronously; returns the execution id passed to callback. */
    public static long a(String command, final ExecuteCallback callback) {
        final long id = NEXT_ID.getAndIncrement();
        Config.setLastCommandOutput("FFmpeg is not available in this build; command not run: "
                + command);
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(
                    () -> callback.apply(id, RETURN_CODE_NOT_AVAILABLE));
        }
        return id;
    }
}
