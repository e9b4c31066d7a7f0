/*
 * Drives the plugin bridge's acceleration and compass calls and the MRAID bridge's location call
 * under Robolectric, with a faked accelerometer, GPS provider and granted permission. Each test
 * builds an AdRig, loads a page behind the licence and then calls the bridge directly. Answers
 * come back as scripts given to the page, which the ScriptRecorder shadow keeps and lastCall
 * parses. Each callback template has %@ where the JSON argument lands, so a call shows up as the
 * template's function name followed by an object.
 */
package com.galvovik.advantage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.util.List;

/** Sensor streams and location a creative asks for, read back from the scripts its page was given. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AdRig.ScriptRecorder.class)
public class SensorsTest {

    /** The argument of the last call of function in the scripts the page was given. */
    static JSONObject lastCall(WebView webView, String function) throws Exception {
        // Scripts for the page may be posted to the main looper, so it is run dry first; otherwise
        // the newest call could still be queued.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> scripts = AdRig.scripts(webView);
        // Walks back from the newest script, so a stream that has fired several times yields its
        // latest value.
        for (int i = scripts.size() - 1; i >= 0; i--) {
            String s = scripts.get(i);
            int at = s.indexOf(function + "(");
            if (at >= 0) {
                // Takes the text between the opening bracket and the first ");" after the name:
                // for the script onAcc({"x":1}); at is 0, so the argument runs from index 6 up to
                // the closing ");".
                return new JSONObject(s.substring(at + function.length() + 1, s.indexOf(");", at)));
            }
        }
        // Null when no script calls the function; the caller then fails on its first read of the
        // result.
        return null;
    }

    @Test
    public void accelerationStreamsToTheSuccessCallbackUntilStopped() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The bridge is shown a device with the accelerometer feature and, through the shadow
        // manager, the sensor itself, so it can register a listener.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER, true);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        AdRig rig = new AdRig();
        rig.showBehindLicence(AdRig.PLUGIN_PAGE);
        WebView webView = rig.ad.getAdWebView();
        AdvantagePluginJSBridge plugin = rig.plugin();

        // The first template receives each reading and the second any error.
        plugin.JSBridge_getAcceleration("onAcc(%@);", "onErr(%@);", "{}");
        // The shadow hands the event to every listener registered now, which is how the bridge's
        // listener gets 1.5, -2 and 9.75.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] {1.5f, -2f, 9.75f}).build());

        JSONObject result = lastCall(webView, "onAcc");
        // Each answer names the bridge call it belongs to, and the readings sit under result.axis.
        assertEquals("getAcceleration", result.getString("nativeCallbackName"));
        JSONObject axis = result.getJSONObject("result").getJSONObject("axis");
        assertEquals(1.5, axis.getDouble("x"), 0);
        assertEquals(-2, axis.getDouble("y"), 0);
        assertEquals(9.75, axis.getDouble("z"), 0);

        plugin.JSBridge_stopAcceleration();
        // Stopping must unregister the listener; otherwise the shadow would still list it.
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }

    @Test
    public void compassWithoutTheSensorReachesTheErrorCallbackWithACompassCode() throws Exception {
        // No feature flag or sensor is set up here, so the compass request can only fail.
        AdRig rig = new AdRig();
        rig.showBehindLicence(AdRig.PLUGIN_PAGE);
        WebView webView = rig.ad.getAdWebView();
        AdvantagePluginJSBridge plugin = rig.plugin();

        plugin.JSBridge_getCompass("onHeading(%@);", "onErr(%@);", "{}");

        JSONObject error = lastCall(webView, "onErr");
        assertEquals("getCompass", error.getString("nativeCallbackName"));
        assertEquals(120, error.getInt("errorcode"));
    }

    @Test
    public void mraidGetLocationAnswersTheLastKnownLocation() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Location needs the fine-location permission, the GPS feature, an enabled provider and a
        // last known fix; the answer should echo that fix.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.52);
        fix.setLongitude(13.405);
        fix.setAccuracy(8);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        AdRig rig = new AdRig();
        rig.showBehindLicence(AdRig.MRAID_PAGE);
        WebView webView = rig.ad.getAdWebView();
        MraidPluginJSBridge mraid = rig.mraid();

        // The MRAID bridge answers at once with a JSON string, so neither a callback nor idling is
        // needed.
        JSONObject location = new JSONObject(mraid.getLocation());

        assertEquals(52.52, location.getDouble("lat"), 0);
        assertEquals(13.405, location.getDouble("lon"), 0);
        assertEquals(8, location.getDouble("accuracy"), 0);
        // the page's mraid.getLocation() hands the answer on
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data
                .contains("mraid.getLocation=function(){console.log('getLocation');return AdWebView.getLocation()}"));
    }
}
