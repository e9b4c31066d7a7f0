/*
 * Turns MRAID commands from an ad's JavaScript into calls on the host object returned by
 * adBridge.getAdvantage(), and reports host state back to the page by injecting mraid.* calls with
 * injectJavaScript. Commands enter through dispatchCommand, which maps the command string to
 * Command and sends it to a handler. Each handler checks its string properties, converts dip
 * values to px, and reports bad input through mraid.fireErrorEvent. The host's callbacks (init,
 * state, size, configuration, activity, visibility and audio changes) push screen size, positions,
 * state and viewability back into the page. Four fields carry state between calls: the orientation
 * to restore, the unshifted resize values used after rotation, the last injected viewability, and
 * the last exposure sent.
 */
package com.galvovik.advantage;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.text.TextUtils;

import com.galvovik.advantage.bridge.AdBridge;
import com.galvovik.advantage.bridge.AdBridgeListener;
import com.galvovik.advantage.models.AudioInfo;
import com.galvovik.advantage.models.CalendarEvent;
import com.galvovik.advantage.models.ExpandProperties;
import com.galvovik.advantage.models.MraidGeoLocation;
import com.galvovik.advantage.models.OrientationProperties;
import com.galvovik.advantage.models.ResizeProperties;
import com.galvovik.advantage.models.Size;
import com.galvovik.advantage.models.VisibilityResult;
import com.galvovik.advantage.util.Enum.AdTypes;
import com.galvovik.advantage.util.Enum.ForceOrientationProperties;
import com.galvovik.advantage.util.Enum.PlacementTypes;
import com.galvovik.advantage.util.Enum.ResizeCustomClosePosition;
import com.galvovik.advantage.util.Enum.SizeMeasures;
import com.galvovik.advantage.util.Enum.States;
import com.galvovik.advantage.util.Log;

import java.util.HashMap;
import java.util.Objects;

import org.json.JSONObject;

/**
 * Has no adBridge field of its own; the constructor writes the inherited one, and every method
 * reaches the host through adBridge.getAdvantage().
 */
public class MraidPluginFunctions extends AdBridgeListener {

    // -2 means that no requested orientation has been saved yet
    private int savedOrientation = -2;

    /**
     * Last accepted resize values in px, before the default container offset is added;
     * onConfigurationChanged rebuilds the resized position from them. setResizeProperties declares
     * a local with the same name, so only its final assignment writes this field.
     */
    private ResizeProperties resizeProperties = new ResizeProperties();
    /**
     * Last viewability injected into the page. It starts false, so a first setViewable(false)
     * injects nothing.
     */
    private boolean viewable;
    /**
     * Last exposure result forwarded to the page; stays null until the first non-null result
     * arrives.
     */
    private VisibilityResult lastVisibility = null;

    MraidPluginFunctions(AdBridge adBridge) {
        this.adBridge = adBridge;
    }

    /**
     * Any string not listed, "top-right" included, falls to TOP_RIGHT. A null argument would throw
     * NullPointerException from the String switch, so callers wrap it in Objects.requireNonNull.
     */
    private static ResizeCustomClosePosition parseCustomClosePosition(String position) {
        switch (position) {
            case "top-left":
                return ResizeCustomClosePosition.TOP_LEFT;
            case "top-center":
                return ResizeCustomClosePosition.TOP_CENTER;
            case "center":
                return ResizeCustomClosePosition.CENTER;
            case "bottom-left":
                return ResizeCustomClosePosition.BOTTOM_LEFT;
            case "bottom-center":
                return ResizeCustomClosePosition.BOTTOM_CENTER;
            case "bottom-right":
                return ResizeCustomClosePosition.BOTTOM_RIGHT;
            default:
                return ResizeCustomClosePosition.TOP_RIGHT;
        }
    }

    /**
     * Matching is exact and case-sensitive, with the mixed lowercase and camelCase spellings
     * shown. For example "setSupported" maps but "setsupported" returns null, and dispatchCommand
     * then reports the command as not handled.
     */
    private Command toCommand(String command) {
        switch (command) {
            case "open":
                return Command.OPEN;
            case "close":
                return Command.CLOSE;
            case "createcalendarevent":
                return Command.CREATE_CALENDAR_EVENT;
            case "playvideo":
                return Command.PLAY_VIDEO;
            case "storepicture":
                return Command.STORE_PICTURE;
            case "setSupported":
                return Command.SET_SUPPORTED;
            case "expand":
                return Command.EXPAND;
            case "setexpandproperties":
                return Command.SET_EXPAND_PROPERTIES;
            case "resize":
                return Command.RESIZE;
            case "setresizeproperties":
                return Command.SET_RESIZE_PROPERTIES;
            case "getCurrentPosition":
                return Command.GET_CURRENT_POSITION;
            case "setCurrentPosition":
                return Command.SET_CURRENT_POSITION;
            case "getDefaultPosition":
                return Command.GET_DEFAULT_POSITION;
            case "setViewable":
                return Command.SET_VIEWABLE;
            case "setScreenSize":
                return Command.SET_SCREEN_SIZE;
            case "setMaxScreenSize":
                return Command.SET_MAX_SCREEN_SIZE;
            case "setOrientationProperties":
                return Command.SET_ORIENTATION_PROPERTIES;
            case "unload":
                return Command.UNLOAD;
            case "startVolumeObserver":
                return Command.START_VOLUME_OBSERVER;
            default:
                return null;
        }
    }

