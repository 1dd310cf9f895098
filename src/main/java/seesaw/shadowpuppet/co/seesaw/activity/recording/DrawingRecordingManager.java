package seesaw.shadowpuppet.co.seesaw.activity.recording;

import android.util.Log;

import androidx.annotation.Nullable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.FrameRecorder;

import seesaw.shadowpuppet.co.seesaw.activity.composeItems.ComposeItemDelegate;
import seesaw.shadowpuppet.co.seesaw.utils.ComposeItemUtils;
import seesaw.shadowpuppet.co.seesaw.utils.objects.Size;
import seesaw.shadowpuppet.co.seesaw.views.DrawingView;

/**
 * Owns one FFmpegFrameRecorder that both the AudioThread and the VideoThread write to. That
 * recorder object is also the monitor on which a paused thread waits. States run NOT_READY, then
 * READY after prepare(), then RECORDING or PAUSED, then FINISHING or CANCELING, and back to
 * NOT_READY through reset(). handleError() can set ERROR at any point.
 */
public class DrawingRecordingManager implements VideoRecorder {

    private static final String LOG_TAG = "DrawingRecordingManager";

    /*
        Recording variables
    */
    private static final String FORMAT_MP4 = "mp4";

    /**
     * Audio sample rate given to the recorder in initializeRecorder().
     */
    public static final int SAMPLE_AUDIO_RATE_HZ = 44100;

    private static final int AUDIO_CHANNEL_MONO = 1;
    private static final String KEY_FFMPEG_OPTIONS_H264_PROFILE = "profile";
    private static final String VALUE_FFMPEG_OPTIONS_H264_PROFILE_BASELINE = "baseline";

    private final AVTimekeeper mTimekeeper;
    private final DrawingView mDrawingView;
    private final VideoMetadata mMetadata;

    private RecordingState mRecordingState;

    /**
     * Created on the first registration. setRecordingState() and unregisterStateChangeListener()
     * both allow it to be null.
     */
    @Nullable private List<StateChangeListener> mStateChangeListeners;
    @Nullable private AudioThread mAudioThread;
    @Nullable private VideoThread mVideoThread;
    @Nullable private FFmpegFrameRecorder mRecorder;


    /**
     * Instantiates a new {@link DrawingRecordingManager}
     * @param drawingView for which to provide the recording service. This is the view containing
     *                    the display that will be written into the video frames.
     */
    public DrawingRecordingManager(DrawingView drawingView) {
        mDrawingView = drawingView;
        mRecordingState = RecordingState.NOT_READY;
        mMetadata = new VideoMetadata();
        mTimekeeper = new AVTimekeeper();
    }


    /**
     * Cancels the recording session, releases resources, and resets the state to
     * initialization defaults.
     */
    private void cancelRecording() {
        // CANCELING is set first so the threads, which are state listeners, leave their loops once
        // interrupted. stop() is not called on the recorder here, unlike in stopRecorder().
        setRecordingState(RecordingState.CANCELING);
        // Detaching the view first stops new frames from being handed to the VideoThread.
        mDrawingView.unregisterRecordingListener();
        try {
            if (mAudioThread != null) {
                mAudioThread.interrupt();
            }
            if (mVideoThread != null) {
                mVideoThread.interrupt();
            }
            if (mAudioThread != null) {
                mAudioThread.join();
            }
            if (mVideoThread != null) {
                mVideoThread.join();
            }
            if (mRecorder != null) {
                mRecorder.release();
            }
        } catch (FrameRecorder.Exception | InterruptedException e) {
            e.printStackTrace();
        }
        // reset() removes the thread listeners, so it has to run after the CANCELING notification
        // has reached them.
        reset();
    }


    /**
     * Convenience method to extract {@link Exception} details and pass them to the
     * method responsible for updating the recording state and handling cleanup.
     * @param exception to be processed
     */
    private void handleError(Exception exception) {
        // Produces for example "Exception message: x" followed by "Caused by ..." with no
        // separator. If both the message and the cause are null, an empty message is logged.
        StringBuilder sb = new StringBuilder();
        String message = exception.getMessage();
        if (message != null) {
            sb.append("Exception message: ");
            sb.append(message);
        }
        Throwable cause = exception.getCause();
        if (cause != null) {
            sb.append("Caused by ");
            sb.append(cause);
        }
        handleError(sb.toString());
    }


