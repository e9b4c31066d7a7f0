/*
 * Exposes ad-level features to the rest of the SDK by forwarding each call to an AdvantageCore,
 * either directly or through the helper returned by its getHelper(). The core reference is
 * assigned only in the constructor and is the only state shared between calls. Most methods check
 * it for null first; when it is missing they log a warning and return a fixed fallback such as
 * false, 0, an empty map or a new default object. A few methods compute values themselves:
 * clampResizeProperties fits a box inside the screen, and the size, point and dp/px methods scale
 * pixel values by display density. Several calls catch exceptions and report failure only through
 * their return value.
 */
package com.galvovik.advantage;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.location.Location;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.galvovik.advantage.ar.views.AdvantageArSceneActivity;
import com.galvovik.advantage.models.AudioInfo;
import com.galvovik.advantage.models.BatteryStatus;
import com.galvovik.advantage.models.CalendarEvent;
import com.galvovik.advantage.models.ExpandProperties;
import com.galvovik.advantage.models.OrientationProperties;
import com.galvovik.advantage.models.ResizeProperties;
import com.galvovik.advantage.models.Scene;
import com.galvovik.advantage.models.Size;
import com.galvovik.advantage.models.WindowMode;
import com.galvovik.advantage.sensorcallbacks.SensorCallback;
import com.galvovik.advantage.util.Enum;
import com.galvovik.advantage.util.Log;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.HashMap;

import org.json.JSONObject;

@SuppressWarnings({"unused", "WeakerAccess"})
public class ToolBox {

    // May be null. The guards below turn a missing core into a logged warning plus a fallback
    // result instead of a NullPointerException.
    private AdvantageCore core;

    ToolBox(AdvantageCore core) {
        this.core = core;
    }

