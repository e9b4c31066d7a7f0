/*
 * Records how visible a view is: visibility and scroll-container flags, visible percentages for
 * the view and its parent, the view's and parent's positions, attachment flags, and the parent
 * size as MaxDimensions. toExposure converts this into an Exposure made of the percentage, a
 * viewport, a visible rectangle and an occlusion size. equals and hashCode compare two results
 * through the percentage, the flags, both positions and the dimensions, relying on Position and
 * MaxDimensions for their own value equality.
 */
package com.galvovik.advantage.models;

import com.galvovik.advantage.annotations.Label;
import com.galvovik.advantage.util.Log;

public class VisibilityResult {
    @Label(name = "maxDimensions")
    public MaxDimensions maxDimensions;

    @Label(name = "relativePosition")
    public Position relativePosition;

    @Label(name = "parentRelativePosition")
    public Position parentRelativePosition;

    @Label(name = "isParentAttached")
    public boolean isParentAttached;

    @Label(name = "isWebviewAttached")
    public boolean isWebviewAttached;

    @Label(name = "visible")
    public Boolean visible;

    @Label(name = "insideScrollview")
    public Boolean insideScrollview;

    @Label(name = "percentage")
    public float percentage = 0;

    @Label(name = "parentPercentage")
    public float parentPercentage = 0;

    public VisibilityResult(Boolean visible, Boolean insideScrollview, float percentage, float parentPercentage, Position relativePosition, Position parentRelativePosition, int parentWidth, int parentHeight, Boolean isParentAttached, Boolean isWebviewAttached) {
        this.visible = visible;
        this.insideScrollview = insideScrollview;
        // A NaN percentage, such as a 0/0 division gives, is dropped so the field keeps its
        // default of 0; parentPercentage is treated the same way below.
        if (!Float.isNaN(percentage)) {
            this.percentage = percentage;
        }
        this.maxDimensions = new MaxDimensions(parentWidth, parentHeight);
        this.relativePosition = relativePosition;
        this.parentRelativePosition = parentRelativePosition;
        // Both attachment flags are unboxed from Boolean here, so passing null for either throws
        // NullPointerException.
        this.isParentAttached = isParentAttached;
        this.isWebviewAttached = isWebviewAttached;
        if (!Float.isNaN(parentPercentage))
            this.parentPercentage = parentPercentage;
    }

    /**
     * The Exposure is created before the try, so if relativePosition is null an object is still
     * returned with the percentage and viewport set but no visible rectangle, after a printed
     * stack trace.
     */
    public Exposure toExposure() {
        Exposure exposure = new Exposure();
        try {
            exposure.exposedPercentage = percentage;
            exposure.viewport = new Size(maxDimensions.maxWidth, maxDimensions.maxHeight);
            // The occlusion size is the part of the original size that is not visible, anchored at
            // the same left and top as the visible rectangle: an original of 300x250 with 300x100
            // visible gives an occlusion 0 wide and 150 high.
            Exposure.OcclusionRectangle occlusionRectangle = new Exposure.OcclusionRectangle(relativePosition.left, relativePosition.top, relativePosition.originalWidth - relativePosition.width, relativePosition.originalHeight - relativePosition.height);
            exposure.visibleRectangle = new Exposure.VisibleRectangle(relativePosition.left, relativePosition.top, relativePosition.width, relativePosition.height, occlusionRectangle);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return exposure;
    }

    @Override
    public boolean equals(Object object) {
        try {
            if (object == null) {
                return false;
            }

            if (!(object instanceof VisibilityResult)) {
                return false;
            }

            VisibilityResult obj = (VisibilityResult) object;
            // Only percentage is compared among the numbers; parentPercentage and the two
            // attachment flags play no part in equality.
            if (obj.percentage != percentage) { return false; }
            // These are Boolean references compared with !=; autoboxed values share the cached
            // Boolean.TRUE and Boolean.FALSE, so for those the check matches whenever the values
            // match.
            if (obj.visible != visible) {
                return false;
            }
            if (obj.insideScrollview != insideScrollview) {
                return false;
            }
            // A null relativePosition in the other object throws and falls through to the identity
            // check after the catch, while a null argument passed in here just makes
            // Position.equals return false.
            if (!obj.relativePosition.equals(relativePosition)) {
                return false;
            }
            if (!obj.parentRelativePosition.equals(parentRelativePosition)) {
                return false;
            }
            return obj.maxDimensions.equals(maxDimensions);
        } catch (Exception e) {
            Log.w("Could not compare these visibility objects!");
        }
        return super.equals(object);
    }

    /**
     * Covers visible, insideScrollview, maxDimensions and relativePosition, all of which equals
     * also checks; if either Boolean is null the call throws and the identity hash is returned
     * instead.
     */
    @Override
    public int hashCode() {
        try {
            return visible.hashCode() + insideScrollview.hashCode() + maxDimensions.hashCode() + relativePosition.hashCode();
        } catch (Exception e) {
            Log.w("Could not create the hash code of this visibility object!");
            return super.hashCode();
        }
    }

    /**
     * Inner class holding the parent's width and height, which toExposure uses as the viewport;
     * being non-static, each instance belongs to an enclosing VisibilityResult.
     */
    public class MaxDimensions {
        @Label(name = "maxWidth")
        public int maxWidth;

        @Label(name = "maxHeight")
        public int maxHeight;

        public MaxDimensions(int maxWidth, int maxHeight) {
            this.maxHeight = maxHeight;
            this.maxWidth = maxWidth;
        }

        /**
         * Two dimensions are equal when both width and height match; the instanceof check accepts
         * any MaxDimensions whatever its enclosing result.
         */
        @Override
        public boolean equals(Object object) {
            try {
                if (object == null) {
                    return false;
                }

                if (!(object instanceof MaxDimensions)) {
                    return false;
                }

                MaxDimensions obj = (MaxDimensions) object;

                if (obj.maxWidth != maxWidth) {
                    return false;
                }
                return obj.maxHeight == maxHeight;
            } catch (Exception e) {
                Log.w("Could not compare these Maximum-Dimension objects!");
            }
            return super.equals(object);
        }

        /**
         * Sums width and height, so 320x480 and 480x320 hash alike while still differing under
         * equals.
         */
        @Override
        public int hashCode() {
            try {
                return maxWidth + maxHeight;
            } catch (Exception e) {
                Log.w("Could not create the hash code of this Maximum-Dimension object!");
                return super.hashCode();
            }
        }
    }
}
