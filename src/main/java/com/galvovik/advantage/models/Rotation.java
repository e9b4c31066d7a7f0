/*
 * Wraps a single integer rotation value under the label name rotation.
 */
package com.galvovik.advantage.models;

import com.galvovik.advantage.annotations.Label;

public class Rotation {
    @Label(name = "rotation")
    public int rotation;

    public Rotation(int rotation) {
        this.rotation = rotation;
    }
}