    private void showToast(String message) {
        // Any exception from Toast is caught and logged at debug level only, so a failed toast
        // never breaks the calling feature. Here it runs only after addContact succeeds.
        try {
            if (core != null)
                Toast.makeText(core.getContext(), message,
                        Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Log.d("Could not show the toast message!");
        }

    }

    // region Private Helper Methods

    private void showDialog(String type, String title, String message,
                             AdCallback callback) {
        // The dialog type, title, message and callback are handed to the core unchanged.
        // storePicture passes "posneg" and waits for the answer in the callback.
        if (core == null)
            Log.w("showDialog(): Couldn't instantiate the Core object!");
        else
            core.sendDialogMessage(type, title, message, callback);
    }

    // endregion

    // region ToolBox Methods

    void injectJavaScript(String javaScript) {
        if (core != null)
            core.injectScript(javaScript);
        else
            Log.w("injectJavaScript(): Couldn't instantiate the Core object!");
    }

    
    // Passes null to the core's close method, so no extra argument accompanies the close.
    void adClose() {
        if (core != null)
            core.close(null);
        else
            Log.w("adclose(): Couldn't instantiate the Core object!");
    }

    
    void openBrowser(String url) {
        if (core != null)
            core.openNativeBrowser(url);
        else
            Log.w("adopenbrowser(): Couldn't instantiate the Core object!");
    }

    
    void openAppStore(String url) {
        if (core != null) {
            core.getHelper().openApplicationStore(url);
        } else
            Log.w("adappstore(): Couldn't instantiate the Core object!");
    }


    void openMaps(String latitude, String longitude) {
        if (core != null) {
            core.getHelper().openMaps(latitude, longitude);
        } else
            Log.w("admaps(): Couldn't instantiate the Core object!");
    }

    void openMapsLink(String url) {
        if (core != null) {
            core.getHelper().openMapsAddress(url);
        } else
            Log.w("admaps(): Couldn't instantiate the Core object!");
    }


    // Returns true only when the core exists, the helper reports success and nothing is thrown. A
    // SecurityException is logged separately from other exceptions, so a refused contacts
    // permission can be told apart in the logs. Both cases leave result false.
    boolean addContact(String firstName, String lastName, String company, String phone,
                        String email) {
        boolean result = false;
        if (core == null)
            Log.w("adaddcontact(): Couldn't instantiate the Core object!");
        else {
            try {
                result = core.getHelper()
                        .addContact(firstName, lastName, company, phone, email);
            } catch (SecurityException se) {
                Log.e("addContact(): adding contact not permitted. SecurityException="
                        + se.getMessage());
            } catch (Exception e) {
                Log.e("addContact(): could not add contact. Exception=" + e.getMessage());
            }
        }

        // The toast appears only on success, so a failed add is silent to the user.
        if (result) showToast("Contact added...");

        return result;
    }


    // Any exception from the helper is swallowed without logging, so a failure looks exactly like
    // a false result from the helper.
    boolean addCalendarEvent(CalendarEvent calendarEvent) {
        boolean result = false;
        if (core == null)
            Log.w("adaddcalendar(): Couldn't instantiate the Core object!");
        else {
            try {
                result = core.getHelper().addCalendarEvent(calendarEvent);
            } catch (Exception ignored) {
            }
        }

        return result;

    }


    // The helper's sendSms result is not read. true here means only that the call returned without
    // throwing, not that a message was delivered.
    boolean sendSms(String mobilePhoneNo, String message) {
        boolean result = false;
        if (core == null) {
            Log.w("adsms(): Couldn't instantiate the Core object!");
        } else {
            try {
                core.getHelper().sendSms(mobilePhoneNo, message);
                result = true;
            } catch (Exception ignored) {
            }
        }

        return result;
    }


    void playVideo(String source) {
        if (core != null)
            core.playVideo(source);
        else
            Log.w("playVideo(): Couldn't instantiate the Core object!");
    }

    String getConnectionType() {
        // Without a core the caller gets the name of ConnectionType.UNKNOWN as a string, never
        // null.
        String connectionType = Enum.ConnectionType.UNKNOWN.name();
        if (core == null)
            Log.w("getConnectionType(): Couldn't instantiate the Core object!");
        else
            connectionType = DeviceInfoKt.getConnectionType(core.getHelper());

        return connectionType;
    }

    int getRotation() {

        // 0 is the fallback rotation when no core exists.
        int rotation = 0;
        if (core == null)
            Log.w("getRotation(): Couldn't instantiate the Core object!");
        else
            rotation = core.getHelper().getRotation();
        return rotation;
    }

    public String getSdkVersion() {
        // With a core, the version comes from AdvantageHelper.formatVersion(null). Without one,
        // the fixed string "2.x" is returned.
        if (core != null) {
            return AdvantageHelper.formatVersion(null);
        }
        return "2.x";
    }

    String getBuildDate() {
        String buildDate = "";
        if (core == null)
            Log.w("getBuildDate(): Couldn't instantiate the Core object!");
        else
            buildDate = core.getHelper().getBuildDate();
        return buildDate;
    }


    public Enum.States getState() {
        // ERROR is reported when no core exists, so callers see a failure state rather than a
        // guessed one.
        Enum.States state = Enum.States.ERROR;
        if (core == null)
            Log.w("getState(): Couldn't instantiate the Core object!");
        else
            state = core.getState();
        return state;
    }


    public void setState(Enum.States state) {
        if (core == null)
            Log.w("setState(): Couldn't instantiate the Core object!");
        else
            core.setState(state);
    }


    Enum.AdTypes getAdType() {
        Enum.AdTypes result = Enum.AdTypes.NONE;
        if (core == null)
            Log.w("getAdType(): Couldn't instantiate the Core object!");
        else
            result = core.getAdType();
        return result;
    }


    ExpandProperties getExpandProperties() {
        // The new ExpandProperties is only a fallback. With a core, the core's own object is
        // returned in its place.
        ExpandProperties properties = new ExpandProperties();
        if (core == null)
            Log.w("getExpandProperties(): Couldn't instantiate the Core object!");
        else
            properties = core.getExpandProperties();
        return properties;
    }

    void setExpandProperties(ExpandProperties properties) {
        if (core == null)
            Log.w("setExpandProperties(): Couldn't instantiate the Core object!");
        else
            core.setExpandProperties(properties);
    }

    ResizeProperties getResizeProperties() {
        ResizeProperties properties = new ResizeProperties();
        if (core == null)
            Log.w("getResizeProperties(): Couldn't instantiate the Core object!");
        else
            properties = core.getResizeProperties();
        return properties;
    }

    void setResizeProperties(ResizeProperties properties) {
        if (core == null)
            Log.w("setResizeProperties(): Couldn't instantiate the Core object!");
        else
            core.setResizeProperties(properties);
    }

    // Changes the passed object in place and returns that same object. The screen size is read in
    // pixels, so the properties must be in pixels too.
    ResizeProperties clampResizeProperties(ResizeProperties properties) {
        Size screenSize = getScreenSize(Enum.SizeMeasures.PX);
        int maxW = screenSize.width;
        int maxH = screenSize.height;
        // Width and height are capped first, so the offset step below never shifts a box further
        // than the screen allows.
        if (properties.width > maxW) properties.width = maxW;
        if (properties.height > maxH) properties.height = maxH;
        // Subtracting the overflow moves the box left until its right edge sits exactly at maxW.
        // Example with maxW 1080: width 500 at offsetX 700 ends at 1200, an overflow of 120, so
        // offsetX becomes 580. A width already capped to 1080 always gets offsetX 0. Offsets are
        // only ever reduced, so a negative offset is left as it is.
        if (properties.offsetX + properties.width > maxW)
            properties.offsetX =
                    properties.offsetX - (properties.offsetX + properties.width - maxW);
        // Same rule vertically. Example with maxH 1920: height 400 at offsetY 1700 overflows by
        // 180, so offsetY becomes 1520.
        if (properties.offsetY + properties.height > maxH)
            properties.offsetY =
                    properties.offsetY - (properties.offsetY + properties.height - maxH);
        return properties;
    }

    void setOrientationProperties(OrientationProperties properties) {
        if (core == null)
            Log.w("setOrientationProperties(): Couldn't instantiate the Core object!");
        else
            core.setOrientationProperties(properties);
    }

    void setRequestedOrientation(int requestedOrientation) {
        if (core == null)
            Log.w("SetRequestedOrientation(): Couldn't instantiate the Core object!");
        else
            core.setRequestedOrientation(requestedOrientation);
    }

    int getRequestedOrientation() {
        // -2 is the value returned when no core exists.
        int result = -2;
        if (core == null)
            Log.w("getCurrentRequestedOrientation(): Couldn't instantiate the Core object!");
        else
            result = core.getRequestedOrientation();
        return result;
    }

    void setUseCustomClose(boolean useCustomClose) {
        if (core == null) {
            Log.w("useCustomClose(): Couldn't instantiate the Core object!");
        } else {
            core.setUseCustomClose(useCustomClose);
        }
    }

    
    public void expand(String url) {
        if (core != null)
            core.expand(url);
        else
            Log.w("expand(): Couldn't instantiate the Core object!");
    }

    
    public void resize() {
        if (core != null)
            core.resize();
        else
            Log.w("resize(): Couldn't instantiate the Core object!");
    }

    void updateExpandedViewPosition(int x, int y) {
        if (core != null)
            core.updateExpandedViewPosition(x, y);
        else
            Log.w("updateExpandedViewPosition(): Couldn't instantiate the Core object!");
    }


    // Unlike getScreenSize, this also passes the core's activity to the helper's getAvailableSize.
    Size getMaxScreenSize(Enum.SizeMeasures sizeMeasure) {
        Size result = new Size();
        if (core == null)
            Log.w("getMaxScreenSize(): Couldn't instantiate the Core object!");
        else
            result = core.getHelper().getAvailableSize(sizeMeasure,
                    core.getActivity());
        return result;
    }


    Size getScreenSize(Enum.SizeMeasures sizeMeasure) {
        Size result = new Size();
        if (core == null)
            Log.w("getScreenSize(): Couldn't instantiate the Core object!");
        else
            result = core.getHelper().getScreenSize(sizeMeasure);
        return result;
    }


    float getDensity() {
        // A fallback density of 1 leaves pixel values unchanged in the conversions that use it.
        float result = 1;
        if (core == null)
            Log.w("getDensity(): Couldn't instantiate the Core object!");
        else
            result = core.getHelper().getDensity();
        return result;
    }


    // Reads the core's width and height, which are pixels. For any measure other than PX they are
    // divided by density and truncated. Example: 721 px wide at density 2.0 gives 360.5, stored as
    // 360.
    Size getContainerSize(Enum.SizeMeasures sizeMeasure) {
        if (core == null) {
            Log.w("getContainerSize(): Couldn't instantiate the Core object!");
            return new Size();
        }

        // Convert to desired measure
        float density = (sizeMeasure.equals(Enum.SizeMeasures.PX)) ? 1 : getDensity();
        int width = (int) (core.getWidth() / density);
        int height = (int) (core.getHeight() / density);
        return new Size(width, height);
    }


    // Position of the active web view relative to its window, not to the screen. Compare
    // getDefaultContainerPoint, which measures the core view itself.
    Point getCurrentAdViewPoint(Enum.SizeMeasures sizeMeasure) {
        if (core == null) {
            Log.w("getCurrentAdViewPoint(): Couldn't instantiate the Core object!");
            return new Point();
        }

        // Convert to desired measure
        int[] location = new int[2];
        float density = (sizeMeasure.equals(Enum.SizeMeasures.PX)) ? 1 : getDensity();
        // getLocationInWindow fills location with x and then y in pixels. Dividing by density
        // converts them. Example: y of 300 at density 1.5 gives 200.
        core.getActiveWebView().getLocationInWindow(location);
        return new Point((int) (location[0] / density), (int) (location[1] / density));

    }


    // Same conversion as getCurrentAdViewPoint, but for the core container rather than the active
    // web view.
    Point getDefaultContainerPoint(Enum.SizeMeasures sizeMeasure) {
        if (core == null) {
            Log.w("getDefaultContainerPoint(): Couldn't instantiate the Core object!");
            return new Point();
        }

        // Convert to desired measure
        int[] location = new int[2];
        float density = (sizeMeasure.equals(Enum.SizeMeasures.PX)) ? 1 : getDensity();
        // Here the core itself is measured, so the result can differ from getCurrentAdViewPoint
        // when the active web view is offset inside the core.
        core.getLocationInWindow(location);
        return new Point((int) (location[0] / density), (int) (location[1] / density));

    }


    Size getAdWebViewSize(Enum.SizeMeasures sizeMeasure) {
        Size result = new Size();
        if (core == null)
            Log.w("getAdWebViewSize(): Couldn't instantiate the Core object!");
        else
            result = core.getSize(sizeMeasure);
        return result;
    }


    // Checks only the core's own visibility flag. INVISIBLE and GONE both give false. Hidden
    // parents and positions off-screen are not considered.
    boolean isViewable() {
        boolean result = false;
        if (core == null)
            Log.w("isViewable(): Couldn't instantiate the Core object!");
        else
            result = core.getVisibility() == View.VISIBLE;
        return result;
    }


    PermittedAndSupportedFeatures getPermittedAndSupportedFeatures() {
        // The fallback is null, not an empty object, so callers must handle null when no core
        // exists.
        PermittedAndSupportedFeatures result = null;
        if (core == null)
            Log.w("getPermittedAndSupportedFeatures(): Couldn't instantiate the Core object!");
        else
            result = core.getHelper().getPermissions();
        return result;
    }


    void storePicture(final String uri) {
        // Both early returns happen before any dialog is built. TextUtils.isEmpty treats both null
        // and "" as invalid.
        if (core == null) {
            Log.w("Couldn't instantiate the Core object!");
            return;
        }

        if (TextUtils.isEmpty(uri)) {
            Log.e("storePicture(): invalid picture uri.");
            return;
        }

        String message = "Do you want to store this picture to local photo gallery? \r\n\r\nURI: "
                + uri;
        // The dialog works asynchronously: this method returns at once, and storing happens later
        // inside the callback, only if the user accepts.
        showDialog("posneg", "Store Picture", message,
                new AdCallback() {
                    // In this dialog onCloseAreaShown is the positive answer, as its log line
                    // marks. Only this path writes the picture, and the helper's boolean result is
                    // logged rather than returned.
                    @Override
                    public void onCloseAreaShown() {
                        Log.l("storePicture(): onPositive()");

                        boolean result = core.getHelper().storePicture(uri);
                        if (result)
                            Log.i("storePicture(): picture stored. uri=" + uri);
                        else
                            Log.e("storePicture(): could not store picture. uri=" + uri);
                    }

                    // The negative answer: nothing is stored, and only the refusal is logged.
                    @Override
                    public void onCloseAreaHidden() {
                        Log.l("storePicture(): onNegative()");
                        Log.i("storePicture(): picture not stored due to user action. uri=" + uri);
                    }

                    // The neutral answer does nothing beyond logging.
                    @Override
                    public void onCloseClicked() {
                        Log.l("storePicture(): onNeutral()");
                    }
                });
    }


    void startParallax() {
        if (core != null)
            core.startParallax();
        else
            Log.w("startParallax(): Couldn't instantiate the Core object!");
    }


    void stopParallax() {
        if (core != null)
            core.stopParallax();
        else
            Log.w("stopParallax(): Couldn't instantiate the Core object!");
    }


    // endregion

    // region Advantage features, customizable with script

    void setAdHeight(String heightString) {

        try {
            // Empty or null input, or a missing core, returns silently. Non-numeric input such as
            // "250px" makes parseInt throw, which is caught and logged. "250" is passed to
            // setHeight as 250 with no unit conversion.
            if (TextUtils.isEmpty(heightString) || core == null) return;
            core.setHeight(Integer.parseInt(heightString));
        } catch (Exception e) {
            Log.e("setAdHeight(): " + e.getMessage());
        }
    }

    void broadcast(String message) {
        try {
            // Uses the same silent guard as setAdHeight, and any exception from the core is caught
            // and logged.
            if (TextUtils.isEmpty(message) || core == null) return;
            // The message is forwarded as is, without parsing.
            core.broadcastMessage(message);
        } catch (Exception e) {
            Log.e("setAdHeight(): " + e.getMessage());
        }
    }

    void setSocialLink(String link) {

        try {
            // An empty or null link, or a missing core, is ignored silently. Otherwise the core
            // decides how to handle the link.
            if (TextUtils.isEmpty(link) || core == null) return;
            core.handleSocialTarget(link);
        } catch (Exception e) {
            Log.e("setSocialLink(): " + e.getMessage());
        }
    }

    // endregion

    // region Helper Methods

    HashMap<String, String> getHashMapFromPropertiesString(String propertiesString) {
        // The empty map is only a fallback. With a core, the helper's parsed map replaces it.
        HashMap<String, String> result = new HashMap<>();

        if (core == null)
            Log.w("getHashMapFromPropertiesString(): Couldn't instantiate the Core object!");
        else
            result = core.getHelper().parseProperties(propertiesString);

        return result;
    }


    JSONObject toJson(Object object) {
        // Needs no core, so it works even when the core reference is null.
        return AdvantageHelper.toJson(object);
    }


    HashMap<String, String> convertToOptionsList(String optionsString) {
        // Returns an empty map without a core. Otherwise it returns whatever the helper's
        // parseJsonParams produces from the string.
        HashMap<String, String> result = new HashMap<>();

        if (core == null)
            Log.w("convertToOptionsList(): Couldn't instantiate the Core object!");
        else
            result = core.getHelper().parseJsonParams(optionsString);

        return result;
    }

    @SuppressWarnings("SameParameterValue")
    void startGeoLocation(int frequency, boolean highAccuracy, int timeout, int maximumAge,
                           final SensorCallback sensorCallback) {
        // frequency, highAccuracy, maximumAge and the callback are forwarded to the helper in that
        // order.
        if (core != null)
            core.getHelper().startGeoLocation(frequency, highAccuracy, maximumAge, sensorCallback);

        else
            Log.w("startGeoLocation(): Couldn't instantiate the Core object!");
    }

    // Each sensor start method here has a matching stop method further down, and the stop methods
    // take no callback. Tracking which listener is active is left entirely to the helper.
    void startCompass(SensorCallback sensorCallback) {
        if (core != null)
            core.getHelper().startCompass(sensorCallback);
        else
            Log.w("startCompass(): Couldn't instantiate the Core object!");
    }

    void startAcceleration(SensorCallback sensorCallback) {
        if (core != null)
            core.getHelper().startAcceleration(sensorCallback);
        else
            Log.w("startAcceleration(): Couldn't instantiate the Core object!");
    }

    void startGyro(SensorCallback sensorCallback) {
        if (core != null)
            core.getHelper().startGyro(sensorCallback);
        else
            Log.w("startGyro(): Couldn't instantiate the Core object!");
    }

    void startLightSensor(SensorCallback sensorCallback) {
        if (core != null)
            core.getHelper().startLightSensor(sensorCallback);
        else
            Log.w("startLightSensor(): Couldn't instantiate the Core object!");
    }

    void startPressureSensor(SensorCallback sensorCallback) {
        if (core != null)
            core.getHelper().startPressureSensor(sensorCallback);
        else
            Log.w("startPressureSensor(): Couldn't instantiate the Core object!");
    }

    void startTemperatureSensor(SensorCallback sensorCallback) {
        if (core != null)
            core.getHelper().startTemperatureSensor(sensorCallback);
        else
            Log.w("startTemperatureSensor(): Couldn't instantiate the Core object!");
    }

    void startHumiditySensor(SensorCallback sensorCallback) {
        if (core != null)
            core.getHelper().startHumiditySensor(sensorCallback);
        else
            Log.w("startHumiditySensor(): Couldn't instantiate the Core object!");
    }

    void startStepCounterSensor(SensorCallback sensorCallback) {
        if (core != null)
            core.getHelper().startStepCounterSensor(sensorCallback);
        else
            Log.w("startStepCounterSensor(): Couldn't instantiate the Core object!");
    }

    void startProximitySensor(SensorCallback sensorCallback) {
        if (core != null)
            core.getHelper().startProximitySensor(sensorCallback);
        else
            Log.w("startProximitySensor(): Couldn't instantiate the Core object!");
    }

    // Without a core nothing can be stopped, and only a warning is logged.
    void stopGeoLocation() {
        if (core != null)
            core.getHelper().stopGeoLocation();
        else
            Log.w("stopGeoLocation(): Couldn't instantiate the Core object!");
    }

    void stopCompass() {
        if (core != null)
            core.getHelper().stopCompass();
        else
            Log.w("stopCompass(): Couldn't instantiate the Core object!");
    }

    void stopAcceleration() {
        if (core != null)
            core.getHelper().stopAcceleration();
        else
            Log.w("stopAcceleration(): Couldn't instantiate the Core object!");
    }

    void stopGyro() {
        if (core != null)
            core.getHelper().stopGyro();
        else
            Log.w("stopGyro(): Couldn't instantiate the Core object!");
    }

    void stopLightSensor() {
        if (core != null)
            core.getHelper().stopLightSensor();
        else
            Log.w("stopLightSensor(): Couldn't instantiate the Core object!");
    }

    void stopPressureSensor() {
        if (core != null)
            core.getHelper().stopPressureSensor();
        else
            Log.w("stopPressureSensor(): Couldn't instantiate the Core object!");
    }

    void stopTemperatureSensor() {
        if (core != null)
            core.getHelper().stopTemperatureSensor();
        else
            Log.w("stopTemperatureSensor(): Couldn't instantiate the Core object!");
    }

    void stopHumiditySensor() {
        if (core != null)
            core.getHelper().stopHumiditySensor();
        else
            Log.w("stopHumiditySensor(): Couldn't instantiate the Core object!");
    }

    void stopProximitySensor() {
        if (core != null)
            core.getHelper().stopProximitySensor();
        else
            Log.w("stopProximitySensor(): Couldn't instantiate the Core object!");
    }

    void stopStepCounterSensor() {
        if (core != null)
            core.getHelper().stopStepCounterSensor();
        else
            Log.w("stopStepCounterSensor(): Couldn't instantiate the Core object!");
    }

    // The argument is a dp value. Example: 16 at display density 2.0 gives 32
    // px. Any failure, including a null core, returns the input unchanged.
    int dipToPx(int dip) {
        int result;
        try {
            Context context = core.getContext();
            Resources r = context.getResources();
            // applyDimension returns a float, which the cast truncates. Example: 15 dp at density
            // 1.5 gives 22.5, stored as 22.
            result = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    dip, r.getDisplayMetrics()
            );
        } catch (Exception e) {
            Log.e("Could not convert the given DPI value!");
            result = dip;
        }
        return result;
    }

