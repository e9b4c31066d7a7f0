/*
 * Exercises the state changes a creative drives: MRAID expand in place, plugin adopen with a
 * second web view, MRAID resize, and a resize refused for its size. An expanded or resized ad
 * moves a web view into a dialog whose container carries Constants.id. Closing moves it back under
 * the Advantage and returns the state to DEFAULT. ScriptRecorder is installed as the WebView
 * shadow so the refused resize can be checked through the error script the library evaluates.
 */
package com.galvovik.advantage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import com.galvovik.advantage.util.Enum.States;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A creative expands, resizes and closes its ad through the JS objects its web view holds. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AdRig.ScriptRecorder.class)
public class ExpandResizeTest {


    /** A DEFAULT ad behind the licence whose page uses mraid.js; the events are cleared. */
    static AdRig mraidAd() throws Exception {
        // mraidAd() clears the events so each list holds only the callbacks caused by the test
        // itself.
        AdRig rig = new AdRig();
        rig.showBehindLicence(AdRig.MRAID_PAGE);
        rig.events.clear();
        return rig;
    }

    static void resize(AdRig rig, int width, int height) {
        // A query-style property string: size as given, offset 10,20, close at top right, and no
        // offscreen placement. The properties are set first, then resize() is called, then the
        // looper is idled.
        rig.mraid().setResizeProperties("width=" + width + "&height=" + height
                + "&offsetX=10&offsetY=20&customClosePosition=top-right&allowOffscreen=false");
        rig.mraid().resize();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void expandInPlaceFillsAFullScreenDialogAndCollapsesBackIntoTheBanner() throws Exception {
        AdRig rig = mraidAd();
        AdWebView webView = rig.ad.getAdWebView();
        rig.mraid().expand("undefined");
        idle();

        // The web view's new parent is identified by Constants.id, and the close area sits in that
        // same container.
        View container = (View) webView.getParent();
        DisplayMetrics screen = rig.activity.getResources().getDisplayMetrics();
        assertEquals(Constants.id, container.getId());
        assertSame(container, rig.ad.getCloseArea().getParent());
        assertEquals(View.VISIBLE, rig.ad.getCloseArea().getVisibility());
        assertTrue(rig.ad.getCloseArea().getAlpha() > 0);
        // Expanding in place stretches the web view to the screen width in pixels.
        assertEquals(screen.widthPixels, webView.getLayoutParams().width);
        assertTrue(rig.ad.getDialog().isShowing());
        assertEquals(States.EXPANDED, rig.ad.getState());
        assertEquals("[adExpanded]", rig.events.toString());

        // Clicking the close area collapses the ad: the web view and the close area return under
        // the Advantage, and the close area becomes GONE.
        rig.ad.getCloseArea().performClick();
        idle();
        assertSame(rig.ad, webView.getParent());
        assertSame(rig.ad, rig.ad.getCloseArea().getParent());
        assertEquals(View.GONE, rig.ad.getCloseArea().getVisibility());
        assertEquals(States.DEFAULT, rig.ad.getState());

        // The back key cancels the dialog just as the close area does.
        rig.mraid().expand("undefined");
        idle();
        Dialog dialog = rig.ad.getDialog();
        dialog.onBackPressed();
        idle();
        assertFalse(dialog.isShowing());
        assertSame(rig.ad, webView.getParent());
        assertEquals(States.DEFAULT, rig.ad.getState());

        // A creative that draws its own close gets no close area in the dialog.
        rig.mraid().setExpandProperties("width=290&height=380&useCustomClose=true");
        rig.mraid().expand("undefined");
        idle();
        View closeArea = rig.ad.getCloseArea();
        // Either invisible or fully transparent counts as no close area.
        assertFalse(closeArea.getVisibility() == View.VISIBLE && closeArea.getAlpha() > 0);
    }

    @Test
    public void expandWithAUrlLoadsItInASecondWebViewUntilTheCreativeCloses() throws Exception {
        AdRig rig = new AdRig();
        rig.adServer.put("/part2.html", "<html><body>second part</body></html>");
        rig.showBehindLicence(AdRig.PLUGIN_PAGE);
        rig.events.clear();
        AdvantagePluginJSBridge plugin = rig.plugin();

        plugin.adopen(rig.adServer.url("/part2.html"));
        // Waits for both the creation of the second web view and its loaded data, because the page
        // is downloaded in the background.
        rig.await(() -> rig.ad.getTwoPartAdWebView() != null
                && shadowOf(rig.ad.getTwoPartAdWebView()).getLastLoadDataWithBaseURL() != null);
        AdWebView second = rig.ad.getTwoPartAdWebView();
        assertTrue(shadowOf(second).getLastLoadDataWithBaseURL().data.contains("second part"));
        // Only the second web view moves to the dialog; the first stays in the banner while the
        // state is EXPANDED.
        assertEquals(Constants.id, ((View) second.getParent()).getId());
        assertSame(rig.ad, rig.ad.getAdWebView().getParent());
        assertEquals(States.EXPANDED, rig.ad.getState());
        assertEquals("[adExpanded]", rig.events.toString());

        // Another URL while expanded: the old second web view gives way to a new one.
        rig.adServer.put("/part3.html", "<html><body>third part</body></html>");
        plugin.adopen(rig.adServer.url("/part3.html"));
        // A change of object identity shows the second web view was replaced; the old one is
        // destroyed and the dialog stays open.
        rig.await(() -> rig.ad.getTwoPartAdWebView() != second
                && shadowOf(rig.ad.getTwoPartAdWebView()).getLastLoadDataWithBaseURL() != null);
        AdWebView third = rig.ad.getTwoPartAdWebView();
        assertTrue(shadowOf(second).wasDestroyCalled());
        assertFalse(shadowOf(third).wasDestroyCalled());
        assertTrue(rig.ad.getDialog().isShowing());

        // adclose dismisses the dialog, destroys the current second web view and returns the close
        // area and the state to the banner.
        plugin.adclose();
        idle();
        assertFalse(rig.ad.getDialog().isShowing());
        assertTrue(shadowOf(third).wasDestroyCalled());
        assertSame(rig.ad, rig.ad.getCloseArea().getParent());
        assertEquals(States.DEFAULT, rig.ad.getState());
    }

    @Test
    public void resizeOpensAPositionedDialogOfTheAskedSizeAndCloseGivesDefault() throws Exception {
        AdRig rig = mraidAd();
        resize(rig, 200, 100);

        WindowManager.LayoutParams window = rig.ad.getDialog().getWindow().getAttributes();
        // The resize properties reach the dialog window unchanged: 200 by 100 at offset 10,20.
        assertEquals("200x100 at 10,20", window.width + "x" + window.height + " at " + window.x + "," + window.y);
        assertEquals(Constants.id, ((View) rig.ad.getAdWebView().getParent()).getId());
        assertEquals(States.RESIZED, rig.ad.getState());
        assertEquals("[adResized]", rig.events.toString());

        rig.mraid().close();
        idle();
        assertFalse(rig.ad.getDialog().isShowing());
        assertSame(rig.ad, rig.ad.getAdWebView().getParent());
        assertEquals(States.DEFAULT, rig.ad.getState());
    }

    @Test
    public void resizePropertiesThatCannotFitAreRefusedWithAnErrorEvent() throws Exception {
        AdRig rig = mraidAd();
        // 4000 by 4000 with allowOffscreen=false cannot fit, so the resize is refused.
        resize(rig, 4000, 4000);

        // The list's toString joins every evaluated script, so contains() finds the error text and
        // its 'resize' action anywhere in it.
        String scripts = AdRig.scripts(rig.ad.getAdWebView()).toString();
        assertTrue(scripts.contains("mraid.fireErrorEvent('Bad values. The width and height of the resize are too big"));
        assertTrue(scripts.contains("'resize');"));
        // A refused resize leaves the state at DEFAULT and fires no EventHandler callback.
        assertEquals(States.DEFAULT, rig.ad.getState());
        assertEquals("[]", rig.events.toString());
    }
}
