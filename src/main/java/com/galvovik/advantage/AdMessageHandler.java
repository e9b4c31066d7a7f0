/*
 * Runs the ad's view changes on the main thread in response to numbered messages: expanding,
 * resizing, collapsing, showing and dismissing an interstitial, and opening a browser, a video
 * player or an alert dialog. Each layout change moves the core's web view and close area out of
 * the core into a tagged RelativeLayout. That container is shown in a full-screen translucent
 * Dialog stored on the core, and the matching collapse moves the views back and restores layout
 * params saved before the move. While a dialog is showing, closing takes two passes: the first
 * pass cancels the dialog, and its cancel listener re-enters the same method, which rebuilds the
 * layout now that the dialog is gone. The afterCollapse hook runs at the end of that second pass,
 * so a chained expand or resize, or the sender's close callback, starts only after teardown has
 * finished.
 */
package com.galvovik.advantage;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.galvovik.advantage.models.ExpandProperties;
import com.galvovik.advantage.models.ResizeProperties;
import com.galvovik.advantage.models.Size;
import com.galvovik.advantage.util.Enum.AdTypes;
import com.galvovik.advantage.util.Enum.PlacementTypes;
import com.galvovik.advantage.util.Enum.ResizeCustomClosePosition;
import com.galvovik.advantage.util.Enum.SizeMeasures;
import com.galvovik.advantage.util.Enum.States;
import com.galvovik.advantage.util.Log;

/**
 * Handler that turns message codes 1000 to 1008 into changes to the core's views. Every handled
 * message works on the core's views and the Dialog it holds.
 */
@SuppressLint("addJavascriptInterface")
class AdMessageHandler extends Handler {
    /**
     * Runs once after a collapse, a resize-collapse or an interstitial dismiss completes. It
     * chains a new expand or resize, or close()'s callback, after the open dialog is torn down.
     */
    protected interface Callback {
        void onComplete();
    }

    /**
     * The core whose views, dialog, ad type, state and properties every method here reads and
     * changes. This handler keeps no views of its own besides the temporary containers it builds
     * for each dialog.
     */
    private AdvantageCore adContainer;

    /**
     * One-shot hook run at the end of collapseOnePart, collapseTwoPart, collapseResize and
     * dismissInterstitial. The wrappers built in handleMessage null it before running, so a
     * chained expand or resize starts with the slot empty and the hook cannot fire a second time.
     */
    private Callback afterCollapse;

    /**
     * Layout params the web view and close area had inside the core before a one-part expand.
     * expandOnePart saves them and collapseOnePart puts them back.
     */
    private ViewGroup.LayoutParams webViewLayoutParams;
    private ViewGroup.LayoutParams closeAreaLayoutParams;

    /**
     * Captured only while null and never cleared here, so they hold the params from before the
     * first resize. After resizing to 320x250 and then to 320x400, collapseResize still restores
     * the params from before the 320x250 step.
     */
    private ViewGroup.LayoutParams resizeWebViewParams;
    private ViewGroup.LayoutParams resizeCloseAreaParams;

    AdMessageHandler(AdvantageCore adContainer) {
        // Bound to the main looper, so each message is handled on the UI thread whichever thread
        // posted it.
        super(Looper.getMainLooper());
        this.adContainer = adContainer;
    }