    // Divides by density and truncates. Example: 45 px at density 2.0 gives 22. Any failure,
    // including a null core, returns px unchanged.
    int pxToDp(int px) {
        int result;
        try {
            Context context = core.getContext();
            Resources r = context.getResources();
            result = (int) (px / r.getDisplayMetrics().density);
        } catch (Exception e) {
            Log.e("Could not convert the given pixel value!");
            result = px;
        }
        return result;
    }

    BatteryStatus getBatteryStatus() {
        // A new default BatteryStatus is returned when no core exists. Otherwise the helper's
        // object is returned.
        BatteryStatus batteryStatus = new BatteryStatus();
        if (core == null)
            Log.w("getBatteryStatus(): Couldn't instantiate the Core object!");
        else
            batteryStatus = core.getHelper().getBatteryStatus();
        return batteryStatus;
    }

    boolean hasGoogleServices() {
        boolean result = false;
        if (core == null)
            Log.w("getGoogleServices(): Couldn't instantiate the Core object!");
        else {
            // Detection is delegated to DeviceInfoKt with the core's helper. Without a core the
            // answer is false.
            result = DeviceInfoKt.checkGoogleServices(core.getHelper());
        }
        return result;
    }

    boolean hasHuaweiServices() {
        boolean result = false;
        if (core == null)
            Log.w("getHuaweiServices(): Couldn't instantiate the Core object!");
        else {
            // Same pattern as hasGoogleServices, but for Huawei services. Without a core the
            // answer is false.
            result = DeviceInfoKt.checkHuaweiServices(core.getHelper());
        }
        return result;
    }

