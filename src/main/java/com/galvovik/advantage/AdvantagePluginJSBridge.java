/*
 * JavaScript-facing bridge that turns each call from ad or plugin script into a named command with
 * string parameters. It forwards the command to the listener of the AdBridge given at
 * construction. Every method builds a fresh map of its arguments, converting numbers with
 * String.valueOf, and calls dispatchEvent; the sensor and observer stop calls pass a null map.
 * Command names often differ from method names (for example, JSBridge_getGyro sends getGyroscope),
 * so script and listener must agree on these strings. Only setSocialUrl and getState return a
 * value to the script.
 */
package com.galvovik.advantage;

import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.galvovik.advantage.bridge.AdBridge;
import com.galvovik.advantage.bridge.BridgeHolder;
import com.galvovik.advantage.util.Log;

import java.util.HashMap;

/**
 * This class can be used to interact with the Core by transferring the messages from the plugin to
 * the Core.
 */
class AdvantagePluginJSBridge extends BridgeHolder {

    /**
     * Stores the bridge in the field inherited from BridgeHolder. With a null bridge, every
     * dispatch becomes a silent no-op.
     */
    AdvantagePluginJSBridge(AdBridge bridge) {
        this.bridge = bridge;
    }

    private void dispatchEvent(String eventName, HashMap<String, String> params) {
        if (bridge != null) {
            // JavascriptInterface methods run on the WebView's JavaScript bridge thread, not the
            // main thread, so the listener receives these commands off the UI thread.
            bridge.getListener().dispatchCommand(eventName, params);
        }
    }

    @JavascriptInterface
    public void adopen(String url) {
        HashMap<String, String> tagsParams = new HashMap<>();
        tagsParams.put("url", url);
        dispatchEvent("adopen", tagsParams);
    }

    /**
     * Sends the same adopen command as the one-argument overload, adding width and height as
     * decimal strings; for example, 320 and 50 become "320" and "50".
     */
    @JavascriptInterface
    public void adopen(String url, int width, int height) {
        HashMap<String, String> tagsParams = new HashMap<>();
        tagsParams.put("url", url);
        tagsParams.put("width", String.valueOf(width));
        tagsParams.put("height", String.valueOf(height));
        dispatchEvent("adopen", tagsParams);
    }

    @JavascriptInterface
    public void adclose() {
        // Sends an empty map rather than null, unlike the stop commands further down.
        dispatchEvent("adclose", new HashMap<String, String>());
    }

    /**
     * Opens the Url in a browser, same as {@link #adopenbrowser(String)}.
     *
     * @param url The Url which should be opened in the browser.
     * */
    @JavascriptInterface
    public void adopensafari(String url) {
        // Alias kept for script that uses the older name; it produces exactly the adopenbrowser
        // command.
        adopenbrowser(url);
    }

    /**
     * a new browser will be used to open the Url.
     *
     * @param url The Url which should be opened in the browser.
     * */
    @JavascriptInterface
    public void adopenbrowser(String url) {
        HashMap<String, String> tagsParams = new HashMap<>();
        tagsParams.put("url", url);
        dispatchEvent("adopenbrowser", tagsParams);
    }

    @JavascriptInterface
    public void adappstore(String appid) {
        HashMap<String, String> tagsParams = new HashMap<>();
        // The key is appId in camel case even though the JavaScript argument is lower case.
        tagsParams.put("appId", appid);
        dispatchEvent("adappstore", tagsParams);
    }

    @JavascriptInterface
    public void adaddcontact(String firstname, String lastname, String company, String phone, String email) {
        HashMap<String, String> tagsParams = new HashMap<>();
        tagsParams.put("firstname", firstname);
        tagsParams.put("lastname", lastname);
        tagsParams.put("company", company);
        tagsParams.put("phone", phone);
        tagsParams.put("email", email);

        dispatchEvent("adaddcontact", tagsParams);
    }

    /**
     * @param title       Event title.
     * @param date        Start date of the event.
     * @param occurrence  Repetition of the event.
     * @param enddate     Date of the last repetition.
     * @param reminder    Reminder of the event.
     * @param location    Location string representation of event (String value).
     * @param timezoneoff Timezone offset.
     */
    @JavascriptInterface
    public void adaddcalendar(String title, String date, String occurrence, String enddate, String reminder, String location, String timezoneoff) {
        HashMap<String, String> tagsParams = new HashMap<>();
        tagsParams.put("title", title);
        tagsParams.put("date", date);
        tagsParams.put("occurence", occurrence);
        tagsParams.put("enddate", enddate);
        tagsParams.put("reminder", reminder);
        tagsParams.put("location", location);
        // The argument timezoneoff travels under the key timezone; the listener must read that
        // key.
        tagsParams.put("timezone", timezoneoff);

        dispatchEvent("adaddcalendar", tagsParams);
    }

