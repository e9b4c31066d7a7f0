package com.galvovik.advantage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.view.View;
import android.webkit.WebView;

import com.galvovik.advantage.util.Enum;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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
        assertEquals(320, window.getLayoutParams().width);
        assertEquals(View.VISIBLE, corner.findViewById(R.id.close_button).getVisibility());

        plugin.closeWindowMode();
        rig.await(() -> rig.ad.getState() == Enum.States.DEFAULT);
        assertSame(rig.ad, webView.getParent());
    }
}
