/*
 * Exercises an Advantage ad view end to end under Robolectric: the licence check, the fallback
 * adaptor, the ad-server request and its query values, the results of loading a page, the
 * interstitial dialog, custom URL protocols, social URLs and construction from a layout. AdRig
 * supplies the activity, the ad, a licence server shared by all tests and an ad server for each
 * rig. It also records listener events as strings such as "adError LICENSE_NOT_AUTHENTICATED".
 * Because the licence server is static, tests note its request count first and judge only the
 * requests made after it. Asynchronous work is waited on with rig.await, and a licence can be
 * handed straight to onLicenseReceived after the check is refused.
 */
package com.galvovik.advantage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.net.Uri;
import android.view.Surface;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.galvovik.advantage.dataprotectionrights.GeneralDataProtectionRight;
import com.galvovik.advantage.util.Enum;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ShowAdTest {


    /**
     * Builds a fully set-up HostActivity for each ad, so tests can pass missing or empty
     * constructor values.
     */
    private static Advantage newAd(String licenseKey, String siteId, String position) {
        return new Advantage(Robolectric.buildActivity(HostActivity.class).setup().get(), licenseKey, siteId, position);
    }

    @Test
    public void refusedLicenceReportsTheErrorAndTheFallbackTakesTheAdsPlace() throws Exception {
        AdRig rig = new AdRig();
        List<String> fallbackRequests = new ArrayList<>();
        // Overrides requestAd to record the call instead, so the test learns only that the
        // fallback was asked.
        AdvantageFallbackAdaptor fallback = new AdvantageFallbackAdaptor(rig.activity) {
            @Override
            public void requestAd() {
                fallbackRequests.add("requestAd");
            }
        };
        rig.ad.setFallbackAdaptor(fallback);
        // Counted before showAd, so this index names the first request this test makes.
        int requests = AdRig.LICENSE_SERVER.getRequests().size();

        rig.ad.showAd();
        rig.await(() -> !fallbackRequests.isEmpty());

        assertEquals("[adError LICENSE_NOT_AUTHENTICATED]", rig.events.toString());
        // The fallback must take the ad's place: it sits in the activity's root, and the ad has no
        // parent.
        assertEquals(rig.activity.root, fallback.getParent());
        assertNull(rig.ad.getParent());
        String request = AdRig.LICENSE_SERVER.getRequests().get(requests);
        // The licence request carries the app's package and the licence key.
        assertTrue(request, request.startsWith("/get/authorize?app_name=com.galvovik.advantage&license_key=license-key"));
    }

    @Test
    public void missingPositionOrLicenceKeyFailsOnceWithoutAskingTheLicenceService() throws Exception {
        int requests = AdRig.LICENSE_SERVER.getRequests().size();

        // A null position fails at initialization, while an empty licence key is refused.
        AdRig noPosition = new AdRig(newAd("license-key", "site-1", null));
        noPosition.ad.showAd();
        AdRig noKey = new AdRig(newAd("", "site-1", "top"));
        noKey.ad.showAd();
        // a request made anyway would be refused on its own thread: give it the time to arrive
        Thread.sleep(500);
        noKey.await(() -> true);

        assertEquals("[adError INITIALIZATION_FAILED]", noPosition.events.toString());
        assertEquals("[adError LICENSE_NOT_AUTHENTICATED]", noKey.events.toString());
        // Equal counts prove that neither ad asked the licence service.
        assertEquals(requests, AdRig.LICENSE_SERVER.getRequests().size());
    }

    @Test
    public void campaignPageLoadsBehindTheLicenceWithTargetingAndPublisherValues() throws Exception {
        // Rotation 180 on the default display is still expected to read as portrait.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_180);
        AdRig rig = new AdRig();
        rig.ad.addAdserverParameter("section", "sports");
        rig.ad.setDataProtectionRights(new GeneralDataProtectionRight(true, false, "CONSENT", ""));
        // Taken before loading, to the hour in yyyyMMddHH form, ten digits that ADDate must begin
        // with.
        String hour = new SimpleDateFormat("yyyyMMddHH", Locale.getDefault()).format(new Date());

        rig.showBehindLicence(AdRig.PLUGIN_PAGE);

        // The first request to this rig's ad server is for the campaign page, whose query holds
        // every value checked below.
        Uri request = Uri.parse(rig.adServer.getRequests().get(0));
        assertEquals("/ad.html", request.getPath());
        assertTrue(request.getQueryParameter("cb").matches("\\d+"));
        assertEquals("true", request.getQueryParameter("ADvantageSDK"));
        assertEquals("portrait", request.getQueryParameter("ADorientation"));
        assertTrue(request.getQueryParameter("ADDate").startsWith(hour));
        assertEquals("sports", request.getQueryParameter("section"));
        // gdpr is 1 because the protection right was built with true as its first argument, and
        // gdpr_consent is its consent string.
        assertEquals("1", request.getQueryParameter("gdpr"));
        assertEquals("CONSENT", request.getQueryParameter("gdpr_consent"));
        String loaded = shadowOf(rig.ad.getAdWebView()).getLastLoadDataWithBaseURL().data;
        // The loaded page must hold the injected ADvantageSDK function, and the load leaves the ad
        // in DEFAULT with a single adLoaded event.
        assertTrue(loaded.contains("function ADvantageSDK(){"));
        assertEquals(Enum.States.DEFAULT, rig.ad.getState());
        assertEquals("[adLoaded LOAD_WITHOUT_ERROR]", rig.events.toString());
    }

    @Test
    public void limitedAdTrackingLoadsWithTheDeviceValuesOnly() throws Exception {
        AdRig rig = new AdRig();
        // Info with limited tracking set, given before the page is requested.
        rig.ad.onAdvertisingInfoFetched(new AdvertisingIdClient.Info("ad-id", true));

        rig.showBehindLicence(AdRig.PLUGIN_PAGE);

        Uri request = Uri.parse(rig.adServer.getRequests().get(0));
        // Limited tracking sets ADTracking to false and drops ADcountry from the query.
        assertEquals("false", request.getQueryParameter("ADTracking"));
        assertNull(request.getQueryParameter("ADcountry"));
    }

    @Test
    public void noCampaignMarkerAndMissingPageAreReported() throws Exception {
        // One rig serves a page that contains the no-campaign marker; the other has nothing at
        // /ad.html.
        AdRig noCampaign = new AdRig();
        noCampaign.adServer.put("/ad.html", "<html><body>" + AdRig.NO_CAMPAIGN + "</body></html>");
        AdRig missing = new AdRig();

        for (AdRig rig : new AdRig[]{noCampaign, missing}) {
            rig.ad.showAd();
            // The first showAd ends with the licence refused, and clearing the events then
            // isolates what the licence handed over by hand produces.
            rig.await(() -> rig.events.contains("adError LICENSE_NOT_AUTHENTICATED"));
            rig.events.clear();
            // The licence names /ad.html, so each rig fetches its own version of that page.
            rig.ad.onLicenseReceived(rig.licence("/ad.html"), null);
            rig.await(() -> !rig.events.isEmpty());
        }

        assertEquals("[adLoaded LOAD_WITHOUT_CAMPAIGN]", noCampaign.events.toString());
        assertEquals("[adError DOWNLOAD_FAILED]", missing.events.toString());
        // A failed download also clears the web view by loading empty data.
        assertEquals("", shadowOf(missing.ad.getAdWebView()).getLastLoadData().data);
    }

    @Test
    public void interstitialShowsInAFullScreenDialogAndIsClosedOnce() throws Exception {
        AdRig rig = new AdRig();

        rig.ad.showInterstitial();
        rig.await(() -> rig.events.contains("adClosed"));
        // Waits past the first adClosed, so a second close would show up in the events.
        Thread.sleep(300);
        rig.await(() -> true);

        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog holds the ad view under Constants.id and spans the full width, and by now it
        // is dismissed.
        assertNotNull(dialog.findViewById(Constants.id));
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, dialog.getWindow().getAttributes().width);
        assertFalse(dialog.isShowing());
        assertEquals("[adError LICENSE_NOT_AUTHENTICATED, adClosed]", rig.events.toString());
        assertEquals(Enum.States.HIDDEN, rig.ad.getState());
    }

    @Test
    public void registeredCustomProtocolReachesTheListenerAndIsNotOpened() throws Exception {
        AdRig rig = new AdRig();
        rig.showBehindLicence(AdRig.PLUGIN_PAGE);
        List<String> urls = new ArrayList<>();
        rig.ad.registerCustomProtocol(Collections.singletonList("myapp://"), urls::add);
        WebView webView = rig.ad.getAdWebView();

        // Returning true means the web view does not load the URL itself, and no activity is
        // started for it.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "myapp://offer?id=7"));

        assertEquals("[myapp://offer?id=7]", urls.toString());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void creativesSocialUrlReachesTheAppAndItsLicenceServesTheNextAd() throws Exception {
        AdRig rig = new AdRig();
        // The main licence allows social URLs; its ad server URL carries a %4% placeholder in the
        // site value.
        AdServerConfig mainLicence = AdServerConfig.fromJson("{\"adserver_url\":\"" + rig.adServer.url("/ad.html")
                + "?site=%4%\",\"adserver_separator\":\"&\",\"allowSocialUrl\":\"Y\"}");
        rig.showBehindLicence(AdRig.PLUGIN_PAGE, mainLicence);
        List<String> targets = new ArrayList<>();
        rig.ad.setOnSocialAdListener(targets::add);
        String social = "{\"adserver_url\":\"" + rig.adServer.url("/social.html") + "\",\"adserver_separator\":\"&\"}";

        // The creative's social URL reaches the app's social listener as a target, which the app
        // then shows.
        rig.plugin().setSocialUrl(social);
        rig.await(() -> !targets.isEmpty());
        rig.ad.showAd(targets.get(0));
        rig.await(() -> rig.events.contains("adError LICENSE_NOT_AUTHENTICATED"));
        // Though the main licence is handed over again, the second ad-server request goes to
        // /social.html: the target passed to showAd decides where the next ad comes from.
        rig.ad.onLicenseReceived(mainLicence, null);
        rig.await(() -> rig.adServer.getRequests().size() == 2);

        assertTrue(rig.adServer.getRequests().get(1).startsWith("/social.html"));
    }

    @Test
    public void adDeclaredInALayoutLoadsOnceGivenItsLicenceKeySiteAndPosition() throws Exception {
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        // An ad inflated from an empty attribute set has no key, site or position, so the setters
        // supply them before loading.
        Advantage ad = new Advantage(activity, Robolectric.buildAttributeSet().build());
        ad.setLicenseKey("license-key");
        ad.setSiteId("site-1");
        ad.setPositionName("top");
        AdRig rig = new AdRig(ad);

        rig.showBehindLicence(AdRig.PLUGIN_PAGE);

        assertEquals(Enum.States.DEFAULT, ad.getState());
        assertEquals("[adLoaded LOAD_WITHOUT_ERROR]", rig.events.toString());
    }
}
