/*
 * Decides which device features an ad may use by combining a host-set flag per feature group with
 * a runtime check of hardware or granted Android permissions. setPermitted switches flags for the
 * coarse PermittedAndSupportedFeature groups, where one SENSORS flag covers nine sensor Features.
 * isSupported first consults isPermitted and only then queries the Context's PackageManager or
 * permission state. getNativeFeatures calls isSupported once for each Features value to fill a
 * NativeFeatures object. All flags start true, so every feature is allowed until the host turns it
 * off.
 */
package com.galvovik.advantage;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.galvovik.advantage.ar.views.AdvantageArSceneActivity;
import com.galvovik.advantage.models.NativeFeatures;
import com.galvovik.advantage.util.Log;

public class PermittedAndSupportedFeatures {

    /**
     * One flag per PermittedAndSupportedFeature value; sensorsPermitted alone gates all nine
     * sensor Features.
     */
    private boolean smsPermitted;
    private boolean telPermitted;
    private boolean calendarPermitted;
    private boolean storePicturePermitted;
    private boolean inlineVideoPermitted;
    private boolean locationPermitted;
    private boolean rotationPermitted;
    private boolean sensorsPermitted;
    private boolean contactPermitted;

    private Context context;

    PermittedAndSupportedFeatures(Context context) {

        this.smsPermitted = true;
        this.telPermitted = true;
        this.calendarPermitted = true;
        this.storePicturePermitted = true;
        this.inlineVideoPermitted = true;
        this.locationPermitted = true;
        this.rotationPermitted = true;
        this.sensorsPermitted = true;
        this.contactPermitted = true;

        this.context = context;
    }

    /**
     * Maps the fine-grained Features onto the coarse flags; every Features value is listed, so the
     * false default is never what a listed case returns.
     */
    private boolean isPermitted(Features feature) {

        boolean retval = false;

        switch (feature) {
            case SMS:
                retval = smsPermitted;
                break;
            case TEL:
                retval = telPermitted;
                break;
            case CALENDAR:
                retval = calendarPermitted;
                break;
            case STORE_PICTURE:
                retval = storePicturePermitted;
                break;
            case INLINE_VIDEO:
                retval = inlineVideoPermitted;
                break;
            case LOCATION:
                retval = locationPermitted;
                break;
            case ROTATION:
                retval = rotationPermitted;
                break;
            case HUMIDITY:
            case TEMPERATURE:
            case PRESSURE:
            case GYROSCOPE:
            case LIGHT:
            case COMPASS:
            case PEDOMETER:
            case PROXIMITY:
            case ACCELEROMETER:
                retval = sensorsPermitted;
                break;
            case CONTACT:
                retval = contactPermitted;
                break;
            // AR has no host flag, so it is always permitted and only isSupported decides whether
            // it works.
            case AR:
                retval = true;
        }

        return retval;
    }

    /**
     * Example: setPermitted(SENSORS, false) makes isSupported(GYROSCOPE), isSupported(LIGHT) and
     * the other sensor features return false even on a device that has the hardware.
     */
    void setPermitted(PermittedAndSupportedFeature feature, boolean value) {

        switch (feature) {
            case SMS:
                this.smsPermitted = value;
                break;
            case TEL:
                this.telPermitted = value;
                break;
            case CALENDAR:
                this.calendarPermitted = value;
                break;
            case STORE_PICTURE:
                this.storePicturePermitted = value;
                break;
            case INLINE_VIDEO:
                this.inlineVideoPermitted = value;
                break;
            case LOCATION:
                this.locationPermitted = value;
                break;
            case ROTATION:
                this.rotationPermitted = value;
                break;
            case SENSORS:
                this.sensorsPermitted = value;
                break;
            case CONTACT:
                this.contactPermitted = value;
        }
    }

