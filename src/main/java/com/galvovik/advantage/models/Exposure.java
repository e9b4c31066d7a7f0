/*
 * Describes how much of a view is shown: a viewport Size, an exposed percentage, and a visible
 * rectangle that may hold one occlusion rectangle. The nested rectangle types are plain value
 * holders, and every field carries a @Label name.
 */
package com.galvovik.advantage.models;

import com.galvovik.advantage.annotations.Label;

public class Exposure {

    @Label(name = "viewport")
    public Size viewport;

    @Label(name = "exposedPercentage")
    public float exposedPercentage = 0.0f;

    @Label(name = "visibleRectangle")
    public VisibleRectangle visibleRectangle;

    /**
     * Leaves viewport and visibleRectangle null and the percentage at 0.0.
     */
    public Exposure() {
    }

    /**
     * The int percentage widens into the float field, so 50 is stored as 50.0.
     */
    public Exposure(int exposedPercentage, Size viewport, VisibleRectangle visibleRectangle) {
        this.viewport = viewport;
        this.exposedPercentage = exposedPercentage;
        this.visibleRectangle = visibleRectangle;
    }

    /**
     * Protected and static, so it can be built only inside this package or by subclasses of
     * Exposure; it holds x, y, width, height and an optional occlusion rectangle.
     */
    protected static class VisibleRectangle {

        @Label(name = "x")
        public int x;

        @Label(name = "y")
        public int y;

        @Label(name = "width")
        public int width;

        @Label(name = "height")
        public int height;

        @Label(name = "occlusionRectangle")
        public OcclusionRectangle occlusionRectangle;

        public VisibleRectangle(int x, int y, int width, int height, OcclusionRectangle occlusionRectangle) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.occlusionRectangle = occlusionRectangle;
        }

    }

    /**
     * Same four-int layout as VisibleRectangle, but with no nested rectangle.
     */
    protected static class OcclusionRectangle {

        @Label(name = "x")
        public int x;

        @Label(name = "y")
        public int y;

        @Label(name = "width")
        public int width;

        @Label(name = "height")
        public int height;

        public OcclusionRectangle(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

    }


}
