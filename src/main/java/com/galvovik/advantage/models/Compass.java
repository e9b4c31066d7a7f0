/*
 * Carries one compass reading: a float heading, a direction string, an int trueHeading, an
 * accuracy flag and a watchID. All five are set once by the constructor and read through getters,
 * though the fields are also public and labelled.
 */
package com.galvovik.advantage.models;

import com.galvovik.advantage.annotations.Label;

public class Compass {
    @Label(name = "heading")
    public float heading;

    @Label(name = "direction")
    public String direction;

    /**
     * An int, unlike the float heading, so any fraction is lost before it gets here.
     */
    @Label(name = "trueHeading")
    public int trueHeading;

    @Label(name = "headingAccuracy")
    public boolean headingAccuracy;

    @Label(name = "watchID")
    public int watchID;

    /**
     * direction is stored as given, null included.
     */
    public Compass(float heading, String direction, int trueHeading, boolean headingAccuracy, int watchID) {
        this.heading = heading;
        this.direction = direction;
        this.trueHeading = trueHeading;
        this.headingAccuracy = headingAccuracy;
        this.watchID = watchID;
    }


    public float getHeading() {
        return heading;
    }

    public String getDirection() {
        return direction;
    }

    public int getTrueHeading() {
        return trueHeading;
    }

    public boolean getHeadingAccuracy() {
        return headingAccuracy;
    }

    public int getWatchID() {
        return watchID;
    }

}
