/*
 * Joins one Advantage to a HostActivity, records every EventHandler callback as a short string,
 * and drives the main looper so tests can wait on asynchronous work. The static block starts a
 * single LicenseServer for the whole test JVM and sets advantage.license.url before any ad is
 * made. A typical test constructs a rig, then calls showBehindLicence or loadBehindLicence. Those
 * call showAd, wait for the LICENSE_NOT_AUTHENTICATED event, clear the events and hand over the
 * config built by licence(path). After that, plugin(), mraid() and core() expose the JS interfaces
 * registered on the ad's web view.
 */
package com.galvovik.advantage;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.galvovik.advantage.util.Enum;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import server.AdServer;
import server.LicenseServer;

/**
 * A host activity with an ad, as an app joins them, beside the licence stand-in (which refuses
 * every licence) and an ad-server stand-in. Tests that need a loaded ad begin behind the licence:
 * the refusal arrives, then the test hands the ad its own licence for the ad-server stand-in.
 */
class AdRig {

    /**
     * Given as the "nocampaign" value of every config that licence() builds.
     */
    static final String NO_CAMPAIGN = "ADVANTAGE_NO_CAMPAIGN";
    /** Creatives for the library's own plugin and for MRAID. */
    static final String PLUGIN_PAGE = "<html><head></head><body><script>var ad = new Advantage();</script></body></html>";
    static final String MRAID_PAGE = "<html><head><script src=\"mraid.js\"></script></head><body>ad</body></html>";

    /**
     * Static, so every rig in the JVM shares one server and one property value; an IOException
     * while starting it fails class initialisation.
     */
    static final LicenseServer LICENSE_SERVER;

    static {
        try {
            LICENSE_SERVER = new LicenseServer();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        System.setProperty("advantage.license.url", LICENSE_SERVER.getBaseUrl());
    }

    final AdServer adServer;
    /**
     * Taken from the ad rather than built here, so an ad passed to the second constructor must
     * have a HostActivity as its activity, or the cast throws ClassCastException.
     */
    final HostActivity activity;
    final Advantage ad;
    /** What the app's EventHandler was told, e.g. "adLoaded LOAD_WITHOUT_ERROR". */
    final List<String> events = new CopyOnWriteArrayList<>();

    /**
     * setup() drives the new HostActivity through create, start and resume before the ad is made
     * with it.
     */
    AdRig() throws IOException {
        this(new Advantage(Robolectric.buildActivity(HostActivity.class).setup().get(),
                "license-key", "site-1", "top"));
    }

    AdRig(Advantage ad) throws IOException {
        // INTERNET is granted at install on a device; Robolectric grants it when asked.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        this.ad = ad;
        this.activity = (HostActivity) ad.getActivity();
        // Each rig gets its own AdServer; the rig never stops it.
        this.adServer = new AdServer();
        // Keeps only the callback name and its category or status, not the message or the
        // Advantage. An expanded ad therefore compares as "[adExpanded]".
        ad.setEventHandler(new EventHandler() {
            @Override public void adError(Advantage a, String message, Enum.ErrorCategory category) {
                events.add("adError " + category);
            }
            @Override public void adClosed(Advantage a) {
                events.add("adClosed");
            }
            @Override public void adLoaded(Advantage a, Enum.LoadingStatus status) {
                events.add("adLoaded " + status);
            }
            @Override public void adExpanded(Advantage a) {
                events.add("adExpanded");
            }
            @Override public void adResized(Advantage a) {
                events.add("adResized");
            }
            @Override public void adNotify(Object o) {
                events.add("adNotify");
            }
        });
        // An ad that its creator already placed stays where it is; otherwise it is attached to
        // root at full width and 250 px high.
        if (ad.getParent() == null) {
            activity.root.addView(ad, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 250));
        }
    }

