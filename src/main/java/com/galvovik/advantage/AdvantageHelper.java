/*
 * Collects the device-facing helpers behind a hosting web view. They split command URLs and query
 * or property strings into parts, fill server URL templates with random and consent values, and
 * read device state such as volume, headset, NFC, Bluetooth, battery, rotation, density and screen
 * size. They also launch system screens for contacts, calendar, maps, store and SMS, and download
 * pictures to the gallery. Instance methods share one Context and the
 * PermittedAndSupportedFeatures object built from it, and every sensor or privileged action asks
 * that object first. Each sensor type keeps at most one live listener in its field: start stops
 * any previous one and stop clears the field, so repeated or out-of-order start/stop calls stay
 * consistent.
 */
package com.galvovik.advantage;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.galvovik.advantage.annotations.Label;
import com.galvovik.advantage.dataprotectionrights.DataProtectionRight;
import com.galvovik.advantage.dataprotectionrights.GeneralDataProtectionRight;
import com.galvovik.advantage.models.AudioInfo;
import com.galvovik.advantage.models.BatteryStatus;
import com.galvovik.advantage.models.CalendarEvent;
import com.galvovik.advantage.models.Size;
import com.galvovik.advantage.sensorcallbacks.SensorCallback;
import com.galvovik.advantage.sensors.AccelerationListener;
import com.galvovik.advantage.sensors.CompassListener;
import com.galvovik.advantage.sensors.GeoLocationListener;
import com.galvovik.advantage.sensors.GyroListener;
import com.galvovik.advantage.sensors.HumiditySensorListener;
import com.galvovik.advantage.sensors.LightSensorListener;
import com.galvovik.advantage.sensors.PressureSensorListener;
import com.galvovik.advantage.sensors.ProximitySensorListener;
import com.galvovik.advantage.sensors.StepCounterListener;
import com.galvovik.advantage.sensors.TemperatureSensorListener;
import com.galvovik.advantage.util.Enum;
import com.galvovik.advantage.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import lombok.SneakyThrows;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"ConstantConditions"})
public class AdvantageHelper {

    // region Variables
    Context context;

    /**
     * permission and feature helper for the native framework
     */
    PermittedAndSupportedFeatures permissions;

    // Each field holds the one running listener for its sensor, or null when that sensor is
    // stopped; the start methods replace it and the stop methods stop and clear it.
    private GeoLocationListener geoLocationListener = null;
    private CompassListener compassListener = null;
    private AccelerationListener accelerationListener = null;
    private GyroListener gyroListener = null;
    private LightSensorListener lightSensorListener = null;
    private PressureSensorListener pressureSensorListener = null;
    private StepCounterListener stepCounterListener = null;
    private ProximitySensorListener proximitySensorListener = null;
    private TemperatureSensorListener temperatureSensorListener = null;
    private HumiditySensorListener humiditySensorListener = null;
    // endregion

    // region Constructor
    /**
     * helper constructor
     *
     * @param context the context
     */
    AdvantageHelper(Context context) {
        this.context = context;
        // The feature/permission helper is built once from the same context and is consulted by
        // every sensor start and privileged action below.
        this.permissions = new PermittedAndSupportedFeatures(context);
    }

    // endregion

    // region Properties
    PermittedAndSupportedFeatures getPermissions() {
        return this.permissions;
    }

    // Returns a fixed literal; nothing here derives the value from the actual build.
    String getBuildDate() {
        return "2021-3-17";
    }
    // endregion

    // region Methods
    static String formatVersion(String format) {
        // Fills the pattern with four fixed integers. A null or empty pattern falls back to four
        // dot-separated %d slots, and a pattern with fewer slots ignores the extra arguments, so
        // "%d.%d" prints only the first two.
        try {
            if (TextUtils.isEmpty(format))
                format = "%d.%d.%d.%d";

            return String.format(format, 2, 6, 3, 0);
        } catch (Exception e) {
            // A pattern whose conversions reject integers, such as "%f", throws
            // IllegalFormatConversionException and lands here, returning the wildcard string
            // instead.
            Log.w("Could not format the version number!");
            return "2.+";
        }
    }

    static JSONObject parseJson(String strJson) {
        JSONObject result = null;

        try {
            // Malformed or null input is logged and gives null rather than an exception, so
            // callers must null-check the result.
            result = new JSONObject(strJson);
        } catch (JSONException e) {
            Log.e("parseJSON(): JSONException=" + e.getMessage());
        } catch (Exception e) {
            Log.e("parseJSON(): Exception=" + e.getMessage());
        }

        return result;
    }

    static String getProtocol(String strUrl) {
        String result = null;

        try {
            result = strUrl.substring(0, strUrl.indexOf("://"));
        } catch (Exception e) {
            Log.w("getProtocol(): invalid protocol. Exception= " + e.getMessage());
        }

        return result;
    }

    static String getCommand(String strUrl) {
        String result = null;

        try {
            int idxStartOfParameters = strUrl.contains("?") ? strUrl.indexOf("?") : strUrl.length();

            // Only URLs with a non-empty scheme yield a command; "://close" and strings without a
            // scheme return null.
            if (!TextUtils.isEmpty(getProtocol(strUrl)))
                result = strUrl.substring(strUrl.indexOf("://") + 3, idxStartOfParameters);
        } catch (Exception e) {
            Log.e("getCommand(): invalid command. Exception=" + e.getMessage());
        }

        return result;
    }

    static HashMap<String, String> getParameters(String strUrl) {
        HashMap<String, String> result = new HashMap<>();

        if (TextUtils.isEmpty(strUrl))
            return result;

        // The query is everything after the first "?". A URL without one returns an empty map, as
        // does null or empty input.
        int startOfParameters = strUrl.indexOf("?");

        if (startOfParameters >= 0) {
            String queryString = strUrl.substring(startOfParameters + 1);
            String[] params = queryString.split("&");
            for (String param : params) {
                try {
                    // Limit 2 keeps any further "=" inside the value, and a key without "=" maps
                    // to an empty string, so "a=1&b&c=x%20y" yields a→"1", b→"" and c→"x y". A
                    // repeated key keeps its last value, and a pair that fails to decode is
                    // skipped while the others are kept.
                    String[] pair = param.split("=", 2);
                    String key = URLDecoder.decode(pair[0], "UTF-8");
                    String value = "";
                    if (pair.length > 1)
                        value = URLDecoder.decode(pair[1], "UTF-8");

                    result.put(key, value);
                } catch (Exception e) {
                    Log.w("getParameters(): Exception=" + e.getMessage());
                }
            }
        }

        return result;
    }

