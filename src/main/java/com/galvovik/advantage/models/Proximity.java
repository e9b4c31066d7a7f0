/*
 * Carries one distance reading together with the watch identifier it belongs to, exposed both as
 * labelled public fields and through getters.
 */
package com.galvovik.advantage.models;

import com.galvovik.advantage.annotations.Label;

public class Proximity {
    @Label(name = "distance")
    public float distance;

    @Label(name = "watchID")
    public int watchID;

    public Proximity(float distance, int watchID) {
        this.distance = distance;
        this.watchID = watchID;
    }

    public float getDistance() {
        return distance;
    }

    public int getWatchID() {
        return watchID;
    }
}
