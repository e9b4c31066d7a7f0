/*
 * JavaScript interface through which the ad script talks directly to an AdvantageCore. It selects
 * the active plugin, sets the ad height, tunes visibility checking, broadcasts events, closes the
 * ad and toggles debugging. Most methods return a status string instead of throwing, so the script
 * can tell whether the call worked. A null core yields a failure message, or a default of 1200 for
 * the interval getter.
 */
package com.galvovik.advantage;

import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.galvovik.advantage.bridge.AdBridge;
import com.galvovik.advantage.util.Enum;
import com.galvovik.advantage.util.Log;

import java.util.List;

/**
 * This class can be used to interact with the Core by transferring the messages from the plugin to
 * the Core.
 */
class CoreJSBridge {

    /**
     * Core given at construction and used for the bridge's whole lifetime; every method checks it
     * for null.
     */
    private AdvantageCore core;

    CoreJSBridge(AdvantageCore core) {
        this.core = core;
    }

    @JavascriptInterface
    public String findActivePlugin(String htmlSource) {

        if (core == null) {
            Log.i("CoreJSBridge: Could not find the Core object.");
            return "Could not find the Core object.";
        }

        // The first registered plugin whose id occurs in the source becomes active
        if (!TextUtils.isEmpty(htmlSource)) {
            List<AdBridge> registeredPlugins = core.getRegisteredPlugins();
            for (AdBridge plugin : registeredPlugins) {
                if (htmlSource.contains(plugin.getId())) {
                    // An already active plugin is kept. The loop still stops at the first match,
                    // so a later matching plugin never replaces it.
                    if (core.getActivePlugin() == null) {
                        core.setActivePlugin(plugin);
                    }
                    break;
                }
            }
        }

        // Reached both when no id matched and when the source was empty or null and no plugin was
        // active before.
        if (core.getActivePlugin() == null) {
            Log.i("CoreJSBridge: Could not find a valid active plugin. Unknown plugin is activated.");
            return "Could not find a valid active plugin. Unknown plugin is activated.";
        }

        // init runs on every call that finds an active plugin, and the script gets back that
        // plugin's source string.
        core.getActivePlugin().init();
        return core.getActivePlugin().getSource();
    }

    @JavascriptInterface
    public String setAdHeight(String height) {
        String status;
        if (TextUtils.isEmpty(height)) {
            status = "Operation Failed(setAdHeight): the height cannot be empty!";
            return status;
        }

        if (core == null) {
            Log.e("setAdHeight(): the Core instance is not initiated.");
            status = "Operation Failed(setAdHeight): the Core is not initialized yet!";
            return status;
        }

        try {
            // parseInt throws on text such as "12px" or "1.5". The returned status then carries
            // the exception text instead of the success message.
            core.setHeight(Integer.parseInt(height));
            status = "setAdHeight: The operation was done successfully.";
        } catch (Exception e) {
            Log.e("setAdHeight(): " + e.getMessage());
            status = "Operation Failed(setAdHeight): " + e;

        }
        return status;
    }

    @JavascriptInterface
    public String setVisibilityInterval(int interval) {
        try {

            String statusMsg;
            if (core == null) {
                statusMsg = "setVisibilityInterval: Operation failed!";
                return statusMsg;
            }
            // Keeps the interval between 1 and 3000: zero or negative becomes 1200, and larger
            // values are capped. For example, 0 gives 1200, 500 stays 500 and 5000 gives 3000.
            if (interval <= 0) {
                interval = 1200;
            } else if (interval > 3000) {
                interval = 3000;
            }
            core.setVisibilityCheckInterval(interval);
            // Restarts checking right away so the new interval takes effect without waiting for a
            // lifecycle change.
            core.startVisibilityChecking();
            statusMsg = "setVisibilityInterval: The operation was done successfully";
            return statusMsg;
        } catch (Exception e) {
            return "setVisibilityInterval: Operation failed. " + e;
        }
    }

    @JavascriptInterface
    public int getVisibilityInterval() {
        try {
            if (core == null) {
                // 1200 matches the default that setVisibilityInterval applies to non-positive
                // input.
                return 1200;
            }
            return core.getVisibilityCheckInterval();
        } catch (Exception e) {
            Log.e("getVisibilityInterval: Operation failed. " + e.getMessage());
            return 1200;
        }
    }

    @JavascriptInterface
    public String broadcast(String eventName) {
        String statusMsg;
        try {
            if (core == null) {
                statusMsg = "Operation Failed(broadcast): the Core is not initialized yet!";
            } else {
                // The event name is passed on unchecked, including null or empty names.
                core.broadcastMessage(eventName);
                statusMsg = "broadcast: The operation was done successfully";
            }
        } catch (Exception e) {
            Log.e("Could not broadcast a given message. " + e.getMessage());
            statusMsg = "Operation Failed(broadcast): " + e;
        }
        return statusMsg;
    }

    @JavascriptInterface
    public String close() {
        String statusMsg;
        try {
            if (core == null) {
                statusMsg = "Operation Failed (close): due to the wrong Core status!";
                return statusMsg;
            }
            // Close is refused when the state is unknown or HIDDEN; all three checks return the
            // same message.
            if (core.getState() == null) {
                statusMsg = "Operation Failed (close): due to the wrong Core status!";
                return statusMsg;
            }
            if (core.getState().equals(Enum.States.HIDDEN)) {
                statusMsg = "Operation Failed (close): due to the wrong Core status!";
                return statusMsg;
            }

            core.close(new AdvantageCore.CloseCallback() {

                @Override
                public void onSuccess() {
                    CoreJSBridge.this.close();
                }

                @Override
                public void onFailure() {
                    // do nothing
                }
            });

            // This status is set as soon as core.close has been called, whichever callback the
            // core invokes afterwards.
            statusMsg = "close(): The operation was done successfully";
        } catch (Exception e) {
            Log.e("Could not close (destroy) the given instance. " + e.getMessage());
            statusMsg = "Operation Failed(close): " + e;
        }
        return statusMsg;
    }

    @JavascriptInterface
    public String setDebugEnabled(boolean isEnabled, String licenseKey) {
        String statusMsg;
        try {
            if (TextUtils.isEmpty(licenseKey)) {
                statusMsg = "Operation Failed(setDebugEnabled): An internal error occurred!";
                return statusMsg;
            }

            AdvantageCore mCore = this.core;
            if (mCore == null) {
                statusMsg = "Operation Failed(setDebugEnabled): An internal error occurred!";
                return statusMsg;
            }

            // The script must supply the core's own license key. A mismatch leaves debugging
            // unchanged, and a null core key ends in the catch below.
            if (!mCore.getLicenseKey().equals(licenseKey)) {
                statusMsg = "Operation Failed(setDebugEnabled): Wrong license key!";
                return statusMsg;
            }
            core.setDebugEnable(isEnabled);
            statusMsg = "setDebugEnabled: The operation was done successfully. Debugging status: " + isEnabled;
        } catch (Exception e) {
            e.printStackTrace();
            statusMsg = "Operation Failed(setDebugEnabled): " + e.getMessage();
        }
        return statusMsg;
    }
}
