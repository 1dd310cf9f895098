/*
 * Captures mono 16-bit PCM from the microphone and feeds it into a shared FFmpegFrameRecorder
 * while a recording session is active, following the state pushed in through onStateChanged. The
 * constructor sizes and creates the AudioRecord. run stamps the audio start time on the
 * AVTimekeeper and, while the state is RECORDING, repeatedly reads a buffer and passes it to
 * recordSamples. On PAUSED it stops capture and waits on the frame recorder's monitor, so whatever
 * resumes recording must notify on that same object. When the session ends, capture is stopped,
 * the audio end time is stamped and the AudioRecord is released.
 */
package seesaw.shadowpuppet.co.seesaw.activity.recording;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.nio.Buffer;
import java.nio.ShortBuffer;

import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.FrameRecorder;

public class AudioThread extends RecordingThreadBase
        implements DrawingRecordingManager.StateChangeListener
{
    private static final String LOG_TAG = "AudioThread";

    /**
     * Shared with other recording code and also used as the monitor this thread waits on while
     * paused.
     */
    private final FFmpegFrameRecorder mFrameRecorder;

    /**
     * Minimum capture buffer size in bytes for the configured rate, mono, 16-bit.
     */
    private int mAudioBufferSize;
    private AudioRecord mAudioRecorder;

    public AudioThread(FFmpegFrameRecorder frameRecorder, AVTimekeeper timekeeper)
    {
        super(timekeeper);

        setName(LOG_TAG);

        mFrameRecorder = frameRecorder;

        initializeAudioRecord();
    }

    private void initializeAudioRecord()
    {
        //initialize the audio recorder
        mAudioBufferSize = AudioRecord.getMinBufferSize(DrawingRecordingManager.SAMPLE_AUDIO_RATE_HZ,
                                                        AudioFormat.CHANNEL_IN_MONO,
                                                        AudioFormat.ENCODING_PCM_16BIT);

        //use VOICE_RECOGNITION as the audio source
        mAudioRecorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION,
                                         DrawingRecordingManager.SAMPLE_AUDIO_RATE_HZ,
                                         AudioFormat.CHANNEL_IN_MONO,
                                         AudioFormat.ENCODING_PCM_16BIT,
                                         mAudioBufferSize);
    }

    /**
     * Stops capture before stamping the end time, then releases. Nulling the field makes later
     * calls no-ops, and the timekeeper also ignores a second end stamp.
     */
    private void stopAudioRecorder()
    {
        if (mAudioRecorder != null) {
            mAudioRecorder.stop();

            mTimekeeper.setAudioEnd();

            mAudioRecorder.release();
            mAudioRecorder = null;

            Log.v(LOG_TAG, "AudioRecord released");
        }
    }

    @Override
    public void onStateChanged(DrawingRecordingManager.RecordingState newState)
    {
        // Called from another thread; run copies mRecordingState into a local once per pass so
        // each pass acts on one consistent state.
        mRecordingState = newState;
    }

    @Override
    public void run()
    {
        // Urgent-audio priority reduces the chance that reads fall behind and drop samples.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

        if (mAudioRecorder == null) {
            Log.e(LOG_TAG, "AudioRecord is null");
            return;
        }

        //ByteBuffer allocates bytes, while ShortBuffer puts two bytes together
        ShortBuffer audioData = ShortBuffer.allocate(mAudioBufferSize * 2);

        //mark the start of audio recording
        mTimekeeper.setAudioStart();
        Log.i(LOG_TAG, "AudioRecord started");

        //start encoding audio
        while (isRecordingSessionActive()) {
            // The inner loop keeps reading until a non-RECORDING state is seen; the outer loop
            // then rechecks whether the session is still active.
            boolean done = false;

            while (!done) {
                DrawingRecordingManager.RecordingState currState = mRecordingState;

                //check recording state and act on it
                if (currState == DrawingRecordingManager.RecordingState.RECORDING) {
                    // Starts capture lazily on the first pass and again after a pause, because
                    // pausing calls stop().
                    if (mAudioRecorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                        mAudioRecorder.startRecording();
                    }

                    // Fills the ShortBuffer's backing array directly; the return value is the
                    // number of shorts read, or a negative error code.
                    int bufferReadResult = mAudioRecorder.read(audioData.array(), 0, audioData.capacity());

                    // The limit restricts recordSamples to the samples just read; a negative error
                    // code is clamped to 0 and nothing is recorded.
                    audioData.limit(Math.max(bufferReadResult, 0));

                    if (bufferReadResult > 0) {
                        //record the audio
                        try {
                            mFrameRecorder.recordSamples(audioData);
                        } catch (FrameRecorder.Exception e) {
                            Log.e(LOG_TAG, e.getMessage());
                            e.printStackTrace();
                        }
                    }
                } else {//paused, stopped, or released
                    if (currState == DrawingRecordingManager.RecordingState.PAUSED) {
                        // wait() requires holding this monitor. Rechecking mRecordingState inside
                        // the lock avoids waiting when the state has already changed since
                        // currState was read.
                        synchronized (mFrameRecorder) {
                            mAudioRecorder.stop();

                            //wait on the frame recorder until notified
                            try {
                                if (mRecordingState == DrawingRecordingManager.RecordingState.PAUSED) {
                                    mFrameRecorder.wait();
                                }
                            } catch (InterruptedException e) {
                                // If interrupted while paused, the recorder is stopped and
                                // released here instead of in the final cleanup.
                                try {
                                    stopAudioRecorder();
                                } catch (Exception e1) {
                                    Log.e(LOG_TAG,
                                          "Thread interrupted, attempt to shut down AudioRecord " +
                                                  "failed");
                                } finally {
                                    // Nulled even when stopping throws, so the final
                                    // stopAudioRecorder call becomes a no-op.
                                    mAudioRecorder = null;
                                }

                                e.printStackTrace();
                            }
                        }
                    }

                    // Every non-RECORDING state ends the inner loop, including PAUSED once its
                    // wait returns.
                    done = true;
                }
            }
        }

        //release audio recorder
        Log.i(LOG_TAG, "AudioThread finished encoding, release AudioRecord");

        // Normal shutdown: stops capture, records the audio end time and releases the AudioRecord.
        stopAudioRecorder();
    }
}
