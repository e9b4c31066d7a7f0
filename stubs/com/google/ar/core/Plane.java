// Stand-in for ARCore (an AR device service no registry serves): only the members this project
// calls. It keeps what it is given; no camera, no tracking.
package com.google.ar.core;

public class Plane {

    private final TrackingState trackingState;

    public Plane(TrackingState trackingState) {
        this.trackingState = trackingState;
    }

    public TrackingState getTrackingState() {
        return trackingState;
    }
}
