/*
 * Wraps android.util.Log behind one fixed tag and a static debug flag shared by the whole process.
 * i, d and l read the flag on every call, so toggling it takes effect at once. String.valueOf
 * turns a null message into the text "null", so no method here fails on null.
 */
package com.galvovik.advantage.util;

/**
 * SDK wide logger: every message goes to android.util.Log under one tag. Errors and warnings are
 * always written, the rest only while debug output is switched on with init(true).
 */
public class Log {

    private static final String TAG = "ADvantage";

    /**
     * Off until init(true) is called.
     */
    private static boolean debug = false;

    /**
     * Switches debug output (d, i and l) on or off; called when the SDK's debug mode changes.
     */
    public static void init(boolean enable) {
        debug = enable;
    }

    public static void e(String message) {
        android.util.Log.e(TAG, String.valueOf(message));
    }

    public static void w(String message) {
        android.util.Log.w(TAG, String.valueOf(message));
    }

    public static void i(String message) {
        if (debug) {
            android.util.Log.i(TAG, String.valueOf(message));
        }
    }

    public static void d(String message) {
        if (debug) {
            android.util.Log.d(TAG, String.valueOf(message));
        }
    }

    //verbose trace
    public static void l(String message) {
        if (debug) {
            android.util.Log.v(TAG, String.valueOf(message));
        }
    }
}
