/*
 * Turns accelerometer readings into one face-down signal. resume() registers this object for the
 * default accelerometer and pause() unregisters it, so callers pair them with the screen's own
 * resume and pause. Each reading's z value is tested against a narrow band, and the listener hears
 * only the reading where the phone enters that band.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Watches the accelerometer while resumed and reports once each time the phone is turned face
 * down (z close to -9.8).
 */
public class SensorHelper implements SensorEventListener {
    private final SensorManager sensorManager;
    private SensorListener listener;
    /**
     * Whether the previous reading was in the band; it makes the report fire on entry rather than
     * on every reading.
     */
    private boolean faceDown;

    public SensorHelper(Activity activity) {
        sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
    }

    public void setListener(SensorListener listener) {
        this.listener = listener;
    }

    public void resume() {
        // Cleared so that a phone already lying face down reports again on the first reading after
        // resume.
        faceDown = false;
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // On a device without an accelerometer nothing is registered, and no report ever comes.
        if (sensor != null) {
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    public void pause() {
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent e) {
        float z = e.values[2];
        // Both bounds are exclusive: -9.7 counts as face down, while +9.8 (face up) and -10.0 do
        // not.
        boolean down = z > -10 && z < -9;
        if (down && !faceDown && listener != null) {
            listener.onFaceDown();
        }
        // Stored even when there is no listener, so setting one later does not fire for a phone
        // that was already down.
        faceDown = down;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