    /**
     * Prepare to record.
     */
    private void initializeRecorder() {
        // A second prepare() throws while a recorder exists outside NOT_READY. reset() sets
        // mRecorder to null, so prepare() works again after a stop or cancel.
        if (mRecorder != null && mRecordingState != RecordingState.NOT_READY) {
            throw new IllegalStateException("Recorder is already initialized");
        } else {
            // Clears the file path, duration and size left from any earlier session.
            mMetadata.reset();

            /* Get the DrawingView's dimensions. */
            final Size originalDimensions = new Size();
            // The drawing layer bitmap's size is used when the bitmap exists. The view's own size
            // is the fallback.
            final int displayWidth = mDrawingView.getDrawingLayerBitmap() != null ?
                    mDrawingView.getDrawingLayerBitmap().getWidth() : mDrawingView.getWidth();
            final int displayHeight = mDrawingView.getDrawingLayerBitmap() != null ?
                    mDrawingView.getDrawingLayerBitmap().getHeight() : mDrawingView.getHeight();
            originalDimensions.width = displayWidth;
            originalDimensions.height = displayHeight;

            /* Get the recording size as the scaled pixel length of the largest side. */
            final int recordingDimensions = ComposeItemUtils.getScaledRecordingSizeInPixels();
            /* Using the recording size desired and the DrawingView's exact dimensions, get the
            correct output size while preserving the DrawingView's form factor.
            Both video height and width are kept divisible by 2 for the H.264 codec. */
            final Size scaledSize = ComposeItemUtils.getScaledDimensionsDivisibleByTwo(
                    originalDimensions, recordingDimensions);
            mMetadata.setVideoWidth(scaledSize.getWidthAsInt());
            mMetadata.setVideoHeight(scaledSize.getHeightAsInt());

            Log.d(LOG_TAG, "Recording width = " + scaledSize.width + " height = "
                    + scaledSize.height);

            // getFilesDir() is joined as a plain string, so the directory name must begin with a
            // path separator to form a subdirectory.
            final String outputDirectoryPath = mDrawingView.getContext().getFilesDir() +
                    ComposeItemDelegate.getDrawingVideoDirectoryName();
            final File outputDirectory = new File(outputDirectoryPath); // Create the dir if not exists.
            // The return value is ignored. mkdirs() returns false when the directory already
            // exists.
            outputDirectory.mkdirs();
            // The millisecond time in the name gives each session its own file.
            String outputFilePath = outputDirectoryPath + "/output" + System.currentTimeMillis() + ".mp4";

            // The third argument is the audio channel count. Width and height match the metadata
            // values set above.
            mRecorder = new FFmpegFrameRecorder(outputFilePath, scaledSize.getWidthAsInt(),
                    scaledSize.getHeightAsInt(), AUDIO_CHANNEL_MONO);
            Log.v(LOG_TAG, "FFmpegFrameRecorder initialized");

            mMetadata.setFilePath(outputFilePath);
            // Both threads share the recorder and the timekeeper. Registering them as listeners is
            // how they learn of pause, resume, stop and cancel.
            mAudioThread = new AudioThread(mRecorder, mTimekeeper);
            mVideoThread = new VideoThread(mRecorder, mTimekeeper);
            registerStateChangeListener(mAudioThread);
            registerStateChangeListener(mVideoThread);
            mRecorder.setFormat(FORMAT_MP4);
            mRecorder.setSampleRate(SAMPLE_AUDIO_RATE_HZ);
            // The frame rate was already stored in the timekeeper by prepare(double).
            mRecorder.setFrameRate(mTimekeeper.getFrameRate());

            // Any failure here goes to handleError(), which sets ERROR instead of READY, so a
            // later start() throws.
            try {
                mRecorder.setPixelFormat(avutil.AV_PIX_FMT_YUV420P);
                mRecorder.setVideoCodec(avcodec.AV_CODEC_ID_H264);
                mRecorder.setVideoOption(KEY_FFMPEG_OPTIONS_H264_PROFILE,
                        VALUE_FFMPEG_OPTIONS_H264_PROFILE_BASELINE);
                mRecorder.setAudioCodec(avcodec.AV_CODEC_ID_AAC);
                setRecordingState(RecordingState.READY);
                Log.i(LOG_TAG, "Recorder Ready");
            } catch (Exception e) {
                handleError(e);
            }
        }
    }


    /**
     * Resets the resources and states to initialization defaults.
     */
    private void reset() {
        // reset() refuses to run mid-session. Callers first move the state to FINISHING or
        // CANCELING.
        if (mRecordingState == RecordingState.RECORDING || mRecordingState ==
                RecordingState.PAUSED) {
            throw new IllegalStateException(LOG_TAG, new Throwable("reset() cannot be called" +
                    " during a recording session"));
        }
        // This also drops the two thread listeners, so the next prepare() registers new threads.
        if (mStateChangeListeners != null) {
            mStateChangeListeners.clear();
        }
        mTimekeeper.resetAll();
        mAudioThread = null;
        mVideoThread = null;
        mRecorder = null;
        setRecordingState(RecordingState.NOT_READY);
    }

