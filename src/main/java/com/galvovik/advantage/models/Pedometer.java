/*
 * Carries one step reading together with the watch identifier it belongs to, as labelled public
 * fields and matching getters.
 */
package com.galvovik.advantage.models;

import com.galvovik.advantage.annotations.Label;

public class Pedometer {
    @Label(name = "step")
    public float step;

    @Label(name = "watchID")
    public int watchID;

    public Pedometer(float step, int watchID) {
        this.step = step;
        this.watchID = watchID;
    }

    public float getStep() {
        return step;
    }

    public int getWatchID() {
        return watchID;
    }
}
