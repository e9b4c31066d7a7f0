/*
 * Turns named commands sent by an ad's JavaScript into calls on the object returned by
 * adBridge.getAdvantage(), and reports results and events back by injecting JavaScript into the
 * ad. dispatchCommand maps the name to a Command constant through findCommand and switches to a
 * handler. Handlers read string parameters such as onSuccess and onError, call the advantage
 * object, and wrap the outcome with buildSuccessResult or buildErrorResult. evaluateCallback then
 * puts that JSON into the caller's callback template. Commands that arrive while getAdvantage() is
 * null wait in pendingCommands until init() replays them, and the shared viewable flag decides
 * when visible and invisible events fire and when sensor listeners are stopped.
 */
package com.galvovik.advantage;

import android.content.res.Configuration;
import android.graphics.Point;
import android.location.Location;
import android.text.TextUtils;
import android.webkit.URLUtil;

import androidx.annotation.Nullable;

import com.galvovik.advantage.Advantage.ActivityState;
import com.galvovik.advantage.bridge.AdBridge;
import com.galvovik.advantage.bridge.AdBridgeListener;
import com.galvovik.advantage.models.AudioInfo;
import com.galvovik.advantage.models.CalendarEvent;
import com.galvovik.advantage.models.Connection;
import com.galvovik.advantage.models.ErrorResult;
import com.galvovik.advantage.models.ExpandProperties;
import com.galvovik.advantage.models.GeoLocation;
import com.galvovik.advantage.models.ResizeProperties;
import com.galvovik.advantage.models.Rotation;
import com.galvovik.advantage.models.Scene;
import com.galvovik.advantage.models.Size;
import com.galvovik.advantage.models.SuccessResult;
import com.galvovik.advantage.models.Version;
import com.galvovik.advantage.models.VisibilityResult;
import com.galvovik.advantage.models.WindowMode;
import com.galvovik.advantage.sensorcallbacks.SensorCallback;
import com.galvovik.advantage.util.Enum.ResizeCustomClosePosition;
import com.galvovik.advantage.util.Enum.SizeMeasures;
import com.galvovik.advantage.util.Enum.States;
import com.galvovik.advantage.util.Log;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

/**
 * Each instance serves one AdBridge and keeps its own viewability flag and queue of waiting
 * commands; the overridden protected methods feed state, lifecycle, visibility and audio changes
 * into the same event-injection path that command results use.
 */
class AdvantagePluginFunctions extends AdBridgeListener {

    /**
     * Starts false by Java default, so the first setViewable(true, ...) fires 'visible', while a
     * first setViewable(false, ...) does nothing.
     */
    private boolean viewable;
    /**
     * Keyed by command name, so two commands with the same name that arrive before the advantage
     * object exists keep only the later params. Replay in init() follows HashMap iteration order,
     * not arrival order.
     */
    private Map<String, HashMap<String, String>> pendingCommands = new HashMap<>();

    /**
     * Stores the bridge. Every method asks adBridge.getAdvantage() again on each call instead of
     * caching it, so handlers always act on whatever object the bridge returns at that moment.
     */
    AdvantagePluginFunctions(AdBridge adBridge) {
        this.adBridge = adBridge;
    }

    /**
     * Find and return the given Command object.
     *
     * @param command The command name to find
     * @return Command
     */
    private Command findCommand(String command) {
        // Matching is exact and case-sensitive, and two names ("adopenbrowser" and "adopensafari")
        // lead to the same constant. A null command string makes the String switch throw a
        // NullPointerException.
        switch (command) {
            case "adopen":
                return Command.OPEN;
            case "adclose":
                return Command.CLOSE;
            case "adopenbrowser":
            case "adopensafari":
                return Command.OPEN_BROWSER;
            case "adopenvideo":
                return Command.PLAY_VIDEO;
            case "admaps":
                return Command.OPEN_MAPS;
            case "adaddcalendar":
                return Command.ADD_CALENDAR;
            case "adaddcontact":
                return Command.ADD_CONTACT;
            case "adsms":
                return Command.SEND_SMS;
            case "adresize":
                return Command.RESIZE;
            case "usecustomclose":
                return Command.USE_CUSTOME_CLOSE;
            case "getSupportedFeatures":
                return Command.GET_SUPPORTEDFEATURES;
            case "getAcceleration":
                return Command.GET_ACCE;
            case "stopAcceleration":
                return Command.STOP_ACCE;
            case "getGyroscope":
                return Command.GET_GYRO;
            case "stopGyroscope":
                return Command.STOP_GYRO;
            case "getCompass":
                return Command.GET_COMPASS;
            case "stopCompass":
                return Command.STOP_COMPASS;
            case "getGeoLocation":
                return Command.GET_GEOLOCATION;
            case "stopGeoLocation":
                return Command.STOP_GEOLOCATION;
            case "adstorepicture":
                return Command.STORE_PICTURE;
            case "getLight":
                return Command.GET_LIGHT;
            case "stopLight":
                return Command.STOP_LIGHT;
            case "getPressure":
                return Command.GET_PRESSURE;
            case "stopPressure":
                return Command.STOP_PRESSURE;
            case "getPedometer":
                return Command.GET_STEP_COUNTER;
            case "stopPedometer":
                return Command.STOP_STEP_COUNTER;
            case "getProximity":
                return Command.GET_PROXIMITY;
            case "stopProximity":
                return Command.STOP_PROXIMITY;
            case "adappstore":
                return Command.OPEN_PLAY_STORE;
            case "activateParallax":
                return Command.START_PARALLAX;
            case "deactivateParallax":
                return Command.STOP_PARALLAX;
            case "getTemperature":
                return Command.GET_TEMPERATURE;
            case "stopTemperature":
                return Command.STOP_TEMPERATURE;
            case "getHumidity":
                return Command.GET_HUMIDITY;
            case "stopHumidity":
                return Command.STOP_HUMIDITY;
            case "getBatteryInfo":
                return Command.GET_BATTERY_STATE;
            case "getGoogleServices":
                return Command.GET_GOOGLE_SERVICES;
            case "getHuaweiServices":
                return Command.GET_HUAWEI_SERVICES;
            case "setAdHeight":
                return Command.SET_AD_HEIGHT;
            case "broadcast":
                return Command.BROADCAST;
            case "setSocialLicense":
                return Command.SET_SOCIAL_AD_LICENSE;
            case "getPublisherMaxSize":
                return Command.GET_PUBLISHER_MAX_SIZE;
            case "getVolumeInfo":
                return Command.GET_VOLUME_INFO;
            case "startVolumeObserver":
                return Command.START_VOLUME_OBSERVER;
            case "stopVolumeObserver":
                return Command.STOP_VOLUME_OBSERVER;
            case "enterWindowMode":
                return Command.ENTER_WINDOW_MODE;
            case "closeWindowMode":
                return Command.CLOSE_WINDOW_MODE;
            case "startARView":
                return Command.START_AR_VIEW;
            case "getVersion":
                return Command.GET_VERSION;
            case "getConnection":
                return Command.GET_CONNECTION;
            case "getRotation":
                return Command.GET_ROTATION;
            case "getWebviewDimension":
                return Command.GET_WEBVIEWDIMENSION;
            case "getMaxWebviewDimension":
                return Command.GET_MAXWEBVIEWDIMENSION;
            default:
                // A null result tells dispatchCommand the name is unknown; it then returns false
                // and does not queue the command.
                return null;
        }
    }

    /**
     * Get the publisher's max size!
     *
     * @param params command's params
     */
    private void handleGetPublisherMaxSize(HashMap<String, String> params) {
        if (params == null) {
            Log.e("getPublisherMaxSize: the Plugin function parameter is empty or null!");
            return;
        }
        // Only onSuccess is read. If fetching or serializing the size throws, the failure is only
        // logged and the script gets no error callback.
        try {
            final String callBackSuccess = params.get("onSuccess");
            evaluateCallback(callBackSuccess, buildSuccessResult("getPublisherMaxSize", adBridge.getAdvantage().getMaxPublisherSize()));
        } catch (Exception e) {
            Log.e("getPublisherMaxSize: couldn't fetch max size");
        }
    }

