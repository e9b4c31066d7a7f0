/*
 * Describes a rectangle by its left and top offset, its current width and height, and an original
 * width and height, with value equality over all six integers. VisibilityResult compares these
 * through equals and hashCode, and derives an occlusion size from the gap between original and
 * current dimensions.
 */
package com.galvovik.advantage.models;

import com.galvovik.advantage.annotations.Label;
import com.galvovik.advantage.util.Log;

public class Position {
    @Label(name = "left")
    public int left;
    @Label(name = "top")
    public int top;
    @Label(name = "width")
    public int width;
    @Label(name = "height")
    public int height;
    @Label(name = "originalWidth")
    public int originalWidth;
    @Label(name = "originalHeight")
    public int originalHeight;

    public Position() {
    }

    public Position(int left, int top, int width, int height, int originalWidth, int originalHeight) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
        this.originalWidth = originalWidth;
        this.originalHeight = originalHeight;
    }

    /**
     * Checks the fields one by one and returns false at the first mismatch, so two positions are
     * equal only when all six integers match; the identity fallback after the catch is reached
     * only if the comparison throws.
     */
    @Override
    public boolean equals(Object object) {
        try {
            if (object == null) {
                return false;
            }

            if (!(object instanceof Position)) {
                return false;
            }

            Position obj = (Position) object;

            if (left != obj.left) {
                return false;
            }
            if (top != obj.top) {
                return false;
            }
            if (width != obj.width) {
                return false;
            }
            if (height != obj.height) {
                return false;
            }
            if (originalHeight != obj.originalHeight) {
                return false;
            }
            return originalWidth == obj.originalWidth;
        } catch (Exception e) {
            Log.w("Could not compare these Position objects!");
        }
        return super.equals(object);
    }

    /**
     * Sums the six integers, so equal positions hash alike, while different rectangles with the
     * same total collide, such as width 10 and height 20 against width 20 and height 10.
     */
    @Override
    public int hashCode() {
        try {
            return top + left + width + height + originalWidth + originalHeight;
        } catch (Exception e) {
            Log.w("Could not create the hash code of this Position object!");
            return super.hashCode();
        }
    }
}
