/*
 * Runs an app's activity that hosts one ad under Robolectric, against a LicenseServer and an
 * AdServer that run() starts itself. ExampleActivity builds a vertical layout, creates the ad,
 * registers itself as EventHandler, installs a fallback adaptor, adds the ad and calls showAd.
 * run() then pumps the main looper until that adaptor's requestAd has set fallbackShown, or until
 * 10 s have passed. It then adds a second ad, points it at an offline page and prints the URL of
 * the web view inside it. The licence URL property and the INTERNET grant are both in place before
 * the activity is built.
 */
package com.galvovik.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.galvovik.advantage.Advantage;
import com.galvovik.advantage.AdvantageFallbackAdaptor;
import com.galvovik.advantage.EventHandler;
import com.galvovik.advantage.util.Enum;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.AdServer;
import server.LicenseServer;

/**
 * The library's short example: an app's activity with an ad, run under Robolectric as its host
 * (`mvn -q test -Pexample`). The licence service is the local stand-in, which refuses every licence,
 * so the app sees the refusal and its fallback adaptor takes the ad's place; then an offline ad
 * shows a page of the local ad-server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    /** The host app's part. */
    public static class ExampleActivity extends AppCompatActivity implements EventHandler {

        /**
         * Root view of the activity: the fallback adaptor reports its own index in it, and run()
         * adds the offline ad to it.
         */
        LinearLayout layout;
        Advantage ad;
        /**
         * Set by the fallback adaptor's requestAd; run()'s polling loop reads it as its exit
         * condition.
         */
        boolean fallbackShown;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.VERTICAL);
            setContentView(layout);

            // Built inside onCreate, so the ad exists as soon as Robolectric's setup() returns the
            // activity.
            ad = new Advantage(this, "my-license-key", "my-site", "top");
            ad.setEventHandler(this);
            // The adaptor is passed to layout.indexOfChild, so it is itself a View. Its requestAd
            // prints where it sits and whether the ad still has a parent, then raises the flag.
            ad.setFallbackAdaptor(new AdvantageFallbackAdaptor(this) {
                @Override
                public void requestAd() {
                    System.out.println("fallback adaptor: requestAd(), now child " + layout.indexOfChild(this)
                            + " of the layout, where the ad was; the ad is in the layout: " + (ad.getParent() != null));
                    fallbackShown = true;
                }
            });
            // Full width and 250 px high; the ad is attached before showAd is called.
            layout.addView(ad, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 250));
            // Results arrive later through the callbacks below and the adaptor, which is why run()
            // has to keep idling the main looper.
            ad.showAd();
        }

        /**
         * Each callback only prints what it received; none of them changes the activity's state.
         */
        @Override public void adError(Advantage a, String message, Enum.ErrorCategory category) {
            System.out.println("adError " + category + ": " + message);
        }
        @Override public void adClosed(Advantage a) {
            System.out.println("adClosed");
        }
        @Override public void adLoaded(Advantage a, Enum.LoadingStatus status) {
            System.out.println("adLoaded " + status);
        }
        @Override public void adExpanded(Advantage a) {
            System.out.println("adExpanded");
        }
        @Override public void adResized(Advantage a) {
            System.out.println("adResized");
        }
        @Override public void adNotify(Object o) {
            System.out.println("adNotify " + o);
        }
    }

    @Test
    public void run() throws Exception {
        LicenseServer licenseServer = new LicenseServer();
        AdServer adServer = new AdServer().put("/offline.html", "<html><body>Offline ad</body></html>");
        System.setProperty("advantage.license.url", licenseServer.getBaseUrl());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);

        System.out.println("showAd() with the licence service at " + licenseServer.getBaseUrl());
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        // Each pass runs the queued main-thread work, then sleeps so background threads can
        // progress. The loop stops on fallbackShown or after 10_000 ms, and a timeout is not
        // treated as a failure.
        for (long end = System.currentTimeMillis() + 10_000; !activity.fallbackShown && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        System.out.println("licence service saw: " + licenseServer.getRequests());

        // Uses the same activity as its context; addView without params gives it the
        // LinearLayout's default layout parameters.
        Advantage offline = new Advantage(activity, "my-license-key", "my-site", "bottom");
        activity.layout.addView(offline);
        // One idle lets the work that showOfflineAd posted to the main thread run before the
        // children are inspected.
        offline.showOfflineAd(adServer.url("/offline.html"));
        shadowOf(Looper.getMainLooper()).idle();
        // Prints the URL of each WebView child of the offline ad, and prints nothing if it has
        // none.
        for (int i = 0; i < offline.getChildCount(); i++) {
            View child = offline.getChildAt(i);
            if (child instanceof WebView) {
                System.out.println("offline ad shows " + ((WebView) child).getUrl());
            }
        }
        licenseServer.stop();
        adServer.stop();
    }
}
