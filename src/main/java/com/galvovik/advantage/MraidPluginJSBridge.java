/*
 * Exposes methods to JavaScript running in a WebView through @JavascriptInterface and turns each
 * call into a command name plus an optional string map, which dispatch hands to the listener of
 * the inherited bridge field set by the constructor. Calls made while bridge is null are dropped.
 * A few methods only log, and getLocation is the one call that returns a value to the page, read
 * synchronously from the same listener.
 */
package com.galvovik.advantage;

import android.webkit.JavascriptInterface;

import com.galvovik.advantage.bridge.AdBridge;
import com.galvovik.advantage.bridge.BridgeHolder;
import com.galvovik.advantage.util.Log;

import java.util.HashMap;

/**
 * Web View Mraid Javascript Bridge
 */

class MraidPluginJSBridge extends BridgeHolder {

    /**
     * args is null for commands that carry no parameters; the listener receives the command string
     * exactly as written here, such as "createcalendarevent" in lowercase.
     */
    private void dispatch(String command, HashMap<String, String> args) {
        if (this.bridge != null) {
            this.bridge.getListener().dispatchCommand(command, args);
        }
    }

    MraidPluginJSBridge(AdBridge adBridge) {
        this.bridge = adBridge;
    }

    @JavascriptInterface
    public void open(String url) {
        HashMap<String, String> args = new HashMap<>();
        args.put("url", url);
        dispatch("open", args);
    }

    @JavascriptInterface
    public void close() {
        dispatch("close", null);
    }

    @JavascriptInterface
    public void expand(String url) {
        // The string "undefined" counts as no url, so expand is dispatched with null args rather
        // than with a map holding that text.
        if (url.equals("undefined")) {
            dispatch("expand", null);
        } else {
            HashMap<String, String> args = new HashMap<>();
            args.put("url", url);
            dispatch("expand", args);
        }
    }

    @JavascriptInterface
    public void resize() {
        dispatch("resize", null);
    }


    @JavascriptInterface
    public void createCalendarEntry(String json) {

        HashMap<String, String> args = new HashMap<>();
        args.put("params", json);
        dispatch("createcalendarevent", args);
    }

    @JavascriptInterface
    public void getCurrentPosition() {
        dispatch("getCurrentPosition", null);
    }

    @JavascriptInterface
    public void getDefaultPosition() {
        dispatch("getDefaultPosition", null);
    }

    @JavascriptInterface
    public void isViewable() {
        // Only logs; nothing is dispatched and no viewability value goes back to the page.
        Log.l("mraid.isViewable()");
    }

    @JavascriptInterface
    public void playVideo(String url) {
        HashMap<String, String> args = new HashMap<>();
        args.put("url", url);
        dispatch("playvideo", args);
    }

    @JavascriptInterface
    public void setExpandProperties(String properties_data) {
        // The raw properties string is turned into the argument map by
        // getHashMapFromPropertiesString before dispatch.
        dispatch("setexpandproperties", bridge.getAdvantage().getHashMapFromPropertiesString(properties_data));
    }

    @JavascriptInterface
    public void setResizeProperties(String properties_data) {
        dispatch("setresizeproperties", bridge.getAdvantage().getHashMapFromPropertiesString(properties_data));
    }

    @JavascriptInterface
    public void storePicture(String url) {
        HashMap<String, String> args = new HashMap<>();
        args.put("url", url);
        dispatch("storepicture", args);
    }


    @JavascriptInterface
    public void log(String msg) {
        Log.l("log: " + msg);
    }

    @JavascriptInterface
    public void mraidLoaded() {
        Log.l("mraidLoaded()");
    }

    @JavascriptInterface
    public void setOrientationProperties(String data) {
        dispatch("setOrientationProperties", bridge.getAdvantage().getHashMapFromPropertiesString(data));
        Log.l("setOrientationProperties()");
    }


    @JavascriptInterface
    public void unload() {
        dispatch("unload", null);
    }

    @JavascriptInterface
    public String getLocation() {

        try {

            String retval = null;


            // The bridge is read once into a local so the null check and the call use the same
            // reference; no bridge yields null, and an exception from the listener is logged and
            // also yields null.
            AdBridge adBridge = bridge;
            if (adBridge != null) {
                retval = adBridge.getListener().getLocation();
            }

            return retval;
        } catch (Exception ex) {
            Log.w("MRAID 3.0: Could not retrieve the last known location!");
        }

        return null;
    }

    @JavascriptInterface
    public void startVolumeObserver() {
        dispatch("startVolumeObserver", null);
    }
}