    /**
     * Get the Volume information
     *
     * @param params command's params
     */
    private void handleGetVolumeInfo(HashMap<String, String> params) {
        if (params == null) {
            Log.e("getVolumeInfo: the Plugin function parameter is empty or null!");
            return;
        }
        // Same pattern as handleGetPublisherMaxSize: a success callback with the volume info, and
        // only a log line if anything throws.
        try {
            final String callBackSuccess = params.get("onSuccess");
            evaluateCallback(callBackSuccess, buildSuccessResult("getVolumeInfo", adBridge.getAdvantage().getVolumeInfo()));
        } catch (Exception e) {
            Log.e("getPublisherMaxSize: couldn't fetch max size");
        }
    }

    /**
     * Opens an ad in a new window.
     */
    private void handleOpen(HashMap<String, String> params) {
        if (params == null) {
            Log.e("doOpen: the Plugin function parameter is empty or null!");
            return;
        }
        // Width and height default to 0. A missing key makes requireNonNull throw into the same
        // catch as a non-numeric value, so both cases leave 0 and log a warning instead of
        // aborting.
        int width = 0;
        int height = 0;
        String urlString = params.get("url");
        try {
            width = Integer.parseInt(Objects.requireNonNull(params.get("width")));
            // The script sends dip values and the stored properties hold pixels. The conversion is
            // applied only after a successful parse.
            width = adBridge.getAdvantage().dipToPx(width);
        } catch (Exception e) {
            Log.w("doOpen(): no width set.");
        }

        try {
            height = Integer.parseInt(Objects.requireNonNull(params.get("height")));
            height = adBridge.getAdvantage().dipToPx(height);
        } catch (Exception e) {
            Log.w("doOpen(): no height set.");
        }

        ExpandProperties p = new com.galvovik.advantage.models.ExpandProperties();
        p.width = width;
        p.height = height;
        // The expand is modal only when both sizes end up 0. For example, width "320" with no
        // height gives a pixel width, a height of 0, and isModal false. onConfigurationChanged
        // reads this flag later.
        p.isModal = (width == 0) && (height == 0);
        p.useCustomClose = false;
        p.webViewSize = adBridge.getAdvantage().getAdWebViewSize(SizeMeasures.PX);
        // The properties are stored before the URL check, so a call with an invalid URL still
        // replaces the stored expand properties even though no expansion starts.
        adBridge.getAdvantage().setExpandProperties(p);
        if (urlString == null || !URLUtil.isValidUrl(urlString)) {
            Log.e("doOpen(): invalid url.");
            return;
        }
        // Marks the ad invisible before expanding, which also stops every sensor listener.
        // Viewability comes back when onStateChanged receives EXPANDED.
        setViewable(false, "Two-Part expand");
        adBridge.getAdvantage().expand(urlString);
    }

    /**
     * CLose the ad!
     */
    private void closeAd() {
        // The command takes no parameters; any params sent with it are ignored.
        adBridge.getAdvantage().adClose();
    }

    /**
     * Opens a browser to a given Url.
     */
    private void handleOpenBrowser(HashMap<String, String> params) {
        if (params == null) {
            Log.e("doOpenBrowser: the Plugin function parameter is empty or null!");
            return;
        }

        // Unlike handleOpen, the URL is not validated here and may be null when the key is
        // missing.
        String urlString = params.get("url");
        adBridge.getAdvantage().openBrowser(urlString);
    }

    /**
     * Plays the video found at the given Url, as MRAID's playVideo does.
     */
    private void handlePlayVideo(HashMap<String, String> params) {
        // A null params map is folded into a null URL, so a missing map, a missing key and an
        // empty string are all rejected by the same check.
        String urlString = params == null ? null : params.get("url");
        if (TextUtils.isEmpty(urlString)) {
            Log.e("doPlayVideo(): invalid video url.");
            return;
        }
        adBridge.getAdvantage().playVideo(urlString);
    }

    /**
     * Opens the Play Store.
     *
     * @param params command's parameters
     */
    private void handleOpenPlayStore(HashMap<String, String> params) {
        if (params == null) {
            Log.e("doOpen: the Plugin function parameter is empty or null!");
            return;
        }
        // A missing "appId" key passes null through to openAppStore.
        String appId = params.get("appId");
        adBridge.getAdvantage().openAppStore(appId);
    }

    /**
     * Tries to add a contact entry for the given details.
     *
     * @param params command's parameters
     */
    private void handleAddContact(HashMap<String, String> params) {
        if (params == null) {
            Log.e("doAddContact: the Plugin function parameter is empty or null!");
            return;
        }
        // Keys are lowercase. Any missing field is passed as null, and a false return from
        // addContact is only logged.
        String firstName = params.get("firstname");
        String lastName = params.get("lastname");
        String company = params.get("company");
        String phoneNumber = params.get("phone");
        String emailAddress = params.get("email");
        if (!adBridge.getAdvantage().addContact(firstName, lastName, company, phoneNumber, emailAddress)) {
            Log.e("doAddContact(): an (unknown) error occurred.");
        }
    }

    /**
     * Tries to add a calendar entry for the given details.
     *
     * @param params command's parameters
     */
    private void handleAddCalendar(HashMap<String, String> params) {
        if (params == null) {
            Log.e("doAddCalendar: the Plugin function parameter is empty or null!");
            return;
        }
        String title = params.get("title");
        String startDate = params.get("date");
        String occurrence = params.get("occurence");
        // The description is always empty; no parameter feeds it.
        String description = "";
        String endDate = params.get("enddate");
        String reminder = params.get("reminder");
        String location = params.get("location");
        String timeZone = params.get("timezone");

        // A null value and the literal "undefined" (what a JavaScript undefined becomes when
        // converted to a string) are both turned into "" so that the checks below can treat them
        // alike.
        if (title == null || title.equals("undefined")) {
            title = "";
        }
        if (startDate == null || startDate.equals("undefined")) {
            startDate = "";
        }
        if (occurrence == null || occurrence.equals("undefined")) {
            occurrence = "";
        }
        if (endDate == null || endDate.equals("undefined")) {
            endDate = "";
        }
        if (reminder == null || reminder.equals("undefined")) {
            reminder = "";
        }
        if (location == null || location.equals("undefined")) {
            location = "";
        }
        if (timeZone == null || timeZone.equals("undefined")) {
            timeZone = "";
        }
        /* Build the event to hand over to the calendar */
        final CalendarEvent calendar = new CalendarEvent(
                title,
                description,
                startDate,
                occurrence,
                endDate,
                reminder,
                location,
                timeZone);

        // Title, start date and occurrence are required, while end date, reminder, location and
        // time zone may stay empty. For example, title "Launch" with occurence "undefined" is
        // normalized to "" and rejected here.
        if (calendar.title.equals("")
                || calendar.startDate.equals("")
                || calendar.occurrence.equals("")) {
            Log.e("doAddCalendar(): invalid parameter(s).");
            return;
        }
        // Neither outcome is reported back to the script; both only reach the log.
        if (adBridge.getAdvantage().addCalendarEvent(calendar)) {
            Log.l("doAddCalendar(): opened native Calendar App.");
        } else {
            Log.l("doAddCalendar(): (unknown) error occurred.");
        }
    }

    /**
     * Opens a map for given params
     *
     * @param params command's parameters
     */
    private void handleOpenMaps(HashMap<String, String> params) {
        // Coordinates win over an address. If both lat/lng and address are sent, the address is
        // ignored, and lat and lng are passed on as unparsed strings.
        if (params != null && params.get("lat") != null && params.get("lng") != null) {
            adBridge.getAdvantage().openMaps(params.get("lat"), params.get("lng"));
        } else if (params != null && params.get("address") != null) {
            adBridge.getAdvantage().openMapsLink(params.get("address"));
        } else {
            Log.e("doOpenMaps(): invalid parameter(s).");
        }
    }

