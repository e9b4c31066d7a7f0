/*
 * Public ad view API built on AdvantageCore. The constructors pass either layout attributes, or an
 * activity with a license key, site id and positions, up to the core. Most setters write protected
 * core fields directly or delegate to core methods. The host activity reports lifecycle changes
 * through setActivityState, which pauses or resumes the ad web view, visibility checking, the
 * receiver and the volume observer, and disposes the ad when the activity is finishing. The core
 * callbacks onError, onClosed, onLoaded, onExpanded and onResized are overridden to notify the
 * optional EventHandler first, swallowing its exceptions, and then always run the core's own
 * handling.
 */
package com.galvovik.advantage;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.galvovik.advantage.dataprotectionrights.DataProtectionRight;
import com.galvovik.advantage.models.Size;
import com.galvovik.advantage.util.Enum;
import com.galvovik.advantage.util.Log;

import java.util.List;

public class Advantage extends AdvantageCore {

    //-----------------------------------------------------------------------------------
    //------|     P U B L I C   E N U M E R A T I O N S                    |------
    //-----------------------------------------------------------------------------------

    public enum ActivityState {
        /**
         * Only values setActivityState acts on: PAUSE suspends the web view and its observers,
         * RESUME restarts them.
         */
        PAUSE,
        RESUME
    }

    //---------------------------------------------------------------------------------------------
    //-------|     P U B L I C  M E T H O D S                                 |-------
    //---------------------------------------------------------------------------------------------

    /**
     * Constructs a new ad instance from a layout.
     *
     * @param context The context
     * @param attrs The layout attributes
     */
    public Advantage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Constructs a new ad instance.
     *
     * @param context The activity
     * @param licenseKey The license key
     * @param siteId the site id associated with license key
     * @param adPosition The ad position(s)
     */
    public Advantage(Activity context, String licenseKey, String siteId, String adPosition) {
        super(context, licenseKey, siteId, adPosition);
    }

    /**
     * Returns the version.
     *
     * @return Version name
     */
    public static String getVersion() {
        // Calls the helper with null, so no instance state takes part in the returned version
        // string.
        return AdvantageHelper.formatVersion(null);
    }

    /**
     * Loads custom data in the web view.
     *
     * @param data A String of data in a given MIME type.
     * @param mimeType The MIME type of the data, e.g. "text/html".
     * @param encoding The encoding of the data.
     */
    public void loadData(String data, String mimeType, String encoding) {
        try {
            // The web view may not exist yet, in which case the call is skipped. Any WebView
            // exception is logged as a warning instead of reaching the caller.
            if (getAdWebView() != null) {
                getAdWebView().loadData(data, mimeType, encoding);
            }
        } catch (Exception e) {
            Log.w("loadData(): Exception=" + e.getMessage());
        }
    }

    /**
     * Sets the current state of the given activity.
     * It should be invoked whenever the state of the given activity is changed to either
     * resume or pause.
     *
     * @param state {@link ActivityState}
     */
    public void setActivityState(ActivityState state) {
        Log.l("Activity state changed to: " + state);
        // Ads with no state yet, or in the HIDDEN state, ignore lifecycle changes entirely: the
        // plugin is not notified and no receivers or observers are touched.
        if (getState() == null || getState().equals(Enum.States.HIDDEN)) return;

        // The active plugin hears about the change before the web view itself is paused or
        // resumed.
        if (getActivePlugin() != null) {
            getActivePlugin().onActivityStateChanged(state);
        }

        try {
            WebView adWebView = getAdWebView();
            // Stays VISIBLE for RESUME. PAUSE lowers it to INVISIBLE only when a web view exists,
            // so a PAUSE without a web view still reports VISIBLE below.
            int visibility = View.VISIBLE;
            switch (state) {
                case RESUME:
                    if (adWebView != null) {
                        adWebView.onResume();
                        startVisibilityChecking();
                    }

                    // The receiver and volume observer are registered even when there is no web
                    // view, and PAUSE unregisters them the same way.
                    registerReceiver();
                    registerVolumeObserver();
                    break;
                case PAUSE:
                    if (adWebView != null) {
                        visibility = View.INVISIBLE;
                        adWebView.onPause();
                        stopVisibilityChecking();
                    }
                    unregisterReceiver();
                    unregisterVolumeObserver();
                    break;
            }

            // A finishing activity disposes the ad and returns early, so handleVisibilityChanged
            // is not called on that path.
            if (getActivity() != null && getActivity().isFinishing()) {
                dispose();
                return;
            }
            handleVisibilityChanged(visibility);
        } catch (Exception e) {
            Log.e("setActivityState(): " + e.getMessage());
        }
    }

