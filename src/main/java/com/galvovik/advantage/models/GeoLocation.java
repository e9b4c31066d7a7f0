/*
 * Takes a one-time snapshot of an android.location.Location into primitive fields, so later
 * changes to that Location never reach this object; each field carries a @Label with its own name.
 */
package com.galvovik.advantage.models;

import android.location.Location;

import com.galvovik.advantage.annotations.Label;

//This is a model class for a location fix, with the W3C Geolocation names
public class GeoLocation {

    @Label(name = "latitude")
    public double latitude;

    @Label(name = "longitude")
    public double longitude;

    @Label(name = "accuracy")
    public float accuracy;

    @Label(name = "altitude")
    public double altitude;

    @Label(name = "heading")
    public float heading;

    @Label(name = "speed")
    public float speed;

    @Label(name = "timestamp")
    public long timestamp;

    /**
     * l must not be null, because its getters are called directly.
     */
    public GeoLocation(Location l) {
        this.latitude = l.getLatitude();
        this.longitude = l.getLongitude();
        this.accuracy = l.getAccuracy();
        this.altitude = l.getAltitude();
        // heading is the one field whose source getter has another name: it is taken from
        // getBearing.
        this.heading = l.getBearing();
        this.speed = l.getSpeed();
        // Location.getTime gives milliseconds since the epoch in UTC.
        this.timestamp = l.getTime();
    }
}
