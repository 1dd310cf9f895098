package seesaw.shadowpuppet.co.seesaw.activity.recording;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import seesaw.shadowpuppet.co.seesaw.utils.DateTimeUtils;

/**
 * Utility class that encapsulates operations for timing logic that involves audio and the video portion of
 * Seesaw's drawing feature, keeps track and is responsible for calculating and returning things such as a
 * recording's max video length and the starting and end time of a drawing recording.
 */
public class AVTimekeeper
{
    /**
     * Notifies listeners about once per second. While paused it blocks on timerThreadLock until
     * resumeRecordingTimer notifies. An interrupt ends the loop, sends a last update, and drops
     * the thread and listener references.
     */
    private class ElapsedTimerWorkerThread extends Thread
    {
        @Override
        public void run()
        {
            try {
                while (!isInterrupted()) {
                    if (isRecordingTimerPaused) {
                        synchronized (timerThreadLock) {
                            if (isRecordingTimerPaused) {
                                timerThreadLock.wait();
                            }
                        }
                    } else {
                        notifyListeners();

                        sleep(1000);
                    }
                }
            } catch (InterruptedException e) {
                // Final update, so listeners see the elapsed time at the moment of stopping.
                notifyListeners();

                //clean up
                recordingTimerThread = null;
                elapsedTimerListeners = null;
            }
        }
    }

    public static interface ElapsedRecordingTimerListener
    {
        void notifyTimerChanged(long elapsedTime);
    }

    public static final int FRAME_RATE_ERASE_ENABLED = 12;
    public static final int FRAME_RATE_DEFAULT = 24;
    public static final int FRAME_RATE_MIN_DEFAULT = 1;
    public static final int MAX_DRAWING_VIDEO_LENGTH_MILLIS = 600 * 1000;/*set max recording (in milliseconds)
    to 10 mins per video
    */
    public static final String LOG_TAG = "AVTimekeeper";

    private volatile List<ElapsedRecordingTimerListener> elapsedTimerListeners;
    private volatile boolean isRecordingTimerPaused;
    private Thread recordingTimerThread;
    private final Object timerThreadLock = new Object();

    //using volatile flag for all timestamp variables so that writes are visible across threads
    private volatile long audioStart, videoStart, audioEnd, videoEnd;
    /*
    Pause related variables:
        pauseDurations - the cumulative running sum of all pauses up to the last resume(s)
     */
    private volatile long pauseStart, pauseEnd, pauseDurations;
    private long maxRecordingLength = MAX_DRAWING_VIDEO_LENGTH_MILLIS;

    private double frameRate = FRAME_RATE_DEFAULT;
    private double minFrameRate = FRAME_RATE_MIN_DEFAULT;

    private boolean isRecordingTimerStarted()
    {
        // Same test as shouldUpdateRecordingThread.
        return (recordingTimerThread != null) && (!recordingTimerThread.isInterrupted());
    }

    /**
     * Listeners run on whichever thread calls this: the timer thread, or the caller of pause or
     * resume.
     */
    private void notifyListeners()
    {
        List<ElapsedRecordingTimerListener> listeners = elapsedTimerListeners;
        if (listeners != null) {
            long timeInMillis = getElapsedTime();

            for (ElapsedRecordingTimerListener listener : listeners) {
                listener.notifyTimerChanged(timeInMillis);
            }
        }
    }

    private void pauseRecordingTimerThread()
    {
        isRecordingTimerPaused = true;

        notifyListeners();
    }

    private void resumeRecordingTimer()
    {
        isRecordingTimerPaused = false;

        // Notify only when a timer thread exists. Without one, changing the flag is enough.
        if (shouldUpdateRecordingThread()) {
            synchronized (timerThreadLock) {
                timerThreadLock.notify();
            }
        }

        notifyListeners();
    }

    private boolean shouldUpdateRecordingThread()
    {
        return (recordingTimerThread != null) && (!recordingTimerThread.isInterrupted());
    }

    private void updateCumulativePauseDuration()
    {
        long pauseDuration = DateTimeUtils.calculateDuration(pauseStart, pauseEnd);

        pauseDurations += pauseDuration;
    }

    public void addElapsedTimerListener(ElapsedRecordingTimerListener newListener)
    {
        List<ElapsedRecordingTimerListener> listeners = elapsedTimerListeners;
        if (listeners == null) {
            listeners = new CopyOnWriteArrayList<>();
            elapsedTimerListeners = listeners;
        }

        listeners.add(newListener);
    }

    public long getCumulativePauseDuration()
    {
        return pauseDurations;
    }

    public long getElapsedTime()
    {
        // If either audioStart or videoStart is still 0, the start time is 0, so elapsed time
        // stays 0 until both streams have started.
        if (getRecordingStartTime() == 0) {
            return 0;
        }

        // Until both ends are set, elapsed time is measured against the current clock.
        long currTime = (getRecordingEndTime() == 0 ? System.currentTimeMillis() : getRecordingEndTime());
        long elapsedTime = DateTimeUtils.calculateDuration(getRecordingStartTime(), currTime);

        // Example: calculateDuration gives 60000 and pauseDurations is 5000, so the result is
        // 55000.
        return Math.abs(elapsedTime - pauseDurations);
    }

