/*
 * Holds the requested width, height and offset for a resize, where the custom close control sits,
 * whether the result may extend offscreen, and the size of the web view. Defaults are zero size
 * and offset, TOP_RIGHT and offscreen allowed; isEqual compares two instances field by field.
 */
package com.galvovik.advantage.models;

import com.galvovik.advantage.util.Enum;

public class ResizeProperties {
    public int width = 0;
    public int height = 0;
    public int offsetX = 0;
    public int offsetY = 0;
    public Enum.ResizeCustomClosePosition customClosePosition = Enum.ResizeCustomClosePosition.TOP_RIGHT;
    public boolean allowOffscreen = true;
    public Size webViewSize = new Size();

    public ResizeProperties() {
    }

    public ResizeProperties(int width, int height, int offsetX, int offsetY, Enum.ResizeCustomClosePosition customClosePosition, boolean allowOffscreen, Size webViewSize) {
        this.width = width;
        this.height = height;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.customClosePosition = customClosePosition;
        this.allowOffscreen = allowOffscreen;
        this.webViewSize = webViewSize;
    }

    /**
     * Compares the offscreen flag, height, width, both offsets and the close position; webViewSize
     * is not compared, so instances that differ only there count as equal, and a null other throws
     * inside the try and yields false.
     */
    public boolean isEqual(ResizeProperties other) {
        try {
            if (other.allowOffscreen != allowOffscreen) {
                return false;
            }
            if (other.height != height) {
                return false;
            }
            if (other.width != width) {
                return false;
            }
            if (other.offsetX != offsetX) {
                return false;
            }
            if (other.offsetY != offsetY)
                return false;
            return other.customClosePosition == customClosePosition;
        } catch (Exception ignored) {
        }
        return false;
    }

}