    /**
     * Only a null map is checked, and it is only logged; no error event reaches the page. A
     * missing "url" key passes null to openBrowser.
     */
    private void doOpen(HashMap<String, String> properties) {
        if (properties == null) {
            Log.e("MRAID-" + "doOpen" + ": the Plugin function parameter is empty or null!");
            return;
        }

        adBridge.getAdvantage().openBrowser(properties.get("url"));
    }

    // Mraid - none parametrized close
    private void doClose() {
        // Only DEFAULT, EXPANDED and RESIZED close the ad. In any other state the call is only
        // logged and the page gets no error event.
        switch (adBridge.getAdvantage().getState()) {
            case DEFAULT:
            case EXPANDED:
            case RESIZED:
                adBridge.getAdvantage().adClose();
                break;
            default:
                Log.w("Could not close the Ad in this state: " + adBridge.getAdvantage().getState());
                break;
        }
    }

    // Mraid - parametrized expand
    private void setExpandProperties(HashMap<String, String> properties) {
        // Replaces the host's expand properties only if every value parses. On any failure an
        // error event is fired and the previous host value is kept.
        if (properties == null) {
            fireErrorEvent("Bad values. the parameter(s) is/are empty or null", "setexpandproperties");
            return;
        }

        // Holder
        ExpandProperties expandProperties = new ExpandProperties();
        try {
            String width = properties.get("width");
            String height = properties.get("height");
            String isModal = properties.get("isModal");
            String useCustomClose = properties.get("useCustomClose");

            // A missing width or height makes requireNonNull throw, and a non-numeric one makes
            // parseInt throw. Both land in the catch, whose message becomes part of the error
            // event. Values arrive in dip and are stored as px via dipToPx.
            expandProperties.width = adBridge.getAdvantage().dipToPx(Integer.parseInt(Objects.requireNonNull(width)));
            expandProperties.height = adBridge.getAdvantage().dipToPx(Integer.parseInt(Objects.requireNonNull(height)));

            // Boolean.parseBoolean(null) returns false, so a missing isModal or useCustomClose
            // defaults to false.
            expandProperties.isModal = Boolean.parseBoolean(isModal);
            expandProperties.useCustomClose = Boolean.parseBoolean(useCustomClose);
        } catch (Exception e) {
            fireErrorEvent("Bad values. " + e.getMessage(), "setexpandproperties");
            return;
        }

        adBridge.getAdvantage().setExpandProperties(expandProperties);
    }

    private void doExpand(HashMap<String, String> properties) {
        // Expanding needs expand properties already stored on the host, because the width and
        // height read later in updateState come from them.
        if (adBridge.getAdvantage().getExpandProperties() == null) {
            fireErrorEvent("Bad timing, expand properties are not set yet.", "expand");
            return;
        }

        // Only DEFAULT and RESIZED can expand; EXPANDED, LOADING and HIDDEN get an error event.
        switch (adBridge.getAdvantage().getState()) {
            case DEFAULT:
            case RESIZED:
                String url = null;
                // The URL comes only from the command's own "url" key; without it, url stays null
                // and expand(null) is called.
                if (properties != null) {
                    if (properties.containsKey("url")) {
                        url = properties.get("url");
                    }
                }

                // TextUtils.isEmpty treats null and "" alike. With a URL, the page is told it is
                // not viewable and that its state is "expanded" before the host expands.
                if (!TextUtils.isEmpty(url)) {
                    setViewable(false);
                    adBridge.getAdvantage().injectJavaScript("mraid.setState(\"expanded\");");
                }

                // Remember the ad web view's current size in pixels
                adBridge.getAdvantage().getExpandProperties().webViewSize = adBridge.getAdvantage().getAdWebViewSize(SizeMeasures.PX);

                // The web view's px size is written into the host's expand properties just before
                // this call, so the host can read the pre-expand size.
                adBridge.getAdvantage().expand(url);
                break;
            default:
                fireErrorEvent("Cannot expand creative in this state.", "expand");
                break;
        }
    }