    /**
     * Sends a sms for given params
     *
     * @param params command's parameters
     */
    private void handleSendSms(HashMap<String, String> params) {
        if (params == null) {
            Log.e("doSendSms: the Plugin function parameter is empty or null!");
            return;
        }
        String phone = params.get("phone");
        String text = params.get("text");
        // A missing text becomes "", so only the phone number is required.
        if (text == null) {
            text = "";
        }
        if (TextUtils.isEmpty(phone)) {
            Log.e("doSendSms(): invalid parameter(s).");
            return;
        }
        adBridge.getAdvantage().sendSms(phone, text);
    }


    /**
     * Resizes an ad for the given params.
     *
     * @param params command's parameters
     */
    private void handleResize(HashMap<String, String> params) {
        int width;
        int height;
        /* Read width and height params */
        try {
            // Unlike handleOpen, a missing or non-numeric width or height aborts the resize. A
            // null params map also ends up here, because params.get throws inside the try.
            width = Integer.parseInt(Objects.requireNonNull(params.get("width")));
            width = adBridge.getAdvantage().dipToPx(width);
        } catch (Exception e) {
            Log.w("doResize(): no width set.");
            return;
        }
        try {
            height = Integer.parseInt(Objects.requireNonNull(params.get("height")));
            height = adBridge.getAdvantage().dipToPx(height);
        } catch (Exception e) {
            Log.w("doResize(): no height set.");
            return;
        }

        ResizeProperties p = new ResizeProperties();
        p.width = width;
        p.height = height;
        /* The current WebView's size is only taken over in the default state. */
        if (adBridge.getAdvantage().getState().equals(States.DEFAULT)) {
            p.webViewSize = adBridge.getAdvantage().getAdWebViewSize(SizeMeasures.PX);
        }
        p.allowOffscreen = false;
        // The offsets come from the ad view's current pixel position, so the resized view is
        // anchored where the ad already sits. Off-screen placement is disabled and the close
        // position is fixed.
        Point point = adBridge.getAdvantage().getCurrentAdViewPoint(SizeMeasures.PX);
        p.offsetX = point.x;
        p.offsetY = point.y;
        p.customClosePosition = ResizeCustomClosePosition.TOP_RIGHT;
        // The properties must be stored before resize() is called, since resize() takes no
        // arguments.
        adBridge.getAdvantage().setResizeProperties(p);
        adBridge.getAdvantage().resize();
    }

    /**
     * Returns the ADvantage lib version.
     *
     * @param params command's parameters
     */
    private void handleGetVersion(HashMap<String, String> params) {
        if (params == null) {
            Log.e("doGetVersion: the Plugin function parameter is empty or null!");
            return;
        }
        // Only onSuccess is used. The result pairs the SDK version with its build date.
        final String callBackSuccess = params.get("onSuccess");
        evaluateCallback(callBackSuccess, buildSuccessResult("getVersion",
                new Version(adBridge.getAdvantage().getSdkVersion(), adBridge.getAdvantage().getBuildDate())));
    }

    /**
     * Reports the current connection type, wrapped in a Connection object, to onSuccess; there is
     * no error path.
     */
    private void handleGetConnection(HashMap<String, String> params) {
        if (params == null) {
            Log.e("doGetConnection: the Plugin function parameter is empty or null!");
            return;
        }
        final String callBackSuccess = params.get("onSuccess");
        evaluateCallback(callBackSuccess, buildSuccessResult("getConnection", new Connection(
                adBridge.getAdvantage().getConnectionType())));
    }

    /**
     * Reports the current rotation, wrapped in a Rotation object, to onSuccess; there is no error
     * path.
     */
    private void handleGetRotation(HashMap<String, String> params) {
        if (params == null) {
            Log.e("doGetRotation: the Plugin function parameter is empty or null!");
            return;
        }
        final String callBackSuccess = params.get("onSuccess");
        evaluateCallback(callBackSuccess, buildSuccessResult("getRotation", new Rotation(
                adBridge.getAdvantage().getRotation())));
    }


    /**
     * Returns the current WebView's size.
     *
     * @param params command's parameters
     */
    private void handleGetWebViewDimension(HashMap<String, String> params) {
        if (params == null) {
            Log.e("doGetWebViewDimension: the Plugin function parameter is empty or null!");
            return;
        }
        final String callBackSuccess = params.get("onSuccess");
        // The size is reported in DIP, whereas handleOpen and handleResize store pixel values, so
        // reported and stored sizes use different units.
        evaluateCallback(callBackSuccess, buildSuccessResult("getWebviewDimension", adBridge.getAdvantage().getAdWebViewSize(SizeMeasures.DIP)));
    }


    /**
     * Returns the max WebView's size.
     *
     * @param params command's parameters
     */
    private void handleGetMaxWebViewDimension(HashMap<String, String> params) {
        if (params == null) {
            Log.e("doGetMaxWebViewDimension: the Plugin function parameter is empty or null!");
            return;
        }
        final String callBackSuccess = params.get("onSuccess");
        // Reports the maximum screen size in DIP as the largest WebView dimension.
        evaluateCallback(callBackSuccess, buildSuccessResult("getMaxWebviewDimension", adBridge.getAdvantage().getMaxScreenSize(SizeMeasures.DIP)));
    }

    /**
     * Fetch all supported features
     *
     * @param params command's parameters
     */
    private void handleGetSupportedFeatures(HashMap<String, String> params) {
        if (params == null) {
            Log.e("doGetSupportedFeatures: the Plugin function parameter is empty or null!");
            return;
        }
        final String callBackSuccess = params.get("onSuccess");
        PermittedAndSupportedFeatures myFeatures = adBridge.getAdvantage().getPermittedAndSupportedFeatures();
        // If no feature set is available, the failure is only logged and the success callback is
        // never called.
        if (myFeatures != null) {
            evaluateCallback(callBackSuccess, buildSuccessResult("getSupportedFeatures", myFeatures.getNativeFeatures()));
        } else {
            Log.e("doGetSupportedFeatures(): Could not fetch the Permitted And Supported Features!");
        }
    }

    /**
     * Starts the Acceleration sensor and reports its data.
     *
     * @param params command's parameters
     */
    private void handleGetAcceleration(HashMap<String, String> params) {
        if (params == null) {
            Log.e("doGetAcce: the Plugin function parameter is empty or null!");
            return;
        }
        // Sensor handlers share one contract. onSuccess is required, and without it code 100 goes
        // to onError. Each reading from the sensor produces a fresh success JSON, and a
        // synchronous failure while starting sends a code unique to that handler.
        final String onSuccess = params.get("onSuccess");
        final String onError = params.get("onError");
        if (TextUtils.isEmpty(onSuccess)) {
            sendErrorCallback(onError, "getAcceleration",
                    "Sensor's success callback is not defined.", 100);
            return;
        }
        try {
            adBridge.getAdvantage().startAcceleration(new SensorCallback() {
                @Override
                public void onData(Object sensorData) {
                    // Runs once per sensor reading, so the success callback can fire many times
                    // until the matching stop command or stopSensorListeners ends it.
                    final String result = buildSuccessResult("getAcceleration", sensorData);
                    evaluateCallback(onSuccess, result);
                }

                @Override
                public void onError(String error, int code) {
                    Log.l("AccelerationResultHandler.onError()");
                    sendErrorCallback(onError, "getAcceleration", error, code);
                }
            });
        } catch (Exception e) {
            // Catches failures thrown while starting the listener. Errors reported later by the
            // sensor arrive through onError above instead.
            sendErrorCallback(onError, "getAcceleration", "AccelerationResultHandler: " + e.getMessage(), 135);
        }
    }

    /**
     * Stop Acceleration sensor's listener.
     */
    private void stopAcceleration() {
        // The null guard repeats the check dispatchCommand already makes before calling this.
        if (adBridge.getAdvantage() != null) {
            adBridge.getAdvantage().stopAcceleration();
        }
    }

