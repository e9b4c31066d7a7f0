/*
 * Hosts an ad in a RelativeLayout and drives it from request to teardown. A show call checks its
 * inputs, builds the child views and asks LicenseFetchTask for a server config. On a valid reply
 * it collects targeting values, builds the ad-server URL and loads it into the active AdWebView.
 * The page talks back through AdBridge plugins whose JavaScript interfaces are attached to that
 * web view, and its expand, resize, video, dialog, browser and close requests become numbered
 * messages for AdMessageHandler. The single state field gates every path. Timed visibility checks,
 * a volume observer, a local broadcast receiver and scroll-driven parallax feed events to the
 * active plugin.
 */
package com.galvovik.advantage;

import android.animation.LayoutTransition;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.galvovik.advantage.bridge.AdBridge;
import com.galvovik.advantage.dataprotectionrights.DataProtectionRight;
import com.galvovik.advantage.models.ExpandProperties;
import com.galvovik.advantage.models.OrientationProperties;
import com.galvovik.advantage.models.Position;
import com.galvovik.advantage.models.ResizeProperties;
import com.galvovik.advantage.models.Size;
import com.galvovik.advantage.models.VisibilityResult;
import com.galvovik.advantage.models.WindowMode;
import com.galvovik.advantage.util.Enum;
import com.galvovik.advantage.util.Log;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Ad container view. It hosts the background, the ad WebView, the close area and an optional
 * loading animation, and it drives the ad lifecycle: showAd()/showInterstitial() validate input in
 * initAd(), fetch a license, receive it in onLicenseReceived(), collect targeting and load the
 * URL. close() ends in HIDDEN, which is terminal: showAd() and showOfflineAd() refuse to run in
 * that state.
 */
