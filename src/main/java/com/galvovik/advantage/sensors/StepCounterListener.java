/*
 * Listens to the device's default step-detector sensor and passes each event to a SensorCallback
 * as a Pedometer object. A non-null Context is needed to get the SensorManager. startListening
 * unregisters before registering, so repeated starts do not stack registrations. Start-up problems
 * go to the callback as a message and code rather than as thrown exceptions.
 */
package com.galvovik.advantage.sensors;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;

import com.galvovik.advantage.models.Pedometer;
import com.galvovik.advantage.sensorcallbacks.SensorCallback;
import com.galvovik.advantage.util.Log;

public class StepCounterListener implements SensorEventListener {

    private SensorManager sensorManager = null;
    private SensorCallback callback = null;


    /**
     * Throws NullPointerException for a null context; with a null callback, readings and errors
     * are quietly dropped.
     */
    public StepCounterListener(Context context, SensorCallback callback) {
        this.callback = callback;
        if (context != null) {
            sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        } else {
            throw new NullPointerException("The Context cannot be null.");
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void startListening() {
        stopListening();

        try {
            // A missing step detector gives the callback code 172; an exception while registering
            // gives 173 with the exception's message.
            if (sensorManager != null
                && sensorManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR) != null) {

                sensorManager.registerListener(this,
                                               sensorManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR),
                                               SensorManager.SENSOR_DELAY_NORMAL);

                Log.i("Step detector sensor listener started ....");
            } else {
                if (callback != null) {
                    callback.onError("TYPE_STEP_DETECTOR is not supported.", 172);
                }
            }
        } catch (Exception e) {
            if (callback != null) {
                callback.onError(
                        "Cannot start step detector sensor listener. " + e.getMessage(), 173);
            }
            Log.e("StepCounterListener.start(): Cannot start Pressure sensor listener.");
        }
    }

    /**
     * Unregisters this listener from all sensors; any failure is only logged.
     */
    public void stopListening() {
        if (sensorManager != null) {
            try {
                sensorManager.unregisterListener(this);
            } catch (Exception e) {
                Log.w("Could not stop Step counter sensor listener!");
            }
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Events from other sensor types are skipped.
        if (event.sensor.getType() == Sensor.TYPE_STEP_DETECTOR) {
            if (callback != null) {

                // The step detector reports 1.0 in values[0] for each detected step, so each
                // Pedometer stands for one step rather than a running total; 0 is passed as the
                // second argument.
                Pedometer pedometer = new Pedometer(event.values[0], 0);
                callback.onData(pedometer);
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        //do nothing
    }
}
