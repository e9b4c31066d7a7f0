/*
 * Tests what a page receives at its start. For the MRAID page this is the MRAID_ENV object written
 * into the HTML and the order of the setup scripts. For the plugin page it is the visible event,
 * and for an app-supplied AdBridge it is its injected script. The first two run through
 * AdRig.showBehindLicence. The third delivers the licence by hand so that the app's plugin can be
 * passed along with it.
 */
package com.galvovik.advantage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.galvovik.advantage.bridge.AdBridge;
import com.galvovik.advantage.models.HtmlObject;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AdRig.ScriptRecorder.class)
public class PageStartTest {


    @Test
    public void mraidPageGetsItsEnvironmentThenReady() throws Exception {
        AdRig rig = new AdRig();
        // The advertising id is given before the ad is shown so that it can be written into the
        // environment; true is the limit-ad-tracking flag.
        rig.ad.onAdvertisingInfoFetched(new AdvertisingIdClient.Info("ifa-1", true));
        rig.showBehindLicence(AdRig.MRAID_PAGE);

        String page = shadowOf(rig.ad.getAdWebView()).getLastLoadDataWithBaseURL().data;
        // 17 is the length of "window.MRAID_ENV=", so start points at the JSON object, which runs
        // up to the ";window.mraid_init" that follows it.
        int start = page.indexOf("window.MRAID_ENV=") + 17;
        JSONObject env = new JSONObject(page.substring(start, page.indexOf(";window.mraid_init", start)));
        assertEquals(Advantage.getVersion(), env.getString("sdkVersion"));
        assertEquals(rig.activity.getPackageName(), env.getString("appId"));
        assertEquals("ifa-1", env.getString("ifa"));
        assertTrue(env.getBoolean("limitAdTracking"));

        String js = String.join("\n", AdRig.scripts(rig.ad.getAdWebView()));
        int screen = js.indexOf("mraid.setScreenSize({width:320,height:470});");
        int size = js.indexOf("mraid.setCurrentPosition(");
        int state = js.indexOf("mraid.setState(\"default\");");
        int ready = js.indexOf("mraid.fireEvent(mraid.EVENTS.READY);");
        // Every index must be found and strictly ascending: screen size first, then position and
        // state, and the ready event only last.
        assertTrue(js, 0 <= screen && screen < size && size < state && state < ready);
        // mraid.supports() answers a boolean, so an unsupported feature is not truthy
        assertTrue(js, js.contains("mraid.setSupports(\"sms\",true)") && js.contains("mraid.setSupports(\"storePicture\",false)"));
    }

    @Test
    public void pluginPageIsToldItIsVisible() throws Exception {
        AdRig rig = new AdRig();
        rig.showBehindLicence(AdRig.PLUGIN_PAGE);

        assertTrue(AdRig.scripts(rig.ad.getAdWebView()).toString().contains("ADvantage_fireEvent('visible');"));
    }

    @Test
    public void appsOwnPluginGetsItsScriptIntoThePageAsWritten() throws Exception {
        // The script contains a dollar sign and a backslash, which have special meaning in Java
        // regex replacement strings; the last assert checks that they reach the page unchanged.
        AdBridge appPlugin = new AdBridge(null, "app-creative", null, null, null) {
            @Override public void injectLoadingScript(HtmlObject html) {
                injectScript(html, "var price = '$5', path = 'a\\b';");
            }
        };
        AdRig rig = new AdRig();
        rig.adServer.put("/ad.html", "<html><head></head><body>app-creative</body></html>");
        rig.ad.showAd();
        // Without a licence, showAd() ends in LICENSE_NOT_AUTHENTICATED; the licence and the
        // plugin are then handed over directly.
        rig.await(() -> rig.events.contains("adError LICENSE_NOT_AUTHENTICATED"));
        rig.events.clear();
        rig.ad.onLicenseReceived(rig.licence("/ad.html"), appPlugin);
        // The wait also ends on any event, so an error stops it instead of leaving it waiting for
        // a load that will not come.
        rig.await(() -> shadowOf(rig.ad.getAdWebView()).getLastLoadDataWithBaseURL() != null || !rig.events.isEmpty());

        // No events at all, so injecting the script raised no error.
        assertEquals("[]", rig.events.toString());
        assertTrue(shadowOf(rig.ad.getAdWebView()).getLastLoadDataWithBaseURL().data.contains("var price = '$5', path = 'a\\b';"));
    }
}
