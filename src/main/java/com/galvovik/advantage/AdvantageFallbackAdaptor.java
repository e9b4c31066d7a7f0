/*
 * Base fallback view: a RelativeLayout whose requestAd only logs a message, meant to be overridden
 * by subclasses that load real content.
 */
package com.galvovik.advantage;

import android.content.Context;
import android.widget.RelativeLayout;

import com.galvovik.advantage.util.Log;

public class AdvantageFallbackAdaptor extends RelativeLayout {
    public AdvantageFallbackAdaptor(Context context) {
        super(context);
    }

    public void requestAd() {
        Log.i("super class called requestAd()");
    }
}