    /**
     * Starts the Gyroscope sensor and reports its data.
     *
     * @param params command's parameters
     */
    private void handleGetGyro(HashMap<String, String> params) {
        if (params == null) {
            Log.e("doGetGyro: the Plugin function parameter is empty or null!");
            return;
        }
        // Same contract as handleGetAcceleration; a failure to start is reported with code 145.
        final String onSuccess = params.get("onSuccess");
        final String onError = params.get("onError");

        if (TextUtils.isEmpty(onSuccess)) {
            sendErrorCallback(onError, "getGyroscope",
                    "Sensor's success callback is not defined.", 100);
            return;
        }
        try {
            adBridge.getAdvantage().startGyro(new SensorCallback() {
                @Override
                public void onData(Object sensorData) {
                    final String result = buildSuccessResult("getGyroscope", sensorData);
                    evaluateCallback(onSuccess, result);
                }

                @Override
                public void onError(String error, int code) {
                    sendErrorCallback(onError, "getGyroscope", error, code);
                }
            });
        } catch (Exception e) {
            sendErrorCallback(onError, "getGyroscope", "GyroResultHandler: " + e.getMessage(), 145);
        }
    }


    /**
     * Stop Gyro sensor's listener.
     */
    private void stopGyro() {
        if (adBridge.getAdvantage() != null) {
            adBridge.getAdvantage().stopGyro();
        }
    }

    /**
     * Starts the Compass sensor and reports its data.
     *
     * @param params command's parameters
     */
    private void handleGetCompass(HashMap<String, String> params) {
        if (params == null) {
            Log.e("doGetCompass: the Plugin function parameter is empty or null!");
            return;
        }
        // Same contract as handleGetAcceleration; a failure to start is reported with code 125.
        final String onSuccess = params.get("onSuccess");
        final String onError = params.get("onError");

        if (TextUtils.isEmpty(onSuccess)) {
            sendErrorCallback(onError, "getCompass",
                    "Sensor's success callback is not defined.", 100);
            return;
        }
        try {
            adBridge.getAdvantage().startCompass(new SensorCallback() {
                @Override
                public void onData(Object sensorData) {
                    final String result = buildSuccessResult("getCompass", sensorData);
                    evaluateCallback(onSuccess, result);
                }

                @Override
                public void onError(String error, int code) {
                    sendErrorCallback(onError, "getCompass", error, code);
                }
            });
        } catch (Exception e) {
            sendErrorCallback(onError, "getCompass", "CompassResultHandler: " + e.getMessage(), 125);
        }
    }


    /**
     * Stop the Compass sensor's listener.
     */
    private void stopCompass() {
        if (adBridge.getAdvantage() != null) {
            adBridge.getAdvantage().stopCompass();
        }
    }

    /**
     * Starts the GPS location updates and reports them.
     *
     * @param params command's parameters
     */
    private void handleGetGeoLocation(HashMap<String, String> params) {
        if (params == null) {
            Log.e("doGetGeoLocation: the Plugin function parameter is empty or null!");
            return;
        }
        final String onSuccess = params.get("onSuccess");
        final String onError = params.get("onError");
        // The options string is turned into a map by convertToOptionsList. If that map is null,
        // each containsKey below throws inside its own try, so every option silently keeps its
        // default.
        final String options = params.get("options");
        if (TextUtils.isEmpty(onSuccess)) {
            sendErrorCallback(onError, "getGeoLocation",
                    "GPS success callback is not defined.", 100);
            return;
        }
        try {
            final HashMap<String, String> parsedOptions = adBridge.getAdvantage().convertToOptionsList(options);

            int frequency = 0;
            try {
                // The frequency is accepted only within 50 to 5000 inclusive; anything outside, or
                // non-numeric, becomes 0. For example, "20" gives 0 and "1000" gives 1000.
                if (parsedOptions.containsKey("frequency")) {
                    frequency = Integer.parseInt(Objects.requireNonNull(parsedOptions.get("frequency")));
                    if (frequency < 50 || frequency > 5000) {
                        frequency = 0;
                    }
                }
            } catch (Exception e) {
                Log.w("doGetGeoLocation(): Could not calculate the frequency!");
            }

            boolean enableHighAccuracy = false;
            try {
                if (parsedOptions.containsKey("enableHighAccuracy")) {
                    // Boolean.parseBoolean accepts only "true" in any letter case; every other
                    // value leaves high accuracy off.
                    if (Boolean.parseBoolean(parsedOptions.get("enableHighAccuracy"))) {
                        enableHighAccuracy = true;
                    }
                }
            } catch (Exception e) {
                Log.w("doGetGeoLocation(): Could not calculate the GPS accuracy!");
            }


            // Defaults are a 30000 timeout and an 18000 maximum age. Unlike the frequency, values
            // sent by the script are not range-checked.
            int timeout = 30000;
            try {
                if (parsedOptions.containsKey("timeout")) {
                    timeout = Integer.parseInt(Objects.requireNonNull(parsedOptions.get("timeout")));
                }
            } catch (Exception e) {
                Log.w("doGetGeoLocation(): Could not calculate the GPS timeout!");
            }


            int maximumAge = 18000;
            try {
                if (parsedOptions.containsKey("maximumAge")) {
                    maximumAge = Integer.parseInt(Objects.requireNonNull(parsedOptions.get("maximumAge")));
                }
            } catch (Exception e) {
                Log.w("doGetGeoLocation(): Could not calculate the GPS maximum age!");
            }

            adBridge.getAdvantage().startGeoLocation(frequency, enableHighAccuracy, timeout, maximumAge,
                    new SensorCallback() {
                        @Override
                        public void onData(Object sensorData) {
                            final String result = buildSuccessResult("getGeoLocation", sensorData);
                            evaluateCallback(onSuccess, result);
                        }

                        @Override
                        public void onError(String error, int code) {
                            sendErrorCallback(onError, "getGeoLocation", error, code);
                        }
                    });
        } catch (Exception e) {
            // Reached when convertToOptionsList or startGeoLocation throws; a parse failure in a
            // single option only logs and keeps that option's default.
            sendErrorCallback(onError, "getGeoLocation", "GeoLocationResultHandler: " + e.getMessage(), 118);
        }
    }


    /**
     * Stop the GeoLocation sensor's listener.
     */
    private void stopGeoLocation() {
        if (adBridge.getAdvantage() != null) {
            adBridge.getAdvantage().stopGeoLocation();
        }
    }


    /**
     * Get the Light sensor callback.
     *
     * @param params callbacks
     */
    private void handleGetLight(HashMap<String, String> params) {
        if (params == null) {
            Log.e("doGetLight: the Plugin function parameter is empty or null!");
            return;
        }

        // Same contract as handleGetAcceleration; a failure to start is reported with code 155.
        final String onSuccess = params.get("onSuccess");
        final String onError = params.get("onError");
        if (TextUtils.isEmpty(onSuccess)) {
            sendErrorCallback(onError, "getLight",
                    "Sensor's success callback is not defined.", 100);
            return;
        }
        try {
            adBridge.getAdvantage().startLightSensor(new SensorCallback() {
                @Override
                public void onData(Object sensorData) {
                    final String result = buildSuccessResult("getLight", sensorData);
                    evaluateCallback(onSuccess, result);
                }

                @Override
                public void onError(String error, int code) {
                    sendErrorCallback(onError, "getLight", error, code);
                }
            });
        } catch (Exception e) {
            sendErrorCallback(onError, "getLight",
                    "LightSensorResultHandler" + e.getMessage(), 155);
        }

    }

    /**
     * Stop the Light sensor's listener.
     */
    private void stopLight() {
        if (adBridge.getAdvantage() != null) {
            adBridge.getAdvantage().stopLightSensor();
        }
    }


