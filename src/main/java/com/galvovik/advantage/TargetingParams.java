/*
 * Gathers key/value strings describing the device and its surroundings into itself, since it is a
 * HashMap, and hands the filled map to a Callback. collect starts the work: without postTargeting
 * it adds only device parameters and completes at once; with postTargeting it starts a 1500 ms
 * timer and the host's temperature sensor. Whichever answers first (sensor data, sensor error or
 * timer) goes through handleTemperature, which completes with the full set including telephony,
 * locale, audio, battery and location values. The callback field doubles as the pending marker:
 * complete clears it, so later answers are ignored. Failures in a group are logged and keep the
 * keys already added.
 */
package com.galvovik.advantage;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.Surface;

import com.galvovik.advantage.models.AudioInfo;
import com.galvovik.advantage.models.BatteryStatus;
import com.galvovik.advantage.models.Temperature;
import com.galvovik.advantage.sensorcallbacks.SensorCallback;
import com.galvovik.advantage.util.Log;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements SensorCallback so it can be registered directly as the temperature sensor's listener.
 */
class TargetingParams extends HashMap<String, String> implements SensorCallback {

    private AdvantageCore host;
    private Timer timer;
    private TimerTask timerTask;
    /**
     * Non-null only while a collection is pending; handleTemperature uses it to reject late
     * answers.
     */
    private Callback callback = null;
    /**
     * Stays null on timeout or sensor error, in which case ADTempValue is left out.
     */
    private Temperature temperature;

    protected interface Callback {
        void onComplete(TargetingParams params);
    }

    TargetingParams(AdvantageCore host) {

        this.host = host;

    }

    /**
     * collect passes false for a device-only set; handleTemperature passes true so targeting
     * values are added too.
     */
    private void complete(boolean complete) {

        // First the device's params:
        addDeviceParams();

        if (complete) {
            addTargetingParams();
        }

        if (this.callback != null) {
            this.callback.onComplete(this);
        }

        //So that it won't be called twice.
        this.callback = null;
    }

