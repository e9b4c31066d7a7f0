/*
 * Forwards accelerometer readings to a SensorCallback as Acceleration objects. The constructor
 * gets the SensorManager from the Context. start registers this listener at the normal sensor
 * rate, and stop unregisters it. Problems while starting are reported through callback.onError
 * with numeric codes instead of being thrown; the only exception thrown is for a null Context in
 * the constructor.
 */
package com.galvovik.advantage.sensors;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.galvovik.advantage.models.Acceleration;
import com.galvovik.advantage.sensorcallbacks.SensorCallback;
import com.galvovik.advantage.util.Log;

public class AccelerationListener implements SensorEventListener {

    private SensorManager sensorManager;

    private SensorCallback callback;

    public AccelerationListener(Context context, SensorCallback callback) {
        this.callback = callback;
        if (context == null) {
            throw new NullPointerException("The Context cannot be null.");
        }
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public void start() {
        // start may be called repeatedly, because stop first clears any earlier registration
        // before registering again.
        stop();
        try {
            // A missing SensorManager or a device without an accelerometer is reported as code
            // 132. An exception during registration is reported as code 133.
            if (sensorManager != null && sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null) {
                sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);

                Log.i("acceleration listener started ...");
            } else {
                if (callback != null) {
                    callback.onError("Sensor.TYPE_ACCELEROMETER is not supported.", 132);
                }
            }
        } catch (Exception e) {
            if (callback != null) {
                callback.onError("Cannot start acceleration listener. " + e.getMessage(), 133);
            }
            Log.e("AccelerationListener.start(): Cannot start acceleration listener.");
        }
    }

    public void stop() {
        if (sensorManager != null) {
            try {
                sensorManager.unregisterListener(this);
            } catch (Exception e) {
                Log.w("Could not stop Accelerometer listener!");
            }
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Only accelerometer events are converted; an event from any other sensor type is ignored.
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            if (callback != null) {
                // values[0] to values[2] are the x, y and z axes in sensor order; the fourth
                // argument is always 0.
                Acceleration acceleration = new Acceleration(event.values[0], event.values[1], event.values[2], 0);

                callback.onData(acceleration);
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // irrelevant
    }
}