    /**
     * Get the Pressure sensor callback.
     *
     * @param params callbacks
     */
    private void handleGetPressure(HashMap<String, String> params) {
        if (params == null) {
            Log.e("doGetPressure: the Plugin function parameter is empty or null!");
            return;
        }
        // Same contract as handleGetAcceleration; a failure to start is reported with code 165.
        String onSuccess = params.get("onSuccess");
        String onError = params.get("onError");
        if (TextUtils.isEmpty(onSuccess)) {
            sendErrorCallback(onError, "getPressure",
                    "Sensor's success callback is not defined.", 100);
            return;
        }
        try {
            adBridge.getAdvantage().startPressureSensor(new SensorCallback() {
                @Override
                public void onData(Object sensorData) {
                    String result = buildSuccessResult("getPressure", sensorData);
                    evaluateCallback(onSuccess, result);
                }

                @Override
                public void onError(String error, int code) {
                    sendErrorCallback(onError, "getPressure", error, code);
                }
            });
        } catch (Exception e) {
            sendErrorCallback(onError, "getPressure",
                    "PressureSensorResultHandler:" + e.getMessage(), 165);
        }
    }

    /**
     * Stop the Pressure sensor's listener.
     */
    private void stopPressure() {
        if (adBridge.getAdvantage() != null) {
            adBridge.getAdvantage().stopPressureSensor();
        }
    }


    /**
     * Get the Temperature sensor's callback.
     *
     * @param params callbacks
     */
    private void handleGetTemperature(HashMap<String, String> params) {
        if (params == null) {
            Log.e("doGetTemperature: the Plugin function parameter is empty or null!");
            return;
        }
        // Same contract as handleGetAcceleration; a failure to start is reported with code 195.
        String onSuccess = params.get("onSuccess");
        String onError = params.get("onError");
        if (TextUtils.isEmpty(onSuccess)) {
            sendErrorCallback(onError, "getTemperature",
                    "Sensor's success callback is not defined.", 100);
            return;
        }
        try {
            adBridge.getAdvantage().startTemperatureSensor(new SensorCallback() {
                @Override
                public void onData(Object sensorData) {
                    String result = buildSuccessResult("getTemperature", sensorData);
                    evaluateCallback(onSuccess, result);
                }

                @Override
                public void onError(String error, int code) {
                    sendErrorCallback(onError, "getTemperature", error, code);
                }
            });
        } catch (Exception e) {
            sendErrorCallback(onError, "getTemperature",
                    "TemperatureSensorResultHandler:" + e.getMessage(), 195);
        }
    }


    /**
     * Stop the Temperature sensor's listener.
     */
    private void stopTemperature() {
        if (adBridge.getAdvantage() != null) {
            adBridge.getAdvantage().stopTemperatureSensor();
        }
    }

    /**
     * Get the Humidity sensor's callback.
     *
     * @param params callbacks
     */
    private void handleGetHumidity(HashMap<String, String> params) {

        if (params == null) {
            Log.e("doGetHumidity: the Plugin function parameter is empty or null!");
            return;
        }
        // Same contract as handleGetAcceleration; a failure to start is reported with code 205.
        String onSuccess = params.get("onSuccess");
        String onError = params.get("onError");
        if (TextUtils.isEmpty(onSuccess)) {
            sendErrorCallback(onError, "getHumidity", "Sensor's success callback is not defined.", 100);
            return;
        }
        try {
            adBridge.getAdvantage().startHumiditySensor(new SensorCallback() {
                @Override
                public void onData(Object sensorData) {
                    final String result = buildSuccessResult("getHumidity", sensorData);
                    evaluateCallback(onSuccess, result);
                }

                @Override
                public void onError(String error, int code) {
                    sendErrorCallback(onError, "getHumidity", error, code);
                }
            });
        } catch (Exception e) {
            sendErrorCallback(onError, "getHumidity",
                    "HumiditySensorResultHandler:" + e.getMessage(), 205);
        }
    }

    /**
     * Stop the Humidity sensor's listener.
     */
    private void stopHumidity() {
        if (adBridge.getAdvantage() != null) {
            adBridge.getAdvantage().stopHumiditySensor();
        }
    }


    /**
     * Get the Step Counter sensor's callback.
     *
     * @param params callbacks
     */
    private void handleGetStepCounter(HashMap<String, String> params) {
        if (params == null) {
            Log.e("doGetStepCounter: the Plugin function parameter is empty or null!");
            return;
        }

        // Script-facing names use "getPedometer" while the native side calls it a step counter. A
        // failure to start sends the bare exception message with code 175.
        final String onSuccess = params.get("onSuccess");
        final String onError = params.get("onError");
        if (TextUtils.isEmpty(onSuccess)) {
            sendErrorCallback(onError, "getPedometer",
                    "Sensor's success callback is not defined.", 100);
            return;
        }
        try {
            adBridge.getAdvantage().startStepCounterSensor(new SensorCallback() {
                @Override
                public void onData(Object sensorData) {
                    final String result = buildSuccessResult("getPedometer", sensorData);
                    evaluateCallback(onSuccess, result);
                }

                @Override
                public void onError(String error, int code) {
                    sendErrorCallback(onError, "getPedometer", error, code);
                }
            });
        } catch (Exception e) {
            sendErrorCallback(onError, "getPedometer", e.getMessage(), 175);
        }
    }


    /**
     * Stop the Step Counter sensor's listener.
     */
    private void stopStepCounter() {
        if (adBridge.getAdvantage() != null) {
            adBridge.getAdvantage().stopStepCounterSensor();
        }
    }

    /**
     * Gets the Proximity sensor callback.
     *
     * @param params callbacks
     */
    private void handleGetProximity(HashMap<String, String> params) {
        if (params == null) {
            Log.e("doOpen: the Plugin function parameter is empty or null!");
            return;
        }
        // Same contract as handleGetAcceleration; a failure to start sends the bare exception
        // message with code 185.
        String onSuccess = params.get("onSuccess");
        String onError = params.get("onError");
        if (TextUtils.isEmpty(onSuccess)) {
            sendErrorCallback(onError, "getProximity", "Sensor's success callback is not defined.", 100);
            return;
        }
        try {
            adBridge.getAdvantage().startProximitySensor(new SensorCallback() {
                @Override
                public void onData(Object sensorData) {
                    final String result = buildSuccessResult("getProximity", sensorData);
                    evaluateCallback(onSuccess, result);
                }

                @Override
                public void onError(String error, int code) {
                    sendErrorCallback(onError, "getProximity", error, code);
                }
            });
        } catch (Exception e) {
            sendErrorCallback(onError, "getProximity", e.getMessage(), 185);
        }
    }

    /**
     * Stop the Proximity sensor's listener.
     */
    private void stopProximity() {
        if (adBridge.getAdvantage() != null) {
            adBridge.getAdvantage().stopProximitySensor();
        }
    }

    /**
     * Stop all sensor's listeners.
     */
    private void stopSensorListeners() {
        // Called by setViewable whenever the ad becomes invisible. The stops run in this fixed
        // order inside one try, so an exception from one stop skips every stop after it. Parallax
        // and the volume observer are not touched here.
        try {
            if (adBridge.getAdvantage() == null) {
                return;
            }
            adBridge.getAdvantage().stopGeoLocation();
            adBridge.getAdvantage().stopGyro();
            adBridge.getAdvantage().stopAcceleration();
            adBridge.getAdvantage().stopCompass();
            adBridge.getAdvantage().stopLightSensor();
            adBridge.getAdvantage().stopPressureSensor();
            adBridge.getAdvantage().stopTemperatureSensor();
            adBridge.getAdvantage().stopHumiditySensor();
            adBridge.getAdvantage().stopStepCounterSensor();
            adBridge.getAdvantage().stopProximitySensor();
        } catch (Exception e) {
            Log.w("Could not stop sensor listener(s)!");
        }
    }

    /**
     * Stores the picture found at the given URL.
     *
     * @param params command's parameters
     */
    private void handleStorePicture(HashMap<String, String> params) {
        if (adBridge.getAdvantage() == null) {
            return;
        }
        if (params == null) {
            Log.e("doStorePicture: the Plugin function parameter is empty or null!");
            return;
        }
        // A missing "url" key passes null through to storePicture.
        adBridge.getAdvantage().storePicture(params.get("url"));
    }


    /**
     * Start the Parallax mode.
     */
    private void startParallax() {
        if (adBridge.getAdvantage() == null) {
            return;
        }
        adBridge.getAdvantage().startParallax();
    }