    /**
     * Opens open_url with an ACTION_VIEW intent. A missing key makes Uri.parse fail on null; that
     * failure, like having no activity for the intent, is caught and only logged.
     */
    private void openNativeBrowser(Bundle bundle) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(bundle.getString("open_url")));
            // FLAG_ACTIVITY_NEW_TASK lets the start succeed from the core's context even when that
            // context is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            adContainer.getContext().startActivity(intent);
        } catch(Exception e) {
            Log.w("Could not open the native browser!");
        }
    }

    /**
     * Builds an alert from dialog_type, dialog_title and dialog_text, defaulting to type neutral,
     * title Information and empty text. The optional AdCallback hears which button was pressed
     * before the dialog is cancelled: Ok calls onCloseClicked, Yes calls onCloseAreaShown and No
     * calls onCloseAreaHidden.
     */
    @SuppressLint("NewApi")
    private void showDialog(Bundle data) {
        Log.l("doShowDialog()");

        String dialogType = data.getString("dialog_type", "neutral");
        String title = data.getString("dialog_title", "Information");
        String text = data.getString("dialog_text", "");
        final AdCallback dialogCallback = (AdCallback)data.getSerializable("dialog_callback");

        AlertDialog.Builder builder = new AlertDialog.Builder(adContainer.getContext())
                .setTitle(title)
                .setMessage(text)
                .setCancelable(false);

        // Only neutral and posneg add buttons, and the type is matched exactly, case included.
        if(dialogType.equals("neutral")) {
            builder.setPositiveButton("Ok", (dialog, which) -> {
                try {
                    if(dialogCallback != null)
                        dialogCallback.onCloseClicked();

                    dialog.cancel();
                } catch(Exception e) {
                    Log.e("doShowDialog(): neutral button click could not cancel dialog. " + e.getMessage());
                }
            });
        } else if(dialogType.equals("posneg")) {
            builder.setPositiveButton("Yes", (dialog, which) -> {
                try {
                    if(dialogCallback != null)
                        dialogCallback.onCloseAreaShown();

                    dialog.cancel();
                } catch(Exception e) {
                    Log.e("doShowDialog(): positive button click could not cancel dialog. " + e.getMessage());
                }
            }).setNegativeButton("No", (dialog, which) -> {
                try {
                    if(dialogCallback != null)
                        dialogCallback.onCloseAreaHidden();

                    dialog.cancel();
                } catch (Exception e) {
                    Log.e("doShowDialog(): negative button click could not cancel dialog. " + e.getMessage());
                }
            });
        }
        AlertDialog alertDialog = builder.create();

        // A show() failure, for instance when the Activity behind the context is finishing, is
        // logged and the message is dropped.
        try {
            alertDialog.show();
        } catch(Exception e) {
            Log.e("doShowDialog(): could not show dialog. Exception=" + e.getMessage());
        }
    }

    /**
     * Picks the expand kind from expand_url. Without a URL, the existing web view is moved into a
     * dialog (one-part, inline placement); with one, a second web view loads that URL in the
     * dialog (two-part, interstitial placement). The ad type set here decides which rollback
     * collapse() runs later.
     */
    private void expand(Bundle data) {
        String url = data.getString("expand_url");

        if (url == null) {
            Log.l("doExpand(): no url set.");
            adContainer.setAdType(AdTypes.ONE_PART);
            adContainer.setPlacementType(PlacementTypes.INLINE);
            expandOnePart(data);
        } else {
            Log.l("doExpand(): url set. url=" + url);
            adContainer.setAdType(AdTypes.TWO_PART);
            adContainer.setPlacementType(PlacementTypes.INTERSTITIAL);
            adContainer.getAdWebView().setVisibility(View.INVISIBLE);
            adContainer.getAdWebView().setVisibility(View.VISIBLE);
            expandTwoPart(data);
        }
    }

    @SuppressLint("NewApi")
    private void expandOnePart(Bundle data) {
        Log.l("doExpandOnePart()");

        // Width and height default to the screen size in pixels, and an explicit 0 is replaced as
        // well. On a 1080x1920 screen, a bundle with expand_width 0 and no expand_height gives a
        // 1080x1920 web view.
        int expandWidth = data.getInt("expand_width", adContainer.getHelper().getScreenSize(SizeMeasures.PX).width);
        int expandHeight = data.getInt("expand_height", adContainer.getHelper().getScreenSize(SizeMeasures.PX).height);
        if(expandWidth == 0) {
            expandWidth = adContainer.getHelper().getScreenSize(SizeMeasures.PX).width;
        }
        if(expandHeight == 0) {
            expandHeight = adContainer.getHelper().getScreenSize(SizeMeasures.PX).height;
        }

        // The shared id and the tag ad-expand-container let collapseOnePart and collapseTwoPart
        // find this container again in the dialog's decor view.
        RelativeLayout expandContainer = new RelativeLayout(adContainer.getContext());
        expandContainer.setId(Constants.id);
        expandContainer.setTag("ad-expand-container");

        // Saved before the setLayoutParams calls below replace them, so collapseOnePart can give
        // the views their inline params back.
        webViewLayoutParams = adContainer.getAdWebView().getLayoutParams();
        closeAreaLayoutParams = adContainer.getCloseArea().getLayoutParams();

        RelativeLayout.LayoutParams webViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        webViewParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        webViewParams.width = expandWidth;
        webViewParams.height = expandHeight;
        adContainer.getAdWebView().setLayoutParams(webViewParams);

        Log.l("webViewParams.width=" + webViewParams.width);
        Log.l("webViewParams.height=" + webViewParams.height);

        RelativeLayout.LayoutParams closeAreaParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        closeAreaParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        closeAreaParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        adContainer.getCloseArea().setLayoutParams(closeAreaParams);
        adContainer.getCloseArea().applyExpandedStyle();

        // Each view leaves the core before joining the container, since a View can have only one
        // parent. A failure is logged and the dialog is still shown.
        try {
            adContainer.removeView(adContainer.getAdWebView());
            expandContainer.addView(adContainer.getAdWebView());
            adContainer.removeView(adContainer.getCloseArea());
            expandContainer.addView(adContainer.getCloseArea());
        } catch(Exception e) {
            Log.e("doExpandOnePart(): (re)moving views failed. Exception=" + e.getMessage());
        }

        expandContainer.setBackgroundColor(ColorUtils.getDialogColor(adContainer.getDebugEnabled(), States.EXPANDED));

        // Replaces the core's previous dialog. handleMessage has already cancelled any dialog that
        // was still showing before it calls expand.
        adContainer.setDialog(new Dialog(adContainer.getContext(), android.R.style.Theme_Translucent_NoTitleBar_Fullscreen));
        adContainer.getDialog().setContentView(expandContainer);

        Window window = adContainer.getDialog().getWindow();
        if(window != null) {
            window.getAttributes().windowAnimations = android.R.style.Animation_Translucent;
        }

        try {
            adContainer.getDialog().show();
        } catch(Exception ex) {
            Log.e("doExpandOnePart(): could not show dialog. Exception=" + ex.getMessage());
        }

        // Set after show(). Cancelling the dialog, by back press or by collapse(), calls
        // collapse() again, and that second call moves the views back because the dialog is no
        // longer showing.
        adContainer.getDialog().setOnCancelListener(dialog -> collapse());

        // The plugin is told the new state and then the pixel size the web view was given.
        adContainer.setState(States.EXPANDED);
        adContainer.informPluginStateChanged(States.EXPANDED);
        adContainer.informPluginSizeChanged(new Size(webViewParams.width, webViewParams.height));
        adContainer.onExpanded();
    }

    @SuppressLint("JavascriptInterface")
    private void expandTwoPart(Bundle data) {
        Log.l("doExpandTwoPart()");
        // Unlike expandOnePart, a value of 0 or below is not replaced by the screen size here.
        // That side keeps MATCH_PARENT.
        int expandWidth = data.getInt("expand_width", adContainer.getHelper().getScreenSize(SizeMeasures.PX).width);
        int expandHeight = data.getInt("expand_height", adContainer.getHelper().getScreenSize(SizeMeasures.PX).height);

        RelativeLayout expandContainer = new RelativeLayout(adContainer.getContext());
        expandContainer.setId(Constants.id);
        expandContainer.setTag("ad-expand-container");

        // A fresh web view for the expand URL. The core's own web view stays in the core and this
        // path does not move it.
        adContainer.setTwoPartAdWebView(new AdWebView(adContainer.getContext(), adContainer));
        RelativeLayout.LayoutParams webViewLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        webViewLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        if(expandWidth > 0) {
            webViewLayoutParams.width = expandWidth;
        }
        if(expandHeight > 0) {
            webViewLayoutParams.height = expandHeight;
        }
        adContainer.getTwoPartAdWebView().setLayoutParams(webViewLayoutParams);

        adContainer.getTwoPartAdWebView().setWebViewClient(new AdWebViewClient(adContainer));
        adContainer.getTwoPartAdWebView().setWebChromeClient(new AdWebChromeClient());
        adContainer.getTwoPartAdWebView().setHorizontalScrollBarEnabled(false);
        adContainer.getTwoPartAdWebView().setVerticalScrollBarEnabled(false);
        // When the active plugin has a holder object, it is exposed to the new page's JavaScript
        // under the plugin's type as its name.
        if(adContainer.getActivePlugin().getHolder() != null)
            adContainer.getTwoPartAdWebView().addJavascriptInterface(adContainer.getActivePlugin().getHolder(), adContainer.getActivePlugin().getType());

        adContainer.loadUrl(data.getString("expand_url"));

        // Only the close area is taken from the core; collapseTwoPart adds it back.
        try {
            adContainer.removeView(adContainer.getCloseArea());
        } catch(Exception e) {
            Log.e("doExpandTwoPart(): (re)moving views failed. Exception=" + e.getMessage());
        }

        RelativeLayout.LayoutParams closeAreaParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        closeAreaParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        closeAreaParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        adContainer.getCloseArea().setLayoutParams(closeAreaParams);
        adContainer.getCloseArea().applyExpandedStyle();

        try {
            expandContainer.addView(adContainer.getTwoPartAdWebView());
            expandContainer.addView(adContainer.getCloseArea());
        } catch(Exception e) {
            Log.e("doExpandOnePart(): adding views failed. Exception=" + e.getMessage());
        }

        expandContainer.setBackgroundColor(ColorUtils.getDialogColor(adContainer.getDebugEnabled(), States.EXPANDED));

        // expand_isModal defaults to true. A non-modal expand gets a wrap-content window anchored
        // top-left at the core's position within its window, and a touch outside cancels it. A
        // modal expand keeps the theme's full-screen window.
        boolean isModal = data.getBoolean("expand_isModal", true);
        if(!isModal) {
            int[] location = new int[2];
            adContainer.getLocationInWindow(location);

            WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams();

            windowParams.y = location[1];
            windowParams.x = location[0];
            windowParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
            windowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            windowParams.gravity = Gravity.TOP | Gravity.START;

            adContainer.setDialog(new Dialog(adContainer.getContext(), android.R.style.Theme_Translucent_NoTitleBar_Fullscreen));
            adContainer.getDialog().setCanceledOnTouchOutside(true);

            Window window = adContainer.getDialog().getWindow();
            if(window != null) {
                window.setAttributes(windowParams);
            }
        } else {
            adContainer.setDialog(new Dialog(adContainer.getContext(), android.R.style.Theme_Translucent_NoTitleBar_Fullscreen));
        }

        adContainer.getDialog().setContentView(expandContainer);

        if(adContainer.getDialog().getWindow() != null) {
            adContainer.getDialog().getWindow().getAttributes().windowAnimations = android.R.style.Animation_Translucent;
        }

        try {
            adContainer.getDialog().show();
        } catch(Exception e) {
            Log.e("doExpandTwoPart(): could not show dialog. Exception=" + e.getMessage());
        }

        // Same two-pass close as in expandOnePart. Unlike that path, no informPlugin calls are
        // made after showing.
        adContainer.getDialog().setOnCancelListener(dialog -> collapse());

        adContainer.setState(States.EXPANDED);
        adContainer.onExpanded();
    }

    /**
     * On the first pass, a showing dialog is cancelled and its cancel listener decides what
     * follows. For the expand dialogs that listener calls back in here; for a resize or
     * interstitial dialog it runs collapseResize or dismissInterstitial instead. Cancel failures
     * are logged and nothing else happens.
     */
    private void collapse() {
        if(adContainer.getDialog() != null && adContainer.getDialog().isShowing()) {
            try {
                adContainer.getDialog().cancel();
            } catch(Exception e) {
                Log.e("doCollapseExpand(): could not cancel dialog. Exception=" + e.getMessage());
            }
        } else if(adContainer.getAdType().equals(AdTypes.ONE_PART)) {
            collapseOnePart();
        } else if(adContainer.getAdType().equals(AdTypes.TWO_PART)) {
            collapseTwoPart();
        }
    }

    /**
     * Returns early, leaving state and properties unchanged, when the dialog has no window or the
     * tagged expand container cannot be found.
     */
    private void collapseOnePart() {
        Log.l("doCollapseOnePart()");

        Window window = adContainer.getDialog().getWindow();
        if(window == null) {
            return;
        }

        RelativeLayout expandContainer = window.getDecorView().findViewWithTag("ad-expand-container");
        if(expandContainer == null) {
            return;
        }

        try {
            // Taken out of the expand container first so they can be re-parented into the core.
            expandContainer.removeView(adContainer.getAdWebView());
            expandContainer.removeView(adContainer.getCloseArea());

            // The saved params object becomes the web view's params, so the height change on the
            // next line also writes into webViewLayoutParams. The size reported below then carries
            // that height: saved 320x50 with a webViewSize height of 100 reports 320x100.
            adContainer.getAdWebView().setLayoutParams(webViewLayoutParams);
            adContainer.getAdWebView().getLayoutParams().height = adContainer.getExpandProperties().webViewSize.height;
            adContainer.getCloseArea().setLayoutParams(closeAreaLayoutParams);


            adContainer.addView(adContainer.getAdWebView());
            adContainer.addView(adContainer.getCloseArea());

            adContainer.getCloseArea().applyDefaultStyle();
        } catch(Exception e) {
            Log.e("doCollapseOnePart(): (re)moving views failed. Exception=" + e.getMessage());
        }

        adContainer.setState(States.DEFAULT);
        adContainer.informPluginStateChanged(States.DEFAULT);
        adContainer.informPluginSizeChanged(new Size(webViewLayoutParams.width, webViewLayoutParams.height));

        // Resets the expand properties to defaults but keeps webViewSize, so a later collapse
        // restores the same height.
        ExpandProperties expandProperties = new ExpandProperties();
        expandProperties.webViewSize = adContainer.getExpandProperties().webViewSize;
        adContainer.setExpandProperties(expandProperties);

        // Runs last, after state and size are reported, so a chained expand finds the core back in
        // DEFAULT.
        if(afterCollapse != null)
            afterCollapse.onComplete();
    }

    /**
     * Removes the second web view and the close area from the dialog and returns the close area to
     * the core. It then reports the state and runs afterCollapse before destroying the second web
     * view. Returns early with nothing changed when the window or the tagged container is missing.
     */
    private void collapseTwoPart() {
        Log.l("doCollapseTwoPart()");

        Window window = adContainer.getDialog().getWindow();
        if(window == null) {
            return;
        }

        RelativeLayout expandContainer = window.getDecorView().findViewWithTag("ad-expand-container");
        if(expandContainer == null) {
            return;
        }

        try {
            // The plugin sees HIDDEN while the views are being removed, and then DEFAULT below.
            adContainer.setState(States.HIDDEN);
            adContainer.informPluginStateChanged(States.HIDDEN);

            expandContainer.removeAllViews();
            adContainer.addView(adContainer.getCloseArea());

            adContainer.getCloseArea().applyDefaultStyle();
        } catch(Exception e) {
            Log.e("doCollapseTwoPart(): (re)moving views failed. Exception=" + e.getMessage());
        }

        // Back to ONE_PART, so a later collapse with no dialog takes the one-part path. The expand
        // properties are reset entirely, webViewSize included, unlike in collapseOnePart.
        adContainer.setAdType(AdTypes.ONE_PART);
        adContainer.setState(States.DEFAULT);
        adContainer.informPluginStateChanged(States.DEFAULT);
        adContainer.informPluginSizeChanged(adContainer.getSize(SizeMeasures.DIP));
        adContainer.setExpandProperties(new ExpandProperties());

        // Read before the callback, because a chained expand sets a new two-part web view on the
        // core; this older one is still the one to destroy.
        AdWebView adWebView = adContainer.getTwoPartAdWebView();
        if(afterCollapse != null)
            afterCollapse.onComplete();

        try {
            if(adWebView != null) {
                if(adWebView.getParent() != null)
                    expandContainer.removeView(adWebView);
                adWebView.removeAllViews();
                // destroy() is posted to this handler, so it runs on a later turn of the main
                // loop, after this message and any chained callback have finished.
                post(adWebView::destroy);
            }
        } catch(Exception ex) {
            Log.e("doCollapseTwoPart(): " + ex.getMessage());
        }

        System.gc();
    }

    /**
     * Reads resize_width and resize_height, defaulting to the core's layout width and height, and
     * resize_offsetx and resize_offsety, defaulting to its left and top. resize_allowoffscreen
     * defaults to false. Any exception anywhere in the method is logged and the resize is dropped.
     */
    private void resize(Bundle data) {
        try {
            ViewGroup.LayoutParams layoutParams = adContainer.getLayoutParams();
            final int width = data.getInt("resize_width", layoutParams.width);
            final int height = data.getInt("resize_height", layoutParams.height);
            final int offsetX = data.getInt("resize_offsetx", adContainer.getLeft());
            final int offsetY = data.getInt("resize_offsety", adContainer.getTop());
            final ResizeCustomClosePosition customClosePosition = (ResizeCustomClosePosition)data.getSerializable("resize_customcloseposition");
            final boolean allowOffScreen = data.getBoolean("resize_allowoffscreen");

            // The first resize records the core's own layout size and the requested offsets as
            // default resize properties; later resizes leave them as set.
            if(adContainer.getDefaultResizeProperties() == null) {
                Log.l("Setting getDefaultResizeProperties ...");
                adContainer.setDefaultResizeProperties(new ResizeProperties(
                        layoutParams.width, layoutParams.height, offsetX, offsetY, customClosePosition, allowOffScreen, new Size()));
            }

            if(resizeWebViewParams == null) {
                resizeWebViewParams = adContainer.getAdWebView().getLayoutParams();
            }
            if(resizeCloseAreaParams == null) {
                resizeCloseAreaParams = adContainer.getCloseArea().getLayoutParams();
            }

            final RelativeLayout resizeContainer = new RelativeLayout(adContainer.getContext());
            resizeContainer.setId(Constants.id);
            resizeContainer.setTag("ad-resize-container");

            RelativeLayout.LayoutParams webViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            webViewParams.width = width;
            webViewParams.height = height;
            adContainer.getAdWebView().setLayoutParams(webViewParams);

            RelativeLayout.LayoutParams closeAreaParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            closeAreaParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            closeAreaParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
            adContainer.getCloseArea().setLayoutParams(closeAreaParams);
            adContainer.getCloseArea().applyExpandedStyle();

            // The close area starts fully transparent in the resized layout.
            adContainer.getCloseArea().setAlpha(0.0f);
            adContainer.getCloseArea().animate().alpha(0.0f).setDuration(0);

            try {
                adContainer.removeView(adContainer.getAdWebView());
                resizeContainer.addView(adContainer.getAdWebView());
                adContainer.removeView(adContainer.getCloseArea());
                resizeContainer.addView(adContainer.getCloseArea());

                // Placing the close area needs measured sizes, so it waits for the first global
                // layout after the views join the container. The listener removes itself so the
                // placement runs only once.
                ViewTreeObserver vto = resizeContainer.getViewTreeObserver();
                if(vto != null && vto.isAlive()) {
                    vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            resizeContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            adContainer.getHelper().setCustomClosePosition(adContainer.getAdWebView(), adContainer.getCloseArea(), customClosePosition);
                        }
                    });
                }
            } catch(Exception e) {
                Log.e("doResize(): (re)moving views failed. Exception=" + e.getMessage());
            }

            resizeContainer.setBackgroundColor(ColorUtils.getDialogColor(adContainer.getDebugEnabled(), States.RESIZED));

            // The dialog window takes the resized ad's size and sits at the offsets from the
            // top-left. For example, 300x250 at offsets (10, 40) gives a 300x250 window with its
            // top-left corner at x 10, y 40.
            WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams();

            windowParams.y = offsetY;
            windowParams.x = offsetX;
            windowParams.width = width;
            windowParams.height = height;
            windowParams.gravity = Gravity.TOP | Gravity.START;

            adContainer.setDialog(new Dialog(adContainer.getContext(), android.R.style.Theme_Translucent_NoTitleBar_Fullscreen));
            // A touch outside the resized window cancels the dialog, which runs collapseResize.
            adContainer.getDialog().setCanceledOnTouchOutside(true);
            adContainer.getDialog().setContentView(resizeContainer);

            final Window window = adContainer.getDialog().getWindow();
            if(window != null) {
                window.setAttributes(windowParams);
                window.getAttributes().windowAnimations = android.R.style.Animation_Translucent;
            }

            // Runs once the window is shown, when its real screen position can be compared with
            // the requested offsets.
            adContainer.getDialog().setOnShowListener(dialog -> {
                if(allowOffScreen) {
                    // If the window is null, the location stays (0, 0) and the offsets become the
                    // translations unchanged. Example: requested x is -50 and the window sits at
                    // 0, so translationX is -50.
                    int[] location = new int[2];
                    if(window != null)
                        window.getDecorView().getLocationOnScreen(location);

                    // shift the content so it lands at the requested offset even where the window was clamped
                    int translationX = offsetX - location[0];
                    int translationY = offsetY - location[1];

                    resizeContainer.setTranslationX(translationX);
                    resizeContainer.setTranslationY(translationY);
                }
            });

            try {
                adContainer.getDialog().show();
            } catch(Exception ex) {
                Log.e("doResize(): could not show dialog. Exception=" + ex.getMessage());
            }

            // Cancelling this dialog runs collapseResize rather than collapse, so the resize is
            // undone with its own saved params.
            adContainer.getDialog().setOnCancelListener(dialog -> collapseResize());

            adContainer.setState(States.RESIZED);
            adContainer.informPluginStateChanged(States.RESIZED);
            adContainer.informPluginSizeChanged(adContainer.getSize(SizeMeasures.DIP));
            adContainer.onResized();
        } catch(Exception e) {
            Log.e("doResize(): could not resize the banner. " + e.getMessage());
        }
    }

    /**
     * Uses the same two-pass scheme as collapse: while the dialog is showing it only cancels, and
     * the cancel listener from resize calls back in after the dismissal. Returns with nothing
     * changed when no dialog was ever set, or the window or tagged container is gone.
     */
    private void collapseResize() {
        if(adContainer.getDialog() == null)
            return;

        try {
            if(adContainer.getDialog().isShowing()) {
                adContainer.getDialog().cancel();
                return;
            }
            Window window = adContainer.getDialog().getWindow();
            if(window == null) {
                return;
            }
            RelativeLayout resizeContainer = window.getDecorView().findViewWithTag("ad-resize-container");
            if (resizeContainer == null) {
                return;
            }
            try {
                resizeContainer.removeView(adContainer.getAdWebView());
                resizeContainer.removeView(adContainer.getCloseArea());

                // Re-added to the core before their params are restored. The web view gets the
                // params captured before the first resize, with the height taken from the current
                // resize properties' webViewSize.
                adContainer.addView(adContainer.getAdWebView());
                adContainer.addView(adContainer.getCloseArea());

                adContainer.getAdWebView().setLayoutParams(resizeWebViewParams);
                adContainer.getAdWebView().getLayoutParams().height = adContainer.getResizeProperties().webViewSize.height;
                adContainer.getCloseArea().setLayoutParams(resizeCloseAreaParams);

                // Puts the close area back at the top right, whatever custom position the resize
                // used.
                adContainer.getHelper().setCustomClosePosition(adContainer.getAdWebView(), adContainer.getCloseArea(),
                        ResizeCustomClosePosition.TOP_RIGHT);
            } catch (Exception e) {
                Log.e("doCollapseResize(): (re)moving views failed. Exception=" + e.getMessage());
            }
            adContainer.setState(States.DEFAULT);
            adContainer.informPluginStateChanged(States.DEFAULT);
            adContainer.informPluginSizeChanged(adContainer.getSize(SizeMeasures.DIP));

            // Resets the resize properties to defaults except webViewSize, in the same way
            // collapseOnePart treats expand properties.
            ResizeProperties resizeProperties = new ResizeProperties();
            resizeProperties.webViewSize = adContainer.getResizeProperties().webViewSize;
            adContainer.setResizeProperties(resizeProperties);

            if (afterCollapse != null)
                afterCollapse.onComplete();
        } catch(Exception e) {
            Log.e("doCollapseResize(): could not cancel dialog. Exception=" + e.getMessage());
        }
    }

    /**
     * Moves the core's web view, close area, default background and loading animation into a
     * tagged pop-up container inside a full-screen dialog. Each move has its own try, so a failing
     * view is logged and the remaining views still move.
     */
    private void showInterstitial() {
        Log.l("doShowInterstitial()");

        RelativeLayout popupContainer = new RelativeLayout(adContainer.getContext());
        popupContainer.setId(Constants.id);
        popupContainer.setTag("ad-preload-container");

        try {
            adContainer.removeView(adContainer.getAdWebView());
        } catch(Exception e) {
            Log.w("doShowInterstitial(): could not remove adwebview from core. Exception=" + e.getMessage());
        }

        try {
            adContainer.removeView(adContainer.getCloseArea());
        } catch(Exception e) {
            Log.w("doShowInterstitial(): could not remove closearea from core. Exception=" + e.getMessage());
        }

        try {
            if(adContainer.getDefaultBackgroundViewGroup() != null)
                adContainer.removeView(adContainer.getDefaultBackgroundViewGroup());
        } catch(Exception e) {
            Log.w("doShowInterstitial(): could not remove default background view from core. Exception=" + e.getMessage());
        }

        try {
            if(adContainer.getLoadingAnimationImageView() != null)
                adContainer.removeView(adContainer.getLoadingAnimationImageView());
        } catch(Exception e) {
            Log.w("doShowInterstitial(): could not remove loading animation from core. Exception=" + e.getMessage());
        }

        // Children go in background first, then web view, close area and loading animation. A
        // RelativeLayout draws later children on top, so the loading animation covers the web
        // view.
        try {
            if(adContainer.getDefaultBackgroundViewGroup() != null)
                popupContainer.addView(adContainer.getDefaultBackgroundViewGroup());
        } catch(Exception e) {
            Log.w("doShowInterstitial(): could not add default background view to popupcontainer. Exception=" + e.getMessage());
        }

        // A null web view is raised as an exception so it is logged like the other failures.
        try {
            LinearLayout.LayoutParams webViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            WebView webView = adContainer.getAdWebView();
            if(webView != null) {
                webView.setLayoutParams(webViewParams);
                popupContainer.addView(webView);
            } else {
                throw new Exception("doShowInterstitial(): could not find adwebview!");
            }
        } catch(Exception e) {
            Log.w("doShowInterstitial(): could not add adwebview to pop-up container. Exception=" + e.getMessage());
        }

        try {
            RelativeLayout.LayoutParams closeAreaParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            closeAreaParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            closeAreaParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
            adContainer.getCloseArea().setLayoutParams(closeAreaParams);

            popupContainer.addView(adContainer.getCloseArea());
        } catch(Exception e) {
            Log.w("doShowInterstitial(): could not add closearea to popupcontainer. Exception=" + e.getMessage());
        }

        try {
            if(adContainer.getLoadingAnimationImageView() != null)
                popupContainer.addView(adContainer.getLoadingAnimationImageView());
        } catch(Exception e) {
            Log.w("doShowInterstitial(): could not add loading animation to pop-up container. Exception=" + e.getMessage());
        }

        popupContainer.setBackgroundColor(ColorUtils.getDialogColor(adContainer.getDebugEnabled(), States.DEFAULT));
        adContainer.setDialog(new Dialog(adContainer.getContext(), android.R.style.Theme_Translucent_NoTitleBar_Fullscreen));
        adContainer.getDialog().setContentView(popupContainer);
        // Neither the back key nor an outside touch cancels the interstitial. Only the cancel() in
        // dismissInterstitial's first pass closes it, and that cancel then runs the listener set
        // below.
        adContainer.getDialog().setCancelable(false);
        adContainer.getDialog().setCanceledOnTouchOutside(false);

        Window window = adContainer.getDialog().getWindow();
        if(window != null) {
            window.getAttributes().windowAnimations = android.R.style.Animation_Translucent;
        }

        try {
            // The dialog is shown only while the core is VISIBLE, but dialogShown is set to true
            // below either way.
            if(adContainer.getVisibility() == View.VISIBLE) {
                adContainer.getDialog().show();
            }
        } catch(Exception ex) {
            Log.e("onVisibilityChanged(): could not show dialog. Exception=" + ex.getMessage());
        }

        adContainer.dialogShown = true;

        adContainer.getDialog().setOnCancelListener(dialog -> dismissInterstitial());
    }

    /**
     * On the first pass, a showing dialog is cancelled and the method returns; the cancel listener
     * then calls back in. The second pass empties the pop-up container, clears dialogShown and
     * interstitial, destroys the core and runs afterCollapse. A failure while cancelling ends the
     * call after logging.
     */
    private void dismissInterstitial() {
        if(adContainer.getDialog() == null)
            return;

        try {
            if(adContainer.getDialog().isShowing()) {
                adContainer.getDialog().cancel();
                return;
            }
        } catch(Exception e) {
            Log.e("doDismissInterstitial(): could not cancel dialog. Exception=" + e.getMessage());
            return;
        }

        try {
            Window window = adContainer.getDialog().getWindow();
            if (window != null) {
                // Emptying the container detaches the moved views from the dialog's layout before
                // the core is destroyed.
                RelativeLayout popupContainer = window.getDecorView().findViewWithTag("ad-preload-container");
                if (popupContainer != null) {
                    popupContainer.removeAllViews();
                }
            }
        } catch(Exception e) {
            Log.e("doDismissInterstitial(): " + e.getMessage());
        }

        try {
            // The flags are reset before destroy(), so they are cleared even if it throws.
            adContainer.dialogShown = false;
            adContainer.interstitial = false;

            adContainer.destroy();

            if (afterCollapse != null)
                afterCollapse.onComplete();
        } catch(Exception e) {
            Log.e("doDismissInterstitial(): could not cancel dialog. Exception=" + e.getMessage());
        }
    }

    /**
     * Hands video_url to whichever app handles ACTION_VIEW for it. If none can, startActivity's
     * exception is caught and logged.
     */
    private void playVideo(Bundle data) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(data.getString("video_url")));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            adContainer.getContext().startActivity(intent);
        } catch(Exception e) {
            Log.e("Could not play video. " + e.getMessage());
        }
    }

    /**
     * There is one slot, so each call replaces the hook set before it.
     */
    private void setAfterCollapse(Callback callback) {
        this.afterCollapse = callback;
    }

    /**
     * Dispatches on msg.what, and codes not listed fall through to the base call only. Arguments
     * come in the message's data bundle.
     */
    @Override
    public void handleMessage(Message msg) {
        final Bundle data = msg.getData();
        // close() hands its callback over in obj (collapse, collapse resize, dismiss interstitial);
        // it runs once that teardown has finished.
        final Runnable closeCallback = (Runnable) msg.obj;
        if(closeCallback != null) {
            setAfterCollapse(() -> {
                afterCollapse = null;
                closeCallback.run();
            });
        }

        switch(msg.what) {
            case 1005: // expand
                // If an expand, resize or interstitial dialog is still showing, it is cancelled
                // first and the expand is deferred into afterCollapse. The expand then runs once
                // that dialog's own teardown has restored the views. The hook set here replaces
                // any close callback taken from obj above.
                if(adContainer.getDialog() != null && adContainer.getDialog().isShowing()) {
                    setAfterCollapse(() -> {
                        afterCollapse = null;
                        expand(data);
                    });

                    try {
                        adContainer.getDialog().cancel();
                    } catch(Exception e) {
                        Log.e("handleMessage(): MESSAGE_EXPAND could not cancel dialog. Exception=" + e.getMessage());
                    }
                } else {
                    expand(data);
                }
                break;
            case 1001: // collapse
                collapse();
                break;
            case 1006: // resize
                // Same deferral as for expand: the showing dialog is cancelled and the resize runs
                // from afterCollapse once the views are back in the core.
                if(adContainer.getDialog() != null && adContainer.getDialog().isShowing()) {
                    setAfterCollapse(() -> {
                        afterCollapse = null;
                        resize(data);
                    });
                    try {
                        adContainer.getDialog().cancel();
                    } catch(Exception e) {
                        Log.e("handleMessage(): MESSAGE_EXPAND could not cancel dialog. Exception=" + e.getMessage());
                    }
                } else {
                    resize(data);
                }
                break;
            case 1000: // collapse resize
                collapseResize();
                break;
            case 1002: // open native browser
                openNativeBrowser(data);
                break;
            case 1003: // show interstitial
                showInterstitial();
                break;
            case 1004: // dismiss interstitial
                dismissInterstitial();
                break;
            case 1008: // show dialog
                showDialog(data);
                break;
            case 1007: // play video
                playVideo(data);
                break;
        }
        super.handleMessage(msg);
    }
}