    public double getFrameRate()
    {
        return frameRate;
    }

    public long getMaxRecordingLength()
    {
        return maxRecordingLength;
    }

    public double getMinFrameRate()
    {
        return minFrameRate;
    }

    public long getPauseEnd()
    {
        return pauseEnd;
    }

    public long getPauseStart()
    {
        return pauseStart;
    }

    public long getRecordingEndTime()
    {
        // The end counts only after both streams have stopped; the later of the two is used.
        if (audioEnd != 0 && videoEnd != 0) {
            return Math.max(audioEnd, videoEnd);
        }

        return 0;
    }

    public long getRecordingStartTime()
    {
        return Math.min(audioStart, videoStart);
    }

    /**
     * @return True if the elapsed recording time reaches or exceeds the maximum recorded length,
     * as defined in {@link #MAX_DRAWING_VIDEO_LENGTH_MILLIS};
     * False otherwise.
     */
    public boolean hasReachedRecordingLimit()
    {
        // Compares against the constant, not maxRecordingLength, so setMaxRecordingLength has no
        // effect here.
        return getElapsedTime() >= MAX_DRAWING_VIDEO_LENGTH_MILLIS;
    }

    public void removeElapsedTimerListener(ElapsedRecordingTimerListener listener)
    {
        List<ElapsedRecordingTimerListener> listeners = elapsedTimerListeners;
        if (listeners != null) {
            listeners.remove(listener);
        }
    }

    /**
     * Attempts to interrupt the recording timer thread (if it is still running/alive); null handling included
     */
    public void requestInterruptRecordingTimerThread()
    {
        if (shouldUpdateRecordingThread()) {
            recordingTimerThread.interrupt();
        }
    }

    public void resetAll()
    {
        // Only drops the timer thread reference. To stop a running timer thread, call
        // requestInterruptRecordingTimerThread first.
        audioStart = videoStart = audioEnd = videoEnd = pauseStart = pauseEnd = pauseDurations = 0;
        minFrameRate = frameRate = maxRecordingLength = 0;

        isRecordingTimerPaused = false;
        recordingTimerThread = null;
        elapsedTimerListeners = null;

        maxRecordingLength = MAX_DRAWING_VIDEO_LENGTH_MILLIS;
        frameRate = FRAME_RATE_DEFAULT;
        minFrameRate = FRAME_RATE_MIN_DEFAULT;
    }

    public void setAudioEnd()
    {
        // Each timestamp is set at most once per session; resetAll clears them.
        if (audioEnd > 0) {
            Log.w(LOG_TAG, "Audio end timestamp already set");
            return;
        }

        audioEnd = System.currentTimeMillis();
    }

    public void setAudioStart()
    {
        if (audioStart > 0) {
            Log.w(LOG_TAG, "Audio start timestamp already set");
            return;
        }

        audioStart = System.currentTimeMillis();
    }

    public void setFrameRate(double frameRate)
    {
        this.frameRate = frameRate;
    }

    public void setMaxRecordingLength(long maxRecordingLength)
    {
        this.maxRecordingLength = maxRecordingLength;
    }

    public void setMinFrameRate(double minFrameRate)
    {
        this.minFrameRate = minFrameRate;
    }

    /**
     * @param pauseTimestamp The end of a pause session in the current drawing session; the cumulative pause
     *                       duration that it is responsible to update is that of the pause-resume session
     */
    public void setPauseEndAndUpdateCumulativePauseDuration(long pauseTimestamp)
    {
        // pauseStart must already be set by setPauseStart. The total is updated before resuming,
        // so listeners notified on resume see the new pause sum.
        pauseEnd = pauseTimestamp;

        updateCumulativePauseDuration();
        resumeRecordingTimer();
    }

    public void setPauseStart(long pauseTimestamp)
    {
        pauseStart = pauseTimestamp;

        pauseRecordingTimerThread();
    }

    public void setVideoEnd()
    {
        if (videoEnd > 0) {
            Log.w(LOG_TAG, "Video end timestamp already set");
            return;
        }

        videoEnd = System.currentTimeMillis();
    }

    public void setVideoStart()
    {
        if (videoStart > 0) {
            Log.w(LOG_TAG, "Video start timestamp already set");
            return;
        }

        videoStart = System.currentTimeMillis();
    }

    public void startRecordingTimer()
    {
        if (isRecordingTimerStarted()) {
            return;
        }

        //prevent timer instantiation/ thread startup when no listeners are attached to updates in time
        if (elapsedTimerListeners != null && elapsedTimerListeners.size() >= 1) {
            recordingTimerThread = new ElapsedTimerWorkerThread();

            recordingTimerThread.start();
        } else {
            Log.w(LOG_TAG, "No listeners are registered, timer thread not started");
        }
    }

    /**
     * @param frameRate (in frames per second) the rate at which video captures images, e.g. 24fps, 60fps
     * @return The time interval in milliseconds per frame captured
     */
    public static double calculateFrameTimeInterval(double frameRate)
    {
        // Example: 24 fps gives 41.67 ms and 12 fps gives 83.33 ms; a frameRate of 0 gives
        // Infinity.
        return 1000.0 / frameRate;
    }
}