    /**
     * Builds a fresh snapshot on every call, re-running every permission and hardware query rather
     * than caching results.
     */
    protected NativeFeatures getNativeFeatures() {

        NativeFeatures nf = new NativeFeatures();

        nf.supportsAccelerometer = isSupported(Features.ACCELEROMETER);
        nf.supportsCalendar = isSupported(Features.CALENDAR);
        nf.supportsCompass = isSupported(Features.COMPASS);
        nf.supportsContact = isSupported(Features.CONTACT);
        nf.supportsGyroscope = isSupported(Features.GYROSCOPE);
        nf.supportsInlineVideo = isSupported(Features.INLINE_VIDEO);
        nf.supportsLight = isSupported(Features.LIGHT);
        nf.supportsLocation = isSupported(Features.LOCATION);
        nf.supportsPedometer = isSupported(Features.PEDOMETER);
        nf.supportsPressure = isSupported(Features.PRESSURE);
        nf.supportsTemperature = isSupported(Features.TEMPERATURE);
        nf.supportsHumidity = isSupported(Features.HUMIDITY);
        nf.supportsProximity = isSupported(Features.PROXIMITY);
        nf.supportsRotation = isSupported(Features.ROTATION);
        nf.supportsSMS = isSupported(Features.SMS);
        nf.supportsStorePicture = isSupported(Features.STORE_PICTURE);
        nf.supportsTel = isSupported(Features.TEL);
        nf.supportsAR = isSupported(Features.AR);

        return nf;
    }

    /**
     * Some cases return directly, others set retval and break; in each case the assignment is the
     * last step, so a thrown query leaves retval false.
     */
    boolean isSupported(Features feature) {

        // A feature the host turned off is reported unsupported without any system query.
        if (!isPermitted(feature))
            return false;

        boolean retval = false;

        try {

            switch (feature) {
                // Once permitted, SMS, TEL and CALENDAR count as supported with no device or
                // permission check.
                case SMS:
                case TEL:
                case CALENDAR:
                    return true;

                case HUMIDITY:
                    return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_RELATIVE_HUMIDITY);
                case TEMPERATURE:
                    return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_AMBIENT_TEMPERATURE);
                case PRESSURE:
                    return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_BAROMETER);
                case STORE_PICTURE:
                    // Picture storage depends only on WRITE_EXTERNAL_STORAGE being granted.
                    retval = context.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
                    break;
                case GYROSCOPE:
                    return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE);
                case LIGHT:
                    return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_LIGHT);
                case COMPASS:
                    return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS);
                case ACCELEROMETER:
                    return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER);

                case PEDOMETER:
                    return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_STEP_DETECTOR);

                case PROXIMITY:
                    return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_PROXIMITY);

                case ROTATION:
                    // The device must declare both screen orientations; a portrait-only device
                    // gives false.
                    retval = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SCREEN_PORTRAIT) &&
                            context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SCREEN_LANDSCAPE);
                    break;
                case LOCATION:
                    // GPS hardware is required in every branch below, whatever permissions are
                    // granted.
                    boolean isProviderAvailable = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);

                    // Check for permission:
                    boolean permissionGranted = context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                            context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

                    // From API 29 on, background location permission alone also counts.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        // Example: with only background location granted and GPS present, API 30
                        // gives true through the else branch, while API 28 gives false because
                        // background permission is not consulted there.
                        if (permissionGranted) {
                            retval = isProviderAvailable;
                        } else {
                            retval = context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED && isProviderAvailable;
                        }

                    } else {
                        retval = permissionGranted && isProviderAvailable;
                    }

                    break;

                case INLINE_VIDEO:
                    retval = true;
                    break;
                case CONTACT:
                    // Contacts depend on WRITE_CONTACTS being granted; no read permission is
                    // checked.
                    retval = context.checkCallingOrSelfPermission(Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED;
                    break;
                case AR:
                    // AR support is decided by AdvantageArSceneActivity.isArSupported with the
                    // stored context.
                    return AdvantageArSceneActivity.isArSupported(this.context);
            }

        } catch (Exception ex) {
            // The exception is logged and the method returns false, since no case assigns retval
            // before its query can throw.
            Log.e("isFeaturePermitted(): " + ex.getMessage());
        }

        return retval;
    }


    /**
     * Coarse groups the host toggles through setPermitted; SENSORS has no counterpart in Features,
     * and AR has none here.
     */
    public enum PermittedAndSupportedFeature {
        SMS,
        TEL,
        CALENDAR,
        STORE_PICTURE,
        INLINE_VIDEO,
        LOCATION,
        ROTATION,
        SENSORS,
        CONTACT
    }

    /**
     * Fine-grained features queried by isSupported and reported through getNativeFeatures.
     */
    protected enum Features {
        SMS,
        TEL,
        CALENDAR,
        STORE_PICTURE,
        INLINE_VIDEO,
        LOCATION,
        ROTATION,
        COMPASS,
        ACCELEROMETER,
        GYROSCOPE,
        LIGHT,
        PRESSURE,
        TEMPERATURE,
        HUMIDITY,
        PEDOMETER,
        PROXIMITY,
        CONTACT,
        AR
    }

}
