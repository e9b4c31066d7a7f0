/*
 * Holds one light value and a watchID, set once by the constructor and read through getters or the
 * public fields.
 */
package com.galvovik.advantage.models;

import com.galvovik.advantage.annotations.Label;

public class Light {

    @Label(name = "light")
    public float light;

    @Label(name = "watchID")
    public int watchID;

    public Light(float light, int watchID) {

        this.light = light;
        this.watchID = watchID;
    }

    public float getLight() {
        return this.light;
    }

    public int getWatchID() {
        return this.watchID;
    }

}