    /**
     * Sets the current {@link RecordingState} and notifies any {@link StateChangeListener}s.
     * @param newState to set as the current state
     */
    private void setRecordingState(RecordingState newState) {
        // Listeners are called synchronously on the calling thread, in registration order.
        mRecordingState = newState;
        if (mStateChangeListeners != null) {
            for (StateChangeListener listener : mStateChangeListeners) {
                listener.onStateChanged(newState);
            }
        }
    }


    /**
     * Starts the recording threads and the timer update thread. Also registers the
     * recording callback, which enables the {@link DrawingView} to supply the thread processing
     * the bitmaps that will become video frames.
     */
    private void startRecorder() {
        // A Thread can only be started once, so each session needs a fresh prepare() before
        // start().
        if (mRecorder == null || mRecordingState != RecordingState.READY) {
            throw new IllegalStateException("Must call prepare() before start()");
        }
        // RECORDING is set before the threads start, because their loops exit at once in any other
        // state. The view receives the video thread as its callback last, after the recorder and
        // threads are running.
        try {
            /* Update the state to RECORDING */
            setRecordingState(RecordingState.RECORDING);

            /* Start the recorder */
            mRecorder.start();

            /* Start processing threads */
            mVideoThread.start();
            mAudioThread.start();

            /* Start the timer that will update the elapsed time. */
            getTimekeeper().startRecordingTimer();

            /* Provide delegate objects for recording */
            mDrawingView.initializeRecordingListeners(mTimekeeper, mVideoThread);
        } catch (FrameRecorder.Exception e) {
            handleError(e);
            try {
                mRecorder.release();
            } catch (FrameRecorder.Exception releaseException) {
                releaseException.printStackTrace();
            }
        }
    }


    /**
     * Stops this {@link DrawingRecordingManager}, blocking until recording has completed.
     * The {@link FFmpegFrameRecorder#stop()} and {@link FFmpegFrameRecorder#release()}
     * methods are called, which should finalize the file writing process and then release the
     * recorder resources. This method should be called in a background thread in order to
     * avoid blocking the UI.
     */
    private void stopRecorder() {
        // Outside an active session nothing is finalized and only reset() runs.
        if (mRecordingState == RecordingState.RECORDING || mRecordingState ==
                RecordingState.PAUSED) {
            // FINISHING ends the loops in both threads.
            setRecordingState(RecordingState.FINISHING);
            mDrawingView.unregisterRecordingListener();

            // Wait for thread to stop before finishing
            try {
                // Wakes a thread that is waiting while paused so it can see FINISHING and exit.
                // Without this, join() would block for as long as the pause lasts.
                synchronized (mRecorder) {
                    mRecorder.notifyAll();
                }
                // Both threads must finish writing before stop() closes the file.
                mAudioThread.join();
                mVideoThread.join();
            } catch (InterruptedException e) {
                handleError(e);
            }

            // The state is checked again because handleError() during the joins sets ERROR, and
            // that skips finalizing.
            if (mRecorder != null && (mRecordingState == RecordingState.FINISHING)) {
                // finish recording normally
                Log.i(LOG_TAG, "Finishing recording, calling stop and release on mRecorder");
                try {
                    mRecorder.stop();
                    mRecorder.release();
                    // Only set the duration if saved successfully
                    mMetadata.setDuration(mTimekeeper.getElapsedTime());
                } catch (FrameRecorder.Exception e) {
                    handleError(e);
                }
            }

        }
        // Runs in every case and sets the recorder to null.
        reset();
    }

    /**
     * Cancels the recording process and resets the recorder to its initialized/default state.
     */
    @Override
    public void cancel() {
        cancelRecording();
    }


    /**
     * @return the current {@link RecordingState}
     */
    public RecordingState getCurrentState() {
        return mRecordingState;
    }


    /**
     * @return the recording metadata.
     */
    @Override
    public VideoMetadata getMetadata() {
        return getVideoMetadata();
    }


    /**
     * @return an {@link AVTimekeeper} reference, which provides timing-related information and
     * supports the update of time-related recording state.
     */
    public AVTimekeeper getTimekeeper() {
        return mTimekeeper;
    }


    /**
     * @return true if the state is set to either {@link RecordingState#RECORDING} or
     *              {@link RecordingState#PAUSED}. false otherwise.
     */
    public boolean isInActiveRecordingSession() {
        return mRecordingState == RecordingState.RECORDING
                || mRecordingState == RecordingState.PAUSED;
    }