    static JSONObject toJson(Object o) {
        JSONObject result = new JSONObject();

        try {
            // getFields walks public fields, inherited ones included, and each field value is
            // converted recursively so nested objects become nested JSON objects.
            for (Field f : o.getClass().getFields()) {
                // only fields whose sole modifier is public
                if (f.getModifiers() != Modifier.PUBLIC) continue;

                // A Label annotation supplies the JSON key; without one the Java field name is
                // used.
                Label annotation = f.getAnnotation(Label.class);
                String fieldName = (annotation != null) ? annotation.name() : f.getName();
                JSONObject obj = toJson(f.get(o));

                // An empty conversion marks a leaf value. Boxed numbers and strings expose only
                // static public fields, which the modifier test drops, so an Integer field
                // converts to an empty object and its raw value is stored instead. A null field
                // value makes the recursive call fail inside its own catch, which also returns an
                // empty object.
                if (obj.length() == 0) {
                    result.put(fieldName, f.get(o));
                } else result.put(fieldName, obj);
            }
        } catch (Throwable e) {
            // Any failure, reflective access errors included, ends the walk and returns the keys
            // collected so far.
            Log.e("JSON Conversion failed. due to: " + e);
        }

        return result;
    }

    static String parseAdServerUrl(String url, String cachebuster, String pageurl, String site, DataProtectionRight dataProtectionRight) {
        // A null or empty template gives an empty string. A failure later on returns the template
        // with the substitutions made up to that point.
        if (TextUtils.isEmpty(url)) return "";

        try {
            // Math.abs of a fresh random int fills %3% and the current epoch milliseconds fill
            // %5%, so every call produces a different URL.
            String uid = String.valueOf(Math.abs(new Random().nextInt()));
            String timestamp = String.valueOf(System.currentTimeMillis());

            url = url.replace("%1%", cachebuster != null ? cachebuster : "");
            url = url.replace("%2%", pageurl != null ? pageurl : "");
            // Only the site value is URL-encoded; cachebuster and pageurl are inserted as given,
            // and a null for any of the three empties its placeholder.
            url = url.replace("%4%", site != null ? URLEncoder.encode(site, "UTF-8") : "");
            url = url.replace("%3%", uid);
            url = url.replace("%5%", timestamp);

            // Only the GDPR type changes the URL further; other types pass it through unchanged. A
            // null dataProtectionRight throws here and is caught, so the caller still gets the URL
            // with placeholders filled.
            switch (dataProtectionRight.dprType) {
                case GDPR:
                    url = applyDataProtectionRight(url, (GeneralDataProtectionRight) dataProtectionRight);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            Log.e("parseAdServerUrl(): " + e.getMessage());
        }

        return url;
    }

    static String applyDataProtectionRight(String url, GeneralDataProtectionRight dataProtectionRight) {
        // Rewrites literal template markers rather than parsing the query. "gdpr=0" and
        // "gdpr_pd=0" take the flags, and the consent strings are appended after their empty keys,
        // so "…&gdpr=0&gdpr_consent=" with gdpr true and consent "C" becomes
        // "…&gdpr=1&gdpr_consent=C". Markers absent from the template add nothing, and every
        // occurrence of a marker is rewritten.
        return url
                .replace("gdpr=0", "gdpr=" + toFlag(dataProtectionRight.gdpr))
                .replace("gdpr_pd=0", "gdpr_pd=" + toFlag(dataProtectionRight.gdprPD))
                .replace("gdpr_consent=", "gdpr_consent=" + dataProtectionRight.gdprConsent)
                .replace("addtl_consent=", "addtl_consent=" + dataProtectionRight.addtlConsent);
    }

    static String toFlag(Boolean value) {
        // Auto-unboxing makes a null Boolean throw NullPointerException here, which
        // parseAdServerUrl catches.
        return value ? "1" : "0";
    }

    static Map<String, String> getSchemePackages() {
        // Keys are URI scheme prefixes and values are package names; tel:, mailto: and market:
        // carry an empty package name.
        Map<String, String> map = new HashMap<>();
        map.put("tel:", "");
        map.put("mailto:", "");
        map.put("market:", "");
        map.put("whatsapp:", "com.whatsapp");
        map.put("fb:", "com.facebook.katana");
        map.put("twitter:", "com.twitter.android");
        map.put("gplus:", "com.google.android.apps.plus");
        map.put("foursquare:", "com.joelapenna.foursquared");

        return map;
    }

    static boolean isPackageInstalled(Context context, String packageName) {
        if (context == null) return false;
        PackageManager pm = context.getPackageManager();

        boolean isInstalled;
        try {
            // Only NameNotFoundException turns into false; any other failure propagates to the
            // caller.
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            isInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
            isInstalled = false;
        }

        return isInstalled;
    }

    /**
     * get the current sound (media volume) of the device
     *
     * @return volume and headset state
     */
    static AudioInfo getAudioInfo(Context context) {
        try {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

            if (audioManager != null) {
                // Media-stream volume as a truncated percentage: level 7 of maximum 15 gives 46.
                // The division runs in float, so a zero maximum raises no exception.
                int sound = (int) (((float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)) * 100);
                boolean headPhonePlugged = isHeadsetConnected(context);

                return new AudioInfo(sound, headPhonePlugged);
            }
        } catch (Exception e) {
            Log.e("Could not get current volume.");
        }

        // Reached when the audio service is missing or a lookup threw; the caller gets a
        // default-constructed AudioInfo.
        return new AudioInfo();
    }

    /**
     * get the current state of Nfc
     *
     * @return true if NFC is enabled
     */
    static boolean isNfcEnabled(Context context) {
        try {
            NfcManager nfcManager = (NfcManager) context.getSystemService(Context.NFC_SERVICE);
            // A missing NFC service, a missing adapter or any exception all give false.
            if (nfcManager == null) return false;
            NfcAdapter nfcAdapter = nfcManager.getDefaultAdapter();
            if (nfcAdapter == null) return false;
            return nfcAdapter.isEnabled();
        } catch (Exception e) {
            Log.e("Could check the NFC status on this device.");
        }

        return false;
    }

    /**
     * get the current state of bluetooth
     *
     * @return true if the bluetooth service is switched on
     */
    static boolean isBluetoothEnabled(Context context) {
        try {
            // Without the BLUETOOTH permission the adapter is never queried and the answer is
            // false.
            if (context.checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) return false;
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter == null) return false;
            return bluetoothAdapter.isEnabled();
        } catch (Exception e) {
            Log.e("Could check the Bluetooth status on this device.");
        }

        return false;
    }