    // Mraid - parametrized resize
    private void setResizeProperties(HashMap<String, String> properties) {
        // Fills two holders from the same input. The local resizeProperties gets offsets shifted
        // by the default container point, may be clamped, and is stored on the host. saved keeps
        // the unshifted px values and becomes the field used for repositioning after rotation.
        // Every failure path stores an empty ResizeProperties on the host, and doResize treats
        // that as unset.
        if (properties == null) {
            // error
            fireErrorEvent("Bad values. the parameters are empty or null", "setresizeproperties");
            return;
        }

        // Holder
        ResizeProperties resizeProperties = new ResizeProperties();
        ResizeProperties saved = new ResizeProperties();
        try {

            String width = properties.get("width");
            String height = properties.get("height");
            String offsetX = properties.get("offsetX");
            String offsetY = properties.get("offsetY");
            String customClosePosition = properties.get("customClosePosition");
            String allowOffscreen = properties.get("allowOffscreen");

            // customClosePosition is required. It is parsed first, so when it is missing
            // requireNonNull throws into the catch before the size checks run.
            ResizeCustomClosePosition parsedCustomClose = parseCustomClosePosition(Objects.requireNonNull(customClosePosition));

            // The 50 minimum is checked on the raw dip values before conversion. For example,
            // width "49" with height "300" is rejected here and the host's properties are cleared.
            if (Integer.parseInt(Objects.requireNonNull(width)) < 50 || Integer.parseInt(Objects.requireNonNull(height)) < 50) {
                fireErrorEvent("A resized ad must be at least 50x50 pixels.", "setresizeproperties");
                adBridge.getAdvantage().setResizeProperties(new ResizeProperties());
                return;
            }

            resizeProperties.width = adBridge.getAdvantage().dipToPx(Integer.parseInt(width));
            resizeProperties.height = adBridge.getAdvantage().dipToPx(Integer.parseInt(height));
            resizeProperties.offsetX = adBridge.getAdvantage().dipToPx(Integer.parseInt(Objects.requireNonNull(offsetX)));
            resizeProperties.offsetY = adBridge.getAdvantage().dipToPx(Integer.parseInt(Objects.requireNonNull(offsetY)));
            resizeProperties.customClosePosition = parsedCustomClose;

            // A missing allowOffscreen parses as false, which sends the properties through
            // clampResizeProperties below.
            resizeProperties.allowOffscreen = Boolean.parseBoolean(allowOffscreen);

            // Carries over the web view size that doResize recorded on the host's current
            // properties. saved is not given one.
            resizeProperties.webViewSize = adBridge.getAdvantage().getResizeProperties().webViewSize;

            // Keep a copy for repositioning on orientation changes
            saved.width = adBridge.getAdvantage().dipToPx(Integer.parseInt(width));
            saved.height = adBridge.getAdvantage().dipToPx(Integer.parseInt(height));
            saved.offsetX = adBridge.getAdvantage().dipToPx(Integer.parseInt(offsetX));
            saved.offsetY = adBridge.getAdvantage().dipToPx(Integer.parseInt(offsetY));
            saved.customClosePosition = parsedCustomClose;

            saved.allowOffscreen = Boolean.parseBoolean(allowOffscreen);

        } catch (Exception e) {
            fireErrorEvent("Bad values. " + e.getMessage(), "setresizeproperties");
            adBridge.getAdvantage().setResizeProperties(new ResizeProperties());
            return;
        }

        // offsetX and offsetY are made relative to the default position.

        Point point = adBridge.getAdvantage().getDefaultContainerPoint(SizeMeasures.PX);
        // Offsets become absolute screen px. For example, offsetX 20 dip at density 2 is 40 px;
        // with the container at x=100 px it becomes 140.
        resizeProperties.offsetX += point.x;
        resizeProperties.offsetY += point.y;
        Size maxSize = adBridge.getAdvantage().getMaxScreenSize(SizeMeasures.PX);

        // Rejects only when both the width and the height, each reduced by its offset when
        // offscreen is allowed, reach the max screen size. For example, with max 1080x1920 px and
        // no offscreen, width 1200 and height 500 pass this check and are left to
        // clampResizeProperties.
        if ((resizeProperties.width - (resizeProperties.allowOffscreen ? resizeProperties.offsetX : 0)) >= maxSize.width &&
                (resizeProperties.height - (resizeProperties.allowOffscreen ? resizeProperties.offsetY : 0)) >= maxSize.height) {
            fireErrorEvent("Bad values. The width and height of the resize are too big to actually fit on the screen.",
                    "setresizeproperties");
            adBridge.getAdvantage().setResizeProperties(new ResizeProperties());
            return;
        }

        // When offscreen placement is not allowed, the host adjusts the properties to fit the
        // screen. When it is allowed, only the close region is checked.
        if (!resizeProperties.allowOffscreen) {
            // Resize ad up to be fully on screen.
            resizeProperties = adBridge.getAdvantage().clampResizeProperties(resizeProperties);
        } else {
            // The close region is a 50 dip square placed by customClosePosition. For example,
            // TOP_RIGHT at density 2 with offsetX 140, width 600 and offsetY 30 gives left
            // 140+600-100=640 and top 30, so the rect is (640,30)-(740,130).
            int closeRegionSizePx = adBridge.getAdvantage().dipToPx(50);
            Rect screenRect = new Rect(0, 0, maxSize.width, maxSize.height);
            Rect closeRegionRect = new Rect();
            switch (resizeProperties.customClosePosition) {
                case TOP_RIGHT:
                    closeRegionRect.left = resizeProperties.offsetX + resizeProperties.width - closeRegionSizePx;
                    closeRegionRect.top = resizeProperties.offsetY;
                    break;
                case CENTER:
                    closeRegionRect.left = resizeProperties.offsetX + (resizeProperties.width / 2) - (closeRegionSizePx / 2);
                    closeRegionRect.top = resizeProperties.offsetY + (resizeProperties.height / 2) - (closeRegionSizePx / 2);
                    break;
                case TOP_LEFT:
                    closeRegionRect.left = resizeProperties.offsetX;
                    closeRegionRect.top = resizeProperties.offsetY;
                    break;
                case TOP_CENTER:
                    closeRegionRect.left = resizeProperties.offsetX + (resizeProperties.width / 2) - (closeRegionSizePx / 2);
                    closeRegionRect.top = resizeProperties.offsetY;
                    break;
                case BOTTOM_LEFT:
                    closeRegionRect.left = resizeProperties.offsetX;
                    closeRegionRect.top = resizeProperties.offsetY + resizeProperties.height -
                            closeRegionSizePx;
                    break;
                case BOTTOM_RIGHT:
                    closeRegionRect.left = resizeProperties.offsetX + resizeProperties.width - closeRegionSizePx;
                    closeRegionRect.top = resizeProperties.offsetY + resizeProperties.height -
                            closeRegionSizePx;
                    break;
                case BOTTOM_CENTER:
                    closeRegionRect.left = resizeProperties.offsetX + (resizeProperties.width / 2) - (closeRegionSizePx / 2);
                    closeRegionRect.top = resizeProperties.offsetY + resizeProperties.height -
                            closeRegionSizePx;
                    break;
            }

            // Right and bottom are derived after the switch, so each case sets only the left and
            // top corner.
            closeRegionRect.right = closeRegionRect.left + closeRegionSizePx;
            closeRegionRect.bottom = closeRegionRect.top + closeRegionSizePx;

            // If any part of the close square leaves the screen, an error event is fired but the
            // properties are still stored, with allowOffscreen cleared on both copies. This call
            // stores them unclamped, while later repositioning in onConfigurationChanged clamps
            // them because saved carries the false flag.
            if (!screenRect.contains(closeRegionRect)) {
                fireErrorEvent("Close area of the creative should always remain visible to the end user",
                        "setresizeproperties");
                resizeProperties.allowOffscreen = false;
                saved.allowOffscreen = false;
            }
        }

        // Reached only when validation passed. The field gets the unshifted copy and the host gets
        // the shifted one.
        this.resizeProperties = saved;
        adBridge.getAdvantage().setResizeProperties(resizeProperties);
    }

