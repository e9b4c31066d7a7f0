/*
 * Listens to the device's ambient temperature sensor and passes each reading to a SensorCallback
 * as a Temperature object. The constructor requires a non-null Context for the SensorManager.
 * startListening unregisters before it registers, so a second call does not add another
 * registration. Start-up failures are reported to the callback with a message and code, not
 * thrown.
 */
package com.galvovik.advantage.sensors;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;

import com.galvovik.advantage.models.Temperature;
import com.galvovik.advantage.sensorcallbacks.SensorCallback;
import com.galvovik.advantage.util.Log;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class TemperatureSensorListener implements SensorEventListener {

    private SensorManager sensorManager = null;
    private SensorCallback callback = null;



    /**
     * Throws NullPointerException for a null context; a null callback means no data or errors are
     * delivered.
     */
    public TemperatureSensorListener(Context context, SensorCallback callback) {
        this.callback = callback;
        if (context != null) {
            sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        } else {
            throw new NullPointerException("The Context cannot be null.");
        }
    }

    public void startListening() {
        stopListening();
        try {
            // When no ambient temperature sensor exists the callback gets code 192; an exception
            // while registering gives 193 with the exception's message.
            if (sensorManager != null
                && sensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE) != null) {

                sensorManager.registerListener(this, sensorManager
                                                       .getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE),
                                               SensorManager.SENSOR_DELAY_NORMAL);
                Log.i("TEMPERATURE sensor listener started ...");
            } else {
                if (callback != null) {
                    callback.onError("Sensor.TYPE_AMBIENT_TEMPERATURE is not supported.", 192);
                }
            }
        } catch (Exception e) {
            if (callback != null) {
                callback.onError("Cannot start Temerature sensor listener. " + e.getMessage(), 193);
            }
            Log.e("TemperatureSensorListener.start(): Cannot start Temperature sensor listener.");
        }
    }

    /**
     * Removes this listener from every sensor; a failure is logged and not rethrown.
     */
    public void stopListening() {
        if (sensorManager != null) {
            try {
                sensorManager.unregisterListener(this);
            } catch (Exception e) {
                Log.w("Could not stop Temperature sensor listener!");
            }
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_AMBIENT_TEMPERATURE) {
            if (callback != null) {
                // The reading is in degrees Celsius and the int cast truncates toward zero, so
                // 23.8 becomes 23 and -0.6 becomes 0; 0 is passed as the second Temperature
                // argument.
                Temperature temperature = new Temperature((int)event.values[0], 0);
                callback.onData(temperature);
            }
        }
    }

    /**
     * Accuracy changes are ignored.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

}