    /**
     * Registers a given protocol(s)
     *
     * @param protocols The protocol scheme(s). For example: pubnative, tapjoy, etc.
     * @param listener The {@link OnCustomUrlListener} listener to handle the events.
     * @return true if the protocol(s) could be registered.
     * */
    public boolean registerCustomProtocol(List<String> protocols, OnCustomUrlListener listener) {
        try {
            // A null or empty list is rejected without changing the stored protocols or listener.
            // A null listener, by contrast, is stored as given.
            if (protocols == null || protocols.isEmpty()) {
                Log.i("Could not register the custom protocol. The protocol list cannot be empty!");
                return false;
            }

            setCustomProtocols(protocols);
            setOnCustomUrlListener(listener);
            return true;
        } catch (Exception e) {
            Log.e("Could not register the given custom protocol(s). " + e.getMessage());
            return false;
        }
    }

    /**
     * clears the persistent cookies.
     * */
    public void removeAllCookies() {
       try {
           CookieManager cookieManager = CookieManager.getInstance();
           // Null means no callback is wanted for the asynchronous removal. CookieManager is
           // shared by the whole app, so this clears every WebView's cookies, not only this ad's.
           cookieManager.removeAllCookies(null);
       } catch (Exception e) {
           Log.e("removeAllCookies(): " + e.getMessage());
       }
    }

    public void setDataProtectionRights(DataProtectionRight dataProtectionRights) {
        super.setDataProtectionRight(dataProtectionRights);
    }

    /**
     * Optional receiver of ad events. While it is null, the overridden callbacks below only run
     * the core handling.
     */
    private EventHandler eventHandler;

    @Override
    protected void onError(String error, Enum.ErrorCategory errorCategory) {
        try {
            // Handler exceptions are printed and swallowed, so the core's own error handling after
            // this block always runs.
            if (getEventHandler() != null) {
                getEventHandler().adError(Advantage.this, error, errorCategory);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onError(error, errorCategory);
    }

    @Override
    protected void onClosed() {
        try {
            if (getEventHandler() != null) {
                // Same pattern as onError: notify the handler first, then let the core finish
                // closing.
                getEventHandler().adClosed(Advantage.this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onClosed();
    }

    @Override
    protected void onLoaded(Enum.LoadingStatus loadingStatus) {
        try {
            if (getEventHandler() != null) {
                getEventHandler().adLoaded(Advantage.this, loadingStatus);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onLoaded(loadingStatus);
    }

    @Override
    protected void onExpanded() {
        try {
            if (getEventHandler() != null) {
                getEventHandler().adExpanded(Advantage.this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onExpanded();
    }

    @Override
    protected void onResized() {
        try {
            if (getEventHandler() != null) {
                getEventHandler().adResized(Advantage.this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onResized();
    }

    /**
     * Enables/Disables the debugging process.
     *
     * @param enabled The debug status
     * */
    public void setDebugEnabled(boolean enabled) {
        // Delegates to the core's setDebugEnable, which the JavaScript bridge also reaches after a
        // license check.
        super.setDebugEnable(enabled);
    }

    public void setAspectRatio(boolean followAspectRatio) {
        // Writes the core's followAspectRatio field directly. Nothing is re-laid out here.
        super.followAspectRatio = followAspectRatio;
    }

    /**
     * Sets the {@link android.webkit.WebView} background color.
     *
     * @param color The new background color.
     */
    public void setAdWebViewBackgroundColor(final int color) {
        try {
            if (getAdWebView() != null) {
                getAdWebView().setBackgroundColor(color);
            }
        } catch (Exception e) {
            Log.w("setAdWebViewBackgroundColor(): Exception=" + e.getMessage());
        }
    }

    public void setMaxDimension(Size dimension) {
        // Stored as given in the core's maxPublisherSize field. A null Size is not checked.
        super.maxPublisherSize = dimension;
    }

    public boolean getSSLEnabled() {
        // Reads the core field licenseForced. The setter below writes it without any other side
        // effect.
        return licenseForced;
    }

    public void setSSLEnabled(boolean b) {
        licenseForced = b;
    }


    /**
     * Interfaces nested here so apps can implement them against the public Advantage type.
     */
    public interface OnSocialAdListener {
        void onSocialAdReceived(String license);
    }

    public interface OnCustomUrlListener {
        void onCustomUrlChanged(String url);
    }

    protected EventHandler getEventHandler() {
        return this.eventHandler;
    }

    public void setEventHandler(EventHandler handler) {
        this.eventHandler = handler;
    }

    public void removeEventHandler() {
        setEventHandler(null);
    }

    public boolean isSensitiveTargetingParamEnabled() {
        // Backed by the core field useAdvertisingId. The setter below only assigns it.
        return useAdvertisingId;
    }

    /**
     * Enable you to specify whether to use publisher's advertising id.
     *
     * @param enabled true if you want to activate advertising id if it is
     *                     defined by the publisher, otherwise set it to false.
     * */
    public void setSensitiveTargetingParamEnabled(boolean enabled) {
        useAdvertisingId = enabled;
    }

    public void setFallbackAdaptor(AdvantageFallbackAdaptor fallbackAdaptor) {
        // Replaces the core's fallbackAdaptor field. The base AdvantageFallbackAdaptor only logs
        // when asked for an ad.
        super.fallbackAdaptor = fallbackAdaptor;
    }
}