    Size getMaxPublisherSize() {
        Size result = new Size();
        if (core == null)
            Log.w("maxPublisherSize(): Couldn't instantiate the Core object!");
        else
            result = core.maxPublisherSize;

        return result;
    }

    AudioInfo getVolumeInfo() {
        AudioInfo audioInfo = new AudioInfo();
        if (core == null)
            Log.w("getVolumeInfo(): Couldn't instantiate the Core object!");
        else
            audioInfo = AdvantageHelper.getAudioInfo(core.getContext());
        return audioInfo;
    }

    Location getCurrentLocation() {
        // Without a core, a fresh Location object is returned instead of null. With a core, the
        // helper's last known location is returned as given.
        Location location = new Location("");
        if (core == null)
            Log.w("getCurrentLocation(): Couldn't instantiate the Core object!");
        else {
            location = core.getHelper().getLastKnownLocation();
        }
        return location;
    }

    void dispose() {
        if (core != null)
            core.dispose();
        else
            Log.w("Dispose(): Couldn't instantiate the Core object!");
    }

    String getPackageName() {
        // "unknown" stands in for the package name when no core exists.
        String result = "unknown";
        if (core != null)
            result = core.getContext().getPackageName();
        return result;
    }


    @Nullable
    AdvertisingIdClient.Info getGoogleAdvertisingInfo() {
        // Returns null when no core exists, matching the @Nullable annotation. Otherwise the
        // core's value is passed through.
        return core != null ? core.getGoogleAdvertisingInfo() : null;
    }

