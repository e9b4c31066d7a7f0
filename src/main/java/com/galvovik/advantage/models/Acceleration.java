/*
 * Sensor reading model: one x, y, z triple goes into both the sphere and the axis Axis objects,
 * next to a watchID, each field under a @Label name.
 */
package com.galvovik.advantage.models;

import com.galvovik.advantage.annotations.Label;

//This is a model class for sensors
public class Acceleration {
    /**
     * These initial Axis objects are replaced straight away by the constructor.
     */
    @Label(name = "sphere")
    public Axis sphere = new Axis();
    @Label(name = "axis")
    public Axis axis = new Axis();

    @Label(name = "watchID")
    public int watchID;

    public Acceleration(float x, float y, float z, int watchID) {
        this.sphere = new Axis(x, y, z);
        this.axis = new Axis(x, y, z);
        this.watchID = watchID;
    }
}
