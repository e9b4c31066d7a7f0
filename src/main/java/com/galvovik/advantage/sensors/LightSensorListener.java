/*
 * Forwards ambient-light readings to a SensorCallback as Light objects. The constructor gets the
 * SensorManager from the Context. start registers this listener at the normal sensor rate after
 * clearing any earlier registration, and stop unregisters it. A missing light sensor is reported
 * as code 152 and an exception while starting as code 153 through callback.onError; only a null
 * Context is thrown.
 */
package com.galvovik.advantage.sensors;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.galvovik.advantage.models.Light;
import com.galvovik.advantage.sensorcallbacks.SensorCallback;
import com.galvovik.advantage.util.Log;

public class LightSensorListener implements SensorEventListener {

    private SensorManager sensorManager;

    private SensorCallback callback;

    public LightSensorListener(Context context, SensorCallback callback) {
        this.callback = callback;
        if (context == null) {
            throw new NullPointerException("The Context cannot be null.");
        }
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }


    public void start() {
        // Calling stop first means a repeated start leaves only one active registration.
        stop();

        try {
            // A null SensorManager and a device without a light sensor both take the code 152
            // branch.
            if (sensorManager != null && sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT) != null) {
                sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT), SensorManager.SENSOR_DELAY_NORMAL);

                Log.i("Light sensor listener started ...");
            } else {
                if (callback != null) {
                    callback.onError("Sensor.TYPE_LIGHT is not supported.", 152);
                }
            }
        } catch (Exception e) {
            if (callback != null) {
                callback.onError("Cannot start Light sensor listener. " + e.getMessage(), 153);
            }
            Log.e("LightSensorListener.start(): Cannot start Light sensor listener.");
        }
    }

    public void stop() {
        if (sensorManager != null) {
            try {
                sensorManager.unregisterListener(this);
            } catch (Exception e) {
                Log.w("Could not stop Light sensor listener!");
            }
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Events from any sensor type other than light are ignored.
        if (event.sensor.getType() == Sensor.TYPE_LIGHT) {
            if (callback != null) {
                // values[0] is the illuminance in lux; the second argument is always 0.
                Light light = new Light(event.values[0], 0);

                callback.onData(light);
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // irrelevant
    }
}