    @Nullable
    com.huawei.hms.ads.identifier.AdvertisingIdClient.Info getHuaweiAdvertisingInfo() {
        return core != null ? core.getHuaweiAdvertisingInfo() : null;
    }

    // Returns false both when the core is missing and when enabling the observer throws. true
    // means only that the call completed.
    boolean startVolumeObserver() {
        boolean done = false;
        try {
            if (core == null) return false;
            core.setVolumeObserverEnabled(true);
            done = true;
        } catch (Exception e) {
            Log.e("startVolumeObserver: couldn't start observing the volume changes!");
        }
        return done;
    }

    // Mirrors startVolumeObserver: the observer is disabled through the same setter, with the same
    // false-on-failure result.
    boolean stopVolumeObserver() {
        boolean done = false;
        try {
            if (core == null) return false;
            core.setVolumeObserverEnabled(false);
            done = true;
        } catch (Exception e) {
            Log.e("stopVolumeObserver: couldn't stop the current volume observer!");
        }
        return done;
    }

    // endregion

    void enterWindowMode(WindowMode mode) {
        if (core != null)
            core.enterWindowMode(mode);
        else
            Log.w("enterWindowMode(): Couldn't instantiate the Core object!");
    }

    void enterDefaultWindowMode() {
        // Returns to the default mode by asking the core to close its window mode, passing true.
        if (core != null)
            core.closeWindowMode(true);
        else
            Log.w("enterWindowMode(): Couldn't instantiate the Core object!");
    }

    // Starts AdvantageArSceneActivity from the core's context, with the scene stored under
    // Scene.EXTRA_KEY for that activity to read back.
    void startArView(Scene scene) {
        if (core != null)
            core.getContext().startActivity(new Intent(core.getContext(), AdvantageArSceneActivity.class).putExtra(Scene.EXTRA_KEY, scene));
        else
            Log.w("startARView(): Couldn't instantiate the Core object!");
    }

}
