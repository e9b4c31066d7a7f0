package com.galvovik.advantage;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * Each constructor accepts either Google or Huawei identifier info. Null info is skipped.
 */
class AdvertisingIdInfo {

    AdvertisingIdInfo(String pAdvertisingId, String pVendor, AdvertisingIdClient.Info pGoogleAdvertisingIdInfo) {
        if (pGoogleAdvertisingIdInfo != null) {
            pGoogleAdvertisingIdInfo.getId();
            pGoogleAdvertisingIdInfo.isLimitAdTrackingEnabled();
        }
    }
    AdvertisingIdInfo(String pAdvertisingId, String pVendor, com.huawei.hms.ads.identifier.AdvertisingIdClient.Info pHuaweiAdvertisingIdInfo) {
        if (pHuaweiAdvertisingIdInfo != null) {
            pHuaweiAdvertisingIdInfo.getId();
            pHuaweiAdvertisingIdInfo.isLimitAdTrackingEnabled();
        }
    }

    @NonNull
    @Override
    public String toString() {
        // A serialization failure yields an empty JSON object instead of an exception.
        try {
            return AdvantageHelper.toJson(this).toString();
        }
        catch (Exception e) {
            return "{}";
        }
    }
}
