package seesaw.shadowpuppet.co.seesaw.activity.recording;

import android.graphics.Bitmap;
import android.os.Process;
import android.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

import org.bytedeco.javacv.AndroidFrameConverter;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameRecorder;

import seesaw.shadowpuppet.co.seesaw.activity.recording.DrawingRecordingManager.RecordingState;
import seesaw.shadowpuppet.co.seesaw.utils.ComposeItemUtils;
import seesaw.shadowpuppet.co.seesaw.utils.DateTimeUtils;
import seesaw.shadowpuppet.co.seesaw.utils.objects.Size;
import seesaw.shadowpuppet.co.seesaw.views.DrawingView;

/**
 * Thread responsible for processing {@link Bitmap}s obtained from the {@link DrawingView}
 * and converting them into video frames.
 */

public class VideoThread extends RecordingThreadBase implements DrawingView.RecordingCallback,
        DrawingRecordingManager.StateChangeListener {

    private static final String LOG_TAG = "VideoThread";

    private final FFmpegFrameRecorder mFrameRecorder;
    private final AndroidFrameConverter mConverter;

    /** Bitmap that will be converted into a Frame */
    private Bitmap mBitmap;
    /** AtomicBoolean as a flag indicating that the next frame is processed */
    private AtomicBoolean mShouldProcessFrame;


    public VideoThread(FFmpegFrameRecorder frameRecorder, AVTimekeeper timekeeper) {
        super(timekeeper);
        setName(LOG_TAG);
        mFrameRecorder = frameRecorder;
        mConverter = new AndroidFrameConverter();
    }

    /**
     * Calculate the timestamp for the current frame using the active video timing.
     * @return the timestamp, with units of microseconds for the current frame and video
     * timing setup.
     */
    private long calculateVideoTimestamp() {
        // Example: start at 10,000 ms, now 15,000 ms, with 1,000 ms paused gives 5,000,000 minus
        // 1,000,000, which is 4,000,000 µs.
        final long lapsedFromStartAsMicroseconds = DateTimeUtils.convertMillisToMicroseconds(
                System.currentTimeMillis() - mTimekeeper.getRecordingStartTime());
        final long skipFromPausesAsMicroseconds = DateTimeUtils.convertMillisToMicroseconds(
                mTimekeeper.getCumulativePauseDuration());
        return lapsedFromStartAsMicroseconds - skipFromPausesAsMicroseconds;
    }

    /**
     * Convert the {@link #mBitmap} into a {@link Frame} and then attempt to record it at
     * the correct timestamp, skipping recording if a frame has already been recorded at that
     * timestamp.
     */
    private void convertFrame() {
        // Claiming the flag stops a second conversion and makes addFrame() ignore new frames while
        // this one is converted.
        if (mShouldProcessFrame.compareAndSet(true, false)) {
            Bitmap bitmap;
            // mBitmap is cleared so the loop waits for the next bitmap from addFrame().
            synchronized (this) {
                bitmap = mBitmap;
                mBitmap = null;
            }
            Frame frame = mConverter.convert(bitmap);
            bitmap.recycle();
            try {
                long videoTimestamp = calculateVideoTimestamp();
                // Recorder timestamps must increase. A frame whose time does not exceed the last
                // one is dropped.
                if (videoTimestamp > mFrameRecorder.getTimestamp()) {
                    mFrameRecorder.setTimestamp(videoTimestamp);
                    mFrameRecorder.record(frame);
                }
            } catch (FrameRecorder.Exception e) {
                Log.e(LOG_TAG, e.getMessage());
                e.printStackTrace();
            }
            // The flag is restored even when record() fails, so later frames are still accepted.
            mShouldProcessFrame.set(true);
        }
    }

    @Override
    public void addFrame(Bitmap frame) {
        // Frames are ignored before setFlag() is called, while the flag is null, and during a
        // conversion.
        if (mShouldProcessFrame != null && mShouldProcessFrame.get()) {
            Size originalImageSize = new Size();
            originalImageSize.width = frame.getWidth();
            originalImageSize.height = frame.getHeight();
            // Uses the same scaling as initializeRecorder(), so frames match the recorder's size.
            Size scaledImageSize = ComposeItemUtils
                    .getScaledDimensionsDivisibleByTwo(originalImageSize,
                            ComposeItemUtils.getScaledRecordingSizeInPixels());
            Bitmap newFrame = Bitmap.createScaledBitmap(frame, (int) scaledImageSize.width,
                    (int) scaledImageSize.height, true);
            // Replaces any bitmap not yet converted, so only the latest frame is kept.
            synchronized (this) {
                mBitmap = newFrame;
            }
        }
    }

    @Override
    public boolean isRecording() {
        // PAUSED counts as not recording for the view.
        return mRecordingState == RecordingState.RECORDING;
    }

    @Override
    public void onStateChanged(RecordingState newState) {
        mRecordingState = newState;
    }

    @Override
    public void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_DISPLAY);

        // Notify the timekeeper that the video threads are starting soon.
        mTimekeeper.setVideoStart();
        Log.i(LOG_TAG, "VideoThread START: " + mTimekeeper.getRecordingStartTime());

        while (isRecordingSessionActive()) {
            RecordingState state;
            // Step 1 -- Process if active
            while ((state = mRecordingState) == RecordingState.RECORDING) {
                // This loop spins without sleeping for as long as the state is RECORDING.
                if (mBitmap != null && mShouldProcessFrame.get()) {
                    convertFrame();
                }
            }

            // Step 2 -- Pause if currently active
            if (state == RecordingState.PAUSED) {
                // Wait until recording is resumed
                synchronized (mFrameRecorder) {
                    // Waits on the recorder, the same monitor that resume() and stopRecorder()
                    // notify.
                    mTimekeeper.setPauseStart(System.currentTimeMillis());
                    Log.d(LOG_TAG, "Recording Pausing at " + mTimekeeper.getPauseStart());
                    try {
                        Log.d(LOG_TAG, "Waiting");
                        while (mRecordingState == RecordingState.PAUSED) {
                            mFrameRecorder.wait();
                        }
                        // Notify timekeeper of application-level timing.
                        mTimekeeper.setPauseEndAndUpdateCumulativePauseDuration(
                                System.currentTimeMillis());
                        Log.d(LOG_TAG, "Resuming at " + mTimekeeper.getPauseEnd());
                    } catch (InterruptedException e) {
                        // On interrupt the pause end is not recorded. The outer loop then checks
                        // the state again.
                        e.printStackTrace();
                    }
                }
            }
        }
        mTimekeeper.setVideoEnd();
        Log.i(LOG_TAG, "VideoThread END: " + mTimekeeper.getRecordingEndTime());
    }

    @Override
    public void setFlag(AtomicBoolean flag) {
        mShouldProcessFrame = flag;
    }

}