    // Mraid - none parametrized resize
    private void doResize() {
        // Resizing uses the properties that setResizeProperties stored on the host. A null value
        // or an empty one, which every failed setResizeProperties leaves, is refused.
        ResizeProperties properties = adBridge.getAdvantage().getResizeProperties();
        // error check
        if (properties == null || properties.isEqual(new ResizeProperties())) {
            fireErrorEvent("Bad timing, resize properties are not set yet " +
                    "or there was an error while setting the resize properties.", "resize");
            return;
        }

        switch (adBridge.getAdvantage().getState()) {
            // The web view size is recorded only when leaving DEFAULT. A resize from RESIZED keeps
            // the size recorded on the first resize.
            case DEFAULT:
                // Remember the ad web view's current size in pixels
                properties.webViewSize = adBridge.getAdvantage().getAdWebViewSize(SizeMeasures.PX);
                break;
            case RESIZED:
                break;
            case EXPANDED:
                fireErrorEvent("State is EXPANDED. Could not change the state from EXPANDED to RESIZED",
                        "resize");
                return;
            // Only DEFAULT and RESIZED lead to resize; LOADING and HIDDEN are refused.
            default:
                fireErrorEvent("Cannot resize creative in this state.", "resize");
                return;
        }

        // The host applies the resize; the state change reaches the page later through
        // onStateChanged.
        adBridge.getAdvantage().resize();
    }

    /**
     * Applies the requested orientation lock at once and then stores the properties on the host. A
     * null map is only logged.
     */
    private void setOrientationProperties(HashMap<String, String> properties) {
        if (properties == null) {
            Log.e("MRAID-" + "doOpen" + ": the Plugin function parameter is empty or null!");
            return;
        }

        // Holder
        OrientationProperties orientationProperties = new OrientationProperties();

        String allowOrientationChange, forceOrientationName;
        ForceOrientationProperties forceOrientation;

        // A missing forceOrientation key means "none", and parseForceOrientation also turns any
        // unknown value into NONE. allowOrientationChange is stored but not applied in this
        // method.
        allowOrientationChange = properties.get("allowOrientationChange");
        if (properties.containsKey("forceOrientation")) {
            forceOrientationName = properties.get("forceOrientation");
        } else {
            forceOrientationName = "none";
        }
        forceOrientation = parseForceOrientation(Objects.requireNonNull(forceOrientationName));

        try {

            // The host's requested orientation is captured only on the first call, before any lock
            // is applied. NONE, DEFAULT and HIDDEN later restore that value instead of a lock the
            // ad set.
            if (savedOrientation == -2) {
                savedOrientation = adBridge.getAdvantage().getRequestedOrientation();
            }

            // Setting
            orientationProperties.allowOrientationChange = Boolean.parseBoolean(allowOrientationChange);
            orientationProperties.forceOrientation = forceOrientation;

            switch (forceOrientation) {
                case NONE:
                    adBridge.getAdvantage().setRequestedOrientation(savedOrientation);
                    break;
                case LANDSCAPE:
                    adBridge.getAdvantage().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    break;
                case PORTRAIT:
                    adBridge.getAdvantage().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    break;
                default:
                    adBridge.getAdvantage().setRequestedOrientation(savedOrientation);
                    break;
            }
        } catch (Exception e) {
            Log.e("doSetOrientationProperties()" + ": Exception=" + e.getMessage());
            return;
        }

        // Reached only if setRequestedOrientation did not throw; on an exception only a log entry
        // is written and nothing is stored.
        adBridge.getAdvantage().setOrientationProperties(orientationProperties);
    }

