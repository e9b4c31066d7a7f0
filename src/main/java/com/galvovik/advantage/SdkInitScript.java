/*
 * Holds the publisher app name, the SDK version and the advertising identity from either Google or
 * Huawei info. toString renders these as JavaScript assignments, which become the ADvantageSDK
 * constructor body in AdvantagePlugin.
 */
package com.galvovik.advantage;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

public class SdkInitScript {
    private String sdkVersion;
    private String publisherApp;
    private String advertisingId;
    private boolean trackingLimited;

    SdkInitScript(String sdkVersion, String appName, AdvertisingIdClient.Info advInfo) {
        this.publisherApp = appName;
        this.sdkVersion = sdkVersion;

        if (null != advInfo) {
            advertisingId = advInfo.getId();
            trackingLimited = advInfo.isLimitAdTrackingEnabled();
        } else {
            // Without advertising info, the id is "unknown" and tracking is reported as not
            // limited.
            advertisingId = "unknown";
            trackingLimited = false;
        }
    }

    SdkInitScript(String sdkVersion, String appName, com.huawei.hms.ads.identifier.AdvertisingIdClient.Info advInfo) {
        this.publisherApp = appName;
        this.sdkVersion = sdkVersion;

        if (null != advInfo) {
            advertisingId = advInfo.getId();
            trackingLimited = advInfo.isLimitAdTrackingEnabled();
        } else {
            advertisingId = "unknown";
            trackingLimited = false;
        }
    }

    /**
     * Renders the constructor body; any exception, such as a null app name, makes it an empty
     * string. Backslashes and quotes in the app name are escaped so it stays inside its
     * single-quoted literal. For example, an app name a'b renders as this._publisherApp='a\'b';.
     */
    @NonNull @Override public String toString() {
        String script = "";
        try {
            script += "this._SDK_PREFIX='advantagejs';";
            script += "this._SDK_VERSION='" + sdkVersion + "';";
            script += "this._publisherApp='" + publisherApp.replace("\\", "\\\\").replace("'", "\\'") + "';";
            script += "this._adid='" + advertisingId + "';";
            script += "this._trackingAdLimit=" + trackingLimited + ";";
            // getVisibilityInterval returns this value until setVisibilityInterval stores another.
            script += "this.DEFAULT_VISIBILITY_INTERVAL=1200;";
        } catch (Exception e) {
            script = "";
        }
        return script;
    }
}
