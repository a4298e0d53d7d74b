/*
 * Turns accelerometer readings into shake events. Each reading is scaled to g, its vector length
 * is compared with the threshold, and strong jolts are counted; three within one burst call the
 * registered OnShakeListener. Registration starts in the constructor through resume and lasts
 * until pause, so the owner should pause and resume along with its own lifecycle.
 */
package com.example.securonapp.helpers;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Распознаёт встряхивание телефона по акселерометру: несколько резких рывков подряд.
 */
public class ShakeListener implements SensorEventListener {

    public interface OnShakeListener {
        void onShake();
    }

    private static final float FORCE_THRESHOLD = 2.5f; // в единицах g
    private static final int SHAKE_COUNT = 3;
    private static final long SHAKE_TIMEOUT = 500;
    private static final long SHAKE_DURATION = 1000;

    private final SensorManager sensorManager;
    private OnShakeListener shakeListener;
    private int shakeCount = 0;
    private long lastShake = 0;
    private long firstShake = 0;

    public ShakeListener(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        resume();
    }

    public void setOnShakeListener(OnShakeListener listener) {
        shakeListener = listener;
    }

    public void resume() {
        if (sensorManager == null) return;
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accelerometer != null)
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
    }

    public void pause() {
        if (sensorManager != null) sensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER) return;
        float x = event.values[0] / SensorManager.GRAVITY_EARTH;
        float y = event.values[1] / SensorManager.GRAVITY_EARTH;
        float z = event.values[2] / SensorManager.GRAVITY_EARTH;
        // At rest, gravity alone gives about 1 g, so only a jolt of more than 2.5 g counts.
        double force = Math.sqrt(x * x + y * y + z * z);
        if (force < FORCE_THRESHOLD) return;

        long now = System.currentTimeMillis();
        // A gap of more than 500 ms starts a new burst. For example, jolts at 0, 300 and 600 ms
        // count 1, 2 and 3 within 1000 ms of the first and fire. A next jolt at 1200 ms instead
        // resets the count to 1.
        if (now - lastShake > SHAKE_TIMEOUT) {
            shakeCount = 0;
            firstShake = now;
        }
        lastShake = now;
        shakeCount++;
        if (shakeCount >= SHAKE_COUNT && now - firstShake <= SHAKE_DURATION) {
            shakeCount = 0;
            if (shakeListener != null) shakeListener.onShake();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
