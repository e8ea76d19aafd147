/*
 * Listens to the accelerometer and turns its readings, scaled to units of gravity, into a smoothed
 * tilt per axis and a peak shake force. The sensor callback only stores the latest reading.
 * update, called by the tracker's user, reads that reading under the same lock. The expected order
 * is start, repeated update, then stop, with resetShake clearing the peak.
 */
package engine.core.input.tracking;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Follows the accelerometer between start and stop. update smooths the reading into a tilt per
 * axis, in units of gravity (about -1 to 1), and keeps the largest jolt since resetShake as the
 * shake force.
 */
public class MotionTracker implements SensorEventListener {
    private final SensorManager sensorManager;
    private final float[] raw = new float[3];
    private final float[] last = new float[3];
    private final float[] tilt = new float[3];
    private float shake = 0;

    public MotionTracker(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public void start() {
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // A device without an accelerometer registers nothing, so every value stays 0.
        if (sensor != null) {
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    public void stop() {
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        synchronized (raw) {
            for (int i = 0; i < 3; i++) {
                // A reading of 9.81 m/s² becomes about 1.
                raw[i] = event.values[i] / SensorManager.GRAVITY_EARTH;
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public void update() {
        synchronized (raw) {
            float jolt = 0;
            for (int i = 0; i < 3; i++) {
                // Jolt is the summed change of all three axes since the last update. Tilt moves a
                // tenth of the way toward the reading each update, e.g. from 0 toward 1 gives 0.1.
                jolt += Math.abs(raw[i] - last[i]);
                last[i] = raw[i];
                tilt[i] += (raw[i] - tilt[i]) * 0.1f;
            }
            shake = Math.max(shake, jolt);
        }
    }

    public float getShakeForce() {
        return shake;
    }

    public void resetShake() {
        shake = 0;
    }

    public float getAngleX() {
        return tilt[0];
    }

    public float getAngleY() {
        return tilt[1];
    }

    public float getAngleZ() {
        return tilt[2];
    }
}