    /**
     * Stop the Parallax mode.
     */
    private void stopParallax() {
        if (adBridge.getAdvantage() == null) {
            return;
        }
        adBridge.getAdvantage().stopParallax();
    }

    /**
     * Enter the Window mode.
     *
     * @param params command's parameters
     */
    private void handleEnterWindowMode(HashMap<String, String> params) {
        if (adBridge.getAdvantage() == null) {
            return;
        }
        try {
            // The windowMode value is JSON parsed by the WindowMode constructor. A null params map
            // or unparsable JSON throws and reaches the catch below.
            String windowModeJson = params.get("windowMode");
            WindowMode windowMode = new WindowMode(windowModeJson);
            // Sizes are checked in dip before conversion, so a width of 0 or a negative height is
            // rejected with only a warning.
            if (windowMode.getWidth() <= 0 || windowMode.getHeight() <= 0) {
                Log.w("Window's height and width should be more than Zero!");
                return;
            }
            windowMode.setWidth(adBridge.getAdvantage().dipToPx(windowMode.getWidth()));
            windowMode.setHeight(adBridge.getAdvantage().dipToPx(windowMode.getHeight()));
            adBridge.getAdvantage().enterWindowMode(windowMode);
        } catch (Exception w) {
            Log.w("enterWindowMode(): no width or height set!");
        }
    }

    /**
     * Start the AR view with the scene given as JSON; an invalid scene makes the AR screen finish.
     *
     * @param params command's parameters
     */
    private void handleStartArView(HashMap<String, String> params) {
        try {
            // No guards here; a null advantage object, a null params map or a scene the Scene
            // constructor rejects all end in the log below.
            adBridge.getAdvantage().startArView(new Scene(params.get("scene")));
        } catch (Exception e) {
            Log.w("startARView(): couldn't start the AR view! " + e);
        }
    }

    /**
     * Close the Window mode.
     */
    private void closeWindowMode() {
        if (adBridge.getAdvantage() == null) {
            return;
        }
        // Closing the window mode means switching back to the default window mode, not closing the
        // ad.
        adBridge.getAdvantage().enterDefaultWindowMode();
    }


    /**
     * Returns the current battery info.
     *
     * @param params callbacks
     */
    private void handleGetBatteryState(HashMap<String, String> params) {

        if (params == null) {
            Log.e("doGetBatteryState: the Plugin function parameter is empty or null!");
            return;
        }
        String onSuccess = params.get("onSuccess");
        String onError = params.get("onError");

        // onError is used only to report a missing onSuccess; the battery status itself is sent
        // without any failure handling.
        if (TextUtils.isEmpty(onSuccess)) {
            sendErrorCallback(onError, "getBatteryInfo",
                    "Battery state success callback is not defined.", 100);
            return;
        }
        evaluateCallback(onSuccess, buildSuccessResult("getBatteryInfo", adBridge.getAdvantage().getBatteryStatus()));
    }

    /**
     * Returns whether the Google services are available.
     *
     * @param params callbacks
     */
    private void handleGetGoogleServices(HashMap<String, String> params) {

        if (params == null) {
            Log.e("doGetGoogleServices: the Plugin function parameter is empty or null!");
            return;
        }
        String onSuccess = params.get("onSuccess");
        String onError = params.get("onError");

        // Same shape as handleGetBatteryState, reporting whether Google services are present.
        if (TextUtils.isEmpty(onSuccess)) {
            sendErrorCallback(onError, "getGoogleServices",
                    "Google services success callback is not defined.", 100);
            return;
        }
        evaluateCallback(onSuccess, buildSuccessResult("getGoogleServices", adBridge.getAdvantage().hasGoogleServices()));
    }


    /**
     * Returns whether the Huawei services are available.
     *
     * @param params callbacks
     */
    private void handleGetHuaweiServices(HashMap<String, String> params) {

        if (params == null) {
            Log.e("doGetHuaweiServices: the Plugin function parameter is empty or null!");
            return;
        }
        String onSuccess = params.get("onSuccess");
        String onError = params.get("onError");

        // Same shape as handleGetBatteryState, reporting whether Huawei services are present.
        if (TextUtils.isEmpty(onSuccess)) {
            sendErrorCallback(onError, "getHuaweiServices",
                    "Huawei services success callback is not defined.", 100);
            return;
        }
        evaluateCallback(onSuccess, buildSuccessResult("getHuaweiServices", adBridge.getAdvantage().hasHuaweiServices()));
    }


    /**
     * Changes the host ad's height.
     *
     * @param params height value
     */
    private void handleSetAdHeight(HashMap<String, String> params) {

        try {
            if (adBridge.getAdvantage() == null) {
                return;
            }
            if (params == null) {
                return;
            }
            // An empty or null map returns silently without the log line the other handlers write.
            // The height is passed on as an unparsed string.
            if (params.isEmpty()) {
                return;
            }
            adBridge.getAdvantage().setAdHeight(params.get("height"));
        } catch (Exception e) {
            Log.e("doSetAdHeight(): " + e.getMessage());
        }
    }

    /**
     * Broadcasts the URL-decoded statement.
     *
     * @param params statement
     */
    private void handleBroadcast(HashMap<String, String> params) {
        try {
            if (adBridge.getAdvantage() == null) {
                return;
            }
            if (params == null) {
                return;
            }
            if (params.isEmpty()) {
                return;
            }
            final String encodedString = params.get("statement");
            // URL-decoding turns "+" into a space and %XX sequences into UTF-8 characters; for
            // example, "a%20b+c" becomes "a b c". A missing statement or a broken escape makes
            // decode throw, and the catch only logs it.
            final String statement = URLDecoder.decode(encodedString, "UTF-8");
            adBridge.getAdvantage().broadcast(statement);
        } catch (Exception e) {
            Log.e("doBroadcast(): " + e.getMessage());
        }
    }


    /**
     * Hands the given social license over to the tool box.
     *
     * @param params social license
     */
    private void handleSetSocialAdLicense(HashMap<String, String> params) {
        try {
            if (adBridge.getAdvantage() == null) {
                return;
            }
            if (params == null) {
                return;
            }
            if (params.isEmpty()) {
                return;
            }
            // The value is read from the "social_license" key and passed on unchanged; a missing
            // key passes null.
            adBridge.getAdvantage().setSocialLink(params.get("social_license"));
        } catch (Exception e) {
            Log.e("Could not handle the given Social Ad target");
        }
    }

    /**
     * Sets the Ad's viewability and fires the matching event. Stops the sensors' listeners
     * if the Ad will be set to 'not viewable'.
     *
     * @param viewable If true, the Ad will be viewable. If false, the Ad will be not viewable.
     * @param source   The class/method that called this method
     */
    private void setViewable(boolean viewable, String source) {

        // The flag comparison comes first, so repeated calls with the same value fire no duplicate
        // events and do not stop sensors again.
        if (isViewable() == viewable) {
            /* Do nothing! */
            return;
        }
        if (adBridge.getAdvantage() == null) {
            Log.e("setViewable: Tool box cannot be NULL.");
            return;
        }
        // Listeners are stopped before the 'invisible' event is injected, so no sensor data
        // reaches the script after it has been told the ad is hidden.
        if (!viewable) {
            this.stopSensorListeners();
        }
        final String visibility = viewable ? "visible" : "invisible";
        final String script = String.format("ADvantage_fireEvent('%s');", visibility);
        if (!TextUtils.isEmpty(script)) {
            adBridge.getAdvantage().injectJavaScript(script);
        }
        // The flag changes only after a successful injection path with a non-null advantage
        // object. A call made while the advantage object is null therefore leaves the old value,
        // and a later call tries again.
        this.viewable = viewable;
        Log.l("ADvantagePlugin.setViewable()>" + source + "> " + visibility);
    }

    /**
     * Returns the viewability state.
     *
     * @return boolean
     */
    private boolean isViewable() {
        return this.viewable;
    }