    /**
     * Expects "params" to hold a JSON object string. optString returns "" for missing keys, so
     * absent fields become empty strings rather than errors.
     */
    private void createCalendarEvent(HashMap<String, String> properties) {
        if (properties == null) {
            fireErrorEvent("Could not create calendar event. The parameter is empty or null", "createcalendarevent");
            return;
        }

        String params = properties.get("params");

        if (TextUtils.isEmpty(params)) {
            fireErrorEvent("Could not create calendar event. Because the arguments are not set properly", "createcalendarevent");
        } else {
            try {
                JSONObject jsonObject = new JSONObject(params);
                String description = jsonObject.optString("description");
                String summary = jsonObject.optString("summary");
                String start = jsonObject.optString("start");
                String recurrence = jsonObject.optString("recurrence");
                String end = jsonObject.optString("end");
                String reminder = jsonObject.optString("reminder");
                String location = jsonObject.optString("location");
                // The offset is the last six characters of start; for example, a start ending in
                // "+02:00" gives "+02:00". A start shorter than six characters, including a
                // missing one, throws StringIndexOutOfBoundsException, which the catch turns into
                // an error event.
                String offset = start.substring(start.length() - 6);

                CalendarEvent calendarEvent = new CalendarEvent(description, summary, start, recurrence, end, reminder, location, offset);
                // The host reports failure by returning false, which the page receives as an error
                // event.
                if (!adBridge.getAdvantage().addCalendarEvent(calendarEvent)) {
                    fireErrorEvent("Could not create calendar event.", "createcalendarevent");
                }
            } catch (Exception e) {
                fireErrorEvent("Could not create calendar event. " + e, "createcalendarevent");
            }
        }
    }

    /**
     * Only a null map is checked, and only logged; the "url" value, possibly null, goes to the
     * host unchanged.
     */
    private void storePicture(HashMap<String, String> properties) {
        if (properties == null) {
            Log.e("MRAID-" + "doStorePicture" + ": the Plugin function parameter is empty or null!");
            return;
        }

        adBridge.getAdvantage().storePicture(properties.get("url"));
    }

    /**
     * A null map and a null or empty URL produce the same error event.
     */
    private void playVideo(HashMap<String, String> properties) {
        if (properties == null) {
            fireErrorEvent("Invalid video url.", "playvideo");
            return;
        }

        String url = properties.get("url");
        if (!TextUtils.isEmpty(url)) {
            adBridge.getAdvantage().playVideo(url);
        } else {
            fireErrorEvent("Invalid video url.", "playvideo");
        }
    }

    /**
     * Disposes the host when there is one; nothing is injected into the page.
     */
    private void unload() {
        if (adBridge.getAdvantage() != null) {
            adBridge.getAdvantage().dispose();
        }
    }

    /**
     * Writes the numbers as given, so callers must pass dip. For example, (0,0,320,50) injects
     * mraid.setCurrentPosition({x:0,y:0,width:320,height:50});.
     */
    private void setCurrentPosition(int x, int y, int width, int height) {
        adBridge.getAdvantage().injectJavaScript(String.format("mraid.setCurrentPosition({x:%s,y:%s,width:%s,height:%s});", x, y, width, height));
        Log.l("MraidPluginFunction." + "setCurrentPosition()" + ": new Size= " + width + " , " + height);
    }

    /**
     * Same format as setCurrentPosition but sets the default position; callers pass dip values.
     */
    private void setDefaultPosition(int x, int y, int width, int height) {
        adBridge.getAdvantage().injectJavaScript(String.format("mraid.setDefaultPosition({x:%s,y:%s,width:%s,height:%s});", x, y, width, height));
    }

    /**
     * The max size is sent in dip, while setResizeProperties compares against the same size
     * measured in px.
     */
    private void setMaxScreenSize() {
        Size size = adBridge.getAdvantage().getMaxScreenSize(SizeMeasures.DIP);
        adBridge.getAdvantage().injectJavaScript(String.format("mraid.setMaxSize({width:%s,height:%s});", size.width, size.height));
    }

    private void setScreenSize() {
        Size size = adBridge.getAdvantage().getScreenSize(SizeMeasures.DIP);
        adBridge.getAdvantage().injectJavaScript(String.format("mraid.setScreenSize({width:%s,height:%s});", size.width, size.height));
    }

    /**
     * Only INLINE and INTERSTITIAL have names. Any other value leaves placement null, and
     * String.format then writes "null" into the call. Every caller in this class passes INLINE.
     */
    private void setPlacementType(PlacementTypes placementType) {
        String placement = null;

        switch (placementType) {
            case INLINE:
                placement = "inline";
                break;
            case INTERSTITIAL:
                placement = "interstitial";
                break;
        }

        adBridge.getAdvantage().injectJavaScript(String.format("mraid.setPlacementType(\"%s\");", placement));
    }

