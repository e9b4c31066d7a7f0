/*
 * Delivers a limited number of location fixes to a SensorCallback as GeoLocation objects. The
 * constructor works out how many fixes to deliver from updates and frequency, and picks a provider
 * using Criteria. start checks that the provider is enabled and requests updates on the main
 * looper. onLocationChanged counts fixes down and stops itself at zero. Disabled providers,
 * out-of-service status and request failures are reported through callback.onError with numeric
 * codes.
 */
package com.galvovik.advantage.sensors;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Looper;

import com.galvovik.advantage.models.GeoLocation;
import com.galvovik.advantage.sensorcallbacks.SensorCallback;
import com.galvovik.advantage.util.Log;

/**
 * Manages GeoLocation callbacks and updates based on given callback frequency and accuracy.
 * Stops delivering GeoLocation coordinates after the requested number of updates has been reached.
 */
public class GeoLocationListener implements LocationListener {

    private SensorCallback callback;

    private LocationManager locationManager;

    private String provider;

    private int frequency;

    /**
     * Counts the fixes still to deliver. It stays at 1 when frequency is not positive, so only one
     * fix is delivered. start does not reset it, so starting again after it reaches zero delivers
     * nothing.
     */
    private int remainingUpdates = 1;

    @SuppressLint("InlinedApi")
    public GeoLocationListener(Context context, SensorCallback callback, int frequency, boolean highAccuracy, int updates) {
        this.callback = callback;
        this.frequency = frequency;

        if (frequency > 0) {
            // Integer division: updates 10 and frequency 3 give 3 fixes. If updates is smaller
            // than frequency the result is 0, so the first fix is dropped and stop is called.
            remainingUpdates = updates / frequency;
        }

        if (context == null) {
            throw new NullPointerException("The Context cannot be null.");
        }

        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        final Criteria criteria = new Criteria();

        // Without highAccuracy the Criteria set no accuracy requirement, so getBestProvider may
        // choose a coarser provider.
        if (highAccuracy) {
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
        }

        if (locationManager != null) {
            // Passing false allows a disabled provider to be chosen; start then reports code 115
            // instead of requesting updates. A null provider makes isProviderEnabled throw, which
            // is reported as code 112.
            provider = locationManager.getBestProvider(criteria, false);
        } else {
            throw new NullPointerException("The location manager cannot be null.");
        }
    }

    @SuppressLint("MissingPermission")
    public void start() {
        stop();
        // frequency is the minimum time between updates in milliseconds. A minimum distance of 0
        // means the device does not have to move for an update to arrive.
        long freq = frequency;
        float minDistance = 0;
        try {
            if (!locationManager.isProviderEnabled(provider)) {
                if (callback != null) {
                    callback.onError("Could not start GPS listener. It seems to be disabled!", 115);
                }
                Log.i("GPS seems to be disabled.");
                return;
            }

            // Callbacks run on the main looper, so onLocationChanged and the counter are only
            // touched on the main thread, whichever thread called start.
            locationManager.requestLocationUpdates(provider, freq, minDistance, this, Looper.getMainLooper());

            Log.i("location listener started for provider " + provider + " with frequency of " + freq);
        } catch (Exception e) {

            if (callback != null) {
                callback.onError("Cannot request location updates.", 112);
            }
            Log.e("GeoLocationListener.start(): Cannot request location updates.");
        }
    }

    /**
     * start calls this first, so each start begins from a cleared registration.
     */
    public void stop() {
        try {
            locationManager.removeUpdates(this);
            if (provider != null) {
                Log.i("location listener stopped for provider " + provider);
            }
        } catch (Exception e) {
            Log.e("GeoLocationListener.start(): Cannot remove location updates.");
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // With frequency 0, updates are removed on the first fix, but that fix is still delivered
        // below because the counter starts at 1.
        if (frequency == 0) {
            stop();
        }

        // Each delivered fix decrements the counter. Once it reaches zero, the updates are removed
        // and further fixes are dropped.
        if (remainingUpdates > 0 && callback != null) {
            callback.onData(new GeoLocation(location));

            remainingUpdates--;
        }
        if (remainingUpdates <= 0) {
            stop();
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        if (callback != null) {
            callback.onError("onProviderDisabled: provider=" + provider, 114);
        }
    }

    @Override
    public void onProviderEnabled(String provider) {}

    /**
     * Only OUT_OF_SERVICE is reported, as code 116; any other status change is ignored.
     */
    public void onStatusChanged(String provider, int status, Bundle extras) {
        if (status == LocationProvider.OUT_OF_SERVICE) {
            if (callback != null) {
                callback.onError("GPS is out of service. provider=" + provider, 116);
            }
        }
    }
}