    /** The licence a test hands the ad once the stand-in has refused: its ad server is the stand-in. */
    AdServerConfig licence(String path) {
        // Splices the AdServer URL of path into the JSON unescaped, so path must hold no quote or
        // backslash. licence("/ad.html") yields an adserver_url ending
        // "/ad.html?site=%4%&cb=%3%&gdpr=0&gdpr_consent=", with the placeholders left in the text
        // unchanged.
        return AdServerConfig.fromJson("{\"adserver_url\":\"" + adServer.url(path) + "?site=%4%&cb=%3%&gdpr=0&gdpr_consent=\","
                + "\"adserver_separator\":\"&\",\"nocampaign\":\"" + NO_CAMPAIGN + "\"}");
    }

    /** Runs the main looper until the condition holds; fails after 10 s. */
    void await(BooleanSupplier condition) {
        // One fixed deadline for the whole wait, taken before the first pass.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            // Idling comes before the check, so a condition met by pending main-thread work is
            // seen on that same pass. The deadline assertion comes after the check, so a condition
            // that holds on the last pass still returns.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                // The sleep gives background downloads and the servers time to progress; an
                // interrupt is rethrown as IllegalStateException.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * showAd() through the licence stand-in's refusal, then the test's own licence for the page
     * served under /ad.html; returns once the downloaded page is in the web view (not yet finished).
     */
    void loadBehindLicence(String html) {
        loadBehindLicence(html, licence("/ad.html"));
    }

    /** As loadBehindLicence(html), with the test's own licence. */
    void loadBehindLicence(String html, AdServerConfig licence) {
        // Registered before showAd, so the page is already served when the ad's request arrives.
        adServer.put("/ad.html", html);
        ad.showAd();
        // Waits for the refusal, then clears the events so the test sees only what follows the
        // licence it supplies.
        await(() -> events.contains("adError LICENSE_NOT_AUTHENTICATED"));
        events.clear();
        // The second argument is passed as null.
        ad.onLicenseReceived(licence, null);
        // Returns once loadDataWithBaseURL has been called on the web view; onPageFinished has not
        // fired yet, so the ad is not DEFAULT at this point.
        await(() -> shadowOf(ad.getAdWebView()).getLastLoadDataWithBaseURL() != null);
    }

    /** As loadBehindLicence, and the web view reports the page finished: the ad is DEFAULT. */
    void showBehindLicence(String html) {
        showBehindLicence(html, licence("/ad.html"));
    }

    void showBehindLicence(String html, AdServerConfig licence) {
        loadBehindLicence(html, licence);
        // Without finishPage the page never counts as finished under Robolectric, because the
        // shadow web view loads nothing.
        finishPage(ad.getAdWebView());
    }

    /** What the web view engine does once a page is loaded: the client hears onPageFinished. */
    void finishPage(WebView webView) {
        // Calls the registered client directly with the web view's current URL, then idles so
        // whatever the client posted to the main thread runs.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, webView.getUrl());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The objects the ad's web view holds for its creative's scripts. */
    AdvantagePluginJSBridge plugin() {
        // Returns null if no interface is registered under that name, and throws
        // ClassCastException if one of another type is.
        return (AdvantagePluginJSBridge) shadowOf(ad.getAdWebView()).getJavascriptInterface("AdvantagePlugin");
    }

    MraidPluginJSBridge mraid() {
        return (MraidPluginJSBridge) shadowOf(ad.getAdWebView()).getJavascriptInterface("AdWebView");
    }

    CoreJSBridge core() {
        return (CoreJSBridge) shadowOf(ad.getAdWebView()).getJavascriptInterface("CoreJSBridge");
    }

    /** Every script the library evaluated in a web view, in order (needs @Config(shadows = ScriptRecorder.class)). */
    static List<String> scripts(WebView webView) {
        // Shadow.extract yields a ScriptRecorder only when the test class installs it through
        // @Config; otherwise the cast throws.
        return ((ScriptRecorder) org.robolectric.shadow.api.Shadow.extract(webView)).scripts;
    }

    /** ShadowWebView that keeps every evaluated script, not only the last. */
    @Implements(WebView.class)
    public static class ScriptRecorder extends ShadowWebView {
        /**
         * One list per WebView shadow, in call order.
         */
        final List<String> scripts = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            // The super call keeps the base shadow's own handling of the script and callback.
            super.evaluateJavascript(script, callback);
        }
    }
}