    private void setSupports(PermittedAndSupportedFeatures supports) {
        if (supports == null) {
            return;
        }

        // Features without a name mapping are skipped. The support flag is injected as the
        // boolean true or false.
        for (PermittedAndSupportedFeatures.Features feature : PermittedAndSupportedFeatures.Features.values()) {
            String injection = null;

            if (feature.equals(PermittedAndSupportedFeatures.Features.SMS)) {
                injection = "sms";
            } else if (feature.equals(PermittedAndSupportedFeatures.Features.TEL)) {
                injection = "tel";
            } else if (feature.equals(PermittedAndSupportedFeatures.Features.CALENDAR)) {
                injection = "calendar";
            } else if (feature.equals(PermittedAndSupportedFeatures.Features.STORE_PICTURE)) {
                injection = "storePicture";
            } else if (feature.equals(PermittedAndSupportedFeatures.Features.INLINE_VIDEO)) {
                injection = "inlineVideo";
            } else if (feature.equals(PermittedAndSupportedFeatures.Features.LOCATION)) {
                injection = "location";
            }

            // Support is queried for every feature, but only the six mapped ones are injected,
            // each as one mraid.setSupports call.
            boolean isSupported = supports.isSupported(feature);
            if (injection != null) {
                adBridge.getAdvantage().injectJavaScript(String.format("mraid.setSupports(\"%s\",%s)", injection, isSupported));
            }
        }

    }

    private boolean isViewable() {
        return viewable;
    }

    /**
     * Injects only on a real change, so repeated visibility callbacks with the same value send
     * nothing. The field is updated after the injection, so a missing host leaves the cached value
     * unchanged.
     */
    private void setViewable(boolean viewable) {
        if (isViewable() == viewable) {
            return;
        }

        if (adBridge.getAdvantage() == null) {
            Log.e("setViewable: Tool box cannot be NULL.");
            return;
        }

        // The flag is sent as the quoted string "true" or "false", not as a JavaScript boolean.
        String param = viewable ? "true" : "false";
        adBridge.getAdvantage().injectJavaScript(String.format("mraid.setViewable(\"%s\");", param));
        this.viewable = viewable;
        Log.l("MraidPlugin.setViewable(): " + param);
    }

    /**
     * A null event type is ignored.
     */
    private void fireEvent(MraidScriptInjector.MraidEventType eventType) {

        if (eventType == null) {
            return;
        }

        // The event type's toString() is inserted without quotes, so its text is written into the
        // script as a JavaScript expression.
        adBridge.getAdvantage().injectJavaScript(String.format("mraid.fireEvent(%s);", eventType.toString()));
    }

    /**
     * Both a null event type and empty properties suppress the event.
     */
    private void fireChangeEvent(MraidScriptInjector.MraidEventType eventType, String properties) {

        if (eventType == null) {
            return;
        }

        if (TextUtils.isEmpty(properties)) {
            return;
        }

        // properties is inserted raw, so it must already be valid JavaScript, such as a JSON
        // object string or a number.
        adBridge.getAdvantage().injectJavaScript(String.format("mraid.fireChangeEvent(%s, %s);", eventType.toString(), properties));

        Log.d("An MRAID event has triggered. " + properties);
    }

    /**
     * An empty message or action drops the event silently.
     */
    private void fireErrorEvent(String message, String action) {
        if (TextUtils.isEmpty(message)) {
            return;
        }

        if (TextUtils.isEmpty(action)) {
            return;
        }

        // Backslashes are escaped before single quotes; reversing the order would double the
        // backslash added for each quote. For example, it's becomes it\'s inside the single-quoted
        // argument. action is not escaped, and every caller here passes a fixed literal.
        adBridge.getAdvantage().injectJavaScript(String.format("mraid.fireErrorEvent('%s', '%s');", message.replace("\\", "\\\\").replace("'", "\\'"), action));

        Log.e("An MRAID error has been occurred. " + message);
    }

    /**
     * Returns NONE for "none" and for any unlisted string; a null argument throws
     * NullPointerException from the String switch.
     */
    private ForceOrientationProperties parseForceOrientation(String forceOrientation) {
        ForceOrientationProperties returned = ForceOrientationProperties.NONE;
        switch (forceOrientation) {
            case "none":
                break;
            case "portrait":
                returned = ForceOrientationProperties.PORTRAIT;
                break;
            case "landscape":
                returned = ForceOrientationProperties.LANDSCAPE;
                break;
        }

        return returned;
    }

    /**
     * Any exception from the host is logged and reported as false. dispatchCommand ignores the
     * returned value.
     */
    private boolean startVolumeObserver() {
        try {
            return adBridge.getAdvantage().startVolumeObserver();
        } catch (Exception e) {
            Log.e(String.format("startVolumeObserver: couldn't start observing the volume changes!"));
        }

        return false;
    }

    // --------------------------- Override Methods --------------------------

    @Override
    protected void init() {
        // Without a host nothing is injected, not even the ready event.
        if (adBridge.getAdvantage() == null) {
            Log.w("MraidPluginFunctions.init(): toolBox is null.");
            return;
        }

        // Screen
        setScreenSize();
        setMaxScreenSize();

        // Content

        Point point = adBridge.getAdvantage().getCurrentAdViewPoint(SizeMeasures.DIP);
        Size size = adBridge.getAdvantage().getAdWebViewSize(SizeMeasures.DIP);
        setCurrentPosition(point.x, point.y, size.width, size.height);

        // The current position uses the ad web view's point and size, while the default position
        // uses the container's point and size, both in dip.
        point = adBridge.getAdvantage().getDefaultContainerPoint(SizeMeasures.DIP);
        size = adBridge.getAdvantage().getContainerSize(SizeMeasures.DIP);
        setDefaultPosition(point.x, point.y, size.width, size.height);

        // Supports
        setSupports(adBridge.getAdvantage().getPermittedAndSupportedFeatures());

        // A host still in LOADING is moved to DEFAULT first, so the page never receives "loading"
        // from this method.
        if (adBridge.getAdvantage().getState().equals(States.LOADING)) {
            adBridge.getAdvantage().setState(States.DEFAULT);
            updateState(States.DEFAULT);
        } else {
            updateState(adBridge.getAdvantage().getState());
        }

        // READY is fired only after screen size, positions, supports and state are injected, so
        // those values are already set when the page receives it.
        fireEvent(MraidScriptInjector.MraidEventType.READY);
    }