@SuppressLint({"JavascriptInterface", "AddJavascriptInterface"})
class AdvantageCore extends RelativeLayout implements ViewTreeObserver.OnScrollChangedListener, AdvertisingIdFetcher.AdvertisingInfoListener,
        HuaweiAdvertisingIdFetcher.AdvertisingInfoListener, LicenseFetchTask.LicenseListener {

    // Neither flag is read anywhere in this class. useAdvertisingId is the first condition in
    // onAuthenticationSuccessful2(): when false, targeting is collected without advertising info
    // whatever the providers report.
    boolean followAspectRatio = false, useAdvertisingId = true;
    Size maxPublisherSize = new Size();

    // Created lazily by registerVolumeObserver() and set back to null by
    // unregisterVolumeObserver(), so a non-null value means it is currently registered with the
    // content resolver.
    VolumeObserver volumeObserver;
    boolean volumeObserverEnabled = false;
    // Passed unchanged to every LicenseFetchTask built in requestLicense2().
    boolean licenseForced = false;

    // interstitial is set by showInterstitial() and read by initAd() for the placement type, by
    // close() to pick the interstitial close message instead of destroy(), by onError() to close
    // at once, and by showOfflineAd() to keep the dialog. dialogShown makes
    // handleVisibilityChanged() show or hide the dialog instead of cancelling it.
    boolean interstitial = false, dialogShown = false;
    // Stored in pixels: the setters multiply the dp value by the screen density.
    int cornerAdVerticalMargin, cornerAdHorizontalMargin;

    //FALLBACK
    AdvantageFallbackAdaptor fallbackAdaptor;

    private boolean debugEnabled = false;
    private AdvantageHelper helper;
    private ToolBox toolBox;
    // Starts as LOADING and setState() ignores null, so in this class the state is never null.
    private Enum.States state = Enum.States.LOADING;
    private AdServerConfig license;
    private String siteId, positionName, licenseKey;
    private DataProtectionRight dataProtectionRight;
    private AdWebView adWebView, twoPartAdWebView;
    // The threshold defaults to 150 and setVerticalScrollingThreshold() falls back to 150 for
    // negative input.
    private boolean allowAdWebViewToHandleScrollEvent = true;
    private int verticalScrollingThreshold = 150;
    private CloseArea closeArea;
    private Dialog dialog;
    private AdBridge activePlugin;
    private AdMessageHandler coreHandler;
    private String webViewContent = null;
    private AdvantagePlugin advantagePlugin;
    private MraidScriptInjector mraidPlugin;
    // Every plugin whose JavaScript interface is attached to the ad web view. initAd() uses the
    // list to attach the interfaces again when it has to create a new AdWebView.
    private ArrayList<AdBridge> registeredPlugins;
    private boolean useCustomClose;
    private Enum.PlacementTypes placementType;
    private Enum.AdTypes adType;
    private ExpandProperties expandProperties;
    private ResizeProperties resizeProperties;
    private ResizeProperties defaultResizeProperties;
    private OrientationProperties orientationProperties;
    private Map<String, String> publisherAdserverParameters;
    // A weak reference, so the view does not keep a finished Activity alive. getActivity() returns
    // null once the Activity has been collected.
    private WeakReference<Activity> activity = null;
    // Receives messages that any instance sends through broadcastMessage() over
    // LocalBroadcastManager, including this one, and runs them as script in this instance's active
    // web view. It is registered once authentication succeeds and unregistered by
    // stopAllObservers().
    BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // OFFLINE and LOADING have no ad page or no bridge yet, and HIDDEN and ERROR have
                // nothing left to talk to, so only the shown states accept injected scripts.
                switch (getState()) {
                    case OFFLINE:
                    case ERROR:
                    case LOADING:
                    case HIDDEN: {
                        Log.i("Could not inject the received message, because the state is: " + getState().name());
                        break;
                    }
                    default: {
                        // The script travels in the "advantage_broadcast_message" extra, the same
                        // key broadcastMessage() writes.
                        if (intent.getExtras() != null && intent.getExtras().containsKey("advantage_broadcast_message")) {
                            injectScript(intent.getStringExtra("advantage_broadcast_message"));
                        } else {
                            Log.i("The received intent doesn't contain the required extra information!");
                        }
                        break;
                    }
                }
            } catch (Exception e) {
                Log.i("Could not inject the received message, " + e.getMessage());
            }
        }
    };

    private AppCompatActivity compatActivity = null;
    private View parallaxView = null;

    private boolean insideScrollableView = false;

    // Holds the state to switch to once PROCESSING ends. enterWindowMode() queues WINDOW and
    // closeWindowMode() queues DEFAULT when either is called mid-transition.
    private Enum.States queuedState;
    // One executor per visibility session. startVisibilityChecking() replaces it and
    // stopVisibilityChecking() shuts it down and sets it to null.
    private ScheduledThreadPoolExecutor visibilityExecutor;
    private ScheduledFuture visibilityFuture;
    // Delay in milliseconds between visibility checks. It is read only when
    // startVisibilityChecking() schedules, so a new value takes effect on the next start.
    private int visibilityCheckInterval = 1200;
    private AdCallback dialogCallback;
    private ViewGroup defaultBackgroundViewGroup;
    private int loadingAnimationImageViewResourceId = 0;
    private AnimatedImageView loadingAnimationImageView;
    // parallaxRequested records that startParallax() was called and stays true through a detach.
    // parallaxStarted is true only while the scroll listener is attached. onAttachedToWindow() and
    // onDetachedFromWindow() use the pair to restart parallax after the view returns.
    private boolean parallaxRequested = false, parallaxStarted = false;
    // Guards LocalBroadcastManager registration so registerReceiver() and unregisterReceiver() act
    // at most once in a row.
    private boolean receiverRegistered = false;
    private List<String> customProtocols = null;
    private Advantage.OnCustomUrlListener onCustomUrlListener = null;
    private Advantage.OnSocialAdListener onSocialAdListener = null;
    // A config decoded from the social target passed to showAd() or showInterstitial(). It
    // replaces the fetched license just before the URL is built, but only when both configs allow
    // it.
    private AdServerConfig socialLicense = null;
    // Filled asynchronously by the fetchers started in initialize(). Either may still be null when
    // targeting is collected, and a null value does not block advertising info.
    private AdvertisingIdClient.Info googleAdvertisingInfo = null;
    private com.huawei.hms.ads.identifier.AdvertisingIdClient.Info huaweiAdvertisingInfo = null;

    // Used for code-built instances. The Activity must be an AppCompatActivity, because the cast
    // on the next line throws otherwise. Window mode later needs its fragment manager.
    AdvantageCore(Activity activity, String licenseKey, String siteId, String positionName) {
        super(activity);
        this.compatActivity = (AppCompatActivity) activity;
        setLicenseKey(licenseKey);
        setActivity(activity);
        setSiteId(siteId);
        setPositionName(positionName);
        initialize();
    }

    // Used when inflating from XML. The context is kept only when it is an Activity, so a wrapped
    // context leaves getActivity() null and initAd() will refuse to run.
    AdvantageCore(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLicenseKey("from attributes");
        if (context instanceof Activity)
            setActivity((Activity) context);
        if (context instanceof AppCompatActivity)
            this.compatActivity = (AppCompatActivity) context;
        initialize();
    }

    // A null Activity is ignored and the earlier reference is kept.
    private void setActivity(Activity activity) {
        if (activity == null)
            return;

        this.activity = new WeakReference<>(activity);
    }

    private void setLicense(AdServerConfig license) {
        this.license = license;
    }

    private AdServerConfig getSocialLicense() {
        return socialLicense;
    }

    private void setSocialLicense(AdServerConfig socialLicense) {
        this.socialLicense = socialLicense;
    }

    private void setGoogleAdvertisingInfo(AdvertisingIdClient.Info googleAdvertisingInfo) {
        this.googleAdvertisingInfo = googleAdvertisingInfo;
    }

    private void setHuaweiAdvertisingInfo(com.huawei.hms.ads.identifier.AdvertisingIdClient.Info huaweiAdvertisingInfo) {
        this.huaweiAdvertisingInfo = huaweiAdvertisingInfo;
    }

    private void setAdWebView(AdWebView adWebView) {
        this.adWebView = adWebView;
    }

    private void setCloseArea(CloseArea closeArea) {
        this.closeArea = closeArea;
    }

    private void setInsideScrollableView(boolean insideScrollableView) {
        this.insideScrollableView = insideScrollableView;
    }

    private int getLoadingAnimationImageViewResourceId() {
        return loadingAnimationImageViewResourceId;
    }

    private void setLoadingAnimationImageView(AnimatedImageView loadingAnimationImageView) {
        this.loadingAnimationImageView = loadingAnimationImageView;
    }

    // Runs once from each constructor, before any show call. It creates the first close area and
    // ad web view, so getAdWebView() and getCloseArea() are non-null from here on.
    private void initialize() {
        helper = new AdvantageHelper(getContext());
        toolBox = new ToolBox(this);

        // Each provider is queried only when its services are present on the device. The answers
        // arrive later through the two onAdvertisingInfoFetched() overloads.
        if (DeviceInfoKt.checkGoogleServices(helper)) {
            final AdvertisingIdFetcher googleAdvertisingIdFetcher = new AdvertisingIdFetcher(getContext(), this);
            googleAdvertisingIdFetcher.fetch();
        }
        if (DeviceInfoKt.checkHuaweiServices(helper)) {
            final HuaweiAdvertisingIdFetcher huaweiAdvertisingIdFetcher = new HuaweiAdvertisingIdFetcher(getContext(), this);
            huaweiAdvertisingIdFetcher.fetchAdvertisingInfo();
        }

        // Every UI operation this class hands off, such as expand, resize, close, dialogs and
        // opening URLs, goes through this handler as a numbered message.
        coreHandler = new AdMessageHandler(this);
        registeredPlugins = new ArrayList<>();

        // The debug flag is still false here, so this sets the normal background. setDebugEnable()
        // repaints it later.
        setBackgroundColor(ColorUtils.getBlueHighlight(getDebugEnabled()));
        setCloseArea(new CloseArea(getContext(), this));
        setAdWebView(new AdWebView(getContext(), this));
    }

    // Validates the inputs and readies the views for a new request, returning false without
    // touching any state when a required value is missing. It can run again on the same instance
    // for a later show call, which is why it reuses plugins and views instead of recreating them.
    // The view tree is changed in a posted block, so that part runs after this method and the
    // license request have already started.
    private boolean initAd() {
        // A null site id or position name stops the request. An empty one is only logged and still
        // goes to the server.
        if (getSiteId() == null) {
            Log.e("SiteId is null. SiteId cannot be null. SiteId must be set before calling showAd() or showInterstitial().");
            return false;
        } else {
            if (getSiteId().equals("")) {
                Log.i("SiteId is empty (empty string).");
            }
        }

        if (getPositionName() == null) {
            Log.e("PositionName is null. PositionName cannot be null. PositionName must be set before calling showAd() or showInterstitial().");
            return false;
        } else {
            if (getPositionName().equals("")) {
                Log.i("PositionName is empty (empty String).");
            }
        }

        // A destroyed Activity would make the runOnUiThread and fragment calls used later fail, so
        // it is rejected here too.
        if (getActivity() == null) {
            Log.e("The Activity instance cannot be null!");
            return false;
        } else {
            if (getActivity().isDestroyed()) {
                Log.e("Current Activity has already been destroyed, Initialization failed!");
                return false;
            }
        }

        // After destroyViews() the old web view cannot load again. The new one needs each plugin's
        // interface attached directly, because registerPlugin() skips plugins already in the list.
        if (getAdWebView().destroyed) {
            setAdWebView(new AdWebView(getContext(), this));
            for (AdBridge plugin : registeredPlugins) {
                getAdWebView().addJavascriptInterface(plugin.getHolder(), plugin.getType());
            }
            Log.i("Re-register Plugin(s) ...");
        }

        // The interstitial flag has to be set before this point. showInterstitial() sets it before
        // calling initAd().
        if (interstitial)
            setPlacementType(Enum.PlacementTypes.INTERSTITIAL);
        else
            setPlacementType(Enum.PlacementTypes.INLINE);
        // Resets what the previous ad may have changed: ad type, custom-close flag, and expand and
        // resize properties. Setting new ExpandProperties also syncs the custom-close flag from
        // it.
        setAdType(Enum.AdTypes.NONE);
        setUseCustomClose(false);
        setExpandProperties(new ExpandProperties());
        setResizeProperties(new ResizeProperties());

        // A fresh client pair is set on every call, so a recreated web view gets them too.
        getAdWebView().setWebViewClient(new AdWebViewClient(this));
        getAdWebView().setWebChromeClient(new AdWebChromeClient());
        getAdWebView().setHorizontalScrollBarEnabled(false);
        getAdWebView().setVerticalScrollBarEnabled(false);
        getAdWebView().setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

        // The built-in plugins are created once per instance. A second showAd() reuses them
        // instead of registering duplicates.
        if (advantagePlugin == null) {
            advantagePlugin = new AdvantagePlugin(getToolBox());
            registerPlugin(advantagePlugin);
        }
        if (mraidPlugin == null) {
            mraidPlugin = new MraidScriptInjector(getToolBox());
            registerPlugin(mraidPlugin);
        }

        // LOADING keeps the receiver, visibility handling and window mode from acting until
        // content is ready.
        setState(Enum.States.LOADING);

        // A tap on the close area closes the ad with no callback.
        getCloseArea().setOnClickListener(view -> close(null));

        // A background set through setDefaultBackgroundViewGroup() before the first show wins.
        // Otherwise a plain LinearLayout with the selection color is used.
        if (getDefaultBackgroundViewGroup() == null) {
            final LinearLayout defaultBackgroundView = new LinearLayout(getContext());
            defaultBackgroundView.setBackgroundColor(ColorUtils.getSelectionColor(getDebugEnabled()));
            setDefaultBackgroundViewGroup(defaultBackgroundView);
        }

        // The add order sets the z-order: background first, then web view, then close area, then
        // the loading animation on top.
        post(() -> {
            try {
                if (getDefaultBackgroundViewGroup() != null) {
                    final LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    getDefaultBackgroundViewGroup().setLayoutParams(params);
                    // The parent checks let initAd() run again on a later showAd() without adding
                    // a child twice. addView() throws for a child that already has a parent.
                    if (getDefaultBackgroundViewGroup().getParent() == null)
                        addView(getDefaultBackgroundViewGroup());
                }
            } catch (Exception e) {
                Log.w("initAd(): could not add default background view to core. Exception=" + e.getMessage());
            }

            try {
                if (getAdWebView() != null && getAdWebView().getParent() == null)
                    addView(getAdWebView());
            } catch (Exception e) {
                Log.w("initAd(): could not add adwebview to core. Exception=" + e.getMessage());
            }

            try {
                if (getCloseArea() != null) {
                    LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.addRule(ALIGN_PARENT_TOP, TRUE);
                    params.addRule(ALIGN_PARENT_RIGHT, TRUE);
                    getCloseArea().setLayoutParams(params);
                    getCloseArea().hideCloseArea();
                    if (getCloseArea().getParent() == null)
                        addView(getCloseArea());
                }
            } catch (Exception e) {
                Log.w("initAd(): could not add the close area to core. Exception=" + e.getMessage());
            }

            try {
                if (getLoadingAnimationImageView() != null) {
                    getLoadingAnimationImageView().setVisibility(View.VISIBLE);
                    LayoutParams params = new LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.addRule(CENTER_IN_PARENT, TRUE);
                    getLoadingAnimationImageView().setLayoutParams(params);
                    if (getLoadingAnimationImageView().getParent() == null)
                        addView(getLoadingAnimationImageView());
                }
            } catch (Exception e) {
                Log.w("initAd(): could not add loading animation to core. Exception=" + e.getMessage());
            }
        });

        return true;
    }

    // Fails when the config is null or reports an invalid license, logging the server's error text
    // or an empty string.
    private boolean checkLicense(AdServerConfig serverConfig) {
        if (serverConfig != null && serverConfig.isLicenseValid()) {
        } else {
            String error = (serverConfig != null) ? serverConfig.getError() : "";
            Log.e("Your request is not authenticated. " + error);
            return false;
        }

        return true;
    }

    // Appends the joined targeting string to the ad-server URL. Example with separator ";",
    // encoding off, target "/ads" and a parameter string "kw_age=30": the target lacks the
    // separator, so the string becomes ";kw_age=30" and the result is "/ads;kw_age=30". If
    // query-string mode is on and there is still no "?", one is added at the end. An empty target
    // or an empty parameter string returns the target unchanged. Any exception also returns the
    // target as built so far.
    private String buildAdUrl(Map<String, String> map, String targetUrl) {
        try {
            if (getLicense() != null) {
                if (!TextUtils.isEmpty(targetUrl)) {
                    String adServerParameters = buildAdserverParameters(map);
                    if (!TextUtils.isEmpty(adServerParameters)) {
                        // The separator is added only when the URL does not already end with it,
                        // so there is never a doubled separator.
                        if (!targetUrl.endsWith(getLicense().getSeparator())) {
                            adServerParameters = getLicense().getSeparator() + adServerParameters;
                        }

                        // With encoding "Y" the whole appended string, leading separator included,
                        // is URL-encoded here. ";" becomes "%3B" and "=" becomes "%3D".
                        // buildAdserverParameters() leaves its entries raw in that mode so they
                        // are not encoded twice.
                        if (getLicense().getEncodeTargeting().equalsIgnoreCase("Y")) {
                            adServerParameters = URLEncoder.encode(adServerParameters, "UTF-8");
                        }

                        targetUrl = targetUrl.concat(adServerParameters);
                        if (!targetUrl.contains("?") && getLicense().isQueryString()) {
                            targetUrl = targetUrl.concat("?");
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Log.w("Could not parse the Ad URL properly!");
        }

        return targetUrl;
    }

    // Joins the collected targeting values, then the publisher's own parameters, as key=value
    // pairs with the license separator. Returns null when there is no license or separator.
    // Example with separator "&", key prefix "kw_%KEY%" and targeting {age: 30}: the pair is
    // "kw_age=30&", and the trailing "&" is cut at the end.
    private String buildAdserverParameters(Map<String, String> map) {
        if (getLicense() == null || getLicense().getSeparator() == null) {
            Log.l("getAdServerParametersAsString(): no license or license.adserverSeparator set.");
            return null;
        }

        final StringBuilder builder = new StringBuilder();
        final String separator = getLicense().getSeparator();

        if (map != null) {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                try {
                    // A prefix without the %KEY% placeholder, or an empty one, is replaced by the
                    // bare placeholder, so keys then pass through unchanged.
                    String key = getLicense().getKeyPrefix();
                    if (TextUtils.isEmpty(key) || !key.contains("%KEY%")) {
                        key = "%KEY%";
                    }

                    // When encoding is "Y", buildAdUrl() encodes the whole result at once.
                    // Otherwise each key and value is encoded on its own, so only the separators
                    // and "=" stay literal.
                    if (getLicense().getEncodeTargeting().equalsIgnoreCase("Y")) {
                        builder.append(key.replace("%KEY%", entry.getKey()))
                                .append("=")
                                .append(entry.getValue())
                                .append(getLicense().getSeparator());
                    } else {
                        // A null value makes URLEncoder throw. The pair is then skipped with a log
                        // line and the loop goes on.
                        builder.append(URLEncoder.encode(key.replace("%KEY%", entry.getKey()), "UTF-8"))
                                .append("=")
                                .append(URLEncoder.encode(entry.getValue(), "UTF-8"))
                                .append(getLicense().getSeparator());
                    }
                } catch (UnsupportedEncodingException ex) {
                    Log.e("getAdServerParametersAsString() UnsupportedEncodingException: " + ex.getMessage());
                } catch (Exception ex) {
                    Log.e("getAdServerParametersAsString() Exception: " + ex.getMessage());
                }
            }
        }

        // Publisher parameters get no key prefix and come after the targeting values. A key
        // present in both appears twice in the string.
        if (getPublisherAdserverParameters() != null) {
            for (Map.Entry<String, String> entry : getPublisherAdserverParameters().entrySet()) {
                try {
                    if (getLicense().getEncodeTargeting().equalsIgnoreCase("Y")) {
                        builder.append(entry.getKey())
                                .append("=")
                                .append(entry.getValue())
                                .append(getLicense().getSeparator());
                    } else {
                        builder.append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                                .append("=")
                                .append(URLEncoder.encode(entry.getValue(), "UTF-8"))
                                .append(getLicense().getSeparator());
                    }
                } catch (Exception e) {
                    Log.e("getAdServerParametersAsString() Exception: " + e.getMessage());
                }
            }
        }

        String result;

        // Only one trailing separator is removed. An empty builder gives an empty string, which
        // buildAdUrl() treats as nothing to append.
        if (builder.toString().endsWith(separator)) {
            result = builder.substring(0, builder.length() - separator.length());
        } else {
            result = builder.toString();
        }

        return result;
    }

    // Starts loading once the license is valid. It registers the caller's plugin, collects
    // targeting and, in the callback, builds and loads the ad URL. Tracking is opted out when any
    // provider that answered reports limited ad tracking.
    private void onAuthenticationSuccessful2(final AdBridge plugin) {
        Log.i("onAuthenticationSuccessful(): authentication and initialization successful.");
        if (plugin != null)
            registerPlugin(plugin);

        // Example: the Google answer is non-null with limit-ad-tracking on, so the flag is false
        // and targeting is collected without the advertising id. A provider whose answer has not
        // arrived counts as allowing it.
        boolean withAdvertisingInfo = useAdvertisingId && (getGoogleAdvertisingInfo() == null || !getGoogleAdvertisingInfo().isLimitAdTrackingEnabled()) &&
                (getHuaweiAdvertisingInfo() == null || !getHuaweiAdvertisingInfo().isLimitAdTrackingEnabled());

        // The callback checks that the state is still LOADING, so an ad closed or moved to offline
        // mode while targeting was being collected does not load.
        new TargetingParams(this).collect(targetingParams -> {
            if (getState().equals(Enum.States.LOADING)) {
                // The social config replaces the fetched one only when it is itself valid and the
                // fetched license permits social URLs. After the swap, every later getLicense()
                // call, including buildAdUrl() and handleSocialTarget(), sees the social config.
                if (getSocialLicense() != null && getSocialLicense().isLicenseValid() && getLicense().isSocialUrlAllowed())
                    setLicense(getSocialLicense());

                // The resolved URL is written back into the license before it is read again by
                // buildAdUrl(), so that call sees the filled-in address.
                final String adUrl = AdvantageHelper.parseAdServerUrl(
                        getLicense().getAdServerUrl(), getLicense().getAppId(), getSiteId(), getPositionName(), dataProtectionRight);
                getLicense().setAdServerUrl(adUrl);
                loadUrl(buildAdUrl(targetingParams, getLicense().getAdServerUrl()));
            }
        }, withAdvertisingInfo);

        // These run after collect() returns, whether or not its callback has fired yet.
        getCloseArea().hideCloseArea();
        registerReceiver();
    }

    // Routes an authentication failure into onError(), which may close an interstitial or start
    // the fallback.
    private void onAuthenticationFailed() {
        Log.e("onAuthenticationUnSuccessful(): initialization failed.");
        onError("initialization failed. your provided license is not authenticated!", Enum.ErrorCategory.LICENSE_NOT_AUTHENTICATED);
    }

    // Posts message 1003 to coreHandler, doing nothing if the handler does not exist yet.
    private void requestInterstitialPreload() {
        if (coreHandler == null)
            return;

        Message msg = coreHandler.obtainMessage(1003);
        coreHandler.sendMessage(msg);
    }

    private void requestInterstitialClose() {
        if (coreHandler == null)
            return;

        Message msg = coreHandler.obtainMessage(1004);
        coreHandler.sendMessage(msg);
    }

    // The config comes back through onLicenseReceived(). An empty key fails at once through
    // onAuthenticationFailed(), without a request. An exception thrown while starting the fetch is
    // only logged and never reaches onError().
    private void requestLicense2(AdBridge plugin) {
        try {
            if (TextUtils.isEmpty(getLicenseKey())) {
                Log.e("You should set a valid license key first!");
                onAuthenticationFailed();
                return;
            }

            new LicenseFetchTask(getContext(), getLicenseKey(), plugin, licenseForced, getPositionName(), getSiteId(), this).fetchLicense();
        } catch (Exception e) {
            Log.e("Could not fetch a valid license!");
        }
    }

    // Built with the resource id stored just before. Until initAd() adds it, the view is not in
    // the layout.
    private void createLoadingAnimationView() {
        final AnimatedImageView loadingAnimationImageView = new AnimatedImageView(getContext());
        loadingAnimationImageView.setBackgroundResource(getLoadingAnimationImageViewResourceId());
        setLoadingAnimationImageView(loadingAnimationImageView);
    }

    // Returns the on-screen bounds of the first scrollable ancestor, or of the top-most View
    // ancestor when none scrolls. findScrollableParent() returns null only for a null view, so the
    // window frame is used only in that case. As a side effect it updates insideScrollableView.
    private Rect getVisibleRect(View view) {
        final int[] _location = new int[2];
        Rect result = new Rect();
        View parent = findScrollableParent(view);
        if (parent != null) {
            parent.getLocationOnScreen(_location);
            result = new Rect(_location[0],
                    _location[1],
                    _location[0] + parent.getWidth(),
                    _location[1] + parent.getHeight());
        } else
            getWindowVisibleDisplayFrame(result);

        return result;
    }

    // Walks up from the view and stops at the first ancestor that can scroll up or down. When none
    // can, it returns the last View ancestor, or the view itself if it has no View parent. Either
    // way it sets insideScrollableView to match.
    private View findScrollableParent(View view) {
        if (view == null)
            return null;

        View parent = view;
        // The parent chain ends at a non-View ViewParent, such as the view root, which is never
        // returned.
        while (parent.getParent() != null && parent.getParent() instanceof View) {
            parent = (View) parent.getParent();
            if (parent.canScrollVertically(-1) || parent.canScrollVertically(1)) {
                //found the first scrollable parent
                setInsideScrollableView(true);
                return parent;
            }
        }

        setInsideScrollableView(false);
        return parent;
    }

    // Stops everything that could call back into this instance after close: the visibility timer,
    // the parallax scroll listener, the broadcast receiver, the volume observer, and the
    // custom-protocol list and listener.
    private void stopAllObservers() {
        try {
            stopVisibilityChecking();
            stopParallax();
            unregisterReceiver();
            setVolumeObserverEnabled(false);
            setCustomProtocols(null);
            setOnCustomUrlListener(null);
        } catch (Exception ex) {
            Log.e("stopAllObservers(): (re)moving listener(s) failed. Exception=" + ex.getMessage());
        }
    }

    // Runs on the UI thread because it changes the view tree. Without an Activity nothing is torn
    // down, only logged.
    private void destroyViews() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                try {
                    // Children are removed before the web view is destroyed, so the destroyed view
                    // is no longer in the layout.
                    this.removeAllViews();

                    AdWebView webView = getAdWebView();
                    if (webView != null) {
                        webView.removeAllViews();
                        // The destroyed flag keeps destroy() from being called twice on the same
                        // web view. initAd() reads it to know it must create a new one.
                        if (!webView.destroyed)
                            webView.destroy();

                        // The core also removes itself from its parent, so a closed ad leaves no
                        // empty space in the host layout.
                        if (getParent() != null) {
                            if (getParent() instanceof ViewGroup) {
                                ViewGroup parentGroup = (ViewGroup) getParent();
                                parentGroup.removeView(AdvantageCore.this);
                            }
                        }
                        requestLayout();
                    }
                } catch (Exception exception) {
                    Log.e("destroyViews(): destroying the active WebView failed. " + exception.getMessage());
                }
            });
        } else {
            Log.w("Could not destroy the current instance completely, because Activity instance is NULL");
        }
    }

    // Moves the ad content in step with scrolling of parallaxView, the scrollable ancestor found
    // by startParallax(). Without that view, a web view or an Activity it does nothing.
    private void handleParallax() {
        try {
            if (getActivity() == null)
                return;

            if (getAdWebView() == null)
                return;

            if (parallaxView == null)
                return;

            final int[] _location = new int[2];
            final int[] _parentLocation = new int[2];

            getAdWebView().getLocationOnScreen(_location);
            parallaxView.getLocationOnScreen(_parentLocation);

            final Rect _parentRect = new Rect(_parentLocation[0], _parentLocation[1], _parentLocation[0] + parallaxView.getWidth(), _parentLocation[1] + parallaxView.getHeight());
            final Rect _contentRect = new Rect(_location[0], _location[1], _location[0] + getAdWebView().getWidth(), _location[1] + getAdWebView().getHeight());

            // Example: web view top 800 px, ancestor top 200 px, web view height 250 px gives 800
            // - 200 + 250 = 850. As the ad scrolls up toward the ancestor's top, the value shrinks
            // toward the height.
            final int _newScroll = _contentRect.top - _parentRect.top + _contentRect.height();

            // Scrolling the page inside the web view, not moving the view itself, is what gives
            // the parallax effect.
            getActivity().runOnUiThread(() -> getAdWebView().scrollTo(0, _newScroll));
        } catch (Exception exception) {
            Log.e("Core.handleParallax(): " + exception.getMessage());
        }
    }

    //region Helper - Getter and Setter
    protected void setDataProtectionRight(DataProtectionRight dataProtectionRight) {
        this.dataProtectionRight = dataProtectionRight;
    }

    // Sets the flag at once, then reinitializes logging and repaints the core, both web views, the
    // close area and the dialog's content view on the UI thread with the debug or normal colors.
    protected void setDebugEnable(boolean value) {
        debugEnabled = value;

        try {
            Log.init(value);

            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> {
                    try {
                        setBackgroundColor(ColorUtils.getBlueHighlight(getDebugEnabled()));

                        if (getAdWebView() != null)
                            getAdWebView().updateBackgroundColor();

                        if (getTwoPartAdWebView() != null)
                            getTwoPartAdWebView().updateBackgroundColor();

                        if (getCloseArea() != null)
                            getCloseArea().setDefaultBackground();

                        if (getDialog() != null && getDialog().findViewById(Constants.id) != null) {
                            getDialog().findViewById(Constants.id).setBackgroundColor(ColorUtils.getDialogColor(getDebugEnabled(), getState()));
                        }
                    } catch (Exception e) {
                        Log.l("Could not change the view's background color. " + e.getMessage());
                    }
                });
            }
        } catch (Exception e) {
            Log.l("Could not change the debugging state. " + e.getMessage());
        }
    }

    protected boolean getDebugEnabled() {
        return debugEnabled;
    }

    public int getVisibilityCheckInterval() {
        return visibilityCheckInterval;
    }

    // Used only by the next startVisibilityChecking(). A running schedule keeps its old delay.
    public void setVisibilityCheckInterval(int value) {
        visibilityCheckInterval = value;
    }

    protected ToolBox getToolBox() {
        return toolBox;
    }

    protected AdvantageHelper getHelper() {
        return helper;
    }

    // Null when no Activity was given or the weakly held Activity has been collected. Callers
    // check for it before UI work.
    protected Activity getActivity() {
        return activity != null ? activity.get() : null;
    }

    public String getLicenseKey() {
        return licenseKey;
    }

    public void setLicenseKey(String licenseKey) {
        this.licenseKey = licenseKey;
    }

    protected AdServerConfig getLicense() {
        return license;
    }

    public String getSiteId() {
        return siteId;
    }

    public void setSiteId(String siteId) {
        this.siteId = siteId;
    }

    public void setAllowAdWebViewToHandleScrollEvent(boolean allowAdWebViewToHandleScrollEvent,
                                                     int verticalScrollingThreshold) {
        setAllowAdWebViewToHandleScrollEvent(allowAdWebViewToHandleScrollEvent);
        setVerticalScrollingThreshold(verticalScrollingThreshold);
    }

    public boolean getAllowAdWebViewToHandleScrollEvent() {
        return this.allowAdWebViewToHandleScrollEvent;
    }

    public void setAllowAdWebViewToHandleScrollEvent(boolean allowAdWebViewToHandleScrollEvent) {
        this.allowAdWebViewToHandleScrollEvent = allowAdWebViewToHandleScrollEvent;
    }

    public int getVerticalScrollingThreshold() {
        return verticalScrollingThreshold;
    }

    // Negative input resets the threshold to the default 150. Zero is accepted.
    public void setVerticalScrollingThreshold(int verticalScrollingThreshold) {
        if(verticalScrollingThreshold >=0) {
            this.verticalScrollingThreshold = verticalScrollingThreshold;
        }
        else {
            this.verticalScrollingThreshold = 150;
        }
    }

    public String getPositionName() {
        return positionName;
    }

    public void setPositionName(String positionName) {
        this.positionName = positionName;
    }

    // The map is created on first use. A repeated key overwrites the earlier value. Values are
    // read only when the URL is built, so changes after loading have no effect on that ad.
    public void addAdserverParameter(String key, String value) {
        getPublisherAdserverParameters().put(key, value);
    }

    // Returns true only when the key was present and has been removed.
    public boolean removeAdserverParameter(String key) {
        final boolean result = getPublisherAdserverParameters().containsKey(key);
        if (result) {
            getPublisherAdserverParameters().remove(key);
        }

        return result;
    }

    protected Map<String, String> getPublisherAdserverParameters() {
        if (publisherAdserverParameters == null)
            publisherAdserverParameters = new HashMap<>();
        return publisherAdserverParameters;
    }

    @Nullable
    protected AdvertisingIdClient.Info getGoogleAdvertisingInfo() {
        return googleAdvertisingInfo;
    }

    @Nullable
    protected com.huawei.hms.ads.identifier.AdvertisingIdClient.Info getHuaweiAdvertisingInfo() {
        return huaweiAdvertisingInfo;
    }

    protected AdBridge getActivePlugin() {
        return activePlugin;
    }

    // A null plugin is stored too, which leaves plugin notifications and handleCallback() with
    // nothing to call.
    protected void setActivePlugin(AdBridge plugin) {
        this.activePlugin = plugin;
        if (plugin != null) {
            Log.i("setActivePlugin(): active plugin set. (UniqueId=" + plugin.getId() + ")");
        } else {
            Log.w("Could not recognize the active plug-in!");
        }
    }

    protected AdWebView getAdWebView() {
        return adWebView;
    }

    protected AdWebView getTwoPartAdWebView() {
        return twoPartAdWebView;
    }

    protected void setTwoPartAdWebView(AdWebView twoPartAdWebView) {
        this.twoPartAdWebView = twoPartAdWebView;
    }

    // Divides the active web view's pixel size by the screen density unless pixels are asked for.
    // Example: 640x100 px at density 2.0 gives 320x50.
    protected Size getSize(Enum.SizeMeasures measurement) {
        final float ratio = (measurement.equals(Enum.SizeMeasures.PX)) ? 1.0f : getHelper().getDensity();
        final WebView webView = getActiveWebView();
        return new Size((int) (webView.getWidth() / ratio), (int) (webView.getHeight() / ratio));
    }

    // A null ad type counts as not TWO_PART, so the main web view is used. Only TWO_PART switches
    // to the second web view, which may be null if it was never set.
    protected WebView getActiveWebView() {
        if (getAdType() == null || !getAdType().equals(Enum.AdTypes.TWO_PART))
            return getAdWebView();

        return getTwoPartAdWebView();
    }

    protected CloseArea getCloseArea() {
        return closeArea;
    }

    // Only changes the image shown in the close area. Visibility is still governed by
    // hideCloseArea() and the custom-close flag.
    public void setCloseIndicator(int resourceId) {
        try {
            if (getCloseArea() != null) {
                getCloseArea().setCloseImageResource(resourceId);
            }
        } catch (Exception ex) {
            Log.w("setCloseIndicator(): Exception=" + ex.getMessage());
        }
    }

    protected Dialog getDialog() {
        return dialog;
    }

    protected void setDialog(Dialog dialog) {
        this.dialog = dialog;
    }

    protected ArrayList<AdBridge> getRegisteredPlugins() {
        return registeredPlugins;
    }

    // Returns -2 when no Activity is held, a value callers can tell apart from what the Activity
    // reports.
    protected int getRequestedOrientation() {
        if (getActivity() != null) {
            return getActivity().getRequestedOrientation();
        } else {
            return -2;
        }
    }

    // The Activity may throw for some orientation requests. Such an exception is only logged.
    protected void setRequestedOrientation(int requestedOrientation) {
        if (getActivity() == null)
            return;
        try {
            getActivity().setRequestedOrientation(requestedOrientation);
        } catch (Exception ex) {
            Log.e(ex.getMessage());
        }
    }

    // Height is in dp and converted with the density. Example: 50 at density 3.0 sets 150 px on
    // the core, and the web view is set to fill it.
    protected void setHeight(int height) {
        try {
            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> {
                    try {
                        getLayoutParams().height = (int) (height * getHelper().getDensity());
                        getAdWebView().getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
                        getAdWebView().requestLayout();
                        requestLayout();
                    } catch (Exception exception) {
                        Log.e("setHeight(): " + exception.getMessage());
                    }
                });
            } else {
                Log.e("setHeight(): Could not find the current Activity instance.");
            }
        } catch (Exception exception) {
            Log.e("setHeight(): " + exception.getMessage());
        }
    }

    protected Enum.States getState() {
        return state;
    }

    // Null is ignored, so the state field is never null. This does not notify plugins, which is
    // done separately through informPluginStateChanged().
    protected void setState(Enum.States state) {
        if (state == null)
            return;
        this.state = state;
    }

    public Enum.States getQueuedState() {
        return queuedState;
    }

    public void setQueuedState(Enum.States queuedState) {
        this.queuedState = queuedState;
    }

    protected String getWebViewContent() {
        return webViewContent;
    }

    protected ExpandProperties getExpandProperties() {
        return expandProperties;
    }

    // The argument must be non-null, because its useCustomClose is read right away. Setting new
    // properties can hide a visible close area through setUseCustomClose().
    protected void setExpandProperties(ExpandProperties expandProperties) {
        this.expandProperties = expandProperties;
        setUseCustomClose(expandProperties.useCustomClose);
    }

    protected ResizeProperties getResizeProperties() {
        return resizeProperties;
    }

    protected void setResizeProperties(ResizeProperties resizeProperties) {
        this.resizeProperties = resizeProperties;
    }

    protected ResizeProperties getDefaultResizeProperties() {
        return defaultResizeProperties;
    }

    protected void setDefaultResizeProperties(ResizeProperties defaultResizeProperties) {
        this.defaultResizeProperties = defaultResizeProperties;
    }

    protected OrientationProperties getOrientationProperties() {
        return orientationProperties;
    }

    protected void setOrientationProperties(OrientationProperties orientationProperties) {
        this.orientationProperties = orientationProperties;
    }

    protected boolean getUseCustomClose() {
        return useCustomClose;
    }

    // Turning custom close on hides a visible close area, leaving closing to the ad's own control.
    // Turning it off does not show the area again.
    protected void setUseCustomClose(boolean shouldUseCustomClose) {
        useCustomClose = shouldUseCustomClose;
        if (shouldUseCustomClose && getCloseArea() != null && getCloseArea().getVisibility() == View.VISIBLE) {
            getCloseArea().hideCloseArea();
        }
    }

    protected Enum.PlacementTypes getPlacementType() {
        return placementType;
    }

    protected void setPlacementType(Enum.PlacementTypes placementType) {
        this.placementType = placementType;
    }

    protected Enum.AdTypes getAdType() {
        return adType;
    }

    protected void setAdType(Enum.AdTypes adType) {
        this.adType = adType;
    }

    protected AdCallback getDialogCallback() {
        return dialogCallback;
    }

    protected void setDialogCallback(AdCallback adCallback) {
        this.dialogCallback = adCallback;
    }

    protected boolean isInsideScrollableView() {
        return insideScrollableView;
    }

    protected List<AdBridge> getRegisteredPlugin() {
        return registeredPlugins;
    }

    protected ViewGroup getDefaultBackgroundViewGroup() {
        return defaultBackgroundViewGroup;
    }

    // The argument must be non-null. It is tagged "DEFAULT_BG" and added to the layout only by
    // initAd(), so it must be set before a show call to appear.
    public void setDefaultBackgroundViewGroup(ViewGroup defaultBackgroundViewGroup) {
        defaultBackgroundViewGroup.setTag("DEFAULT_BG");
        this.defaultBackgroundViewGroup = defaultBackgroundViewGroup;
    }

    // Each call builds a new animation view. It is only added to the layout by initAd(), so it
    // must be set before showAd() for it to appear.
    public void setLoadingAnimationImageViewResourceId(int loadingAnimationImageViewResourceId) {
        this.loadingAnimationImageViewResourceId = loadingAnimationImageViewResourceId;
        createLoadingAnimationView();
    }

    protected AnimatedImageView getLoadingAnimationImageView() {
        return loadingAnimationImageView;
    }

    // Does nothing when the helper has no permission set.
    public void setPermittedAndSupportedFeature(PermittedAndSupportedFeatures.PermittedAndSupportedFeature feature,
                                                boolean permitted) {
        if (helper.getPermissions() != null) {
            helper.getPermissions().setPermitted(feature, permitted);
        }
    }

    protected List<String> getCustomProtocols() {
        return customProtocols;
    }

    protected void setCustomProtocols(List<String> customProtocols) {
        this.customProtocols = customProtocols;
    }

    protected Advantage.OnCustomUrlListener getOnCustomUrlListener() {
        return onCustomUrlListener;
    }

    protected void setOnCustomUrlListener(Advantage.OnCustomUrlListener onCustomUrlListener) {
        this.onCustomUrlListener = onCustomUrlListener;
    }

    protected Advantage.OnSocialAdListener getOnSocialAdlListener() {
        return onSocialAdListener;
    }

    public void setOnSocialAdListener(Advantage.OnSocialAdListener onSocialAdListener) {
        this.onSocialAdListener = onSocialAdListener;
    }

    public boolean isVolumeObserverEnabled() {
        return volumeObserverEnabled;
    }

    // The flag is stored first, because registerVolumeObserver() returns early when it is false.
    public void setVolumeObserverEnabled(boolean volumeObserverEnabled) {
        this.volumeObserverEnabled = volumeObserverEnabled;
        if (volumeObserverEnabled) {
            registerVolumeObserver();
        } else {
            unregisterVolumeObserver();
        }
    }

    public int getCornerAdHorizontalMargin() {
        return cornerAdHorizontalMargin;
    }

    // Converts dp to pixels. Example: 16 at density 2.75 gives 44, with the fraction dropped.
    public void setCornerAdHorizontalMargin(int value) {
        this.cornerAdHorizontalMargin = (int) (value * getHelper().getDensity());
    }

    public int getCornerAdVerticalMargin() {
        return cornerAdVerticalMargin;
    }

    public void setCornerAdVerticalMargin(int value) {
        this.cornerAdVerticalMargin = (int) (value * getHelper().getDensity());
    }
    //endregion

    //region Helper - Inform Plugin
    protected void informPluginStateChanged(Enum.States state) {
        if (state == null)
            return;

        if (getActivePlugin() == null)
            return;

        getActivePlugin().onStateChanged(state);
    }

    protected void informPluginSizeChanged(Size size) {
        if (size == null)
            return;

        if (getActivePlugin() == null)
            return;

        getActivePlugin().onSizeChanged(size);
    }

    // The plugin is told only after the next layout pass, once the view has its new size. The
    // listener removes itself, so each configuration change gives exactly one call.
    protected void informPluginOrientationChanged(final Configuration configuration) {
        if (configuration == null)
            return;

        if (getActivePlugin() == null)
            return;

        final ViewTreeObserver vto = getViewTreeObserver();
        if (vto.isAlive()) {
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @SuppressLint("NewApi")
                public void onGlobalLayout() {
                    getActivePlugin().onConfigurationChanged(configuration);
                    // In the expanded state the active web view's layout width and height are
                    // swapped to follow the rotation. Example: 1080x600 becomes 600x1080. Size
                    // constants such as MATCH_PARENT are swapped the same way.
                    if (getState().equals(Enum.States.EXPANDED)) {
                        try {
                            final WebView webView = getActiveWebView();
                            if (webView != null) {
                                int height = webView.getLayoutParams().height;
                                webView.getLayoutParams().height = webView.getLayoutParams().width;
                                webView.getLayoutParams().width = height;
                                webView.invalidate();
                                webView.requestLayout();
                            }
                        } catch (Exception exception) {
                            Log.e("informPluginOrientationChanged() : " + exception.getMessage());
                        }
                    }

                    getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        }
    }
    //endregion

    //region Helper - Plugin Handling
    protected void registerPlugin(final AdBridge plugin) {
        if (plugin == null)
            return;

        try {
            // List membership is checked with equals(), so registering the same plugin again
            // changes nothing.
            if (!registeredPlugins.contains(plugin)) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        try {
                            String info;
                            // A plugin without a holder or a type is kept for dispatching only,
                            // with no JavaScript bridge.
                            if (plugin.getHolder() != null && plugin.getType() != null && getAdWebView() != null) {
                                getAdWebView().addJavascriptInterface(plugin.getHolder(), plugin.getType());
                                info = "Registered Plugin (uniqueId: " + plugin.getId() + " and with JSBridge)!";
                            } else {
                                info = "Registered Plugin (uniqueId: " + plugin.getId() + " and without JSBridge)!";
                            }
                            Log.i(info);
                        } catch (Exception ex) {
                            Log.e("Could not register a given plug-in on UI-thread. " + ex.getMessage());
                        }
                    });
                }

                registeredPlugins.add(plugin);
            }
        } catch (Exception ex) {
            Log.e("Could not register a given Plug-In. " + ex.getMessage());
        }
    }
    //endregion

    protected void loadUrl(final String targetUrl) {
        try {
            getActivity().runOnUiThread(() -> {
                getActiveWebView().loadUrl(targetUrl);
            });
        } catch (Exception exception) {
            onError("Could not load a given URL from ad-server.", Enum.ErrorCategory.CONTENT_LOAD_FAILED);
        }
    }

    //region Intent - Show Ad
    public void showAd() {
        showAd(null, null);
    }

    public void showAd(String socialTarget) {
        showAd(null, socialTarget);
    }

    // Refuses HIDDEN, since the views may already be destroyed. An expanded or resized ad first
    // has its dialog cancelled so the new ad does not load behind it. When initAd() fails,
    // onError() runs with INITIALIZATION_FAILED. Otherwise the social config is set and the
    // license is requested.
    public void showAd(AdBridge plugin, String socialTarget) {
        Log.i("Sample Vendor Ltd. (ADvanatge " + AdvantageHelper.formatVersion(null) + ")");

        if (getState() != null) {
            switch (getState()) {
                case HIDDEN:
                    Log.e("showAd(): state is HIDDEN. Ad already closed. It has to be recreated before calling showAd() again.");
                    return;
                case EXPANDED:
                case RESIZED:
                    if (getDialog() != null && getDialog().isShowing()) {
                        try {
                            getDialog().cancel();
                        } catch (Exception ex) {
                            Log.e("showAd(): could not cancel dialog. Exception=" + ex.getMessage());
                        }
                    }
                    break;
            }
        }

        if (initAd()) {
            // The social target is decoded with the helper and parsed as a config. An empty target
            // clears any config left from an earlier call.
            if (!TextUtils.isEmpty(socialTarget)) {
                setSocialLicense(AdServerConfig.fromJson(getHelper().decode(socialTarget)));
            } else {
                setSocialLicense(null);
            }
            requestLicense2(plugin);
        } else {
            onError("Initialization failed.", Enum.ErrorCategory.INITIALIZATION_FAILED);
        }
    }
    //endregion

    //region Intent - Show Interstitial
    public void showInterstitial() {
        showInterstitial(null, null);
    }

    public void showInterstitial(String socialTarget) {
        showInterstitial(null, socialTarget);
    }

    // Once set, the interstitial flag blocks any later showInterstitial() on this instance. Unlike
    // showAd(), a failed initAd() is only logged here and never reaches onError().
    public void showInterstitial(AdBridge plugin, String socialTarget) {
        if (interstitial) {
            Log.e("showInterstitial(): preload already showing. It has to be recreated before calling showInterstitial() again.");
            return;
        }

        this.interstitial = true;
        if (initAd()) {
            if (!TextUtils.isEmpty(socialTarget)) {
                setSocialLicense(AdServerConfig.fromJson(getHelper().decode(socialTarget)));
            } else {
                setSocialLicense(null);
            }

            // The preload message is sent before the license request, so coreHandler receives it
            // first.
            requestInterstitialPreload();
            requestLicense2(plugin);
        } else {
            Log.e("showInterstitial(): initialization failed.");
        }
    }
    //endregion

    public void showOfflineAd(final String targetUrl) {
        if (getState() != null && getState().equals(Enum.States.HIDDEN)) {
            Log.e("State is HIDDEN. Ad already closed. It has to be recreated before calling showOfflineAd() again.");
            return;
        }

        // For an interstitial the dialog stays, since the offline page may be shown inside it.
        if (!interstitial && getDialog() != null && getDialog().isShowing()) {
            try {
                getDialog().cancel();
            } catch (Exception ex) {
                Log.e("showOfflineAd(): could not cancel dialog. Exception=" + ex.getMessage());
            }
        }

        setState(Enum.States.OFFLINE);

        // The ad web view is only removed from the layout, not destroyed. It is swapped for the
        // new view on the UI thread.
        post(() -> {
            final WebView offlineAdWebView = new WebView(getContext());
            LayoutParams layoutParams = new LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            layoutParams.addRule(ALIGN_PARENT_TOP, TRUE);
            layoutParams.addRule(ALIGN_PARENT_LEFT, TRUE);
            offlineAdWebView.setLayoutParams(layoutParams);
            offlineAdWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

            try {
                removeView(getAdWebView());
                addView(offlineAdWebView);
            } catch (Exception exception) {
                Log.e("showOfflineAd(): (Ad)WebView replacement failed. Exception=" + exception.getMessage());
            }

            offlineAdWebView.loadUrl(targetUrl);
        });
    }

    // Custom-protocol URLs go to the publisher's listener instead. Everything else is sent as
    // message 1002 with the URL under "open_url". A null coreHandler ends in the catch.
    protected void openNativeBrowser(String url) {
        try {
            if (TextUtils.isEmpty(url))
                return;

            if (isCustomProtocol(url))
                return;

            Message msg = coreHandler.obtainMessage(1002);
            Bundle bundle = new Bundle();
            bundle.putString("open_url", url);
            msg.setData(bundle);
            coreHandler.sendMessage(msg);
        } catch (Exception e) {
            Log.e("Could not open native browser due to " + e.getMessage());
        }
    }

    // Returns true when the URL starts with a publisher protocol that no registered plugin claims,
    // and notifies the listener first. A protocol is claimed when a plugin's source starts with
    // it.
    protected boolean isCustomProtocol(String url) {
        try {
            if (TextUtils.isEmpty(url))
                return false;

            if (getCustomProtocols() == null)
                return false;

            protocols:
            for (String protocol : getCustomProtocols()) {
                if (TextUtils.isEmpty(protocol))
                    continue;

                // Entries shorter than three characters are ignored, so a one- or two-letter entry
                // cannot match nearly every URL.
                if (protocol.length() < 3)
                    continue;

                if (url.startsWith(protocol)) {
                    if (getRegisteredPlugin() != null) {
                        // protocols handled by a registered plugin are skipped
                        for (AdBridge plugin : getRegisteredPlugin()) {
                            if (plugin.getSource().startsWith(protocol))
                                continue protocols;
                        }
                    }

                    // The listener is optional. The URL is still treated as custom and not opened
                    // when none is set.
                    if (getOnCustomUrlListener() != null)
                        getOnCustomUrlListener().onCustomUrlChanged(url);

                    return true;
                }
            }
        } catch (Exception ex) {
            Log.e("Couldn't find the custom protocol. " + ex.getMessage());
        }

        return false;
    }

    // Passes the target, encoded by the helper, to the publisher's social listener.
    // showAd(socialTarget) and showInterstitial(socialTarget) decode the same form. It needs a
    // license that allows social URLs.
    protected void handleSocialTarget(String socialTarget) {
        try {
            if (TextUtils.isEmpty(socialTarget)) {
                Log.w("Can not handle an empty social target.");
                return;
            }

            if (getLicense() != null && getLicense().isSocialUrlAllowed()) {
                if (getOnSocialAdlListener() != null)
                    getOnSocialAdlListener().onSocialAdReceived(getHelper().encode(socialTarget));
                else
                    Log.w("Social target listener is NOT set correctly!");
            } else {
                Log.i("This account is not authorized to use Social Ad. Please contact our sales team!");
            }
        } catch (Exception exception) {
            Log.e("Could not handle the social target. " + exception);
        }
    }

    // The callback must be serializable, because it travels in the message bundle under
    // "dialog_callback".
    protected void sendDialogMessage(String type, final String title, final String message, AdCallback callback) {
        Message msg = coreHandler.obtainMessage(1008);
        Bundle bundle = new Bundle();
        bundle.putString("dialog_type", type);
        bundle.putString("dialog_title", title);
        bundle.putString("dialog_text", message);
        bundle.putSerializable("dialog_callback", callback);
        msg.setData(bundle);
        coreHandler.sendMessage(msg);
    }

    //region JS - Expand & Resize Methods
    protected void expand(final String nativeURL) {
        if (getExpandProperties() == null) {
            Log.e("expand(): No ExpandProperties set. Quitting...");
            return;
        }

        final Message msg = coreHandler.obtainMessage(1005);
        final Bundle bundle = new Bundle();

        bundle.putInt("expand_width", getExpandProperties().width);
        bundle.putInt("expand_height", getExpandProperties().height);
        bundle.putBoolean("expand_usecustomclose", getExpandProperties().useCustomClose);
        bundle.putBoolean("expand_isModal", getExpandProperties().isModal);

        if (nativeURL != null) {
            bundle.putString("expand_url", nativeURL);
            Log.l("expand() with url=" + nativeURL);
        }

        msg.setData(bundle);
        coreHandler.sendMessage(msg);
    }

    // Snapshots the resize properties, offsets and close position included, into message 1006.
    // Without properties nothing is sent.
    protected void resize() {
        final ResizeProperties resizeProperties = getResizeProperties();
        if (resizeProperties == null) {
            Log.e("resize(): No ResizeProperties set. Quitting...");
            return;
        }

        final Message msg = coreHandler.obtainMessage(1006);
        final Bundle bundle = new Bundle();

        bundle.putInt("resize_width", resizeProperties.width);
        bundle.putInt("resize_height", resizeProperties.height);
        bundle.putInt("resize_offsetx", resizeProperties.offsetX);
        bundle.putInt("resize_offsety", resizeProperties.offsetY);
        bundle.putSerializable("resize_customcloseposition", resizeProperties.customClosePosition);
        bundle.putBoolean("resize_allowoffscreen", resizeProperties.allowOffscreen);

        msg.setData(bundle);
        coreHandler.sendMessage(msg);
    }

    // Moves the dialog window that holds the expanded ad. It does nothing when no dialog is
    // showing. x and y are written as given into the window attributes, with no density
    // conversion.
    protected void updateExpandedViewPosition(int x, int y) {
        try {
            if (getDialog() == null || !getDialog().isShowing())
                return;
            final Window dialogWindow = getDialog().getWindow();
            if (dialogWindow != null) {
                final WindowManager.LayoutParams layoutParams = dialogWindow.getAttributes();
                layoutParams.y = y;
                layoutParams.x = x;
                getDialog().getWindow().setAttributes(layoutParams);
            }
        } catch (Exception exception) {
            Log.w("updateExpandedViewPosition(): " + exception.getMessage());
        }
    }

    // Hands the URL to coreHandler as message 1007, under "video_url".
    protected void playVideo(String url) {
        final Message msg = coreHandler.obtainMessage(1007);
        final Bundle bundle = new Bundle();
        bundle.putString("video_url", url);
        msg.setData(bundle);
        coreHandler.sendMessage(msg);
    }

    // Runs the script in whichever web view is active for the ad type. It is wrapped in try/catch,
    // so a script error is logged to the page console instead of stopping the page. Empty scripts
    // and destroyed views are skipped. With no Activity, the outer catch logs and nothing runs.
    protected void injectScript(final String script) {
        try {

            getActivity().runOnUiThread(() -> {
                if (TextUtils.isEmpty(script))
                    return;

                AdWebView webView;
                if (getAdType().equals(Enum.AdTypes.TWO_PART)) {
                    webView = getTwoPartAdWebView();
                } else {
                    webView = getAdWebView();
                }

                if (webView != null) {
                    try {
                        if (!webView.destroyed)
                            webView.evaluateJavascript("try{ " + script + " } catch(err){console.warn(err);}", null);
                    } catch (Exception ex) {
                        Log.e("Could not inject the script to the active webview. " + ex.getMessage());
                    }
                }
            });
        } catch (Exception ex) {
            Log.e("Could not inject the script to the active webview. " + ex.getMessage());
        }
    }

    // Returns whatever the active plugin's dispatch returns, or false when no plugin is active.
    protected boolean handleCallback(String command, HashMap<String, String> params) {
        if (getActivePlugin() != null) {
            Log.l("callBackHandler(): core calls handleCommand() on for active plugin (" + getActivePlugin().getId() + ")");
            return getActivePlugin().dispatchCommand(command, params);
        }

        return false;
    }

    // Every instance in the process with a registered receiver gets the message, the sender
    // included, and runs it in its own web view if its state allows. Empty messages are dropped.
    protected void broadcastMessage(final String message) {
        if (TextUtils.isEmpty(message))
            return;

        try {
            final Intent broadcastIntent = new Intent("advantage_broadcast_action");
            broadcastIntent.putExtra("advantage_broadcast_message", message);
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(broadcastIntent);
        } catch (Exception exception) {
            Log.e("Could not broadcast the given message. " + exception.getMessage());
        }
    }

    // After this call the flag is true whether or not registration succeeded, which keeps later
    // calls from trying again.
    protected void registerReceiver() {
        try {
            if (messageReceiver != null && !receiverRegistered) {
                LocalBroadcastManager.getInstance(getContext()).registerReceiver(messageReceiver,
                        new IntentFilter("advantage_broadcast_action"));
            }
        } catch (Exception exception) {
            Log.e("Could not register the receiver. " + exception.getMessage());
        } finally {
            receiverRegistered = true;
        }
    }

    // The flag is cleared in every case, so a later registerReceiver() will register again.
    protected void unregisterReceiver() {
        try {
            if (messageReceiver != null && receiverRegistered) {
                LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(messageReceiver);
            }
        } catch (Exception exception) {
            Log.e("Could not unregister the receiver. " + exception.getMessage());
        } finally {
            receiverRegistered = false;
        }
    }
    //endregion

    //region Core Overrides
    protected void registerVolumeObserver() {
        try {
            if (!isVolumeObserverEnabled())
                return;

            if (volumeObserver != null) {
                Log.d("This content observer is already registered");
                return;
            }

            volumeObserver = new VolumeObserver(getContext(), new Handler(Looper.myLooper())) {
                @Override
                public void onChange(boolean selfChange) {
                    super.onChange(selfChange);
                    if (getActivePlugin() == null)
                        return;

                    final int currentVolume = AdvantageHelper.getAudioInfo(getContext()).getVolume();
                    // Only a real change in volume reaches the plugin, which filters out the
                    // unrelated setting changes. The stored volume is then updated so the same
                    // level is not reported twice.
                    if (super.volume != currentVolume) {
                        getActivePlugin().onAudioChanged(AdvantageHelper.getAudioInfo(getContext()));
                        super.volume = currentVolume;
                    }
                }
            };

            getContext().getContentResolver().registerContentObserver(
                    Settings.System.CONTENT_URI, true, volumeObserver);
        } catch (Exception exception) {
            Log.e("Could not register the content observer!");
        }
    }

    protected void unregisterVolumeObserver() {
        try {
            if (volumeObserver == null) {
                Log.d("This content observer is already unregistered");
                return;
            }
            getContext().getContentResolver().unregisterContentObserver(volumeObserver);
            volumeObserver = null;
        } catch (Exception exception) {
            Log.e("Could not unregister the content observer!");
        }
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);

        try {
            if (getParent() == null) {
                //we should trigger this manually, because in this situation method 'onVisibilityChanged(...)' would not be called
                handleVisibilityChanged(visibility);
            }
        } catch (Exception exception) {
            Log.w("Could not call onVisibilityChanged(): " + exception.getMessage());
        }
    }

    @TargetApi(Build.VERSION_CODES.FROYO)
    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        handleVisibilityChanged(visibility);
    }

    // While LOADING nothing happens. A hidden core hides the dialog when dialogShown is set and
    // cancels a showing dialog otherwise. A visible core shows the dialog again only when
    // dialogShown is set. The active plugin is told the final value.
    protected void handleVisibilityChanged(int visibility) {
        try {
            if (getState() == null)
                return;

            if (getState().equals(Enum.States.LOADING))
                return;

            // Example: an ancestor turns VISIBLE while this view itself is GONE, so the event is
            // treated as GONE.
            if (getVisibility() != View.VISIBLE) {
                visibility = getVisibility();
            }

            if (visibility == View.VISIBLE) {
                if (dialogShown) {
                    try {
                        getDialog().show();
                    } catch (Exception ex) {
                        Log.e("handleVisibilityChanged(): could not show dialog. Exception=" + ex.getMessage());
                    }
                }
            } else {
                if (dialogShown) {
                    try {
                        getDialog().hide();
                    } catch (Exception ex) {
                        Log.e("handleVisibilityChanged(): could not hide dialog. Exception=" + ex.getMessage());
                    }
                } else {
                    if (getDialog() != null && getDialog().isShowing()) {
                        try {
                            getDialog().cancel();
                        } catch (Exception ex) {
                            Log.e("handleVisibilityChanged(): could not cancel dialog. Exception=" + ex.getMessage());
                        }
                    }
                }
            }

            if (getActivePlugin() != null) {
                getActivePlugin().onVisibilityChanged(visibility == View.VISIBLE);
            }
        } catch (Exception ex) {
            Log.e("handleVisibilityChanged(): " + ex.getMessage());
        }
    }

    // Runs on the executor thread every interval and also from onDetachedFromWindow(), hence
    // synchronized. It reports to the plugin in two steps: a plain visible flag, then a
    // VisibilityResult with percentages and positions in dp. It only reports in DEFAULT, RESIZED,
    // EXPANDED or WINDOW.
    protected synchronized void checkVisibility() {
        try {
            if (getActivePlugin() == null)
                return;

            if (!Enum.States.DEFAULT.equals(getState()) &&
                    !Enum.States.RESIZED.equals(getState()) &&
                    !Enum.States.EXPANDED.equals(getState()) &&
                    !Enum.States.WINDOW.equals(getState()))
                return;

            // The web view is measured against its own scrollable ancestor. The core is measured
            // against the core's ancestor, which can differ once the ad sits in a dialog.
            final boolean coreIsAttachedToWindow = isAttachedToWindow();
            final boolean webViewIsAttachedToWindow = getActiveWebView().isAttachedToWindow();
            final Rect parentRect = getVisibleRect(this);
            final Rect webViewParentRect = getVisibleRect(getActiveWebView());

            final int[] _coreLocation = new int[2];
            final int[] _webViewLocation = new int[2];

            getActiveWebView().getLocationOnScreen(_webViewLocation);
            this.getLocationOnScreen(_coreLocation);

            final Rect webViewRect = new Rect(_webViewLocation[0], _webViewLocation[1], _webViewLocation[0] + getActiveWebView().getWidth(), _webViewLocation[1] + getActiveWebView().getHeight());
            final Rect coreRect = new Rect(_coreLocation[0], _coreLocation[1], _coreLocation[0] + this.getWidth(), _coreLocation[1] + this.getHeight());
            final Rect intersectRect = new Rect();
            final Rect parentIntersectRect = new Rect();

            boolean visible = false;
            // A detached web view is reported as not visible without any geometry. So are one
            // outside its ancestor's bounds and one not set VISIBLE.
            if (webViewIsAttachedToWindow) {
                visible = Rect.intersects(webViewParentRect, webViewRect) && getActiveWebView().getVisibility() == View.VISIBLE;
            }

            getActivePlugin().onVisibilityChanged(visible);

            float percentageVisibleOfElement = 0.0f;
            float percentageVisibleOfParentElement = 0.0f;
            if (visible) {
                intersectRect.left = Math.max(webViewParentRect.left, webViewRect.left);
                intersectRect.right = Math.min(webViewParentRect.right, webViewRect.right);
                intersectRect.bottom = Math.min(webViewParentRect.bottom, webViewRect.bottom);
                intersectRect.top = Math.max(webViewParentRect.top, webViewRect.top);

                // Share of the web view inside its ancestor's rectangle. Example: web view 0,900
                // to 1080,1200 and ancestor 0,0 to 1080,1050 intersect in 1080x150 out of
                // 1080x300, so 50%.
                percentageVisibleOfElement = ((float) (intersectRect.width() * intersectRect.height()) / (float) (webViewRect.width() * webViewRect.height())) * 100;

                if (coreIsAttachedToWindow) {
                    parentIntersectRect.left = Math.max(parentRect.left, coreRect.left);
                    parentIntersectRect.right = Math.min(parentRect.right, coreRect.right);
                    parentIntersectRect.bottom = Math.min(parentRect.bottom, coreRect.bottom);
                    parentIntersectRect.top = Math.max(parentRect.top, coreRect.top);

                    // Computed the same way for the core against its own ancestor, and only when
                    // the core is attached. Otherwise it stays 0.
                    percentageVisibleOfParentElement = ((float) (parentIntersectRect.width() * parentIntersectRect.height()) / (float) (coreRect.width() * coreRect.height())) * 100;
                }
            }

            // Every position and size in the result is converted from pixels to dp. When the ad is
            // not visible the intersect rectangles stay empty, so the visible width and height
            // come out as 0.
            final float density = getHelper().getDensity();
            final Position adPosition = new Position(
                    (int) ((webViewRect.left - webViewParentRect.left) / density),
                    (int) ((webViewRect.top - webViewParentRect.top) / density),
                    (int) ((intersectRect.right - intersectRect.left) / density),
                    (int) ((intersectRect.bottom - intersectRect.top) / density),
                    (int) (getActiveWebView().getWidth() / density),
                    (int) (getActiveWebView().getHeight() / density)
            );

            final Position parentPosition = new Position(
                    (int) ((coreRect.left - parentRect.left) / density),
                    (int) ((coreRect.top - parentRect.top) / density),
                    (int) ((parentIntersectRect.right - parentIntersectRect.left) / density),
                    (int) ((parentIntersectRect.bottom - parentIntersectRect.top) / density),
                    (int) (this.getWidth() / density),
                    (int) (this.getHeight() / density)
            );

            getActivePlugin().onVisibilityChanged(
                    new VisibilityResult(
                            visible, isInsideScrollableView(), percentageVisibleOfElement, percentageVisibleOfParentElement, adPosition, parentPosition, (int) (webViewParentRect.width() / density), (int) (webViewParentRect.height() / density),
                            coreIsAttachedToWindow, webViewIsAttachedToWindow
                    )
            );
        } catch (Exception exception) {
            Log.e("Could not start visibility checking. " + exception.getMessage());
        }
    }

    // shutdownNow() interrupts a running check. The future is cancelled as well, and a null
    // executor means nothing is running.
    protected void stopVisibilityChecking() {
        try {
            if (visibilityExecutor != null) {
                visibilityExecutor.shutdownNow();
                visibilityExecutor = null;

                if (visibilityFuture != null && !visibilityFuture.isCancelled()) {
                    visibilityFuture.cancel(true);
                }
            }
        } catch (Exception ex) {
            Log.e("Could not shutdown visibility checking thread pool. " + ex);
        }
    }

    // Always restarts, so calling it twice never leaves two schedules running.
    protected void startVisibilityChecking() {
        try {
            if (visibilityExecutor != null) {
                stopVisibilityChecking();
            }

            visibilityExecutor = new ScheduledThreadPoolExecutor(5);
            // The first check runs 1200 ms after the start, whatever the interval. Each later one
            // starts visibilityCheckInterval ms after the previous one finished, so runs never
            // overlap.
            visibilityFuture = visibilityExecutor.scheduleWithFixedDelay(this::checkVisibility, 1200L, visibilityCheckInterval, TimeUnit.MILLISECONDS);
        } catch (Exception ex) {
            Log.e("Could not schedule visibility checking thread pool. " + ex);
        }
    }

    // Attaches a scroll listener when the active web view sits inside a scrollable ancestor. With
    // none, parallax is only marked requested. The finally block sets that mark in every case, so
    // onAttachedToWindow() can try again after the next layout.
    protected void startParallax() {
        try {
            if (parallaxStarted)
                return;

            Log.i("Parallax is starting...");
            stopParallax();

            // stopParallax() just reset insideScrollableView, so the check that follows reflects
            // this search only.
            if ((parallaxView = findScrollableParent(getActiveWebView())) != null) {
                if (isInsideScrollableView()) {
                    handleParallax();
                    getViewTreeObserver().addOnScrollChangedListener(this);
                    Log.i("Parallax is started.");
                    parallaxStarted = true;
                }
            }

        } catch (Exception ex) {
            Log.e("Could not start the Parallax banner. " + ex);
        } finally {
            parallaxRequested = true;
        }
    }

    // Removing a listener that was never added is harmless, so this is also used as a reset before
    // starting. parallaxRequested is left unchanged.
    protected void stopParallax() {
        Log.i("Stopping Parallax listener...");

        try {
            getViewTreeObserver().removeOnScrollChangedListener(this);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            parallaxView = null;
            setInsideScrollableView(false);
            parallaxStarted = false;
        }
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
        if (params != null) {
            try {
                if (getAdWebView().getLayoutParams() == null) {
                    getAdWebView().setLayoutParams(new ViewGroup.LayoutParams(params.width, params.height));
                } else {
                    getAdWebView().getLayoutParams().height = params.height;
                    getAdWebView().getLayoutParams().width = params.width;
                }
                getAdWebView().requestLayout();
            } catch (Exception ex) {
                Log.w("Core.setLayoutParams(): " + ex.getMessage());
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void setLayoutTransition(LayoutTransition transition) {
        super.setLayoutTransition(null);
    }
    //endregion

    //region Methods called from Interface(s)
    protected void close(final CloseCallback closeCallback) {
        try {
            Message msg;
            switch (getState()) {
                case EXPANDED:
                    msg = coreHandler.obtainMessage(1001, (Runnable) () -> {
                        if (closeCallback != null)
                            closeCallback.onSuccess();
                    });
                    coreHandler.sendMessage(msg);
                    break;
                case RESIZED:
                    msg = coreHandler.obtainMessage(1000, (Runnable) () -> {
                        if (closeCallback != null)
                            closeCallback.onSuccess();
                    });
                    coreHandler.sendMessage(msg);
                    break;
                case ERROR:
                case LOADING:
                case DEFAULT:
                case WINDOW:
                case PROCESSING:
                    // Window mode is closed while the state is still WINDOW or PROCESSING.
                    // closeWindowMode() does nothing useful once the state is HIDDEN.
                    if (getState().equals(Enum.States.WINDOW) || getState().equals(Enum.States.PROCESSING)) {
                        closeWindowMode(false);
                    }

                    // HIDDEN is set before destroy(), which refuses every other state.
                    setState(Enum.States.HIDDEN);
                    informPluginStateChanged(Enum.States.HIDDEN);
                    if (interstitial) {
                        msg = coreHandler.obtainMessage(1004, (Runnable) () -> {
                            if (closeCallback != null)
                                closeCallback.onSuccess();
                        });
                        coreHandler.sendMessage(msg);
                    } else {
                        destroy();
                    }
                    break;
                // A second close() on a HIDDEN instance ends here and calls onFailure(). dispose()
                // checks for HIDDEN first, so it never reaches this branch.
                default:
                    Log.i("Close(): could not close the instance with the following state: " + getState().name());
                    if (closeCallback != null) {
                        closeCallback.onFailure();
                    }
                    break;
            }
        } catch (Exception exception) {
            Log.e("Could not close the current instance. " + exception.getMessage());
            if (closeCallback != null) {
                closeCallback.onFailure();
            }
        }
    }

    // Tears down only from HIDDEN. For any other state it logs and returns without calling
    // onClosed(). The view removal itself is posted to the UI thread, so it completes after this
    // method returns.
    protected void destroy() {
        if (getState() != null) {
            if (getState().equals(Enum.States.HIDDEN)) {
                stopAllObservers();
                destroyViews();
            } else {
                Log.i("Could not destroy the current instance, because current state is not equals to 'HIDDEN'");
                return;
            }
        } else {
            Log.e("destroy(): (re)moving views failed. getState()=null");
        }

        onClosed();
        // Asks the runtime for a collection once the views are released. The runtime is free to
        // ignore it.
        System.gc();
    }

    // A HIDDEN or null state ends here. Otherwise it asks close() for a teardown, and each success
    // callback calls dispose() again until it finds HIDDEN. On the non-interstitial path close()
    // calls destroy() directly and invokes no callback.
    public void dispose() {
        try {
            if (getState() == null || getState().equals(Enum.States.HIDDEN)) {
            } else {
                close(new CloseCallback() {
                    @Override
                    public void onSuccess() {
                        dispose();
                    }

                    @Override
                    public void onFailure() {
                        Log.i("Could not dispose the current instance. current state: " + getState());
                    }
                });
            }
        } catch (Exception ex) {
            Log.e("dispose(): " + ex.getMessage());
        }
    }
    //endregion

    //region Listener Overrides
    @Override
    public void onLicenseReceived(final AdServerConfig adServerConfig, AdBridge plugin) {
        if (Enum.States.HIDDEN.equals(state)) {
            Log.w("This ADvantage instance has been disposed!");
            return;
        }

        if (checkLicense(adServerConfig)) {
            setLicense(adServerConfig);
            onAuthenticationSuccessful2(plugin);
        } else {
            onAuthenticationFailed();
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        Log.l("onConfigurationChanged(): " + newConfig.orientation);
        informPluginOrientationChanged(newConfig);
    }

    // An interstitial is closed on any error, which sends its close message. A fallback adaptor,
    // when set, then replaces this view in its parent.
    protected void onError(String errorMessage, Enum.ErrorCategory errorCategory) {
        Log.e("Core.onError() - error: " + errorCategory + " msg: " + errorMessage);

        if (interstitial)
            close(null);

        if (fallbackAdaptor != null) {
            startFallbackAdaptor();
        }
    }

    protected void startFallbackAdaptor() {
        Log.i("com.core.fallback startFallbackAdaptor");

        // The fallback view takes the same index in the parent so it keeps the ad's place in the
        // layout. Nothing happens when this view has no parent.
        // Errors can arrive on the license or download thread; the swap runs on the UI thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(this::startFallbackAdaptor);
            return;
        }
        final ViewGroup parent = (ViewGroup) this.getParent();

        if (parent != null) {
            //find this view and replace it with the fallbackAdaptor
            int index = parent.indexOfChild(this);
            parent.removeView(this);
            parent.addView(fallbackAdaptor, index);
            // The fallback starts its own request only after it is in the layout.
            fallbackAdaptor.requestAd();
        }
    }

    protected void onClosed() {
        Log.i("ADvantage is closed");
    }

    protected void onLoaded(Enum.LoadingStatus loadingStatus) {
        Log.i("ADvantage is loaded. state is: " + loadingStatus);
        Log.i("ADvantage is loaded. positions is: " + getPositionName());
        Log.i("ADvantage is loaded. siteid is: " + getSiteId());
    }

    protected void onExpanded() {
        Log.i("ADvantage is expanded");
    }

    protected void onResized() {
        Log.i("ADvantage is resized");
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        Log.l("Core.onSizeChanged(): width= " + w + ", height= " + h);
    }

    @Override
    public void onAdvertisingInfoFetched(@Nullable AdvertisingIdClient.Info info) {
        if (Enum.States.HIDDEN.equals(state)) {
            Log.w("This ADvantage instance has been disposed!");
            return;
        }
        setGoogleAdvertisingInfo(info);
    }

    @Override
    public void onAdvertisingInfoFetched(@Nullable com.huawei.hms.ads.identifier.AdvertisingIdClient.Info info) {
        if (Enum.States.HIDDEN.equals(state)) {
            Log.w("This ADvantage instance has been disposed!");
            return;
        }
        setHuaweiAdvertisingInfo(info);
    }

    @Override
    public void onScrollChanged() {
        handleParallax();
    }

    // Only DEFAULT can enter window mode. A request made during PROCESSING is queued as WINDOW and
    // applied when processing finishes. The fragment replaces android.R.id.content under the tag
    // "minimizedFragment", which closeWindowMode() looks up again.
    void enterWindowMode(final WindowMode windowMode) {
        try {
            switch (getState()) {
                case DEFAULT:
                    setState(Enum.States.PROCESSING);
                    setContentDescription("advantage");
                    // Window mode needs an AppCompatActivity. Without one, compatActivity is null
                    // and the exception is logged.
                    final FragmentManager fm = compatActivity.getSupportFragmentManager();
                    final CornerAdDialogFragment fragment = CornerAdDialogFragment.newInstance(windowMode, debugEnabled);
                    fragment.setHost(AdvantageCore.this);

                    final FragmentTransaction fragmentTransaction = fm.beginTransaction();
                    fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    fragmentTransaction.replace(android.R.id.content, fragment, "minimizedFragment");
                    fragmentTransaction.commit();
                    break;
                case WINDOW:
                    Log.w("enterWindowMode(): We are already in window mode!");
                    break;
                case PROCESSING:
                    // Nothing else happens here. Acting on the queued state is left to whatever
                    // ends PROCESSING.
                    queuedState = Enum.States.WINDOW;//set the new queued state to 'Window' to switch immediately to this state after finish processing
                    break;
                default:
                    Log.w("enterWindowMode(): Could not switch to 'Window Mode' in non-default state");
                    break;
            }
        } catch (Exception ex) {
            Log.e("enterWindowMode(): " + ex.getMessage());
        }
    }

    // Only WINDOW starts a dismissal, moving to PROCESSING and finding the fragment by the tag
    // enterWindowMode() used. justDismiss is passed on to the fragment unchanged. A request during
    // PROCESSING is queued as DEFAULT. Any other state is refused.
    void closeWindowMode(final boolean justDismiss) {
        try {
            if (getActivity() == null)
                return;

            switch (getState()) {
                case WINDOW:
                    break;
                case PROCESSING:
                    queuedState = Enum.States.DEFAULT;//set the new queued state to 'Default' to switch immediately to this state after finish processing
                    return;
                default:
                    Log.w("closeWindowMode(): Could not close the window in the current state!");
                    return;
            }

            // PROCESSING is set before the UI-thread work is posted, so a second call arriving
            // meanwhile is queued instead of starting another dismissal.
            setState(Enum.States.PROCESSING);
            getActivity().runOnUiThread(() -> {
                try {
                    final Fragment fragment = compatActivity.getSupportFragmentManager().findFragmentByTag("minimizedFragment");
                    if (fragment instanceof CornerAdDialogFragment) {
                        final CornerAdDialogFragment minimizedFragment = (CornerAdDialogFragment) fragment;
                        minimizedFragment.dismissWindow(justDismiss);
                    }
                } catch (Exception ex) {
                    Log.e("closeWindowMode(): " + ex.getMessage());
                }
            });
        } catch (Exception ex) {
            Log.e("closeWindowMode(): " + ex.getMessage());
        }
    }

    @Override
    protected void onAttachedToWindow() {
        try {
            Log.i("Core is attached to window (Parallax called: " + parallaxRequested + "). core layout is changing...");
            if (parallaxRequested && !parallaxStarted) {
                addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        Log.i("Core is attached to window. core layout is changed.");
                        startParallax();
                        // The listener removes itself so the restart happens once per attach.
                        removeOnLayoutChangeListener(this);
                    }
                });
            }
        } catch (Exception ex) {
            Log.w("Could not start the parallax observers when view is attached from the window");
        }
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        try {
            Log.i("Core is detached from window.");
            checkVisibility();
            if (parallaxRequested && parallaxStarted) {
                stopParallax();
                parallaxRequested = true;
            }
        } catch (Exception ex) {
            Log.w("Could not stop the parallax observers when view is detached from the window");
        } finally {
            super.onDetachedFromWindow();
        }
    }
    //endregion

    protected interface CloseCallback {
        void onSuccess();

        void onFailure();
    }
}
