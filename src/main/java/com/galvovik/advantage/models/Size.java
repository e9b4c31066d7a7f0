/*
 * Holds an integer width and height, both @Label-tagged; the no-argument constructor gives 0 by 0,
 * and no unit is stored.
 */
package com.galvovik.advantage.models;

import com.galvovik.advantage.annotations.Label;

public class Size {

    @Label(name = "width")
    public int width;

    @Label(name = "height")
    public int height;

    public Size() {
    }

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