    /**
     * All puts share one try, so an exception skips the remaining keys but keeps those already
     * put.
     */
    private void addDeviceParams() {

        try {


            put("ADvantageSDK", Boolean.toString(true));
            put("ADvantageVersion", AdvantageHelper.formatVersion("%02d%02d%02d%02d"));
            put("ADDate", new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date()));
            put("ADMinute", String.valueOf(Calendar.getInstance().get(Calendar.MINUTE)));
            put("ADosversion", String.valueOf(android.os.Build.VERSION.SDK_INT));
            put("ADos", "Android");

            if (this.host != null && this.host.getHelper() != null) {

                PermittedAndSupportedFeatures features = this.host.getHelper().getPermissions();

                put("ADorientation",
                        this.host.getHelper() != null ? toOrientationName(this.host.getHelper().getRotation()) :
                                "unknown");

                put("ADNetwork", this.host.getHelper() != null ? DeviceInfoKt.getConnectionType(this.host.getHelper()) :
                        "unknown");

                // The Google advertising ID is preferred, the Huawei one is the fallback, and
                // "unknown" is used when neither is available.
                put("ADvertisementID", this.host.getGoogleAdvertisingInfo() == null ?
                        (this.host.getHuaweiAdvertisingInfo() == null ? "unknown" :
                                this.host.getHuaweiAdvertisingInfo().getId()) :
                        this.host.getGoogleAdvertisingInfo().getId());

                // ADTracking is the inverse of the limit-ad-tracking flag; example: Google info
                // with limit enabled gives "false", and no info at all also gives "false".
                put("ADTracking", this.host.getGoogleAdvertisingInfo() == null ?
                        (this.host.getHuaweiAdvertisingInfo() == null ? Boolean.toString(false) :
                                Boolean.toString(!this.host.getHuaweiAdvertisingInfo().isLimitAdTrackingEnabled()))
                        : Boolean.toString(!this.host.getGoogleAdvertisingInfo().isLimitAdTrackingEnabled()));

                put("ADDensityDpi", this.host.getHelper() != null ? this.host.getHelper().getDensityName() :
                        "unknown");

                // The diagonal is formatted to one decimal in the default locale, so 5.47 becomes
                // "5.5", or "5,5" where a comma is the decimal separator.
                put("ADDeviceSize", this.host.getHelper() != null ?
                        new DecimalFormat("0.0").format(this.host.getHelper().getScreenDiagonalInches(this.host.getActivity())) :
                        "unknown");

                put("ADDeviceModel", this.host.getHelper() != null ? this.host.getHelper().getModel() :
                        "unknown");

                put("ADmanufacturer", this.host.getHelper() != null ? this.host.getHelper().getManufacturer() :
                        "unknown");

                // These go through isSupported, so "false" covers both missing hardware and a
                // feature the host disabled.
                put("ADGPS", String.valueOf(features.isSupported(PermittedAndSupportedFeatures.Features.LOCATION)));
                put("ADAccelerometer", String.valueOf(features.isSupported(PermittedAndSupportedFeatures.Features.ACCELEROMETER)));
                put("ADGyroscope", String.valueOf(features.isSupported(PermittedAndSupportedFeatures.Features.GYROSCOPE)));
                put("ADPedometer", String.valueOf(features.isSupported(PermittedAndSupportedFeatures.Features.PEDOMETER)));
                put("ADCompass", String.valueOf(features.isSupported(PermittedAndSupportedFeatures.Features.COMPASS)));
                put("ADLight", String.valueOf(features.isSupported(PermittedAndSupportedFeatures.Features.LIGHT)));
                put("ADPressure", String.valueOf(features.isSupported(PermittedAndSupportedFeatures.Features.PRESSURE)));
                put("ADProximity", String.valueOf(features.isSupported(PermittedAndSupportedFeatures.Features.PROXIMITY)));
                put("ADTemp", String.valueOf(features.isSupported(PermittedAndSupportedFeatures.Features.TEMPERATURE)));
                put("ADHumidity", String.valueOf(features.isSupported(PermittedAndSupportedFeatures.Features.HUMIDITY)));


            }
        } catch (Exception ex) {
            Log.w("Could not fetch some of the non-sensitive targeting parameter(s). " + ex.getMessage());
        }
    }

    private void addTargetingParams() {

        // Telephony runs in its own try, so its failure does not skip the keys below.
        addTelephonyParams();

        try {

            put("ADcountry", Locale.getDefault().getCountry());

            if (this.getTemperature() != null) {
                // Only written when the sensor delivered a reading before completion.
                put("ADTempValue", this.getTemperature().getTemperature() + "");
            }

            put("ADLanguageShortCode", Locale.getDefault().getLanguage());
            put("ADLanguageFullCode", Locale.getDefault().toString());

            if (this.host != null) {
                AudioInfo audioInfo = AdvantageHelper.getAudioInfo(this.host.getContext());
                put("ADvolume", String.valueOf(audioInfo.getVolume()));
                put("ADheadphone", String.valueOf(audioInfo.isHeadphone()));
                put("ADnfc", String.valueOf(AdvantageHelper.isNfcEnabled(this.host.getContext())));
                put("ADbluetooth", String.valueOf(AdvantageHelper.isBluetoothEnabled(this.host.getContext())));

                if (this.host.getHelper() != null) {

                    BatteryStatus batteryStatus = this.host.getHelper().getBatteryStatus();
                    put("ADBatteryLevel", batteryStatus.getBatteryLevel() + "");
                    put("ADBatteryState", batteryStatus.getBatteryState() + "");

                    Location loc = this.host.getHelper().getLastKnownLocation();
                    // Empty strings keep both keys present when no last known location exists.
                    put("ADlat", loc != null ? String.valueOf(loc.getLatitude()) : "");
                    put("ADlng", loc != null ? String.valueOf(loc.getLongitude()) : "");

                }
            }

        } catch (Exception ex) {
            Log.e("Could not fetch some of the targeting parameter(s). " + ex.getMessage());
        }
    }

    @SuppressLint("MissingPermission")
    private void addTelephonyParams() {

        try {

            // Without READ_PHONE_STATE granted, no telephony keys are added at all.
            if (this.host.getContext().checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                return;
            }

            TelephonyManager tm = (TelephonyManager) this.host.getContext().getSystemService(Context.TELEPHONY_SERVICE);

            if (tm != null) {

                put("networkoperatorname", tm.getNetworkOperatorName());
                // From API 24 the data network type is used, before that getNetworkType; either
                // way the numeric code is stored as text.
                put("networktype", Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                        String.valueOf(tm.getDataNetworkType()) : String.valueOf(tm.getNetworkType()));
                put("simcountryiso", tm.getSimCountryIso());
                put("simoperator", tm.getSimOperator());
                put("simoperatorname", tm.getSimOperatorName());
                // Roaming is written as "yes" or "no", unlike the "true"/"false" strings used for
                // other flags.
                put("isroaming", tm.isNetworkRoaming() ? "yes" : "no");
                put("networkoperator", tm.getNetworkOperator());

            }
        } catch (Exception ex) {
            Log.e("Could not fetch any Telephony parameters!");
        }
    }

    private String toOrientationName(int rotation) {
        // The rotation is a Surface.ROTATION_* code: 0 and 180 degrees give "portrait", 90 and 270
        // give "landscape".
        return (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) ? "portrait" : "landscape";
    }

    private Temperature getTemperature() {
        return this.temperature;
    }

    /**
     * synchronized so the Timer's thread and a sensor callback cannot both pass the callback check
     * before complete clears it.
     */
    private synchronized void handleTemperature(Temperature temperature) {

        // The sensor and the timer can both answer; only the first completes.
        if (this.callback == null)
            return;

        try {
            // Both answer sources are stopped first; if that throws, the error is logged and
            // finally still completes, possibly with no temperature stored.
            this.cancelTimer();

            if (this.host != null)
                this.host.getHelper().stopTemperatureSensor();

            this.temperature = temperature;

        } catch (Exception ex) {
            Log.e("An internal error occurred during fetching the temperature sensor value.");
        } finally {
            this.complete(true);
        }
    }

    private void startTimer() {

        // A new Timer is created per collection and fires once after 1500 ms.
        this.timer = new Timer();
        this.createTimerTask();
        this.timer.schedule(this.timerTask, 1500);
    }

    private void cancelTimer() {

        if (this.timer != null) {
            this.timer.cancel();
            this.timer.purge();
            this.timer = null;
        }
    }

    private void createTimerTask() {

        // Completes without a temperature value if the sensor does not answer in time.
        this.timerTask = new TimerTask() {
            @Override
            public void run() {
                // cancelTimer sets timer to null, so a task that runs after cancellation does
                // nothing.
                if (timer != null) {
                    handleTemperature(null);
                }
            }
        };
    }

    /**
     * Returns false, doing nothing, when callback or host is null; true means collection started,
     * and with postTargeting false the callback has already run before this returns.
     */
    boolean collect(Callback callback, boolean postTargeting) {

        if (callback != null && host != null) {

            this.callback = callback;

            if (postTargeting) {

                // The timer starts before the sensor so that a sensor answering at once inside
                // startTemperatureSensor finds a timer to cancel.
                this.startTimer();
                host.getHelper().startTemperatureSensor(this);
            } else {

                this.complete(false);
            }
        } else {
            return false;
        }

        return true;
    }

    @Override
    public void onData(Object data) {
        // Data of any other type is ignored, and the pending collection keeps waiting for the
        // timer.
        if (data instanceof Temperature) {
            handleTemperature((Temperature) data);
        }
    }

    @Override
    public void onError(String message, int source) {
        // A sensor error is handled like a timeout: the collection completes without a
        // temperature, and message and source are not used.
        handleTemperature(null);
    }
}