    /**
     * Start the Volume Observer
     */
    private boolean startVolumeObserver() {
        // This boolean becomes dispatchCommand's return value, so a false result reports the
        // command as not handled, unlike every other known command.
        if (adBridge.getAdvantage() != null) {
            return adBridge.getAdvantage().startVolumeObserver();
        }
        return false;
    }


    /**
     * Stop the Volume Observer
     */
    private boolean stopVolumeObserver() {
        // Same as startVolumeObserver: the observer's result is passed straight back as
        // dispatchCommand's return value.
        if (adBridge.getAdvantage() != null) {
            return adBridge.getAdvantage().stopVolumeObserver();
        }
        return false;
    }


    /**
     * Evaluate an Error Callback
     *
     * @param onError      the JS method
     * @param functionName the real function name
     * @param message      of the error
     */
    private void sendErrorCallback(String onError, String functionName, String message, int errorCode) {
        // The error JSON is logged even when onError is empty and evaluateCallback therefore skips
        // injection.
        final String error = buildErrorResult(functionName, message, errorCode);
        evaluateCallback(onError, error);
        Log.w(error);
    }

    /**
     * Construct A Success Json
     * null otherwise.
     *
     * @param method the javascript method
     * @param data   the about object to be sent
     * @return String or null
     */
    @Nullable
    private String buildSuccessResult(String method, Object data) {
        // Returns null when there is no advantage object; evaluateCallback and the event methods
        // treat that null as "nothing to send".
        if (adBridge.getAdvantage() == null) {
            return null;
        }
        return adBridge.getAdvantage().toJson(new SuccessResult(method, data)).toString();
    }

    /**
     * Construct AN Error Json
     *
     * @param method the javascript method
     * @param error  the about error message
     * @return String or null
     */
    @Nullable
    private String buildErrorResult(String method, String error, int errorCode) {
        // ErrorResult takes the code before the message, the reverse of this method's parameter
        // order.
        if (adBridge.getAdvantage() == null) {
            return null;
        }
        return adBridge.getAdvantage().toJson(new ErrorResult(method, errorCode, error)).toString();
    }

    /**
     * Evaluate on a given Callback
     *
     * @param function the JS method
     * @param json     the JSON result
     */
    private void evaluateCallback(String function, String json) {
        try {
            // Both the callback template and the JSON must be non-empty; otherwise nothing is
            // injected and only a warning is logged.
            if (TextUtils.isEmpty(json) || TextUtils.isEmpty(function)) {
                Log.w("Couldn't evaluate the ADvantage script: function or params is/are not defined!");
                return;
            }
            // The callback is a script template in which every "%@" is replaced with the JSON. For
            // example, "onGyro(%@)" with {"x":1} becomes "onGyro({"x":1})". A template without
            // "%@" is injected unchanged, carrying no data.
            final String script = function.replace("%@", json);
            adBridge.getAdvantage().injectJavaScript(script);
        } catch (Exception e) {
            Log.e("evaluateAdvantageCallback: " + e);
        }
    }

    /**
     * Moves a LOADING ad to DEFAULT and reports it, or else re-reports the current state, so
     * viewability and the reset event are in sync before queued commands run. A command whose
     * dispatch throws skips its remove, so it stays queued for the next init().
     */
    @Override
    protected void init() {
        /* Set to default state first */
        if (adBridge.getAdvantage() == null) {
            Log.w("AdvantagePluginFunctions.init(): toolBox is null.");
            return;
        }
        if (adBridge.getAdvantage().getState().equals(States.LOADING)) {
            adBridge.getAdvantage().setState(States.DEFAULT);
            onStateChanged(States.DEFAULT);
        } else {
            onStateChanged(adBridge.getAdvantage().getState());
        }
        final Iterator<Map.Entry<String, HashMap<String, String>>> iterator = pendingCommands.entrySet().iterator();
        while (iterator.hasNext()) {
            try {
                Map.Entry<String, HashMap<String, String>> pair = iterator.next();
                dispatchCommand(pair.getKey(), pair.getValue());
                iterator.remove(); // avoids a ConcurrentModificationException
            } catch (Exception e) {
                Log.w("Could not initialize the ADvantage plugin!");
            }
        }
    }

    @Override
    public boolean dispatchCommand(String command, HashMap<String, String> params) {

        Log.l("AdvantagePluginFunctions.handleCommand():command=" + command);
        final AdvantagePluginFunctions.Command cmd = findCommand(command);
        if (cmd == null) {
            Log.w("handleCommand(): not a valid command match found for \"" + command + "\"");
            return false;
        }

        if (adBridge.getAdvantage() == null) {
            Log.w("AdvantagePluginFunctions.handleCommand(): toolBox is null.");
            // The params map is stored by reference and replayed by init() once the advantage
            // object exists.
            pendingCommands.put(command, params);
            /* Return true cause we stored this command! */
            return true;
        }
        switch (cmd) {
            case OPEN:
                handleOpen(params);
                return true;
            case CLOSE:
                closeAd();
                return true;

            case OPEN_BROWSER:
                handleOpenBrowser(params);
                return true;

            case PLAY_VIDEO:
                handlePlayVideo(params);
                return true;

            case ADD_CONTACT:
                handleAddContact(params);
                return true;

            case ADD_CALENDAR:
                handleAddCalendar(params);
                return true;

            case OPEN_MAPS:
                handleOpenMaps(params);
                return true;

            case OPEN_PLAY_STORE:
                handleOpenPlayStore(params);
                return true;

            case SEND_SMS:
                handleSendSms(params);
                return true;

            case RESIZE:
                handleResize(params);
                return true;

            case USE_CUSTOME_CLOSE:
                // Parameters are ignored; custom close is only ever switched on, never off,
                // through this path.
                adBridge.getAdvantage().setUseCustomClose(true);
                return true;

            case GET_VERSION:
                handleGetVersion(params);
                return true;

            case GET_CONNECTION:
                handleGetConnection(params);
                return true;

            case GET_ROTATION:
                handleGetRotation(params);
                return true;

            case GET_WEBVIEWDIMENSION:
                handleGetWebViewDimension(params);
                return true;

            case GET_MAXWEBVIEWDIMENSION:
                handleGetMaxWebViewDimension(params);
                return true;

            case GET_SUPPORTEDFEATURES:
                handleGetSupportedFeatures(params);
                return true;

            case GET_ACCE:
                handleGetAcceleration(params);
                return true;

            case STOP_ACCE:
                stopAcceleration();
                return true;

            case GET_GYRO:
                handleGetGyro(params);
                return true;

            case STOP_GYRO:
                stopGyro();
                return true;

            case GET_COMPASS:
                handleGetCompass(params);
                return true;

            case STOP_COMPASS:
                stopCompass();
                return true;

            case GET_GEOLOCATION:
                handleGetGeoLocation(params);
                return true;

            case STOP_GEOLOCATION:
                stopGeoLocation();
                return true;

            case GET_LIGHT:
                handleGetLight(params);
                return true;

            case STOP_LIGHT:
                stopLight();
                return true;

            case GET_PRESSURE:
                handleGetPressure(params);
                return true;

            case STOP_PRESSURE:
                stopPressure();
                return true;

            case GET_TEMPERATURE:
                handleGetTemperature(params);
                return true;

            case STOP_TEMPERATURE:
                stopTemperature();
                return true;

            case GET_HUMIDITY:
                handleGetHumidity(params);
                return true;

            case STOP_HUMIDITY:
                stopHumidity();
                return true;

            case GET_STEP_COUNTER:
                handleGetStepCounter(params);
                return true;

            case STOP_STEP_COUNTER:
                stopStepCounter();
                return true;

            case GET_PROXIMITY:
                handleGetProximity(params);
                return true;

            case STOP_PROXIMITY:
                stopProximity();
                return true;

            case STORE_PICTURE:
                handleStorePicture(params);
                return true;

            case START_PARALLAX:
                startParallax();
                return true;

            case STOP_PARALLAX:
                stopParallax();
                return true;

            case ENTER_WINDOW_MODE:
                handleEnterWindowMode(params);
                return true;

            case CLOSE_WINDOW_MODE:
                closeWindowMode();
                return true;

            case GET_BATTERY_STATE:
                handleGetBatteryState(params);
                return true;

            case GET_GOOGLE_SERVICES:
                handleGetGoogleServices(params);
                return true;

            case GET_HUAWEI_SERVICES:
                handleGetHuaweiServices(params);
                return true;

            case SET_AD_HEIGHT:
                handleSetAdHeight(params);
                return true;

            case BROADCAST:
                handleBroadcast(params);
                return true;

            case SET_SOCIAL_AD_LICENSE:
                handleSetSocialAdLicense(params);
                return true;

            case GET_PUBLISHER_MAX_SIZE:
                handleGetPublisherMaxSize(params);
                return true;

            case GET_VOLUME_INFO:
                handleGetVolumeInfo(params);
                return true;

            case START_VOLUME_OBSERVER:
                return startVolumeObserver();

            case STOP_VOLUME_OBSERVER:
                return stopVolumeObserver();

            case START_AR_VIEW:
                handleStartArView(params);
                return true;

        }
        // Every current Command constant has a case; a constant added to the enum without a case
        // would fall through to false.
        return false;
    }