    /**
     * Pauses the recording process. Sets the recording state to {@link RecordingState#PAUSED}.
     */
    @Override
    public void pause() {
        // Only the state changes. VideoThread sees it and waits on the recorder monitor.
        setRecordingState(RecordingState.PAUSED);
    }


    /**
     * Initializer method that prepares this {@link DrawingRecordingManager} for recording.
     */
    @Override
    public void prepare() {
        // Keeps the frame rate the timekeeper already holds.
        prepare(mTimekeeper.getFrameRate());
    }


    /**
     * Register a listener that will be notified when the recording state changes, e.g. if
     * an error occurs.
     * @param listener to be notified
     */
    public void registerStateChangeListener(StateChangeListener listener) {
        if (mStateChangeListeners == null) {
            mStateChangeListeners = new ArrayList<>();
        }
        mStateChangeListeners.add(listener);
    }


    /**
     * Resumes the recording process. Sets the recording state to {@link RecordingState#RECORDING}
     * and calls {@link Object#notifyAll()} on the {@link FFmpegFrameRecorder}, which triggers
     * the {@link VideoThread} and {@link AudioThread} to continue processing data.
     */
    @Override
    public void resume() {
        // The state is set before notifyAll() so woken threads see RECORDING. notifyAll() must be
        // called while holding the recorder's monitor, or it throws IllegalMonitorStateException.
        setRecordingState(RecordingState.RECORDING);
        synchronized (mRecorder) {
            mRecorder.notifyAll();
        }
    }


    /**
     * Starts this {@link DrawingRecordingManager} to commence processing the recording of
     * audio and video data.
     */
    @Override
    public void start() {
        startRecorder();
    }


    /**
     * Stops this {@link DrawingRecordingManager}, blocking until recording has completed.
     * The {@link FFmpegFrameRecorder#stop()} and {@link FFmpegFrameRecorder#release()}
     * methods are called, which should finalize the file writing process and then release the
     * recorder resources. This method should be called in a background thread in order to
     * avoid blocking the UI.
     */
    @Override
    public void stop() {
        stopRecorder();

    }


    /**
     * Unregisters a previously-registered {@link StateChangeListener}.
     * @param listener to unregister
     */
    public void unregisterStateChangeListener(StateChangeListener listener) {
        if (mStateChangeListeners != null) {
            mStateChangeListeners.remove(listener);
        }
    }


    /**
     * @return information about the recording state and the recorded content.
     */
    @Override
    public VideoMetadata getVideoMetadata() {
        return mMetadata;
    }


    /**
     * Initializer method that prepares this {@link DrawingRecordingManager} for recording,
     * setting the frame rate to the provided value.
     * @param frameRate to set before preparing the recorder
     */
    @Override
    public void prepare(double frameRate) {
        mTimekeeper.setFrameRate(frameRate);
        initializeRecorder();
    }


    /**
     * Method responsible for updating the recording state and handling cleanup.
     * @param message for the error that occured
     */
    private void handleError(String message) {
        // Only marks ERROR and interrupts the timer thread. The recorder and the threads are left
        // as they are.
        setRecordingState(RecordingState.ERROR);
        if (mTimekeeper != null) {
            mTimekeeper.requestInterruptRecordingTimerThread();
        }
        Log.e(LOG_TAG, message);
    }


    /**
     * Interface definition for a listener that will be notified when the state changes,
     * e.g. if an error occurs.
     */
    public interface StateChangeListener {
        /**
         * Notifies the listener of a state change event.
         * @param newState to which the state was changed
         */
        void onStateChanged(RecordingState newState);
    }

    /**
     * Enumeration indicating the state of the {@link DrawingRecordingManager}.
     */
    public enum RecordingState {
        /** The default state. Recording has not started. The underlying {@link FFmpegFrameRecorder}
         has not been initialized, or it has been reset. */
        NOT_READY,
        /** The recorder is first loaded and initialized, but {@link FFmpegFrameRecorder#start()}
         has not yet been called. */
        READY,
        /** The state indicating that a recording session is currently active. This state occurs after
         {@link VideoRecorder#start()} has been called. */
        RECORDING,
        /** The state indicating that a recording has been paused. {@link RecordingState#RECORDING}
         */
        PAUSED,
        /** The state indicating that the recorder is in the process of stopping and performing
         clean-up procedures to complete the recording and save the potential video file to the
         device. */
        FINISHING,
        /** The state indicating that the recorder is requested to cancel the current recording
         session, but it has not yet completed the cancellation procedures. */
        CANCELING,
        /** The state indicating that an error has occurred. */
        ERROR
    }

}
