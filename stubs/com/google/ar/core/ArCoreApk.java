// Stand-in for ARCore (an AR device service no registry serves): only the members this project
// calls. It keeps what it is given; no camera, no tracking. This device reports ARCore as supported.
package com.google.ar.core;

import android.content.Context;

public class ArCoreApk {

    private static final ArCoreApk INSTANCE = new ArCoreApk();

    public enum Availability {
        SUPPORTED_INSTALLED;

        public boolean isSupported() {
            return true;
        }
    }

    public static ArCoreApk getInstance() {
        return INSTANCE;
    }

    public Availability checkAvailability(Context context) {
        // Always SUPPORTED_INSTALLED, unlike ARCore, which checks the device.
        return Availability.SUPPORTED_INSTALLED;
    }
}
