package com.galvovik.advantage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galvovik.advantage.util.Enum;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AdRig.ScriptRecorder.class)
public class ShowAdTest {

    @Test
    public void campaignPageLoadsBehindTheLicence() throws Exception {
        AdRig rig = new AdRig();
        rig.showBehindLicence("<html><head></head><body><script>var ad = new Advantage();</script></body></html>");

        assertEquals(Enum.States.DEFAULT, rig.ad.getState());
        assertEquals("[adLoaded LOAD_WITHOUT_ERROR]", rig.events.toString());
    }
}
