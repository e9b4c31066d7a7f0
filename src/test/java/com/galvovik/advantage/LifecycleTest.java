/*
 * Robolectric tests that drive an ad built by the shared mraidAd() helper through dispose, a
 * creative's close, the activity's pause and resume, debug colours, the licence-keyed debug switch
 * and the loading animation. Each test changes something and then calls idle(), so work posted to
 * the main looper runs before anything is asserted. assertClosed is the common end check for every
 * path that should close the ad. Scripts the page received are read back through AdRig.scripts,
 * with the ScriptRecorder shadow installed by the class's configuration.
 */
package com.galvovik.advantage;

import static com.galvovik.advantage.ExpandResizeTest.idle;
import static com.galvovik.advantage.ExpandResizeTest.mraidAd;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.RelativeLayout;

import com.galvovik.advantage.util.Enum.States;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/** The app disposes of its ad, passes its activity's pause and resume, switches debug colours. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AdRig.ScriptRecorder.class)
public class LifecycleTest {

    /** Ends HIDDEN with the views gone, one adClosed, and a later showAd() refused. */
    static void assertClosed(String from, AdRig rig) {
        assertEquals(from, States.HIDDEN, rig.ad.getState());
        assertEquals(from, "[adClosed]", rig.events.toString());
        assertEquals(from, 0, rig.ad.getChildCount());
        assertNull(from, rig.ad.getParent());
        // A dialog exists only once the ad has been expanded, so a null dialog counts as closed,
        // just as a dismissed one does.
        assertTrue(from, rig.ad.getDialog() == null || !rig.ad.getDialog().isShowing());
        // A second showAd() after closing must not bring any views back; idle() lets posted work
        // run before the views are counted again.
        rig.ad.showAd();
        idle();
        assertEquals(from, 0, rig.ad.getChildCount());
        assertEquals(from, States.HIDDEN, rig.ad.getState());
    }

    @Test
    public void disposeEndsHiddenFromExpandedResizedAndDefault() throws Exception {
        AdRig expanded = mraidAd();
        expanded.mraid().expand("undefined");
        idle();
        AdRig resized = mraidAd();
        ExpandResizeTest.resize(resized, 200, 100);
        AdRig inline = mraidAd();
        // from collects each rig's state before it is disposed, so the final assert proves the
        // three starting states really differed.
        String from = "";
        for (AdRig rig : new AdRig[] {expanded, resized, inline}) {
            from += rig.ad.getState() + " ";
            // Clearing the events drops those fired during setup, so assertClosed sees only what
            // dispose fired.
            rig.events.clear();
            rig.ad.dispose();
            idle();
            assertClosed(from, rig);
        }
        assertEquals("EXPANDED RESIZED DEFAULT ", from);
    }

    @Test
    public void creativeCloseOfAnExpandedAdEndsHidden() throws Exception {
        AdRig rig = mraidAd();
        rig.mraid().expand("undefined");
        idle();
        rig.events.clear();

        CoreJSBridge core = rig.core();
        core.close();
        idle();
        assertClosed("EXPANDED", rig);
    }

    @Test
    public void pauseAndResumeReachTheWebViewAndThePluginAndPauseCollapsesTheDialog() throws Exception {
        AdRig rig = mraidAd();
        AdWebView webView = rig.ad.getAdWebView();
        List<String> scripts = AdRig.scripts(webView);

        // before marks where the new scripts start, so only the scripts sent for this pause are
        // searched.
        int before = scripts.size();
        rig.ad.setActivityState(Advantage.ActivityState.PAUSE);
        idle();
        assertTrue(shadowOf(webView).wasOnPauseCalled());
        assertTrue(scripts.subList(before, scripts.size()).toString().contains("mraid.setViewable(\"false\")"));

        before = scripts.size();
        rig.ad.setActivityState(Advantage.ActivityState.RESUME);
        idle();
        assertTrue(shadowOf(webView).wasOnResumeCalled());
        assertTrue(scripts.subList(before, scripts.size()).toString().contains("mraid.setViewable(\"true\")"));

        // Pausing while expanded dismisses the dialog and puts the web view back into the ad in
        // DEFAULT, rather than disposing of the ad.
        rig.mraid().expand("undefined");
        idle();
        Dialog dialog = rig.ad.getDialog();
        rig.ad.setActivityState(Advantage.ActivityState.PAUSE);
        idle();
        assertFalse(dialog.isShowing());
        assertSame(rig.ad, webView.getParent());
        assertEquals(States.DEFAULT, rig.ad.getState());
    }

    @Test
    public void aFinishingActivityDisposesTheExpandedAd() throws Exception {
        AdRig rig = mraidAd();
        rig.mraid().expand("undefined");
        idle();
        rig.events.clear();

        // With the activity finishing, the same PAUSE disposes of the ad instead of collapsing it,
        // and ends HIDDEN just as dispose() does.
        rig.activity.finish();
        rig.ad.setActivityState(Advantage.ActivityState.PAUSE);
        idle();
        assertClosed("EXPANDED", rig);
    }

    /**
     * Casts the background to ColorDrawable, so a view whose background is not a plain colour
     * fails the test with a ClassCastException.
     */
    static int colour(View view) {
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    @Test
    public void debugColoursComeBackToTheirOwnValues() throws Exception {
        AdRig rig = mraidAd();
        // The yellow set here is the value the web view must get back once debug is switched off.
        rig.ad.setAdWebViewBackgroundColor(Color.YELLOW);

        rig.ad.setDebugEnabled(true);
        idle();
        assertEquals(Color.BLUE, colour(rig.ad));
        // The web view's colour is read from its shadow, because setBackgroundColor on it is
        // recorded there rather than as a ColorDrawable.
        assertEquals(Color.argb(70, 102, 0, 0), shadowOf(rig.ad.getAdWebView()).getBackgroundColor());
        assertEquals(Color.argb(155, 0, 117, 0), colour(rig.ad.getCloseArea()));

        rig.ad.setDebugEnabled(false);
        idle();
        assertEquals(Color.TRANSPARENT, colour(rig.ad));
        assertEquals(Color.YELLOW, shadowOf(rig.ad.getAdWebView()).getBackgroundColor());
        assertEquals(Color.TRANSPARENT, colour(rig.ad.getCloseArea()));
    }

    @Test
    public void creativeSwitchesDebugOnlyWithTheLicenceKey() throws Exception {
        AdRig rig = mraidAd();
        CoreJSBridge core = rig.core();

        // A wrong key returns the error text and leaves debug off; the right key switches it on.
        assertEquals("Operation Failed(setDebugEnabled): Wrong license key!", core.setDebugEnabled(true, "other-key"));
        assertFalse(rig.ad.getDebugEnabled());
        core.setDebugEnabled(true, "license-key");
        assertTrue(rig.ad.getDebugEnabled());
    }

    @Test
    public void loadingAnimationIsCentredUntilThePageHasFinished() throws Exception {
        AdRig rig = new AdRig();
        // Giving a resource id makes the ad show this image as a loading animation while the page
        // loads.
        rig.ad.setLoadingAnimationImageViewResourceId(R.drawable.advantage_button_close);
        rig.loadBehindLicence(AdRig.MRAID_PAGE);

        AnimatedImageView animation = rig.ad.getLoadingAnimationImageView();
        assertSame(rig.ad, animation.getParent());
        assertEquals(View.VISIBLE, animation.getVisibility());
        assertEquals(RelativeLayout.TRUE,
                ((RelativeLayout.LayoutParams) animation.getLayoutParams()).getRule(RelativeLayout.CENTER_IN_PARENT));

        // Once the page reports that it has finished, the animation is removed from the ad.
        rig.finishPage(rig.ad.getAdWebView());
        assertNull(animation.getParent());
    }
}
