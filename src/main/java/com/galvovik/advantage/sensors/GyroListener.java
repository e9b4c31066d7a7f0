/*
 * Forwards gyroscope readings to a SensorCallback as Gyro objects. The constructor gets the
 * SensorManager from the Context. start registers this listener at the normal sensor rate after
 * clearing any earlier registration, and stop unregisters it. A missing sensor is reported as code
 * 142 and an exception while starting as code 143 through callback.onError; only a null Context is
 * thrown.
 */
package com.galvovik.advantage.sensors;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.galvovik.advantage.models.Gyro;
import com.galvovik.advantage.sensorcallbacks.SensorCallback;
import com.galvovik.advantage.util.Log;

public class GyroListener implements SensorEventListener {

    private SensorManager sensorManager;

    private SensorCallback callback;

    public GyroListener(Context context, SensorCallback callback) {
        this.callback = callback;
        if (context == null) {
            throw new NullPointerException("The Context cannot be null.");
        }
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public void start() {
        // Unregistering first means repeated start calls leave one fresh registration rather than
        // stacking onto an old one.
        stop();

        try {
            // Both a null SensorManager and a device without a gyroscope take the code 142 branch.
            if (sensorManager != null && sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null) {
                sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE), SensorManager.SENSOR_DELAY_NORMAL);

                Log.i("gyro listener started ...");
            } else {
                if (callback != null) {
                    callback.onError("Sensor.TYPE_GYROSCOPE is not supported.", 142);
                }
            }
        } catch (Exception e) {
            if (callback != null) {
                callback.onError("Cannot start gyroscope listener. " + e.getMessage(), 143);
            }
            Log.e("GyroListener.start(): Cannot start gyroscope listener.");
        }
    }

    public void stop() {
        if (sensorManager != null) {
            try {
                sensorManager.unregisterListener(this);
            } catch (Exception e) {
                Log.w("Could not stop Gyroscope sensor listener!");
            }
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Events from any sensor type other than the gyroscope are ignored.
        if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
            if (callback != null) {
                // values[0] to values[2] are the rotation rates around the x, y and z axes in
                // radians per second; the fourth argument is always 0.
                Gyro gyro = new Gyro(event.values[0], event.values[1], event.values[2], 0);

                callback.onData(gyro);
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // irrelevant
    }
}