    /**
     * Returns true for every command that has a case below, even if the handler then fired an
     * error event, so true means routed, not succeeded. It returns false when there is no host,
     * when the string is unknown, for mapped commands without a case such as SET_SUPPORTED, and
     * for START_VOLUME_OBSERVER.
     */
    @Override
    public boolean dispatchCommand(String command, HashMap<String, String> properties) {
        Log.l("MraidPluginFunctions." + "handleCommand()" + ":command=" + command);

        if (adBridge.getAdvantage() == null) {
            Log.w("MraidPluginFunctions." + "handleCommand()" + ": toolBox is null.");
            return false;
        }

        // parsing the command enumeration
        Command commandEnum = toCommand(command);

        if (commandEnum == null) {
            return false;
        }

        boolean returned = false;

        switch (commandEnum) {
            case OPEN:
                doOpen(properties);
                returned = true;
                break;
            case CLOSE:
                doClose();
                returned = true;
                break;
            case PLAY_VIDEO:
                playVideo(properties);
                returned = true;
                break;
            case CREATE_CALENDAR_EVENT:
                createCalendarEvent(properties);
                returned = true;
                break;
            case STORE_PICTURE:
                storePicture(properties);
                returned = true;
                break;
            case SET_EXPAND_PROPERTIES:
                setExpandProperties(properties);
                returned = true;
                break;
            case EXPAND:
                doExpand(properties);
                returned = true;
                break;
            case SET_RESIZE_PROPERTIES:
                setResizeProperties(properties);
                returned = true;
                break;
            case RESIZE:
                doResize();
                returned = true;
                break;
            case SET_ORIENTATION_PROPERTIES:
                setOrientationProperties(properties);
                returned = true;
                break;
            case UNLOAD:
                unload();
                returned = true;
                break;
            case START_VOLUME_OBSERVER:
                // The command is executed but still reported as not handled
                startVolumeObserver();
                break;
        }

        return returned;
    }

    /**
     * Returns the location as a JSON string built from MraidGeoLocation. A null location returns
     * null without logging; any exception is swallowed, logged, and also yields null.
     */
    @Override
    public String getLocation() {
        try {
            Location location = adBridge.getAdvantage().getCurrentLocation();

            if (location == null) {
                return null;
            }

            return AdvantageHelper.toJson(new MraidGeoLocation(location)).toString();

        } catch (Exception e) {
        }

        Log.e("Could not 'getLocation' for the given MRAID banner!");
        return null;
    }

    /**
     * Applies the side effects of each state and then injects mraid.setState with its lowercase
     * name. DEFAULT takes viewability from the host and restores the saved orientation. EXPANDED
     * marks the ad viewable and, except for two-part ads, resets the max size and sets the current
     * position to the origin.
     */
    protected void updateState(States state) {
        String stateName = null;

        switch (state) {
            case DEFAULT:

                stateName = "default";

                setPlacementType(PlacementTypes.INLINE);
                setViewable(adBridge.getAdvantage().isViewable());

                // -2 means setOrientationProperties has never run, so there is nothing to restore.
                if (savedOrientation != -2) {
                    adBridge.getAdvantage().setRequestedOrientation(savedOrientation);
                }

                break;
            case RESIZED:

                stateName = "resized";
                setViewable(true);
                break;
            case EXPANDED:

                setViewable(true);
                stateName = "expanded";
                setPlacementType(PlacementTypes.INLINE);

                // The expand size is stored in px and converted back to dip by dividing by
                // density. For example, 640 px at density 2.0 gives 320; the int cast drops any
                // fraction.
                if (!adBridge.getAdvantage().getAdType().equals(AdTypes.TWO_PART)) {
                    setMaxScreenSize();
                    setCurrentPosition(0, 0, (int) (adBridge.getAdvantage().getExpandProperties().width / adBridge.getAdvantage().getDensity()),
                            (int) (adBridge.getAdvantage().getExpandProperties().height / adBridge.getAdvantage().getDensity()));
                }

                break;
            case LOADING:
                stateName = "loading";
                break;
            case HIDDEN:
                stateName = "hidden";
                setViewable(false);
                // Leaving the ad hidden also releases any orientation lock the ad set, as DEFAULT
                // does.
                if (savedOrientation != -2) {
                    adBridge.getAdvantage().setRequestedOrientation(savedOrientation);
                }
                break;
        }

        if (!TextUtils.isEmpty(stateName)) {
            adBridge.getAdvantage().injectJavaScript("mraid.setState(\"" + stateName + "\");");
        }
    }

