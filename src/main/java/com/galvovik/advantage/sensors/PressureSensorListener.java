/*
 * Forwards barometric-pressure readings to a SensorCallback as Pressure objects. The constructor
 * gets the SensorManager from the Context. start registers this listener at the normal sensor rate
 * after clearing any earlier registration, and stop unregisters it. A missing pressure sensor is
 * reported as code 162 and an exception while starting as code 163 through callback.onError; only
 * a null Context is thrown.
 */
package com.galvovik.advantage.sensors;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.galvovik.advantage.models.Pressure;
import com.galvovik.advantage.sensorcallbacks.SensorCallback;
import com.galvovik.advantage.util.Log;

public class PressureSensorListener implements SensorEventListener {

    private SensorManager sensorManager;

    private SensorCallback callback;

    public PressureSensorListener(Context context, SensorCallback callback) {
        this.callback = callback;
        if (context == null) {
            throw new NullPointerException("The Context cannot be null.");
        }
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public void start() {
        // Calling stop first lets start be repeated while leaving only one active registration.
        stop();

        try {
            // A null SensorManager and a device without a pressure sensor both take the code 162
            // branch.
            if (sensorManager != null && sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE) != null) {
                sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE), SensorManager.SENSOR_DELAY_NORMAL);

                Log.i("Pressure sensor listener started ...");
            } else {
                if (callback != null) {
                    callback.onError("Sensor.TYPE_PRESSURE is not supported.", 162);
                }
            }
        } catch (Exception e) {
            if (callback != null) {
                callback.onError("Cannot start Pressure sensor listener. " + e.getMessage(), 163);
            }
            Log.e("PressureSensorListener.start(): Cannot start Pressure sensor listener.");
        }
    }

    public void stop() {
        if (sensorManager != null) {
            try {
                sensorManager.unregisterListener(this);
            } catch (Exception e) {
                Log.w("Could not stop Pressure sensor listener!");
            }
        }
    }


    @Override
    public void onSensorChanged(SensorEvent event) {
        // Events from any sensor type other than pressure are ignored.
        if (event.sensor.getType() == Sensor.TYPE_PRESSURE) {
            if (callback != null) {
                // values[0] is the atmospheric pressure in hPa; the second argument is always 0.
                Pressure pressure = new Pressure(event.values[0], 0);

                callback.onData(pressure);
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // irrelevant
    }
}
