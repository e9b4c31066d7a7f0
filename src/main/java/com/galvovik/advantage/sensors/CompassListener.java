/*
 * Turns orientation-sensor events into Compass objects with an azimuth and a 16-point direction
 * label, and passes them to a SensorCallback. The constructor gets the SensorManager, start
 * registers this listener at the normal rate after clearing any earlier registration, and stop
 * unregisters it. A missing sensor is reported as code 122 and a failure to start as code 123
 * through callback.onError.
 */
package com.galvovik.advantage.sensors;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.galvovik.advantage.models.Compass;
import com.galvovik.advantage.sensorcallbacks.SensorCallback;
import com.galvovik.advantage.util.Log;

public class CompassListener implements SensorEventListener {

    private SensorManager sensorManager;

    private SensorCallback callback;

    public CompassListener(Context context, SensorCallback callback) {
        this.callback = callback;

        if (context == null) {
            throw new NullPointerException("The Context cannot be null.");
        }
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public void start() {
        stop();

        try {
            // There is no null check on sensorManager here. If it is null, this call throws, and
            // the catch reports code 123.
            Sensor compass = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);

            if (compass != null) {
                sensorManager.registerListener(this, compass, SensorManager.SENSOR_DELAY_NORMAL);

                Log.i("compass listener(s) started ...");
            } else {
                if (callback != null) {
                    callback.onError("Sensor.TYPE_COMPASS is not supported.", 122);
                }
            }
        } catch (Exception e) {
            if (callback != null) {
                callback.onError("Cannot start compass listener. " + e.getMessage(), 123);
            }
            Log.e("CompassListener.start(): Cannot start compass listener(s).");
        }
    }

    public void stop() {
        if (sensorManager != null) {
            try {
                sensorManager.unregisterListener(this);
            } catch (Exception e) {
                Log.w("Could not stop Compass sensor listener!");
            }
        }
    }


    @Override
    public void onSensorChanged(SensorEvent event) {
        // Every event is converted without checking its sensor type, and values[0] is read as the
        // azimuth in degrees.
        if (callback != null) {
            Compass compass = toCompass(event);

            callback.onData(compass);
        }
    }

    /**
     * Splits the circle into 16 sectors of 22.5 degrees centred on the compass points. For
     * example, 100 lies in [78.75, 101.25) and becomes E, and 200 lies in [191.25, 213.75) and
     * becomes SSW.
     */
    private Compass toCompass(SensorEvent event) {
        float azimuth = event.values[0];
        String direction = "UNKNOWN";

        // North is the only sector that wraps past 360. Any value below 11.25 (including negative
        // ones) or at least 348.75 maps to N, so UNKNOWN remains only when every comparison fails,
        // as with NaN.
        if (azimuth >= 348.75 || azimuth < 11.25) {
            direction = "N";
        } else if (azimuth >= 11.25 && azimuth < 33.75) {
            direction = "NNE";
        } else if (azimuth >= 33.75 && azimuth < 56.25) {
            direction = "NE";
        } else if (azimuth >= 56.25 && azimuth < 78.75) {
            direction = "ENE";
        } else if (azimuth >= 78.75 && azimuth < 101.25) {
            direction = "E";
        } else if (azimuth >= 101.25 && azimuth < 123.75) {
            direction = "ESE";
        } else if (azimuth >= 123.75 && azimuth < 146.25) {
            direction = "SE";
        } else if (azimuth >= 146.25 && azimuth < 168.75) {
            direction = "SSE";
        } else if (azimuth >= 168.75 && azimuth < 191.25) {
            direction = "S";
        } else if (azimuth >= 191.25 && azimuth < 213.75) {
            direction = "SSW";
        } else if (azimuth >= 213.75 && azimuth < 236.25) {
            direction = "SW";
        } else if (azimuth >= 236.25 && azimuth < 258.75) {
            direction = "WSW";
        } else if (azimuth >= 258.75 && azimuth < 281.25) {
            direction = "W";
        } else if (azimuth >= 281.25 && azimuth < 303.75) {
            direction = "WNW";
        } else if (azimuth >= 303.75 && azimuth < 326.25) {
            direction = "NW";
        } else if (azimuth >= 326.25 && azimuth < 348.75) {
            direction = "NNW";
        }

        // The remaining Compass arguments are always 0, false and 0.
        return new Compass(azimuth, direction, 0, false, 0);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // irrelevant
    }
}
