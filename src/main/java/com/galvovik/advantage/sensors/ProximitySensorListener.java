/*
 * Listens to the device's default proximity sensor and hands each reading to a SensorCallback as a
 * Proximity object. The constructor needs a non-null Context to get the SensorManager.
 * startListening unregisters first and then registers, so calling it twice still leaves only one
 * registration. Start-up failures reach the callback as a message and code instead of an
 * exception.
 */
package com.galvovik.advantage.sensors;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.galvovik.advantage.models.Proximity;
import com.galvovik.advantage.sensorcallbacks.SensorCallback;
import com.galvovik.advantage.util.Log;

public class ProximitySensorListener implements SensorEventListener {


    private SensorManager sensorManager = null;
    private SensorCallback callback = null;

    /**
     * Throws NullPointerException for a null context; a null callback is accepted and simply
     * silences both data and errors.
     */
    public ProximitySensorListener(Context context, SensorCallback callback) {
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
            // With no default proximity sensor the callback gets code 182; an exception while
            // registering is caught and gives 183 with the exception's message.
            if (sensorManager != null
                && sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY) != null) {

                // SENSOR_DELAY_NORMAL asks the platform for its normal delivery rate.
                sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY),
                                               SensorManager.SENSOR_DELAY_NORMAL);
                Log.i("Proximity sensor listener started ....");

            } else {
                if (callback != null) {
                    callback.onError("Sensor.TYPE_PROXIMITY is not supported.", 182);
                }
            }
        } catch (Exception e) {
            if (callback != null) {
                callback.onError("Cannot start Proximity sensor listener. " + e.getMessage(), 183);
            }
            Log.e("ProximitySensorListener.start(): Cannot start Proximity sensor listener.");
        }
    }

    /**
     * Removes this listener from every sensor it was registered for; a failure is only logged, so
     * calling it before any start does no harm.
     */
    public void stopListening() {
        if (sensorManager != null) {
            try {
                sensorManager.unregisterListener(this);
            } catch (Exception e) {
                Log.w("Could not stop Proximity sensor listener!");
            }
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // The type check ignores events from any other sensor. Only values[0] is read, with 0
        // passed as the second Proximity argument.
        if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
            if (callback != null) {
                Proximity proximity = new Proximity(event.values[0], 0);
                callback.onData(proximity);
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
