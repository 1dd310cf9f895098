/*
 * Records microphone audio to a file on a worker thread, sending live amplitude and elapsed-second
 * updates to a handler and, at the end, a reduced amplitude list with the duration. The
 * constructor configures the MediaRecorder, and run() prepares, starts and polls it until
 * finishRecording or cancelRecording clears the recording flag, then stops and releases it. Both
 * stop methods and the flag set after start() use the object lock, so a stop requested before
 * recording begins is not lost. Cancelling suppresses the success callback and stop errors, but
 * prepare and start errors are still reported.
 */
package seesaw.shadowpuppet.co.seesaw.utils.AudioRecording;

import android.media.MediaRecorder;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class AudioRecordingThread extends Thread {

    public interface AudioRecordingHandler {
        void onAmplitudeChange(int amplitude);
        void onTimerChange(long duration);
        void onRecordingError(Exception e);
        void onRecordSuccess(List<Integer> amplitudes, long duration);
    }

    private AudioRecordingHandler mHandler = null;
    private MediaRecorder mMediaRecorder;
    private volatile boolean mIsRecording = false;
    private volatile boolean mIsCancelled = false;
    /**
     * Guarded by the object lock; it remembers a stop request made while prepare() or start() was
     * still running.
     */
    private boolean mIsStopRequested = false;
    /**
     * Gains one sample per loop pass, roughly every 50 ms plus callback time.
     */
    private List<Integer> amplitudes;

    public AudioRecordingThread(File outputFile, AudioRecordingHandler handler) {
        mHandler = handler;

        mMediaRecorder = new MediaRecorder();
        mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
        mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mMediaRecorder.setOutputFile(outputFile.getPath());

        amplitudes = new LinkedList<>();
    }

    /**
     * Besides ending the loop, this makes run() skip onRecordSuccess and any error thrown by
     * stop().
     */
    public synchronized void cancelRecording() {
        mIsStopRequested = true;
        mIsRecording = false;
        mIsCancelled = true;
    }

    public synchronized void finishRecording() {
        mIsStopRequested = true;
        mIsRecording = false;
    }

    public void run() {
        try {
            mMediaRecorder.prepare();
        } catch (IOException e) {
            mMediaRecorder.release();
            mHandler.onRecordingError(e);
            return;
        }
        // Taken before start(), so every reported duration includes the time start() takes.
        Date startTime = new Date();

        try {
            mMediaRecorder.start();
        } catch (RuntimeException e) {
            mMediaRecorder.release();
            mHandler.onRecordingError(e);
            return;
        }
        synchronized (this) {
            // Without this check, a finish or cancel call made during prepare() or start() would
            // be overwritten by true and the loop would not end until another stop call.
            mIsRecording = !mIsStopRequested;
        }

        // All handler callbacks run on this thread, not on the caller's thread.
        while (mIsRecording) {
            int amplitude = mMediaRecorder.getMaxAmplitude();
            mHandler.onAmplitudeChange(amplitude);

            try {
                // An interrupt only shortens the wait; the loop still runs until the flag is
                // cleared.
                sleep(50); // in milliseconds
            } catch (InterruptedException e) {
                // fall through
            }

            Date currentTime = new Date();
            long timeDiff = currentTime.getTime() - startTime.getTime();
            // Truncates to whole seconds, e.g. 1999 ms reports 1.
            long secondsDiff = timeDiff / 1000;
            mHandler.onTimerChange(secondsDiff);
            
            amplitudes.add(amplitude);
        }

        Date currentTime = new Date();
        long timeDiff = currentTime.getTime() - startTime.getTime();
        long secondsDiff = timeDiff / 1000;
        try {
            mMediaRecorder.stop();
        } catch (RuntimeException e) {
            mMediaRecorder.release();
            if (!mIsCancelled) {
                mHandler.onRecordingError(e);
            }
            return;
        }
        mMediaRecorder.release();

        if (!mIsCancelled) {
            int totalAmplitudeBars = 70;
            List<Integer> amplitudesToSend = new LinkedList<>();
            // With integer division, 150 samples give delta 2 and indices 0, 2, …, 138, so any
            // samples past index 139 are dropped; 100 samples give delta 1 and only the first 70
            // are sent.
            if (amplitudes.size() > totalAmplitudeBars) {
                // Get the amplitude samples evenly through the entire length of the recording that we have.
                int delta = amplitudes.size() / totalAmplitudeBars;
                for (int i = 0; i < totalAmplitudeBars; i++) {
                    int sample = amplitudes.get(i * delta);
                    amplitudesToSend.add(sample);
                }
            } else {
                // We have less samples to show than the total amplitude bars. Just send the samples we have.
                amplitudesToSend.addAll(amplitudes);
            }

            mHandler.onRecordSuccess(amplitudesToSend, secondsDiff);
        }
    }

    /**
     * run() reads this field at each callback, so a replacement takes effect from the next
     * callback.
     */
    public void setHandler(AudioRecordingHandler handler) {
        this.mHandler = handler;
    }
}