    /**
     * Every host state change is forwarded to updateState unless there is no host.
     */
    @Override
    protected void onStateChanged(States state) {
        Log.l("onStateChanged(): state= " + state.name());
        if (adBridge.getAdvantage() == null) {
            Log.e("onStateChanged: Tool box cannot be NULL.");
            return;
        }

        updateState(state);
    }

    /**
     * DEFAULT updates both the current and the default position; RESIZED and EXPANDED update only
     * the current one. Other states change nothing. The size is sent as received, so it must be in
     * dip.
     */
    @Override
    protected void onSizeChanged(Size size) {
        Log.l("onSizeChanged(): size=" + size.width + " , " + size.height);
        if (adBridge.getAdvantage() == null) {
            return;
        }

        Point p;
        switch (adBridge.getAdvantage().getState()) {
            case DEFAULT:
                p = adBridge.getAdvantage().getCurrentAdViewPoint(SizeMeasures.DIP);
                setCurrentPosition(p.x, p.y, size.width, size.height);
                setDefaultPosition(p.x, p.y, size.width, size.height);
                break;
            case RESIZED:
            case EXPANDED:
                p = adBridge.getAdvantage().getCurrentAdViewPoint(SizeMeasures.DIP);
                setCurrentPosition(p.x, p.y, size.width, size.height);
                break;
        }
    }

    /**
     * After a configuration change the max size is resent. In RESIZED, the resized view is moved
     * using the unshifted values kept in the field, so the new container offset is added once.
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        Log.l("onOrientationChanged(): new Orientation= " + newConfig.orientation);

        if (adBridge.getAdvantage() == null) {
            Log.e("MraidPluginFunction: Tool box cannot be NULL.");
            return;
        }

        setMaxScreenSize();

        if (adBridge.getAdvantage().getState() == States.RESIZED) {

            // A fresh copy is built so that adding the offsets below does not change the stored
            // field. Its web view size is an empty Size.
            ResizeProperties properties = new ResizeProperties(resizeProperties.width, resizeProperties.height, resizeProperties.offsetX,
                    resizeProperties.offsetY, resizeProperties.customClosePosition,
                    resizeProperties.allowOffscreen, new Size());

            // The container point is read after the change, so the offsets follow the container's
            // new place. For example, a stored offsetX of 40 px with the container now at x=0
            // gives 40.
            properties.offsetX += adBridge.getAdvantage().getDefaultContainerPoint(SizeMeasures.PX).x;
            properties.offsetY += adBridge.getAdvantage().getDefaultContainerPoint(SizeMeasures.PX).y;

            if (!properties.allowOffscreen) {
                // Resize ad up to be fully on screen.
                properties = adBridge.getAdvantage().clampResizeProperties(properties);
            }

            // Only the position is updated here; the width and height of the resized view are left
            // as they are.
            adBridge.getAdvantage().updateExpandedViewPosition(properties.offsetX, properties.offsetY);
        }
    }

    /**
     * PAUSE always marks the ad not viewable. RESUME marks it viewable only if the host reports it
     * viewable, so a hidden ad stays not viewable after resuming.
     */
    @Override
    protected void onActivityStateChanged(Advantage.ActivityState state) {
        if (adBridge.getAdvantage() == null) {
            return;
        }

        // region PAUSE & RESUME
        switch (state) {
            case PAUSE:
                setViewable(false);
                break;
            case RESUME:
                if (adBridge.getAdvantage().isViewable()) {
                    setViewable(true);
                }
                break;
        }
        // endregion
    }

    /**
     * setViewable skips repeat values, so repeated identical callbacks inject nothing.
     */
    @Override
    protected void onVisibilityChanged(boolean visible) {
        setViewable(visible);
    }

    /**
     * An exposure change is sent only when the result differs from the last one by equals; a null
     * result is ignored and does not reset the last value.
     */
    @Override
    protected void onVisibilityChanged(VisibilityResult result) {
        if (result != null && !result.equals(lastVisibility)) {
            fireChangeEvent(MraidScriptInjector.MraidEventType.EXPOSURE_CHANGE, AdvantageHelper.toJson(result.toExposure()).toString());
            lastVisibility = result;
        }
    }

    /**
     * The volume is sent as its String.valueOf text, so the page receives a raw number.
     */
    @Override
    protected void onAudioChanged(AudioInfo result) {
        if (result != null) {
            fireChangeEvent(MraidScriptInjector.MraidEventType.AUDIO_VOLUME_CHANGE, String.valueOf(result.getVolume()));
        }
    }

    /**
     * Values returned by toCommand; dispatchCommand has cases for only some of them.
     */
    enum Command {
        OPEN,
        CLOSE,
        PLAY_VIDEO,
        CREATE_CALENDAR_EVENT,
        STORE_PICTURE,
        SET_SUPPORTED,
        EXPAND,
        SET_EXPAND_PROPERTIES,
        RESIZE,
        SET_RESIZE_PROPERTIES,
        GET_CURRENT_POSITION,
        SET_CURRENT_POSITION,
        GET_DEFAULT_POSITION,
        SET_VIEWABLE,
        SET_SCREEN_SIZE,
        SET_MAX_SCREEN_SIZE,
        SET_ORIENTATION_PROPERTIES,
        UNLOAD,
        START_VOLUME_OBSERVER,
    }
}
