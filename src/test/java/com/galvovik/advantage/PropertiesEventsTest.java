/*
 * Tests two things on a density-2 screen. MRAID property setters called through
 * MraidPluginJSBridge must store their values on the ad in px. Changes of state, position,
 * viewability, exposure and volume must reach the page as scripts in dp. showMraid() builds a new
 * rig for each test, loads the MRAID page behind the licence and keeps its bridge in mraid.
 * pageHeard() checks for the exact try/catch wrapper placed around each script.
 */
package com.galvovik.advantage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.provider.Settings;
import android.view.View;

import com.galvovik.advantage.util.Enum;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** MRAID properties and the events the page hears; on a 2x screen, so dp and px differ. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AdRig.ScriptRecorder.class, qualifiers = "xhdpi")
public class PropertiesEventsTest {

    private AdRig rig;
    private MraidPluginJSBridge mraid;

    /**
     * Must run first in every test, because rig and mraid start out null.
     */
    private void showMraid() throws Exception {
        rig = new AdRig();
        rig.showBehindLicence(AdRig.MRAID_PAGE);
        mraid = rig.mraid();
    }

    private boolean pageHeard(String script) {
        // contains() on the list needs one recorded script to equal the wrapped text exactly, not
        // just to include it.
        return AdRig.scripts(rig.ad.getAdWebView()).contains("try{ " + script + " } catch(err){console.warn(err);}");
    }

    @Test
    public void expandPropertiesApplyAndTheExpandedAdIsReportedInDp() throws Exception {
        showMraid();
        mraid.setExpandProperties("width=300&height=400&useCustomClose=true&isModal=true");
        // A width of 300 dp is stored as 600 px at density 2.
        assertEquals(600, rig.ad.getExpandProperties().width);
        assertTrue(rig.ad.getUseCustomClose());

        mraid.expand("undefined");
        rig.await(() -> rig.ad.getState() == Enum.States.EXPANDED);
        assertTrue(pageHeard("mraid.setState(\"expanded\");"));
        // The page hears the expanded size back in dp: 300 x 400.
        assertTrue(pageHeard("mraid.setCurrentPosition({x:0,y:0,width:300,height:400});"));
    }

    @Test
    public void expandWithAUrlTellsTheBannerItIsExpanded() throws Exception {
        showMraid();
        rig.adServer.put("/part2.html", AdRig.MRAID_PAGE);
        // Expanding with a URL loads a second part, yet the first banner must still hear that it
        // is expanded.
        mraid.expand(rig.adServer.url("/part2.html"));
        assertTrue(pageHeard("mraid.setState(\"expanded\");"));
    }

    @Test
    public void resizePropertiesApplyAndAResizeWhileExpandedIsAnErrorEvent() throws Exception {
        showMraid();
        mraid.setResizeProperties("width=100&height=60&offsetX=10&offsetY=5&customClosePosition=top-left&allowOffscreen=false");
        // 100 x 60 dp is stored as 200 x 120 px.
        assertEquals(200, rig.ad.getResizeProperties().width);
        assertEquals(120, rig.ad.getResizeProperties().height);
        assertEquals(Enum.ResizeCustomClosePosition.TOP_LEFT, rig.ad.getResizeProperties().customClosePosition);

        mraid.expand("undefined");
        rig.await(() -> rig.ad.getState() == Enum.States.EXPANDED);
        mraid.resize();
        // The refused resize reaches the page as an error event naming the EXPANDED state and the
        // resize action.
        assertTrue(pageHeard("mraid.fireErrorEvent('State is EXPANDED. Could not change the state from EXPANDED to RESIZED', 'resize');"));
    }

    @Test
    public void offscreenResizeKeepsACloseRegionOfFiftyDpOnScreen() throws Exception {
        showMraid();
        // The ad's top-left corner 40 dp before the screen's right edge leaves no room for the close region.
        int offsetX = rig.activity.getResources().getConfiguration().screenWidthDp - 40;
        mraid.setResizeProperties("width=100&height=60&offsetX=" + offsetX + "&offsetY=5&customClosePosition=top-left&allowOffscreen=true");
        assertTrue(pageHeard("mraid.fireErrorEvent('Close area of the creative should always remain visible to the end user', 'setresizeproperties');"));
        // The failed check also turns allowOffscreen off instead of keeping the value that was
        // asked for.
        assertFalse(rig.ad.getResizeProperties().allowOffscreen);
    }

    @Test
    public void orientationPropertiesForceTheActivityOrientation() throws Exception {
        showMraid();
        mraid.setOrientationProperties("allowOrientationChange=false&forceOrientation=landscape");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, rig.activity.getRequestedOrientation());
        assertEquals(Enum.ForceOrientationProperties.LANDSCAPE, rig.ad.getOrientationProperties().forceOrientation);
    }

    @Test
    public void sizeAndViewableChangesReachThePage() throws Exception {
        showMraid();
        // Robolectric's web view has no frame: report the new size as the view system does on layout.
        rig.ad.getAdWebView().onSizeChanged(640, 300, 0, 0);
        // The 640 x 300 px size reaches the page as 320 x 150 dp.
        assertTrue(pageHeard("mraid.setCurrentPosition({x:0,y:0,width:320,height:150});"));
        rig.ad.setVisibility(View.INVISIBLE);
        assertTrue(pageHeard("mraid.setViewable(\"false\");"));
    }

    @Test
    public void exposureReachesThePageOnceTheActivityResumes() throws Exception {
        showMraid();
        // Exposure reports begin after RESUME; stopVisibilityChecking ends them so they do not
        // carry over into other tests.
        rig.ad.setActivityState(Advantage.ActivityState.RESUME);
        rig.await(() -> AdRig.scripts(rig.ad.getAdWebView()).toString().contains("mraid.fireChangeEvent(mraid.EVENTS.EXPOSURE_CHANGE, {"));
        rig.ad.stopVisibilityChecking();
    }

    @Test
    public void volumeChangeReachesAListeningPage() throws Exception {
        showMraid();
        mraid.startVolumeObserver();
        AudioManager audio = rig.activity.getSystemService(AudioManager.class);
        // Music is set to full volume, which the page hears as 100.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
        // The observer is woken by notifying the volume_music_speaker settings URI by hand.
        rig.activity.getContentResolver().notifyChange(Settings.System.getUriFor("volume_music_speaker"), null);
        rig.await(() -> pageHeard("mraid.fireChangeEvent(mraid.EVENTS.AUDIO_VOLUME_CHANGE, 100);"));
    }
}
