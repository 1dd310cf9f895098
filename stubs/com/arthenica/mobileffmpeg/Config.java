// Stand-in for mobile-ffmpeg's Config: keeps the output of the last FFmpeg run.
package com.arthenica.mobileffmpeg;

public class Config {
    private static volatile String lastCommandOutput = "";

    private Config() {
    }

    /** Output of the last command run. */
    public static String d() {
        return lastCommandOutput;
    }

    static void setLastCommandOutput(String output) {
        lastCommandOutput = output == null ? "" : output;
    }
}
