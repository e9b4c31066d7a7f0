/*
 * Copies latitude, longitude and accuracy from an Android Location and adds lastfix, the whole
 * seconds since that fix was taken; type is never set here and keeps its default of 1.
 */
package com.galvovik.advantage.models;

import android.location.Location;
import android.os.SystemClock;

import com.galvovik.advantage.annotations.Label;

import java.util.concurrent.TimeUnit;

public class MraidGeoLocation {

    @Label(name = "lat")
    public double latitude;

    @Label(name = "lon")
    public double longitude;

    @Label(name = "type")
    public int type = 1;

    @Label(name = "accuracy")
    public float accuracy;

    @Label(name = "lastfix")
    public long lastfix;

    /**
     * l must be non-null. Its values are read once, so later changes to the Location are not seen.
     */
    public MraidGeoLocation(Location l) {
        this.latitude = l.getLatitude();
        this.longitude = l.getLongitude();
        this.accuracy = l.getAccuracy();
        this.lastfix = secondsSinceFix(l);
    }

    //seconds elapsed since the location fix
    private long secondsSinceFix(Location location){

        return TimeUnit.NANOSECONDS.toSeconds(
                SystemClock.elapsedRealtimeNanos() - location
                .getElapsedRealtimeNanos());
    }

    public double getLatitude() {
        return this.latitude;
    }

    public double getLongitude() {
        return this.longitude;
    }

    public double getType() {
        return this.type;
    }

    public float getAccuracy() {
        return this.accuracy;
    }

    public long getLastfix() {
        return this.lastfix;
    }


}
