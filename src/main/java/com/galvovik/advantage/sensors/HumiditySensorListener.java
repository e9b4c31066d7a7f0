/*
 * Forwards relative-humidity readings to a SensorCallback as Humidity objects. The constructor
 * gets the SensorManager from the Context. start registers this listener at the normal sensor rate
 * after clearing any earlier registration, and stop unregisters it. If the device has no humidity
 * sensor, code 201 is reported; if registration throws, code 203 is reported, both through
 * callback.onError. The only exception that escapes is the constructor's for a null Context.
 */
package com.galvovik.advantage.sensors;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;

import com.galvovik.advantage.models.Humidity;
import com.galvovik.advantage.sensorcallbacks.SensorCallback;
import com.galvovik.advantage.util.Log;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class HumiditySensorListener implements SensorEventListener {

    private SensorManager sensorManager;

    private SensorCallback callback;

    public HumiditySensorListener(Context context, SensorCallback callback) {
        this.callback = callback;

        if (context == null) {
            throw new NullPointerException("The Context cannot be null.");
        }

        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }


    public void start() {
        // Calling stop first lets start be repeated without an earlier registration staying
        // active.
        stop();

        try {
            // A null SensorManager is treated the same as a missing sensor and reported as code
            // 201.
            if (sensorManager != null && sensorManager.getDefaultSensor(Sensor.TYPE_RELATIVE_HUMIDITY) != null) {
                sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_RELATIVE_HUMIDITY), SensorManager.SENSOR_DELAY_NORMAL);

                Log.i("HUMIDITY sensor listener started ...");
            } else {
                if (callback != null) {
                    callback.onError("Sensor.TYPE_RELATIVE_HUMIDITY is not supported.", 201);
                }
            }
        } catch (Exception e) {
            if (callback != null) {
                callback.onError("Cannot start Humidity sensor listener. " + e.getMessage(), 203);
            }
            Log.e("HumiditySensorListener.start(): Cannot start Humidity sensor listener.");
        }
    }

    public void stop() {
        if (sensorManager != null) {
            try {
                sensorManager.unregisterListener(this);
            } catch (Exception e) {
                Log.w("Could not stop Humidity sensor listener!");
            }
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Events from any sensor type other than relative humidity are ignored.
        if (event.sensor.getType() == Sensor.TYPE_RELATIVE_HUMIDITY) {
            if (callback != null) {
                // values[0] is the relative humidity in percent; the second argument is always 0.
                Humidity humidity = new Humidity(event.values[0], 0);

                callback.onData(humidity);
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // irrelevant
    }

}