    @Override
    public String getLocation() {
        // Any exception, including a null advantage object, ends in the catch and yields null, the
        // same as when no location is known. Serialization here uses the static
        // AdvantageHelper.toJson rather than the instance method.
        try {
            final Location location = adBridge.getAdvantage().getCurrentLocation();
            if (location == null) {
                return null;
            }
            return AdvantageHelper.toJson(new GeoLocation(location)).toString();
        } catch (Exception e) {
            Log.e("Could not 'getLocation' for the given banner!");
        }
        return null;
    }

    @Override
    protected void onStateChanged(States newState) {

        if (adBridge.getAdvantage() == null) {
            Log.e("onStateChanged: Tool box cannot be null!");
            return;
        }
        // EXPANDED, RESIZED and DEFAULT make the ad visible and HIDDEN makes it invisible; other
        // states such as LOADING change nothing.
        switch (newState) {
            case EXPANDED:
                setViewable(true, "setState(expand)");
                break;
            case RESIZED:
                setViewable(true, "setState(resize)");
                break;
            case DEFAULT:
                setViewable(true, "setState(default)");

                // 'reset2Default' is injected on every DEFAULT report, even when viewability did
                // not change.
                final String script = String.format("ADvantage_fireEvent('%s');", "reset2Default");
                adBridge.getAdvantage().injectJavaScript(script);
                break;
            case HIDDEN:
                setViewable(false, "setState(hidden)");
                break;
        }
    }

    /**
     * Size changes send no event to the script.
     */
    @Override
    protected void onSizeChanged(Size size) {

    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        Log.l("onOrientationChanged(): new Orientation= " + newConfig.orientation);
        if (adBridge.getAdvantage() == null) {
            Log.e("ADvantagePluginFunction: Tool box cannot be NULL.");
            return;
        }

        States state = adBridge.getAdvantage().getState();
        // Because && binds tighter than ||, this reads (EXPANDED and not modal) or RESIZED. Modal
        // expands and the default state keep their layout on rotation.
        if (state == States.EXPANDED && !adBridge.getAdvantage().getExpandProperties().isModal ||
                state == States.RESIZED) {
            /* Re-apply the current offset */
            adBridge.getAdvantage().updateExpandedViewPosition(
                    adBridge.getAdvantage().getCurrentAdViewPoint(SizeMeasures.PX).x,
                    adBridge.getAdvantage().getCurrentAdViewPoint(SizeMeasures.PX).y);
        }
    }

    @Override
    protected void onActivityStateChanged(ActivityState activityState) {
        // Pausing hides the ad and stops its sensors. Resuming only fires 'visible', so stopped
        // sensors stay off until the script requests them again; other activity states are
        // ignored.
        if (activityState == ActivityState.PAUSE) {
            setViewable(false, "onPause()");
        } else if (activityState == ActivityState.RESUME) {
            setViewable(true, "onResume()");
        }
    }

    @Override
    protected void onVisibilityChanged(boolean isVisible) {
        // Forwards straight to setViewable, whose equality check drops repeated reports of the
        // same visibility.
        setViewable(isVisible, "onVisibilityChanged()");
    }

    @Override
    protected void onVisibilityChanged(VisibilityResult result) {

        if (adBridge.getAdvantage() == null) {
            Log.e("onVisibilityPercentageChanged: Tool box cannot be NULL.");
            return;
        }
        // Clamps the percentage into 0 to 100 on the caller's own object, so the change is visible
        // to whoever passed it in. For example, -5 becomes 0 and 130 becomes 100.
        if (result.percentage < 0) {
            result.percentage = 0;
        }
        if (result.percentage > 100) {
            result.percentage = 100;
        }

        try {
            final String method = "visibilityEvent";
            final String json = buildSuccessResult(method, result);
            if (!TextUtils.isEmpty(json)) {
                // Unlike the plain visible and invisible events, the JSON payload is passed as a
                // second argument to ADvantage_fireEvent.
                final String script = String.format("ADvantage_fireEvent('%s',%s);",
                        method, json);
                adBridge.getAdvantage().injectJavaScript(script);
            }
            Log.l("ADvantagePlugin.onVisibilityPercentageChanged(): " + result.percentage + "%");
        } catch (Exception e) {
            Log.e("onVisibilityPercentageChanged: " + e.getMessage());
        }
    }


    @Override
    protected void onAudioChanged(AudioInfo audioInfo) {

        try {

            // Has no advantage null check of its own. buildSuccessResult returns null in that
            // case, and the empty check then skips injection.
            final String method = "volumeChangeEvent";
            final String json = buildSuccessResult(method, audioInfo);
            if (!TextUtils.isEmpty(json)) {
                final String script = String.format("ADvantage_fireEvent('%s',%s);",
                        method, json);
                adBridge.getAdvantage().injectJavaScript(script);
            }
            Log.l("ADvantagePlugin.onVolumeChanged(): " + audioInfo.getVolume());
        } catch (Exception e) {
            Log.e("onVolumeChanged: " + e.getMessage());
        }
    }


    /**
     * Each constant is produced from one or more script names in findCommand and needs a case in
     * dispatchCommand's switch to be handled.
     */
    enum Command {
        OPEN,
        CLOSE,
        OPEN_BROWSER,
        OPEN_MAPS,
        ADD_CALENDAR,
        ADD_CONTACT,
        SEND_SMS,
        PLAY_VIDEO,
        RESIZE,
        USE_CUSTOME_CLOSE,
        GET_VERSION,
        GET_CONNECTION,
        GET_ROTATION,
        GET_WEBVIEWDIMENSION,
        GET_SUPPORTEDFEATURES,
        GET_ACCE,
        STOP_ACCE,
        GET_GYRO,
        STOP_GYRO,
        GET_COMPASS,
        STOP_COMPASS,
        GET_GEOLOCATION,
        STOP_GEOLOCATION,
        GET_MAXWEBVIEWDIMENSION,
        STORE_PICTURE,
        GET_LIGHT,
        STOP_LIGHT,
        GET_PRESSURE,
        STOP_PRESSURE,
        GET_STEP_COUNTER,
        STOP_STEP_COUNTER,
        GET_PROXIMITY,
        STOP_PROXIMITY,
        OPEN_PLAY_STORE,
        START_PARALLAX,
        STOP_PARALLAX,
        GET_TEMPERATURE,
        STOP_TEMPERATURE,
        GET_HUMIDITY,
        STOP_HUMIDITY,
        GET_BATTERY_STATE,
        GET_GOOGLE_SERVICES,
        GET_HUAWEI_SERVICES,
        SET_AD_HEIGHT,
        BROADCAST,
        SET_SOCIAL_AD_LICENSE,
        GET_PUBLISHER_MAX_SIZE,
        GET_VOLUME_INFO,
        START_VOLUME_OBSERVER,
        STOP_VOLUME_OBSERVER,
        ENTER_WINDOW_MODE,
        CLOSE_WINDOW_MODE, START_AR_VIEW;
    }
}
