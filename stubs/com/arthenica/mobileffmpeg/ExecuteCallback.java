// Stand-in for mobile-ffmpeg's ExecuteCallback: told when an asynchronous FFmpeg run ends
// (return code 0 means success).
package com.arthenica.mobileffmpeg;

public interface ExecuteCallback {
    void apply(long executionId, int returnCode);
}