    @JavascriptInterface
    public void adgooglemaps(String addressOrLatitude, String longitude) {
        Log.l("adgooglemaps(): calling admaps(String arg0, String arg1)");
        // Alias of admaps, so both names yield the same admaps command.
        admaps(addressOrLatitude, longitude);
    }

    @JavascriptInterface
    public void admaps(String addressOrLatitude, String longitude) {
        HashMap<String, String> tagsParams = new HashMap<>();
        // An empty longitude, or the literal string "undefined" that script produces for an unset
        // argument, marks the first argument as an address. For example, a street name with
        // "undefined" sends only address, while "52.5" and "13.4" send lat and lng.
        if (TextUtils.isEmpty(longitude) || longitude.equals("undefined")) {
            tagsParams.put("address", addressOrLatitude);
        } else {
            tagsParams.put("lat", addressOrLatitude);
            tagsParams.put("lng", longitude);
        }

        dispatchEvent("admaps", tagsParams);
    }

    @JavascriptInterface
    public void adsms(String phone, String message) {
        HashMap<String, String> tagsParams = new HashMap<>();
        tagsParams.put("phone", phone);
        // The message body goes under the key text, not message.
        tagsParams.put("text", message);

        dispatchEvent("adsms", tagsParams);
    }

    @JavascriptInterface
    public void JSBridge_getVersion(String onSuccess) {
        HashMap<String, String> tagsParams = new HashMap<>();
        // The onSuccess string is forwarded unchanged; the listener decides how to use it.
        tagsParams.put("onSuccess", onSuccess);

        dispatchEvent("getVersion", tagsParams);
    }

    @JavascriptInterface
    public void JSBridge_getConnection(String onSuccess) {

        HashMap<String, String> tagsParams = new HashMap<>();
        tagsParams.put("onSuccess", onSuccess);

        dispatchEvent("getConnection", tagsParams);
    }

    @JavascriptInterface
    public void JSBridge_getRotation(String onSuccess) {
        HashMap<String, String> tagsParams = new HashMap<>();
        tagsParams.put("onSuccess", onSuccess);

        dispatchEvent("getRotation", tagsParams);
    }

    @JavascriptInterface
    public void JSBridge_getWebViewDimension(String onSuccess) {
        HashMap<String, String> tagsParams = new HashMap<>();
        tagsParams.put("onSuccess", onSuccess);

        // The command name spells Webview with a lower-case v, unlike the method name.
        dispatchEvent("getWebviewDimension", tagsParams);
    }

    @JavascriptInterface
    public void JSBridge_getAcceleration(String onSuccess, String onError, String options) {
        HashMap<String, String> tagsParams = new HashMap<>();
        tagsParams.put("onSuccess", onSuccess);
        tagsParams.put("onError", onError);
        tagsParams.put("options", options);

        dispatchEvent("getAcceleration", tagsParams);
    }

    @JavascriptInterface
    public void JSBridge_stopAcceleration() {
        // Stop commands carry a null parameter map, so the listener must accept null here.
        dispatchEvent("stopAcceleration", null);
    }

    @JavascriptInterface
    public void JSBridge_getGyro(String onSuccess, String onError, String options) {
        HashMap<String, String> tagsParams = new HashMap<>();
        tagsParams.put("onSuccess", onSuccess);
        tagsParams.put("onError", onError);
        tagsParams.put("options", options);

        // Command names shorten the sensor names: getGyroscope here, and getLight, getPressure,
        // getProximity and getPedometer below.
        dispatchEvent("getGyroscope", tagsParams);
    }

    @JavascriptInterface
    public void JSBridge_stopGyro() {
        dispatchEvent("stopGyroscope", null);
    }

    @JavascriptInterface
    public void JSBridge_getCompass(String onSuccess, String onError, String options) {
        HashMap<String, String> tagsParams = new HashMap<>();
        tagsParams.put("onSuccess", onSuccess);
        tagsParams.put("onError", onError);
        tagsParams.put("options", options);

        dispatchEvent("getCompass", tagsParams);
    }

    @JavascriptInterface
    public void JSBridge_stopCompass() {
        dispatchEvent("stopCompass", null);
    }

