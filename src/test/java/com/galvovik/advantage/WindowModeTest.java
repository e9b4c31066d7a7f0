/*
 * Checks the corner window mode of a loaded ad. The plugin's enterWindowMode and closeWindowMode
 * move the ad's web view into a CornerAdDialogFragment tagged minimizedFragment and back again.
 * The fragment can also be shown directly as a dialog, and one recreated without its ad closes.
 * The xhdpi qualifier fixes density at 2, so sizes given in dp become twice as many pixels. Tests
 * wait on the ad's state, which reads WINDOW while the web view sits in the corner and DEFAULT
 * after it returns.
 */
package com.galvovik.advantage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.galvovik.advantage.models.WindowMode;
import com.galvovik.advantage.util.Enum;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class WindowModeTest {

    @Test
    public void windowModeMovesTheAdToTheCornerAndCloseBringsItBack() throws Exception {
        AdRig rig = new AdRig();
        rig.showBehindLicence(AdRig.PLUGIN_PAGE);
        WebView webView = rig.ad.getAdWebView();
        AdvantagePluginJSBridge plugin = rig.plugin();

        plugin.enterWindowMode("{\"position\":\"top_left\",\"width\":160,\"height\":90,\"enableCloseButton\":true}");
        rig.await(() -> rig.ad.getState() == Enum.States.WINDOW);
        View corner = ((CornerAdDialogFragment) rig.activity.getSupportFragmentManager()
                .findFragmentByTag("minimizedFragment")).requireView();
        View window = corner.findViewById(R.id.advantage_small_window);
        assertSame(window, webView.getParent());
        // Width 160 from the request times density 2 gives 320 pixels.
        assertEquals(320, window.getLayoutParams().width);
        // Because enableCloseButton is true, the close button is visible.
        assertEquals(View.VISIBLE, corner.findViewById(R.id.close_button).getVisibility());

        plugin.closeWindowMode();
        rig.await(() -> rig.ad.getState() == Enum.States.DEFAULT);
        assertSame(rig.ad, webView.getParent());
    }

    @Test
    public void theCornerWindowAlsoOpensAsADialog() throws Exception {
        AdRig rig = new AdRig();
        rig.showBehindLicence(AdRig.PLUGIN_PAGE);
        CornerAdDialogFragment corner = CornerAdDialogFragment.newInstance(new WindowMode("{\"width\":320,\"height\":180}"), false);
        // The fragment is given its ad before it is shown, since showing it moves that ad's web
        // view into its window.
        corner.setHost(rig.ad);

        corner.show(rig.activity.getSupportFragmentManager(), "corner");
        rig.await(() -> rig.ad.getState() == Enum.States.WINDOW);
        assertSame(corner.requireView().findViewById(R.id.advantage_small_window), rig.ad.getAdWebView().getParent());
    }

    @Test
    public void aCornerWindowRecreatedWithoutItsAdCloses() throws Exception {
        ActivityController<HostActivity> controller = Robolectric.buildActivity(HostActivity.class).setup();
        AdRig rig = new AdRig(new Advantage(controller.get(), "license-key", "site-1", "top"));
        rig.showBehindLicence(AdRig.PLUGIN_PAGE);
        rig.plugin().enterWindowMode("{\"width\":160,\"height\":90}");
        rig.await(() -> rig.ad.getState() == Enum.States.WINDOW);

        // Recreation restores the fragment without the ad it held; idling the looper lets it close
        // itself.
        HostActivity recreated = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(recreated.getSupportFragmentManager().findFragmentByTag("minimizedFragment"));
    }
}
