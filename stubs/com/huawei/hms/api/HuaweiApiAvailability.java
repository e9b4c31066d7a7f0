// Stand-in for Huawei Mobile Services' availability check, which no registry serves. Only the
// members this project calls. This stand-in's device has no HMS Core: it always answers the
// "service missing" code.
package com.huawei.hms.api;

import android.content.Context;

/**
 * Ignores the context, unlike the HMS class, which checks the device.
 */
public class HuaweiApiAvailability {

    private static final int SERVICE_MISSING = 1;

    private static final HuaweiApiAvailability INSTANCE = new HuaweiApiAvailability();

    public static HuaweiApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isHuaweiMobileServicesAvailable(Context context) {
        return SERVICE_MISSING;
    }
}
