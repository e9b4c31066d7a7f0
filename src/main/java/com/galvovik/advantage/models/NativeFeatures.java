/*
 * Holds eighteen Boolean flags, one per device capability from SMS and telephone through sensors
 * to AR. Each starts false and carries a @Label name with the same text as the field.
 */
package com.galvovik.advantage.models;

import com.galvovik.advantage.annotations.Label;

//This model is used to keep track of what features exist on the current device
public class NativeFeatures {

    /**
     * Boxed Booleans, so a caller can set one to null; the defaults are false, not null.
     */
    @Label(name = "supportsSMS")
    public Boolean supportsSMS = false;
    @Label(name = "supportsTel")
    public Boolean supportsTel = false;
    @Label(name = "supportsCalendar")
    public Boolean supportsCalendar = false;
    @Label(name = "supportsStorePicture")
    public Boolean supportsStorePicture = false;
    @Label(name = "supportsInlineVideo")
    public Boolean supportsInlineVideo = false;
    @Label(name = "supportsLocation")
    public Boolean supportsLocation = false;
    @Label(name = "supportsRotation")
    public Boolean supportsRotation = false;
    @Label(name = "supportsCompass")
    public Boolean supportsCompass = false;
    @Label(name = "supportsAccelerometer")
    public Boolean supportsAccelerometer = false;
    @Label(name = "supportsGyroscope")
    public Boolean supportsGyroscope = false;
    @Label(name = "supportsLight")
    public Boolean supportsLight = false;
    @Label(name = "supportsPressure")
    public Boolean supportsPressure = false;
    @Label(name = "supportsTemperature")
    public Boolean supportsTemperature = false;
    @Label(name = "supportsHumidity")
    public Boolean supportsHumidity = false;
    @Label(name = "supportsPedometer")
    public Boolean supportsPedometer = false;
    @Label(name = "supportsProximity")
    public Boolean supportsProximity = false;
    @Label(name = "supportsContact")
    public Boolean supportsContact = false;
    @Label(name = "supportsAR")
    public Boolean supportsAR = false;

}
