/*
 * Carries a pressure reading and its watch identifier; the constructor copies the reading into
 * both pressure and value, so the two labelled fields start out identical.
 */
package com.galvovik.advantage.models;

import com.galvovik.advantage.annotations.Label;

public class Pressure {
    @Label(name = "pressure")
    public float pressure;

    @Label(name = "value")
    public float value;

    @Label(name = "watchID")
    public int watchID;

    public Pressure(float pressure, int watchID) {
        this.pressure = pressure;
        this.value = pressure;
        this.watchID = watchID;
    }

    public float getPressure() {
        return pressure;
    }

    public int getWatchID() {
        return watchID;
    }
}
