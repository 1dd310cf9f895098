package seesaw.shadowpuppet.co.seesaw.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Listens to the accelerometer between start and stop and reports each time the device moves,
 * e.g. while a student is asked to hold the camera still.
 */
public class AcceleratorSession {

    /**
     * Change in acceleration, in m/s^2 on any axis, between two readings that counts as a move.
     * Hand tremor stays well below it.
     */
    private static final float MOVEMENT_THRESHOLD = 0.5f;

    private final SensorManager mSensorManager;
    private final Sensor mAccelerometer;
    private AcceleratorSessionCallback mCallback;

    /**
     * The previous reading. Null until the first reading after start, which only sets the
     * baseline.
     */
    private float[] mLastValues;

    private final SensorEventListener mSensorEventListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            float[] values = event.values.clone();
            float[] lastValues = mLastValues;
            mLastValues = values;
            if (lastValues == null || mCallback == null) {
                return;
            }

            for (int i = 0; i < 3 && i < values.length; i++) {
                if (Math.abs(values[i] - lastValues[i]) > MOVEMENT_THRESHOLD) {
                    mCallback.AcceleratorSessionDidMove();
                    return;
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    public AcceleratorSession(Context context) {
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        mAccelerometer = mSensorManager != null ? mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) : null;
    }

    /**
     * Without an accelerometer nothing is ever reported, so the device always counts as still.
     */
    public void start(AcceleratorSessionCallback callback) {
        mCallback = callback;
        mLastValues = null;
        if (mAccelerometer != null) {
            mSensorManager.registerListener(mSensorEventListener, mAccelerometer, SensorManager.SENSOR_DELAY_UI);
        }
    }

    public void stop() {
        if (mAccelerometer != null) {
            mSensorManager.unregisterListener(mSensorEventListener);
        }
        mCallback = null;
    }

    /**************
     *
     * Interfaces
     *
     **************/
    public interface AcceleratorSessionCallback {
        void AcceleratorSessionDidMove();
    }
}