    static boolean isHeadsetConnected(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) return false;

        // Before API 23 the AudioManager wired, A2DP and SCO flags decide; from API 23 the list of
        // output devices is scanned instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return audioManager.isWiredHeadsetOn() || audioManager.isBluetoothA2dpOn() || audioManager.isBluetoothScoOn();
        }

        AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);

        // One output of any listed kind is enough: wired headphones or headset, analog line-out,
        // Bluetooth A2DP or SCO.
        for (AudioDeviceInfo device : devices)
            if (device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                    || device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET
                    || device.getType() == AudioDeviceInfo.TYPE_LINE_ANALOG
                    || device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
                    || device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO)

                return true;

        return false;
    }

    /**
     * get the top offset of the activity's visible display frame in pixels/density.
     *
     * @param activity       the main application activity
     * @param sizeFormat     the format of the returned size (density or pixels)
     * @return top offset
     */
    private int getTopOffset(Activity activity, Enum.SizeMeasures sizeFormat) {
        if (activity != null) {
            float density;

            // PX leaves pixels unscaled. Any other measure divides by the screen density, so a
            // 72-pixel top at density 3.0 gives 24.
            if (sizeFormat.equals(Enum.SizeMeasures.PX)) {
                density = 1f;
            } else {
                density = DeviceInfoKt.getScreenDensity(this);
            }

            Rect visibleRect = new Rect();
            // The top of the window's visible display frame is the height covered above the app
            // content. A null activity skips this and gives 0.
            activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(visibleRect);
            return (int) (visibleRect.top / density);
        }

        return 0;
    }

    private InputStream openStream(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Connect and read time out after 5 and 6 seconds. Any failure is logged and returns
            // null, which storeFile then rejects.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(6000);
            connection.setDoInput(true);
            connection.connect();

            // The returned stream belongs to the caller; storeFile closes it.
            return connection.getInputStream();
        } catch (Exception e) {
            Log.e("Could not download the data. " + e.getMessage());
        }

        return null;
    }

    private String storeFile(InputStream in, File file) throws IOException {
        byte[] buffer = new byte[1024];
        int read;

        // A null stream means the download failed. It is reported as an IOException so the
        // caller's catch handles both cases alike.
        if (in != null) {
            // Both streams are closed even on failure, the caller's input included. Data is copied
            // in 1 KB chunks until read returns -1, so an empty stream produces a zero-byte file.
            try (InputStream input = in; FileOutputStream fos = new FileOutputStream(file)) {
                while ((read = input.read(buffer)) > 0) {
                    fos.write(buffer, 0, read);
                }
                fos.flush();
            }
        } else {
            throw new IOException("storeFile(): throw new IOException().");
        }

        return file.getAbsolutePath();
    }

    // endregion

    // region Getter and setter
    /**
     * get current rotation of device
     *
     * @return {@link android.view.Surface} <b>ROTATION_*</b> constant values as fetched at the moment in time
     */
    int getRotation() {
        // Returns a Surface.ROTATION_* constant. 0, the value of ROTATION_0, is also returned when
        // the window service is missing or throws, so a failure looks the same as the natural
        // orientation.
        try {
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (windowManager == null) return 0;

            return windowManager.getDefaultDisplay().getRotation();
        } catch (Exception e) {
            Log.w("Could not retrieve the device's rotation!");
        }

        return 0;
    }

    /***
     * get the total screen size.
     * @param sizeFormat the {@link Enum.SizeMeasures} format of the result.
     * @return {@link Size} the screen size
     */
    Size getScreenSize(Enum.SizeMeasures sizeFormat) {
        return DeviceInfoKt.getScreenSize(this, sizeFormat);
    }

    /**
     * get the available screen size
     *
     * @param sizeFormat     the format of the returned size {@link Enum.SizeMeasures}
     * @return {@link Size} the screen size reduced by the top offset of the given activity.
     */
    Size getAvailableSize(Enum.SizeMeasures sizeFormat, Activity mainActivity) {
        // The size from getScreenSize has its height reduced in place by the top offset in the
        // same unit, so 2400 px with a 72 px offset gives 2328. A null activity makes the offset
        // 0.
        Size newSize = getScreenSize(sizeFormat);
        int offset = getTopOffset(mainActivity, sizeFormat);
        newSize.height -= offset;
        return newSize;
    }

    /**
     * get the screen's density (scale factor)
     * by this density the pixel value of a view can be divided to get a density aware metric,
     * which is then multiplied by the unit 'device independent pixel'
     *
     * @return screen density
     */
    public float getDensity() {
        return DeviceInfoKt.getScreenDensity(this);
    }

    // endregion

    // region GeoLocation
    void startGeoLocation(int frequency, boolean highAccuracy, int maximumAge, SensorCallback sensorCallback) {
        // Every sensor start follows this order. A failed support check reports the "not
        // permitted" code, here 110. Any running listener of the same type is stopped, then a new
        // one is created and started, and a failure there reports the next code, here 111. With a
        // null callback, refusals are only logged and start failures are dropped.
        if (!getPermissions().isSupported(PermittedAndSupportedFeatures.Features.LOCATION)) {
            if (sensorCallback != null)
                sensorCallback.onError("Action is not permitted (either by user setting or native permission).", 110);
            Log.w("startGeoLocation(): Action is not permitted (either by user setting or native permission).");
            return;
        }

        try {
            // Stopping first keeps at most one location listener per helper, so a second start
            // restarts tracking with the new frequency, accuracy and maximum age.
            if (this.geoLocationListener != null) this.geoLocationListener.stop();

            this.geoLocationListener = new GeoLocationListener(this.context, sensorCallback, frequency, highAccuracy, maximumAge);
            this.geoLocationListener.start();
        } catch (Exception e) {
            if (sensorCallback != null)
                sensorCallback.onError("Could not start GPS sensor. " + e.getMessage(), 111);
        }
    }

    void stopGeoLocation() {
        // Clearing the field after stopping means repeated stop calls do nothing.
        if (this.geoLocationListener != null) {
            this.geoLocationListener.stop();
            this.geoLocationListener = null;
        }

    }

    // endregion

    // region Heading
    void startCompass(SensorCallback sensorCallback) {
        // Same flow as location, with 120 for "not permitted" and 121 for a start failure.
        if (!getPermissions().isSupported(PermittedAndSupportedFeatures.Features.COMPASS)) {
            if (sensorCallback != null)
                sensorCallback.onError("Action is not permitted (either by user setting or native permission).", 120);
            Log.w("startCompass(): Action is not permitted (either by user setting or native permission).");
            return;
        }

        try {
            if (this.compassListener != null) this.compassListener.stop();

            this.compassListener = new CompassListener(this.context, sensorCallback);
            this.compassListener.start();
        } catch (Exception e) {
            if (sensorCallback != null)
                sensorCallback.onError("Could not start Compass sensor. " + e.getMessage(), 121);
        }
    }

    void stopCompass() {
        if (this.compassListener != null) {
            this.compassListener.stop();
            this.compassListener = null;
        }
    }
    // endregion

    // region Acceleration
    void startAcceleration(final SensorCallback sensorCallback) {
        // Same flow, with codes 130 and 131.
        if (!getPermissions().isSupported(PermittedAndSupportedFeatures.Features.ACCELEROMETER)) {
            if (sensorCallback != null)
                sensorCallback.onError("Action is not permitted (either by user setting or native permission).", 130);
            Log.w("startAcceleration(): Action is not permitted (either by user setting or native permission).");
            return;
        }

        try {
            if (this.accelerationListener != null) this.accelerationListener.stop();

            this.accelerationListener = new AccelerationListener(this.context, sensorCallback);
            this.accelerationListener.start();
        } catch (Exception e) {
            if (sensorCallback != null)
                sensorCallback.onError("Could not start Accelerometer sensor. " + e.getMessage(), 131);
        }
    }

    void stopAcceleration() {
        if (this.accelerationListener != null) {
            this.accelerationListener.stop();
            this.accelerationListener = null;
        }
    }

    // endregion

    // region Gyroscope
    void startGyro(final SensorCallback sensorCallback) {
        // Same flow, with codes 140 and 141.
        if (!getPermissions().isSupported(PermittedAndSupportedFeatures.Features.GYROSCOPE)) {
            if (sensorCallback != null)
                sensorCallback.onError("Action is not permitted (either by user setting or native permission).", 140);
            Log.w("startGyro(): Action is not permitted (either by user setting or native permission).");
            return;
        }

        try {
            if (this.gyroListener != null) this.gyroListener.stop();

            this.gyroListener = new GyroListener(this.context, sensorCallback);
            this.gyroListener.start();
        } catch (Exception e) {
            if (sensorCallback != null)
                sensorCallback.onError("Could not start Gyroscope sensor. " + e.getMessage(), 141);
        }
    }

    void stopGyro() {
        if (this.gyroListener != null) {
            this.gyroListener.stop();
            this.gyroListener = null;
        }
    }
    // endregion

    // region LightSensor
    void startLightSensor(final SensorCallback sensorCallback) {
        // Same flow, with codes 150 and 151.
        if (!getPermissions().isSupported(PermittedAndSupportedFeatures.Features.LIGHT)) {
            if (sensorCallback != null)
                sensorCallback.onError("Action is not permitted (either by user setting or native permission).", 150);
            Log.w("startLightSensor(): Action is not permitted (either by user setting or native permission).");
            return;
        }

        try {
            if (this.lightSensorListener != null) this.lightSensorListener.stop();

            this.lightSensorListener = new LightSensorListener(this.context, sensorCallback);
            this.lightSensorListener.start();
        } catch (Exception e) {
            if (sensorCallback != null)
                sensorCallback.onError("Could not start light sensor. " + e.getMessage(), 151);
        }
    }

    void stopLightSensor() {
        if (this.lightSensorListener != null) {
            this.lightSensorListener.stop();
            this.lightSensorListener = null;
        }
    }
    // endregion

    // region PressureSensor
    void startPressureSensor(SensorCallback sensorCallback) {
        // Same flow, with codes 160 and 161.
        if (!getPermissions().isSupported(PermittedAndSupportedFeatures.Features.PRESSURE)) {
            if (sensorCallback != null)
                sensorCallback.onError("Action is not permitted (either by user setting or native permission).", 160);
            Log.w("startPressureSensor(): Action is not permitted (either by user setting or native permission).");
            return;
        }

        try {
            if (this.pressureSensorListener != null) this.pressureSensorListener.stop();

            this.pressureSensorListener = new PressureSensorListener(this.context, sensorCallback);
            this.pressureSensorListener.start();
        } catch (Exception e) {
            if (sensorCallback != null)
                sensorCallback.onError("Could not start pressure sensor. " + e.getMessage(), 161);
        }
    }
    // endregion

    void startTemperatureSensor(SensorCallback sensorCallback) {
        // Same flow, with codes 190 and 191; this listener type is driven through startListening
        // and stopListening.
        if (!getPermissions().isSupported(PermittedAndSupportedFeatures.Features.TEMPERATURE)) {
            if (sensorCallback != null)
                sensorCallback.onError("Action is not permitted (either by user setting or native permission).", 190);
            Log.w("startTemperatureSensor(): Action is not permitted (either by user setting or native permission).");
            return;
        }

        try {
            if (this.temperatureSensorListener != null) this.temperatureSensorListener.stopListening();

            this.temperatureSensorListener = new TemperatureSensorListener(this.context, sensorCallback);
            this.temperatureSensorListener.startListening();
        } catch (Exception e) {
            if (sensorCallback != null)
                sensorCallback.onError("Could not start temperature sensor. " + e.getMessage(), 191);
        }
    }

    void startHumiditySensor(SensorCallback sensorCallback) {
        // Same flow, with codes 200 and 201.
        if (!getPermissions().isSupported(PermittedAndSupportedFeatures.Features.HUMIDITY)) {
            if (sensorCallback != null)
                sensorCallback.onError("Action is not permitted (either by user setting or native permission).", 200);
            Log.w("startHumiditySensor(): Action is not permitted (either by user setting or native permission).");
            return;
        }

        try {
            if (this.humiditySensorListener != null) this.humiditySensorListener.stop();

            this.humiditySensorListener = new HumiditySensorListener(this.context, sensorCallback);
            this.humiditySensorListener.start();
        } catch (Exception e) {
            if (sensorCallback != null)
                sensorCallback.onError("Could not start humidity sensor. " + e.getMessage(), 201);
        }
    }

    void stopPressureSensor() {
        if (this.pressureSensorListener != null) {
            this.pressureSensorListener.stop();
            this.pressureSensorListener = null;
        }
    }

    // Temperature, step counter and proximity listeners are stopped with stopListening, matching
    // the calls that start them.
    void stopTemperatureSensor() {
        if (this.temperatureSensorListener != null) {
            this.temperatureSensorListener.stopListening();
            this.temperatureSensorListener = null;
        }
    }

    void stopHumiditySensor() {
        if (this.humiditySensorListener != null) {
            this.humiditySensorListener.stop();
            this.humiditySensorListener = null;
        }
    }

    void startStepCounterSensor(SensorCallback sensorCallback) {
        // Same flow, with codes 170 and 171, using startListening and stopListening.
        if (!getPermissions().isSupported(PermittedAndSupportedFeatures.Features.PEDOMETER)) {
            if (sensorCallback != null)
                sensorCallback.onError("Action is not permitted (either by user setting or native permission).", 170);
            Log.w("startStepCounterSensor(): Action is not permitted (either by user setting or native permission).");
            return;
        }

        try {
            if (this.stepCounterListener != null) this.stepCounterListener.stopListening();

            this.stepCounterListener = new StepCounterListener(this.context, sensorCallback);
            this.stepCounterListener.startListening();
        } catch (Exception e) {
            if (sensorCallback != null)
                sensorCallback.onError("Could not start step detector sensor. " + e.getMessage(), 171);
        }
    }

    void stopStepCounterSensor() {
        if (this.stepCounterListener != null) {
            this.stepCounterListener.stopListening();
            this.stepCounterListener = null;
        }
    }

    // region ProximitySensor
    void startProximitySensor(SensorCallback sensorCallback) {
        // Same flow, with codes 180 and 181, using startListening and stopListening.
        if (!getPermissions().isSupported(PermittedAndSupportedFeatures.Features.PROXIMITY)) {
            if (sensorCallback != null)
                sensorCallback.onError("Action is not permitted (either by user setting or native permission).", 180);
            Log.w("startProximitySensor(): Action is not permitted (either by user setting or native permission).");
            return;
        }

        try {
            if (this.proximitySensorListener != null) this.proximitySensorListener.stopListening();

            this.proximitySensorListener = new ProximitySensorListener(this.context, sensorCallback);
            this.proximitySensorListener.startListening();
        } catch (Exception e) {
            if (sensorCallback != null)
                sensorCallback.onError("Could not start proximity sensor. " + e.getMessage(), 181);
        }
    }

    void stopProximitySensor() {
        if (this.proximitySensorListener != null) {
            this.proximitySensorListener.stopListening();
            this.proximitySensorListener = null;
        }
    }
    // endregion

    // region Contact
    /**
     * add a new contact (with parameters) to the device contacts.
     *
     * @param firstName   the first name of the new contact
     * @param lastName    the last name of the new contact
     * @param affiliation the title or name of a facility the person is working for
     * @param phone       the phone number for this contact
     * @param email       the e-mail for this contact
     * @return true if operation was successfully
     */
    @SneakyThrows
    boolean addContact(String firstName, String lastName, String affiliation, String phone, String email) {
        // A failed feature check returns false before any argument is checked; past this point the
        // method either returns a result or throws.
        if (!getPermissions().isSupported(PermittedAndSupportedFeatures.Features.CONTACT)) {
            Log.w("addContact(): Action is not permitted (either by user setting or native permission).");
            return false;
        }

        // Null names become empty, so the display name is still "first last"; a missing first name
        // leaves a leading space, as in " Smith".
        if (firstName == null) firstName = "";
        if (lastName == null) lastName = "";

        // A phone number is required. Without one the method throws instead of returning false,
        // and @SneakyThrows lets that checked Exception, and those from applyBatch, pass without a
        // throws clause.
        if (!TextUtils.isEmpty(phone)) {
            ArrayList<ContentProviderOperation> ops = new ArrayList<>();
            // The raw-contact insert is added first, so its index is 0. Every data row below
            // back-references that index to receive the new raw contact id when the batch is
            // applied.
            int rawContactInsertIndex = ops.size();

            // Add contact itself
            ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                    .build());

            // Add name of the contact
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, firstName + " " + lastName)
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, lastName)
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, firstName)
                    .build());

            // Add phone number
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phone)
                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK)
                    .build());

            // Add e-mail address
            if (!TextUtils.isEmpty(email)) {
                // E-mail and organization rows are added only for non-empty values, and like the
                // phone row they are typed as work entries.
                ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Email.DATA, email)
                        .withValue(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK)
                        .build());
            }

            // add title or name of the facility, at which the person is working
            if (!TextUtils.isEmpty(affiliation)) {
                ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, affiliation)
                        .withValue(ContactsContract.CommonDataKinds.Organization.TYPE, ContactsContract.CommonDataKinds.Organization.TYPE_WORK)
                        .build());
            }

            // insert the contact
            ContentProviderResult[] cpResults = context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
            // Result 0 belongs to the raw-contact insert. A missing URI there throws a bare
            // Exception, while a null result returns false.
            if (cpResults[0] != null) {
                Uri newContactUri = cpResults[0].uri;
                if (newContactUri != null) {
                    Log.d("addContact(): contact added. URI=" + newContactUri);
                    return true;
                }

                // the insert did not return a URI for the new contact
                throw new Exception();
            } else
                return false;
        } else
            throw new Exception("Invalid parameters. Parameter phone is required.");
    }
    // endregion

    // region Calendar
    /**
     * add a new calendar event (with parameters).
     *
     * @param calendarEvent the event to add
     * @return true if operation was successfully
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    boolean addCalendarEvent(CalendarEvent calendarEvent) {
        // A null event returns false before the permission check.
        if (calendarEvent == null) return false;

        if (!getPermissions().isSupported(PermittedAndSupportedFeatures.Features.CALENDAR)) {
            Log.w("addCalendarEvent(): Action is not permitted (either by user setting or native permission).");
            return false;
        }

        // parse received parameters for import
        SimpleDateFormat iso8601ShortFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.GERMAN);
        // Each date is tried first with a time part, as "yyyy-MM-dd'T'HH:mm", then as a date only.
        // A value that fits neither stays null, and parsing uses the device's default time zone.
        SimpleDateFormat iso8601Format = new SimpleDateFormat("yyyy-MM-dd", Locale.GERMAN);
        // US English weekday abbreviations keep the weekly BYDAY code independent of the device
        // language.
        SimpleDateFormat shortDaysFormat = new SimpleDateFormat("EEE", Locale.US);
        Date startDate = null;
        Date endDate = null;

        // try to parse given start date (time and full-day dates)
        if (!TextUtils.isEmpty(calendarEvent.startDate)) {
            try {
                startDate = iso8601ShortFormat.parse(calendarEvent.startDate);
            } catch (ParseException e1) {
                try {
                    startDate = iso8601Format.parse(calendarEvent.startDate);
                } catch (ParseException e2) {
                    Log.w("addCalendarEvent(): cannot parse startDate");
                    startDate = null;
                }
            } catch (Exception e) {
                Log.e("addCalendarEvent(): " + e.getMessage());
            }
        }

        // try to parse given end date (time and full-day dates)
        if (!TextUtils.isEmpty(calendarEvent.endDate)) {
            try {
                endDate = iso8601ShortFormat.parse(calendarEvent.endDate);
            } catch (ParseException e1) {
                try {
                    endDate = iso8601Format.parse(calendarEvent.endDate);
                } catch (ParseException e2) {
                    Log.w("addCalendarEvent(): cannot parse endDate");
                }
            } catch (Exception e) {
                Log.e("addCalendarEvent(): " + e.getMessage());
            }
        }

        // create the calendar event intent
        Intent intCalendarEvent = new Intent(Intent.ACTION_EDIT);
        // ACTION_EDIT on the event item type opens a calendar editor prefilled from the extras;
        // nothing is written to the calendar provider here.
        intCalendarEvent.setType("vnd.android.cursor.item/event");
        // NEW_TASK is required because context need not be an Activity; the other launchers below
        // add it for the same reason.
        intCalendarEvent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (!TextUtils.isEmpty(calendarEvent.title))
            intCalendarEvent.putExtra(CalendarContract.Events.TITLE, calendarEvent.title);

        if (!TextUtils.isEmpty(calendarEvent.description))
            intCalendarEvent.putExtra(CalendarContract.Events.DESCRIPTION, calendarEvent.description);

        if (startDate != null)
            intCalendarEvent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startDate.getTime());

        // Without a parseable end date the event is flagged all-day, even when the start carried a
        // time.
        if (endDate != null) {
            intCalendarEvent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endDate.getTime());
        } else
            intCalendarEvent.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, true);

        if (!TextUtils.isEmpty(calendarEvent.location))
            intCalendarEvent.putExtra(CalendarContract.Events.EVENT_LOCATION, calendarEvent.location);

        if (!TextUtils.isEmpty(calendarEvent.occurrence)) {
            String strRRule = "";

            // "onetime" and any unlisted occurrence leave the rule empty, so no rrule extra is
            // sent.
            switch (calendarEvent.occurrence) {
                case "onetime":
                    strRRule = "";
                    break;
                case "everyday":
                    strRRule = "FREQ=DAILY";
                    break;
                case "weekdays":
                    strRRule = "FREQ=WEEKLY;WKST=MO;BYDAY=MO,TU,WE,TH,FR;";
                    break;
                case "weekdaysplus":
                    strRRule = "FREQ=WEEKLY;WKST=MO;BYDAY=MO,TU,WE,TH,FR,SA;";
                    break;
                case "weekend":
                    strRRule = "FREQ=WEEKLY;WKST=MO;BYDAY=SA,SU;";
                    break;
                case "everyweek":
                    String strStartDate = "";

                    try {
                        // Formats the start weekday with the US pattern and keeps two letters, so
                        // a Monday gives "Mon", then "MON", then "MO", producing
                        // "FREQ=WEEKLY;BYDAY=MO". A null startDate throws here, is logged, and no
                        // rule is added.
                        strStartDate = shortDaysFormat.format(startDate).toUpperCase(Locale.getDefault()).substring(0, 2);
                    } catch (Exception e) {
                        Log.w("addCalendarEvent(): " + e.getMessage());
                    }

                    if (!TextUtils.isEmpty(strStartDate))
                        strRRule = "FREQ=WEEKLY;BYDAY=" + strStartDate;

                    break;
                case "everymonth":
                    strRRule = "FREQ=MONTHLY";
                    break;
                case "everyyear":
                    strRRule = "FREQ=YEARLY";
                    break;
            }

            Log.l("RRULE=" + strRRule);

            if (!TextUtils.isEmpty(strRRule))
                intCalendarEvent.putExtra("rrule", strRRule);
        }

        try {
            // true only means an editor was launched, not that the user saved the event. With no
            // activity to handle it, the user sees a toast and false is returned.
            context.startActivity(intCalendarEvent);
            return true;
        } catch (Exception e) {
            Toast.makeText(context, "Task cannot be performed...", Toast.LENGTH_LONG).show();
            Log.e("addCalendarEvent(): cannot be performed. Exception=" + e.getMessage());
        }

        return false;
    }

    // endregion

    // region Maps
    /***
     * opens a maps app with given latitude and longitude values
     *
     * @param strLatitude  latitude of destination
     * @param strLongitude longitude of destination
     * @return true if the maps app could be started
     */
    boolean openMaps(String strLatitude, String strLongitude) {
        double latitude = 0;
        double longitude = 0;

        try {
            // If either parse fails, the unparsed coordinate stays 0 and the next check rejects
            // the call.
            latitude = Double.parseDouble(strLatitude);
            longitude = Double.parseDouble(strLongitude);
        } catch (Exception e) {
            Log.w("openMaps(String lat, String lng): Exception occurred while parsing lat and/or lng. Exception=" + e.getMessage());
        }

        // verify if both values are set correctly
        if (latitude == 0 || longitude == 0) {
            // 0 also marks a value that was not parsed, so an exact 0 in either coordinate is
            // rejected as well.
            Log.e("openMaps(String lat, String lng): invalid parameter(s).");
            return false;
        }

        // verify if values are within the normal ranges
        if (latitude < -90 || latitude > 90) {
            // Both bounds are inclusive: exactly ±90 latitude and ±180 longitude pass.
            Log.e("openMaps(String lat, String lng): latitude value out of range of -90 > lng < 90.");
            return false;
        }

        if (longitude < -180 || longitude > 180) {
            Log.e("openMaps(String lat, String lng): longitude value out of range of -180 > lng < 180.");
            return false;
        }

        // Builds the geo URI from the parsed doubles, so "10.5" and "-20.25" give
        // "geo:10.5,-20.25".
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + latitude + "," + longitude));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            Toast.makeText(context, "Task cannot be performed...", Toast.LENGTH_LONG).show();
            Log.e("openMaps(String lat, String lng): cannot be performed. Exception=" + e.getMessage());
        }

        return false;
    }

    /***
     * opens a maps app with given address
     *
     * @param strAddress string of address to be shown
     * @return true if the maps app could be started
     */
    boolean openMapsAddress(String strAddress) {
        if (TextUtils.isEmpty(strAddress)) {
            Log.e("openMaps(String address): invalid parameter(s).");
            return false;
        }

        // The 0,0 point with a q parameter asks the maps app to search for the text. Uri.encode
        // escapes spaces and separators, so "a b" becomes "a%20b".
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(strAddress)));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            Toast.makeText(context, "Task cannot be performed...", Toast.LENGTH_LONG).show();
            Log.e("openMaps(String address): cannot be performed. Exception=" + e.getMessage());
        }

        return false;
    }
    // endregion

    // region Applications
    /***
     * opens an Application Store for the given App specified by the id (package name).
     *
     * @param strId the package id of the App
     * @return true if the store could be opened
     */
    boolean openApplicationStore(String strId) {
        if (TextUtils.isEmpty(strId)) {
            Log.e("openApplicationStore(): invalid App package name.");
            return false;
        }

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + strId));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            Log.e("openApplicationStore(): cannot be performed. Exception=" + e.getMessage());
        }

        return false;
    }
    // endregion

    // region SMS
    /**
     * open and fill the specific sms-app with the given parameters
     *
     * @param strNumber the phone number to be filled in
     * @param strText   the message to be filled in
     * @return true if the sms-app could be opened
     */
    boolean sendSms(String strNumber, String strText) {
        // The feature check runs before argument validation, and both the number and the text must
        // be non-empty.
        if (!getPermissions().isSupported(PermittedAndSupportedFeatures.Features.SMS)) {
            Log.w("sendSms(): Action is not permitted (either by user setting or native permission).");
            return false;
        }

        // verify if number is empty or invalid
        if (TextUtils.isEmpty(strNumber) || TextUtils.isEmpty(strText)) {
            Log.e("sendSms(): invalid parameter(s).");
            return false;
        }

        try {
            // Number and body travel as "address" and "sms_body" extras on a bare sms: URI so the
            // messaging app can prefill them; this code sends nothing itself.
            Intent intSMS = new Intent(Intent.ACTION_VIEW);
            intSMS.setData(Uri.parse("sms:"));
            intSMS.putExtra("address", strNumber);
            intSMS.putExtra("sms_body", strText);
            intSMS.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intSMS);
            return true;
        } catch (Exception e) {
            Toast.makeText(context, "Task cannot be performed...", Toast.LENGTH_LONG).show();
            Log.e("sendSms(): cannot be performed. Exception=" + e.getMessage());
        }

        return false;
    }
    // endregion

    // region Storage
    /**
     * store the picture specified by the given url to device gallery
     *
     * @param url the url of the picture
     * @return true if the download was started
     */
    boolean storePicture(final String url) {
        // true means only that the download thread started; download and storage failures are
        // logged inside the thread and never reach the caller.
        if (TextUtils.isEmpty(url)) return false;

        // The lock covers only the permission check and the thread start, not the download, so
        // several downloads can run at once.
        synchronized (this) {
            if (!getPermissions().isSupported(PermittedAndSupportedFeatures.Features.STORE_PICTURE)) {
                Log.w("storePicture(): Action is not permitted (either by user setting or native permission).");
                return false;
            }

            // download and store the picture in a background thread
            Thread t = new Thread() {
                @Override
                public void run() {
                    try {
                        InputStream in = openStream(url);
                        // The file goes into the shared public Pictures folder as picture-<epoch
                        // millis>.jpg, whatever format was downloaded.
                        File picturesFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                        File file = new File(picturesFolder, "picture-" + System.currentTimeMillis() + ".jpg");
                        storeFile(in, file);

                        // Scanning registers the new file with the media store so gallery apps can
                        // list it; the completion callback only logs.
                        MediaScannerConnection.scanFile(
                                context,
                                new String[]{file.toString()},
                                null,
                                (path, uri) -> Log.l("storePicture(): storing picture completed.")
                        );
                    } catch (Exception e) {
                        Log.w("storePicture(): Exception=" + e.getMessage());
                    }
                }
            };

            t.setName("storePicture");
            t.start();
        }

        return true;
    }
    // endregion

    // region JSON
    HashMap<String, String> parseJsonParams(String strJson) {
        HashMap<String, String> results = new HashMap<>();

        try {
            // Every top-level key is copied with its value read through getString. Invalid or null
            // input returns an empty map, and a failure partway through returns the keys read so
            // far.
            JSONObject obj = new JSONObject(strJson);

            // loop over all keys to load all parameters for start of the service
            String key;

            for (Iterator iterator = obj.keys(); iterator.hasNext(); ) {
                key = (String) iterator.next();
                results.put(key, obj.getString(key));
            }
        } catch (Exception e) {
            Log.e("JSON Conversion failed. due to: " + e.getMessage());
        }

        return results;
    }

    HashMap<String, String> parseProperties(String strProperties) {
        HashMap<String, String> results = new HashMap<>();

        try {
            // Unlike getParameters, no "?" is stripped and nothing is URL-decoded, so "a=1&b=x=y"
            // gives a→"1" and b→"x=y". An empty string yields one empty key with an empty value,
            // and null input returns an empty map.
            String[] parameters = strProperties.split("&");
            for (String arg : parameters) {
                String[] pair = arg.split("=", 2);
                String name = pair[0];
                String value = "";

                if (pair.length > 1)
                    value = pair[1];

                results.put(name, value);
            }
        } catch (Exception e) {
            Log.e("Fetch properties failed. due to: " + e.getMessage());
        }

        return results;
    }
    // endregion

    // region CustomClose
    /**
     * move the custom close button to the given position relative to the hosting webview.
     *
     * @param webView  the hosting webview
     * @param customClose  the custom close button to move
     * @param position the position to move the custom close button to
     */
    void setCustomClosePosition(AdWebView webView, LinearLayout customClose, Enum.ResizeCustomClosePosition position) {
        // fetch absolute screen coordinates
        Point resPosition;
        // Positions are based on the web view's left/top in its parent and on the width and height
        // declared in its layout params, so those params need pixel sizes rather than the
        // MATCH_PARENT or WRAP_CONTENT constants.
        Point webViewPoint = new Point(webView.getLeft(), webView.getTop());
        int renderedWidth = webView.getLayoutParams().width;
        int renderedHeight = webView.getLayoutParams().height;
        Point closeAreaPoint = new Point(customClose.getLeft(), customClose.getTop());
        int closeAreaWidth = customClose.getWidth();
        int closeAreaHeight = customClose.getHeight();

        // calculate custom close position
        switch (position) {
            case TOP_LEFT:
                resPosition = new Point(webViewPoint.x, webViewPoint.y);
                break;
            case BOTTOM_RIGHT:
                // With the web view at (0, 100) sized 320×50 and a 40×40 close area, BOTTOM_RIGHT
                // gives (280, 110), TOP_CENTER (140, 100) and CENTER (140, 105); halves use
                // integer division.
                resPosition = new Point(webViewPoint.x + renderedWidth - closeAreaWidth, webViewPoint.y + renderedHeight - closeAreaHeight);
                break;
            case BOTTOM_LEFT:
                resPosition = new Point(webViewPoint.x, webViewPoint.y + renderedHeight - closeAreaHeight);
                break;
            case BOTTOM_CENTER:
                resPosition = new Point(webViewPoint.x + renderedWidth / 2 - closeAreaWidth / 2, webViewPoint.y + renderedHeight - closeAreaHeight);
                break;
            case TOP_CENTER:
                resPosition = new Point(webViewPoint.x + renderedWidth / 2 - closeAreaWidth / 2, webViewPoint.y);
                break;
            case CENTER:
                resPosition = new Point(webViewPoint.x + renderedWidth / 2 - closeAreaWidth / 2, webViewPoint.y + renderedHeight / 2 - closeAreaHeight / 2);
                break;
            // Any position value not listed above falls through to the top-right corner.
            default:        // top right
                resPosition = new Point(webViewPoint.x + renderedWidth - closeAreaWidth, webViewPoint.y);
                break;
        }

        // set new position according to the given one
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(new ViewGroup.MarginLayoutParams(closeAreaWidth, closeAreaHeight));
        // The result is applied as left/top margins on new RelativeLayout params sized to the
        // close area, so the close area is expected to sit in a RelativeLayout.
        params.setMargins(resPosition.x, resPosition.y, 0, 0);
        customClose.setLayoutParams(params);

        Log.l("setCustomCloseButtonAtPosition(): set closeAreaPosition to " + resPosition.x + "," + resPosition.y);
    }
    // endregion

    // region DeviceInfo
    String getManufacturer() {
        return android.os.Build.MANUFACTURER;
    }

    String getModel() {
        String model = "unknown";

        try {
            String manufacturer = android.os.Build.MANUFACTURER;
            String strModel = android.os.Build.MODEL;
            model = strModel;

            // Drops a leading manufacturer name from the model, case-sensitively: maker "Maker"
            // and model "Maker Z5" give "Z5". A model that doesn't start with it is returned
            // whole.
            if (!TextUtils.isEmpty(manufacturer) && strModel.startsWith(manufacturer))
                model = strModel.substring(manufacturer.length()).trim();
        } catch (Exception e) {
            Log.e("Could not fetch the device model. " + e.getMessage());
        }

        return model;
    }

    BatteryStatus getBatteryStatus() {
        // set to default battery level
        BatteryStatus batteryStatus = new BatteryStatus();

        // check, if context is valid
        if (context == null) return batteryStatus;

        try {
            // Registering a null receiver for the sticky battery broadcast returns the latest
            // battery intent without leaving a registration behind.
            Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

            // get the battery status with this intent
            if (batteryIntent == null) return batteryStatus;
            // The level is scaled to a truncated percentage: 3 of scale 5 gives 60 and 45 of 100
            // gives 45. If either extra is missing the level is set to 50, and a missing status
            // stays BATTERY_STATUS_UNKNOWN.
            int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            int state = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);

            // determine the normalized battery level
            if (level != -1 && scale != -1)
                batteryStatus.setBatteryLevel((int) (((float) level / (float) scale) * 100f));
            else
                // normalized values could not be read, so set to a 'medium' level
                batteryStatus.setBatteryLevel(50);

            batteryStatus.setBatteryState(state);
        } catch (Exception e) {
            Log.e("getBatteryStatus(): " + e.getMessage());
        }

        // return the full-set value
        return batteryStatus;
    }

    String getDensityName() {
        // Without a context the result is an empty string, distinct from the "unknown" returned
        // for a density outside the listed buckets.
        if (context == null) return "";

        // Only the listed density constants get names; any other dpi value returns "unknown".
        switch (context.getResources().getDisplayMetrics().densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
                return "LDPI";
            case DisplayMetrics.DENSITY_MEDIUM:
                return "MDPI";
            case DisplayMetrics.DENSITY_HIGH:
                return "HDPI";
            case DisplayMetrics.DENSITY_400:
                return "400";
            case DisplayMetrics.DENSITY_420:
                return "420";
            case DisplayMetrics.DENSITY_TV:
                return "TV";
            case DisplayMetrics.DENSITY_XHIGH:
                return "XHDPI";
            case DisplayMetrics.DENSITY_560:
                return "560";
            case DisplayMetrics.DENSITY_XXHIGH:
                return "XXHDPI";
            case DisplayMetrics.DENSITY_XXXHIGH:
                return "XXXHDPI";
            default:
                return "unknown";
        }
    }

    double getScreenDiagonalInches(Activity activity) {
        // A null activity gives 0 without calling DeviceInfoKt.
        if (activity == null) return 0d;
        return DeviceInfoKt.getScreenDiagonalInches(activity);
    }

    Location getLastKnownLocation() {
        return DeviceInfoKt.getLastKnownLocation(this);
    }
    // endregion

    // region Encrypt/Decrypt
    String encode(String strValue) {
        String result;

        try {
            // scramble and encode value
            StringBuilder sbShift = new StringBuilder();
            // Each char is shifted up by 10, the string is reversed, and its default-charset bytes
            // are Base64-encoded without line breaks: "ab" becomes "kl", then "lk", then "bGs=".
            // Null input throws, is logged, and gives an empty string.
            for (int i = 0; i < strValue.length(); i++)
                sbShift.append((char) (strValue.charAt(i) + 10));

            result = Base64.encodeToString(new StringBuilder(sbShift.toString()).reverse().toString().getBytes(), Base64.NO_WRAP);
        } catch (Exception e) {
            Log.e("Could not encrypt the given string.");
            return "";
        }

        return result;
    }

    String decode(String strValue) {
        String result = strValue;
        byte[] data;

        try {
            // Reverses encode: Base64-decode, shift each char down by 10, then reverse, so
            // decode(encode(s)) gives back s. If the Base64 step fails, the input string is
            // returned unchanged.
            data = Base64.decode(strValue.getBytes(), Base64.DEFAULT);
            result = new String(data);
        } catch (Exception e) {
            Log.e("Could not decrypt the given string.");
            return result;
        }

        try {
            // reverse scramble and decode value
            StringBuilder sbShift = new StringBuilder();
            for (int i = 0; i < result.length(); i++)
                sbShift.append((char) (result.charAt(i) - 10));

            result = new StringBuilder(sbShift.toString()).reverse().toString();
        } catch (Exception e) {
            Log.e("Could not decrypt the given string.");
            return result;
        }

        return result;
    }
    // endregion
}
