// Stand-in for bravobit's nl.bravobit.ffmpeg.ExecuteBinaryResponseHandler: the callbacks of an
// FFprobe run, empty by default.
package nl.bravobit.ffmpeg;

public class ExecuteBinaryResponseHandler {
    public void onStart() {
    }

    /** The run finished; output is what the binary printed. */
    public void onSuccess(String output) {
    }

    /** The run failed; output is what the binary printed, or why it could not run. */
    public void onFailure(String output) {
    }

    public void onFinish() {
    }
}