    @JavascriptInterface
    public void JSBridge_getGeoLocation(String onSuccess, String onError, String options) {
        HashMap<String, String> tagsParams = new HashMap<>();
        tagsParams.put("onSuccess", onSuccess);
        tagsParams.put("onError", onError);
        tagsParams.put("options", options);

        dispatchEvent("getGeoLocation", tagsParams);
    }

    @JavascriptInterface
    public void JSBridge_stopGeoLocation() {
        dispatchEvent("stopGeoLocation", null);
    }

    @JavascriptInterface
    public void JSBridge_getLightSensor(String onSuccess, String onError, String options) {
        HashMap<String, String> tagsParams = new HashMap<>();
        tagsParams.put("onSuccess", onSuccess);
        tagsParams.put("onError", onError);
        tagsParams.put("options", options);

        dispatchEvent("getLight", tagsParams);
    }

    @JavascriptInterface
    public void JSBridge_stopLightSensor() {
        dispatchEvent("stopLight", null);
    }

    @JavascriptInterface
    public void JSBridge_getPressureSensor(String onSuccess, String onError, String options) {
        HashMap<String, String> tagsParams = new HashMap<>();
        tagsParams.put("onSuccess", onSuccess);
        tagsParams.put("onError", onError);
        tagsParams.put("options", options);

        dispatchEvent("getPressure", tagsParams);
    }

    @JavascriptInterface
    public void JSBridge_stopPressureSensor() {
        dispatchEvent("stopPressure", null);
    }

    @JavascriptInterface
    public void JSBridge_getPedometerSensor(String onSuccess, String onError) {
        HashMap<String, String> tagsParams = new HashMap<>();
        tagsParams.put("onSuccess", onSuccess);
        tagsParams.put("onError", onError);

        // The pedometer takes no options string, unlike the other sensor requests.
        dispatchEvent("getPedometer", tagsParams);
    }

    @JavascriptInterface
    public void JSBridge_stopPedometer() {
        dispatchEvent("stopPedometer", null);
    }

    @JavascriptInterface
    public void JSBridge_getProximitySensor(String onSuccess, String onError, String options) {
        HashMap<String, String> tagsParams = new HashMap<>();
        tagsParams.put("onSuccess", onSuccess);
        tagsParams.put("onError", onError);
        tagsParams.put("options", options);

        dispatchEvent("getProximity", tagsParams);
    }

    @JavascriptInterface
    public void JSBridge_stopProximitySensor() {
        dispatchEvent("stopProximity", null);
    }

    @JavascriptInterface
    public String setSocialUrl(String license) {
        // The success text only means nothing threw. dispatchEvent returns quietly when no bridge
        // is set, so the same text comes back then too.
        try {
            HashMap<String, String> tagsParams = new HashMap<>();
            // The license is sent under social_license with the command setSocialLicense, not
            // under the method's name.
            tagsParams.put("social_license", license);
            dispatchEvent("setSocialLicense", tagsParams);
            return "Social Ad parameter(s) is/are successfully dispatched!";
        } catch (Exception e) {
            return "Could not dispatch the social Ad target. ";
        }
    }

    @JavascriptInterface
    public void JSBridge_getPublisherMaxSize(String onSuccess, String onError) {
        HashMap<String, String> tagsParams = new HashMap<>();
        tagsParams.put("onSuccess", onSuccess);
        tagsParams.put("onError", onError);

        dispatchEvent("getPublisherMaxSize", tagsParams);
    }

    @JavascriptInterface
    public void JSBridge_getVolumeInfo(String onSuccess, String onError) {
        HashMap<String, String> tagsParams = new HashMap<>();
        tagsParams.put("onSuccess", onSuccess);
        tagsParams.put("onError", onError);

        dispatchEvent("getVolumeInfo", tagsParams);
    }

    @JavascriptInterface
    public void JSBridge_startVolumeObserver() {
        // Start and stop of the volume observer both send a null map.
        dispatchEvent("startVolumeObserver", null);
    }

    @JavascriptInterface
    public void JSBridge_stopVolumeObserver() {
        dispatchEvent("stopVolumeObserver", null);
    }

    @JavascriptInterface
    public void enterWindowMode(String windowMode) {
        HashMap<String, String> tagsParams = new HashMap<>();
        tagsParams.put("windowMode", windowMode);

        dispatchEvent("enterWindowMode", tagsParams);
    }

    @JavascriptInterface
    public void closeWindowMode() {
        dispatchEvent("closeWindowMode", null);
    }

    @JavascriptInterface
    public String getState() {
        // Unlike the other methods, this reads rather than dispatches: the script receives the
        // toString of the state held by the bridge's Advantage.
        return bridge.getAdvantage().getState().toString();
    }
}
