// Stand-in for ARCore (an AR device service no registry serves): only the members this project
// calls. It keeps what it is given; no camera, no tracking.
package com.google.ar.core;

public enum TrackingState {
    TRACKING, PAUSED, STOPPED
}
