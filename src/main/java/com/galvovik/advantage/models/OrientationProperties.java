/*
 * Holds whether the orientation may change and which orientation is forced, defaulting to allowed
 * and NONE, and renders both as a brace-wrapped key=value string.
 */
package com.galvovik.advantage.models;

import androidx.annotation.NonNull;

import com.galvovik.advantage.util.Enum;

import java.util.Locale;

public class OrientationProperties {
    public boolean allowOrientationChange = true;
    public Enum.ForceOrientationProperties forceOrientation = Enum.ForceOrientationProperties.NONE;

    public OrientationProperties() {
    }

    public OrientationProperties(boolean allowOrientationChange, Enum.ForceOrientationProperties forceOrientation) {
        this.allowOrientationChange = allowOrientationChange;
        this.forceOrientation = forceOrientation;
    }

    /**
     * Produces, for example, {allowOrientationChange=true,forceOrientation=none}; the enum name is
     * lowercased with an English locale so the text stays the same whatever the device locale, and
     * a null forceOrientation throws here.
     */
    @NonNull
    @Override
    public String toString() {
        return "{" +
                "allowOrientationChange" + "=" + allowOrientationChange + "," +
                "forceOrientation" + "=" + forceOrientation.name().toLowerCase(Locale.ENGLISH) +
                "}";
    }
}
