package seesaw.shadowpuppet.co.seesaw.activity.recording;

import seesaw.shadowpuppet.co.seesaw.activity.recording.DrawingRecordingManager.RecordingState;

/**
 * Base class for recording threads. This class provides the basic timing and state fields
 * needed for recording.
 */
public class RecordingThreadBase extends Thread {

    protected final AVTimekeeper mTimekeeper;
    /**
     * Starts as null, so isRecordingSessionActive() is false until the first state notification.
     */
    protected volatile RecordingState mRecordingState;


    /**
     * Instantiates a new {@link RecordingThreadBase}.
     */
    protected RecordingThreadBase(AVTimekeeper timekeeper) {
        mTimekeeper = timekeeper;
    }

    /**
     * Reduces duplication of code for checking whether a recording session is running.
     * @return true if the state is set to {@link RecordingState#RECORDING} or
     *              {@link RecordingState#PAUSED}. false otherwise.
     */
    protected boolean isRecordingSessionActive() {
        // Used as the outer loop condition of the recording threads. FINISHING, CANCELING and
        // ERROR all end it.
        return mRecordingState == RecordingState.RECORDING ||
                mRecordingState == RecordingState.PAUSED;
    }

}
