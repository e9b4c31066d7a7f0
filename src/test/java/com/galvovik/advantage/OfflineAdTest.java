/*
 * Checks that showOfflineAd replaces the ad's content with a plain WebView. The plain WebView
 * loads the given URL, and the ad enters the OFFLINE state. Nothing is fetched, because the shadow
 * web view only records the URL it was given.
 */
package com.galvovik.advantage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.galvovik.advantage.util.Enum;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OfflineAdTest {

    @Test
    public void showOfflineAdSwapsThePlainWebViewIn() {
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        Advantage ad = new Advantage(activity, "license-key", "site", "top");
        activity.root.addView(ad);

        ad.showOfflineAd("http://127.0.0.1:9/offline.html");
        shadowOf(Looper.getMainLooper()).idle();

        // shown ends up as the last plain WebView child; the loop fails at once if any child is
        // still an AdWebView.
        WebView shown = null;
        for (int i = 0; i < ad.getChildCount(); i++) {
            View child = ad.getChildAt(i);
            assertFalse(child instanceof AdWebView);
            if (child instanceof WebView) {
                shown = (WebView) child;
            }
        }
        assertEquals("http://127.0.0.1:9/offline.html", shadowOf(shown).getLastLoadedUrl());
        assertEquals(Enum.States.OFFLINE, ad.getState());
    }
}
