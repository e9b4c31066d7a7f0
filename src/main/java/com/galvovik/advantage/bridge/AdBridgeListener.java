/*
 * Abstract receiver for what an AdBridge relays: start-up, commands, state, size, configuration,
 * activity, visibility and audio changes. AdBridge only calls these after its own null checks, so
 * VisibilityResult and AudioInfo arrive non-null.
 */
package com.galvovik.advantage.bridge;

import android.content.res.Configuration;

import com.galvovik.advantage.Advantage;
import com.galvovik.advantage.models.AudioInfo;
import com.galvovik.advantage.models.Size;
import com.galvovik.advantage.models.VisibilityResult;
import com.galvovik.advantage.util.Enum;

import java.util.HashMap;

public abstract class AdBridgeListener {
    /**
     * Starts null; this class never assigns it, so subclasses must not assume it is set.
     */
    protected AdBridge adBridge = null;

    protected abstract void init();

    public abstract String getLocation();

    public abstract boolean dispatchCommand(String commandName, HashMap<String, String> args);

    protected abstract void onStateChanged(Enum.States state);

    protected abstract void onSizeChanged(Size currentSize);

    protected abstract void onConfigurationChanged(Configuration newConfig);

    protected abstract void onActivityStateChanged(Advantage.ActivityState activityState);

    protected abstract void onVisibilityChanged(boolean visible);

    protected abstract void onVisibilityChanged(VisibilityResult result);

    protected abstract void onAudioChanged(AudioInfo info);
}
