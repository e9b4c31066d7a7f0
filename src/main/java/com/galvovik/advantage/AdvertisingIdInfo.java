/*
 * Collects the SDK version, app id and advertising id that are serialised into page JSON by
 * toString. One constructor takes the Google advertising info and the other takes the Huawei one.
 * When the info is null, ifa stays null and limitAdTracking stays false.
 */
package com.galvovik.advantage;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

class AdvertisingIdInfo {

    // window.MRAID_ENV keys, serialised by AdvantageHelper.toJson.
    public String sdkVersion;
    public String appId;
    public String ifa;
    public boolean limitAdTracking;

    AdvertisingIdInfo(String pSdkVersion, String pAppId, AdvertisingIdClient.Info pGoogleAdvertisingIdInfo) {
        sdkVersion = pSdkVersion;
        appId = pAppId;
        if (pGoogleAdvertisingIdInfo != null) {
            ifa = pGoogleAdvertisingIdInfo.getId();
            limitAdTracking = pGoogleAdvertisingIdInfo.isLimitAdTrackingEnabled();
        }
    }
    AdvertisingIdInfo(String pSdkVersion, String pAppId, com.huawei.hms.ads.identifier.AdvertisingIdClient.Info pHuaweiAdvertisingIdInfo) {
        sdkVersion = pSdkVersion;
        appId = pAppId;
        if (pHuaweiAdvertisingIdInfo != null) {
            ifa = pHuaweiAdvertisingIdInfo.getId();
            limitAdTracking = pHuaweiAdvertisingIdInfo.isLimitAdTrackingEnabled();
        }
    }

    /**
     * Serialisation failures fall back to an empty JSON object, so callers always get parseable
     * text.
     */
    @NonNull
    @Override
    public String toString() {
        try {
            return AdvantageHelper.toJson(this).toString();
        }
        catch (Exception e) {
            return "{}";
        }
    }
}
