/*
 * Holds three float coordinates, each tagged with a @Label of its own field name; the no-argument
 * constructor leaves all three at 0.
 */
package com.galvovik.advantage.models;

import com.galvovik.advantage.annotations.Label;

public class Axis {

    @Label(name = "x")
    public float x;

    @Label(name = "y")
    public float y;

    @Label(name = "z")
    public float z;

    public Axis() {
    }

    public Axis(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
