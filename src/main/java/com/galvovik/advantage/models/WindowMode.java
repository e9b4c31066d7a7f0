/*
 * Parses a window-mode configuration from a JSON string into a position text, width, height, scale
 * and close-button flag, each with a default when its key is absent. The constructor passes every
 * value through the matching setter, and the getters and setters only read and write the public
 * fields. The class is Serializable, so an instance can be written out and read back whole.
 */
package com.galvovik.advantage.models;

import com.galvovik.advantage.annotations.Label;
import com.galvovik.advantage.util.Enum.WindowModePosition;
import com.galvovik.advantage.util.Log;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class WindowMode implements Serializable {
    @Label(name = "position")
    public String position;

    @Label(name = "width")
    public int width;

    @Label(name = "height")
    public int height;

    @Label(name = "scale")
    public int scale;

    @Label(name = "enableCloseButton")
    public boolean enableCloseButton;

    /**
     * Unparseable JSON only logs and prints the stack trace, leaving position null, width, height
     * and scale 0 and the flag false rather than the defaults below.
     */
    public WindowMode(String jsonData) {
        try {
            JSONObject jsonObject = new JSONObject(jsonData);
            // An absent position falls back to the toString text of
            // WindowModePosition.BOTTOM_RIGHT.
            setPosition(jsonObject.optString("position", WindowModePosition.BOTTOM_RIGHT.toString()));
            setWidth(jsonObject.optInt("width", 0));
            setHeight(jsonObject.optInt("height", 0));
            // Scale defaults to 100, while width and height default to 0.
            setScale(jsonObject.optInt("scale", 100));
            setEnableCloseButton(jsonObject.optBoolean("enableCloseButton", false));
        } catch (JSONException jsonException) {
            Log.e("WindowMode: Invalid json object");
            jsonException.printStackTrace();
        }
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public boolean isEnableCloseButton() {
        return enableCloseButton;
    }

    public void setEnableCloseButton(boolean enableCloseButton) {
        this.enableCloseButton = enableCloseButton;
    }
}
