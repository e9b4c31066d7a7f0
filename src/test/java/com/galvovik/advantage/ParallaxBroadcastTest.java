package com.galvovik.advantage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AdRig.ScriptRecorder.class, qualifiers = "xhdpi")
public class ParallaxBroadcastTest {

    private static boolean command(AdRig rig, String url) {
        WebView webView = rig.ad.getAdWebView();
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    @Test
    public void parallaxScrollsTheWebViewWithItsScrollingParent() throws Exception {
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        Advantage ad = new Advantage(activity, "license-key", "site-1", "top");
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        // A 2000 px spacer above the ad puts it below the fold, so the ScrollView has room to
        // scroll.
        column.addView(new View(activity), ViewGroup.LayoutParams.MATCH_PARENT, 2000);
        column.addView(ad, ViewGroup.LayoutParams.MATCH_PARENT, 250);
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(column);
        activity.root.addView(scroll);
        // This AdRig wraps an ad already placed in the scroll view, instead of making its own ad.
        AdRig rig = new AdRig(ad);
        rig.showBehindLicence(AdRig.PLUGIN_PAGE);

        assertTrue(command(rig, "advantage://activateParallax"));
        int before = ad.getAdWebView().getScrollY();
        // Scrolling by 300 px must move the web view's scrollY by minus 300, which counters the
        // parent's movement.
        scroll.scrollTo(0, 300);
        // Robolectric draws no frame; drawing the frame is what tells the tree's scroll listeners.
        ReflectionHelpers.callInstanceMethod(scroll.getViewTreeObserver(), "dispatchOnScrollChanged");
        assertEquals(before - 300, ad.getAdWebView().getScrollY());
    }

    @Test
    public void broadcastFromOneAdReachesTheOtherAdsPage() throws Exception {
        AdRig sender = new AdRig();
        // The second ad shares the first ad's activity but has its own site and position.
        AdRig other = new AdRig(new Advantage(sender.activity, "license-key", "site-2", "bottom"));
        sender.showBehindLicence(AdRig.PLUGIN_PAGE);
        other.showBehindLicence(AdRig.PLUGIN_PAGE);

        assertTrue(command(sender, "advantage://broadcast?statement=showOffer(2)"));
        // The statement reaches the other ad's page wrapped in try{ }, and only the other page is
        // watched.
        other.await(() -> AdRig.scripts(other.ad.getAdWebView()).toString().contains("try{ showOffer(2) }"));
    }

    @Test
    public void visibilityIntervalStartsTheVisibilityReports() throws Exception {
        AdRig rig = new AdRig();
        rig.showBehindLicence(AdRig.PLUGIN_PAGE);
        rig.core().setVisibilityInterval(500);
        rig.await(() -> AdRig.scripts(rig.ad.getAdWebView()).toString().contains("ADvantage_fireEvent('visibilityEvent',{"));
        // Stopping the checks keeps them from outliving the test; the report sent before that must
        // carry maxDimensions.
        rig.ad.stopVisibilityChecking();
        assertTrue(AdRig.scripts(rig.ad.getAdWebView()).toString().contains("\"maxDimensions\":{\"maxWidth\":"));
    }

    @Test
    public void adHeightIsSetInDp() throws Exception {
        AdRig rig = new AdRig();
        rig.showBehindLicence(AdRig.PLUGIN_PAGE);
        rig.core().setAdHeight("100");
        // 100 dp at density 2 gives the ad 200 px, while the web view keeps filling the ad with
        // MATCH_PARENT.
        assertEquals(200, rig.ad.getLayoutParams().height);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, rig.ad.getAdWebView().getLayoutParams().height);
    }
}
