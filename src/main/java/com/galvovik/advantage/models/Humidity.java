/*
 * Holds one humidity value and a watchID, set by the constructor and readable through getters or
 * the public fields.
 */
package com.galvovik.advantage.models;

import com.galvovik.advantage.annotations.Label;

public class Humidity {

    @Label(name = "humidity")
    public float humidity;

    @Label(name = "watchID")
    public int watchID;

    public Humidity(float humidity, int watchID) {
        this.humidity = humidity;
        this.watchID = watchID;
    }

    public float getHumidity() {
        return this.humidity;
    }

    public int getWatchID() {
        return this.watchID;
    }

}
