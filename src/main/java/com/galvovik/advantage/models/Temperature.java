/*
 * Carries an integer temperature reading with the watch identifier it belongs to, as labelled
 * public fields and matching getters.
 */
package com.galvovik.advantage.models;

import com.galvovik.advantage.annotations.Label;

public class Temperature {
    @Label(name = "temperature")
    public int temperature;

    @Label(name = "watchID")
    public int watchID;

    public Temperature(int temperature, int watchID) {
        this.temperature = temperature;
        this.watchID = watchID;
    }

    public int getTemperature() {
        return temperature;
    }

    public int getWatchID() {
        return watchID;
    }
}
