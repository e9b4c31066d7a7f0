package com.galvovik.advantage;

import static com.galvovik.advantage.SensorsTest.lastCall;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.BatteryManager;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import com.galvovik.advantage.models.Size;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** What a creative's queries answer, read from the success callbacks its page was given. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = QueriesTest.LaidOutWebView.class, qualifiers = "w360dp-h640dp-xhdpi")
public class QueriesTest {

    /** A web view gets its bounds from its engine, which Robolectric's web view lacks: View's own. */
    @Implements(WebView.class)
    public static class LaidOutWebView extends AdRig.ScriptRecorder {
        /**
         * Robolectric injects the WebView this shadow belongs to.
         */
        @RealObject WebView real;

        @Implementation
        protected boolean setFrame(int left, int top, int right, int bottom) {
            // @Direct runs View's own setFrame and skips any shadow of it, so the frame is stored
            // on the view.
            return reflector(ViewFrame.class, real).setFrame(left, top, right, bottom);
        }
    }

    @ForType(View.class)
    interface ViewFrame {
        @Direct boolean setFrame(int left, int top, int right, int bottom);
    }

    private AdRig rig;
    private WebView webView;
    private AdvantagePluginJSBridge plugin;

    private void show() throws Exception {
        rig = new AdRig();
        rig.showBehindLicence(AdRig.PLUGIN_PAGE);
        webView = rig.ad.getAdWebView();
        plugin = rig.plugin();
    }

    /** The result the creative's success callback received for a URL command. */
    private JSONObject byUrl(String command) throws Exception {
        // %25 is the URL escape for %, so the callback arrives as answer(%@); just as it does in
        // the direct calls.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "advantage://" + command + "?onSuccess=answer(%25@);");
        return lastCall(webView, "answer");
    }

    /** Checks the callback's name and the result's fields, given as name, value, name, value... */
    private static void assertAnswer(JSONObject answer, String callback, Object... fields) throws Exception {
        assertEquals(callback, answer.getString("nativeCallbackName"));
        // fields alternate name and value; an odd count runs past the array's end with
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < fields.length; i += 2) {
            // assertEquals compares objects, so an expected Integer such as 20 matches only if the
            // JSON holds an Integer there too.
            assertEquals(callback + " " + fields[i], fields[i + 1], answer.getJSONObject("result").get((String) fields[i]));
        }
    }

    @Test
    public void deviceQueries() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // The active network is given a Wi-Fi transport, which the connection query answers as
        // "WiFi".
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), wifi);
        shadowOf(((WindowManager) app.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // One fifth of the maximum music volume, answered as volume 20.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 5, 0);
        // Level 21 out of a scale of 50 is answered as 42. The broadcast is sticky, so it can be
        // read later without a receiver having been registered when it was sent.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 21)
                .putExtra(BatteryManager.EXTRA_SCALE, 50).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        // The device is set up before show(), so every value is in place before the page loads.
        show();

        plugin.JSBridge_getVersion("answer(%@);");
        assertAnswer(lastCall(webView, "answer"), "getVersion", "version", "2.6.3.0", "builddate", "2021-3-17");
        plugin.JSBridge_getConnection("answer(%@);");
        assertAnswer(lastCall(webView, "answer"), "getConnection", "connection", "WiFi");
        plugin.JSBridge_getRotation("answer(%@);");
        assertAnswer(lastCall(webView, "answer"), "getRotation", "rotation", Surface.ROTATION_90);
        plugin.JSBridge_getVolumeInfo("answer(%@);", "fail(%@);");
        assertAnswer(lastCall(webView, "answer"), "getVolumeInfo", "volume", 20, "headphone", false);
        assertAnswer(byUrl("getBatteryInfo"), "getBatteryInfo", "level", 42, "state", "charging");
        // this device has neither Google Play services nor HMS Core
        JSONObject google = byUrl("getGoogleServices");
        assertEquals("getGoogleServices " + google, false, google.get("result"));
        JSONObject huawei = byUrl("getHuaweiServices");
        assertEquals("getHuaweiServices " + huawei, false, huawei.get("result"));
    }

    @Test
    public void sizeQueriesAnswerInDp() throws Exception {
        show();
        rig.ad.setMaxDimension(new Size(300, 600));

        // the web view is 720 x 250 px at density 2
        plugin.JSBridge_getWebViewDimension("answer(%@);");
        // 720 / 2 = 360 and 250 / 2 = 125.
        assertAnswer(lastCall(webView, "answer"), "getWebviewDimension", "width", 360, "height", 125);
        // The largest web view size is the whole 360 x 640 dp screen, not the publisher maximum
        // set above.
        assertAnswer(byUrl("getMaxWebviewDimension"), "getMaxWebviewDimension", "width", 360, "height", 640);
        plugin.JSBridge_getPublisherMaxSize("answer(%@);", "fail(%@);");
        // The publisher maximum comes back as it was set, 300 x 600.
        assertAnswer(lastCall(webView, "answer"), "getPublisherMaxSize", "width", 300, "height", 600);
    }

    @Test
    public void supportedFeaturesFollowDeviceAndApp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE, true);
        show();
        // The app switches calendar off after the page is shown, and the answer must follow that
        // switch.
        rig.ad.setPermittedAndSupportedFeature(PermittedAndSupportedFeatures.PermittedAndSupportedFeature.CALENDAR, false);
        // an ARCore device with GL ES 3.0
        ConfigurationInfo gl = new ConfigurationInfo();
        // reqGlEsVersion keeps the major version in its upper 16 bits, so this value means 3.0.
        gl.reqGlEsVersion = 0x30000;
        shadowOf((ActivityManager) rig.activity.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gl);

        assertAnswer(byUrl("getSupportedFeatures"), "getSupportedFeatures", "supportsGyroscope", true,
                "supportsCompass", false, "supportsSMS", true, "supportsCalendar", false, "supportsContact", false,
                "supportsAR", true);
    }
}
