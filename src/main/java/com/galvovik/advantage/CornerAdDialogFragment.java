/*
 * onCreateView reads the WindowMode from the arguments and positions the small window by corner
 * and margins. It then parks the WebView in a temp container over the host's screen spot. After
 * the first layout, a zoom runs from the temp container to the small window, and showWindow moves
 * the WebView in and sets the host state to WINDOW. dismissWindow zooms back and dismiss returns
 * the WebView to the host with state DEFAULT. The host's queued state lets a request made during a
 * transition run once it ends.
 */
package com.galvovik.advantage;

import android.animation.Animator;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.galvovik.advantage.transitions.ZoomTransition;
import com.galvovik.advantage.models.WindowMode;
import com.galvovik.advantage.util.Enum.States;
import com.galvovik.advantage.util.Enum.WindowModePosition;
import com.galvovik.advantage.util.Log;

import java.util.Locale;

/**
 * Dialog that moves the host's active WebView into a small corner window and hands it back to the
 * host on dismiss. setHost must be called before the view is created, because onCreateView uses
 * host. A fragment the system recreates has no host and dismisses itself.
 */
public class CornerAdDialogFragment extends DialogFragment {

    private RelativeLayout smallWindow;
    private AdvantageCore host;
    private RelativeLayout tempContainer;
    private RelativeLayout rootLayout;
    /**
     * Used when the WindowMode has no usable position.
     */
    private WindowModePosition position = WindowModePosition.BOTTOM_RIGHT;
    private WindowMode windowMode;
    private WebView webView;

    /**
     * Width and height stay 0 when no WindowMode is given.
     */
    private int width =0;
    private int height = 0;
    /**
     * Multiplied by screen density for WebView.setInitialScale, which takes a percentage. For
     * example, 100 at density 2 gives 200.
     */
    private int scale = 100;
    private boolean enableCloseButton;
    private View closeButton;

    /**
     * The WindowMode travels as a Serializable argument. The debug flag tints the root layout with
     * the overlay color so the dialog's area can be seen.
     */
    public static CornerAdDialogFragment newInstance(WindowMode pWindowMode, boolean debug) {
        Bundle args = new Bundle();
        args.putSerializable("windowMode",pWindowMode);
        args.putBoolean("DEBUG_ENABLED",debug);
        CornerAdDialogFragment cornerAdDialogFragment = new CornerAdDialogFragment();
        cornerAdDialogFragment.setArguments(args);
        return cornerAdDialogFragment;
    }

    /**
     * When the host is not attached to a window, there is nothing on screen to zoom from, so the
     * WebView moves straight into the small window.
     */
    private void transitionToWindow(){

        if(host.isAttachedToWindow()){
            ZoomTransition zoomTransition = new ZoomTransition(tempContainer,smallWindow, new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    tempContainer.setAlpha(0.3f);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    showWindow();
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            zoomTransition.animateTo(500);
        }else{
            showWindow();
        }
    }

    /**
     * The WebView is added, and the state changed, only if removing it from the temp container
     * left it with no parent. A queued DEFAULT request made during entry starts an animated exit
     * right away. The queue is cleared in every case where the WebView is added.
     */
    private void showWindow() {
        tempContainer.removeView(webView);
        AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
        alphaAnimation.setDuration(400);
        smallWindow.startAnimation(alphaAnimation);

        if(webView.getParent() == null) {
            smallWindow.addView(webView);
            host.setState(States.WINDOW);
            if (States.DEFAULT.equals(host.getQueuedState())) {
                dismissWindow(true);
            }
            host.setQueuedState(null);

            if(enableCloseButton){
                closeButton.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no host, such as after system recreation, super.dismiss is used because the
        // overridden dismiss reads host and webView.
        if(host == null) {
            super.dismiss();
            return null;
        }
        rootLayout = (RelativeLayout) inflater.inflate(R.layout.advantage_fragment_corner_ad, container, false);
        smallWindow = rootLayout.findViewById(R.id.advantage_small_window);
        tempContainer = rootLayout.findViewById(R.id.temp_container);
        closeButton = rootLayout.findViewById(R.id.close_button);

        Bundle bundle = getArguments();
        if(bundle != null) {
            windowMode = (WindowMode) bundle.getSerializable("windowMode");
        }

        if(windowMode != null) {
            try {
                // Position text is upper-cased to match the enum. An unknown or null value throws,
                // and the default BOTTOM_RIGHT is kept.
                position = WindowModePosition.valueOf(windowMode.getPosition().toUpperCase(Locale.getDefault()));
            } catch (Exception e) {
                Log.w("enterWindowMode(): no position set.");
            }
            width = windowMode.getWidth();
            height = windowMode.getHeight();
            scale = windowMode.getScale();
            enableCloseButton = windowMode.isEnableCloseButton();
        }

        webView = host.getActiveWebView();
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setInitialScale((int)(scale* host.getHelper().getDensity() ));

        if (position == null)
            position = WindowModePosition.BOTTOM_RIGHT;

        if(bundle!=null && bundle.getBoolean("DEBUG_ENABLED",false))
            rootLayout.setBackgroundColor(ColorUtils.getDefaultOverlayColor());

        RelativeLayout.LayoutParams relparams = new RelativeLayout.LayoutParams(width, height);

        if (position == WindowModePosition.TOP_LEFT) {
            relparams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            relparams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        } else if (position == WindowModePosition.TOP_CENTER) {
            relparams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            relparams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        } else if (position == WindowModePosition.TOP_RIGHT) {
            relparams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            relparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        } else if (position == WindowModePosition.BOTTOM_LEFT) {
            relparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            relparams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        } else if (position == WindowModePosition.BOTTOM_CENTER) {
            relparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            relparams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        } else {
            relparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            relparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        }

        // Default margins apply unless the host sets a positive margin. That margin goes on the
        // side the window hugs, and the opposite side is set to zero. For example, a horizontal
        // margin of 24 at TOP_RIGHT gives left 0 and right 24. Center positions keep their
        // horizontal defaults of 10 and 10.
        int leftmargin = 10;
        int topmargin = 30;
        int rightmargin = 10;
        int bottommargin = 30;

        if(host.getCornerAdHorizontalMargin() > 0){
            if(position == WindowModePosition.TOP_LEFT || position == WindowModePosition.BOTTOM_LEFT){
                leftmargin = host.getCornerAdHorizontalMargin();
                rightmargin = 0;
            }

            if(position == WindowModePosition.TOP_RIGHT || position == WindowModePosition.BOTTOM_RIGHT){
                leftmargin = 0;
                rightmargin = host.getCornerAdHorizontalMargin();
            }
        }

        if(host.getCornerAdVerticalMargin() > 0){
            if(position == WindowModePosition.TOP_LEFT || position == WindowModePosition.TOP_CENTER || position == WindowModePosition.TOP_RIGHT){
                topmargin = host.getCornerAdVerticalMargin();
                bottommargin = 0;
            }

            if(position == WindowModePosition.BOTTOM_LEFT || position == WindowModePosition.BOTTOM_CENTER || position == WindowModePosition.BOTTOM_RIGHT){
                topmargin = 0;
                bottommargin = host.getCornerAdVerticalMargin();
            }
        }

        relparams.setMargins(leftmargin, topmargin, rightmargin, bottommargin);

        smallWindow.setLayoutParams(relparams);

        // The temp container matches the host's size and screen position relative to the dialog
        // container, so the zoom starts where the ad was. For example, host y 300 and container y
        // 100 give topMargin 200. A dialog has no container, and the host's screen position is used.
        RelativeLayout.LayoutParams tempparams = new RelativeLayout.LayoutParams(host.getWidth(), host.getHeight());
        tempparams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        int[] offset = new int[2];
        offset[0] = 0;
        offset[1] = 0;
        host.getLocationOnScreen(offset);

        int[] parentoffset = new int[2];
        parentoffset[0] = 0;
        parentoffset[1] = 0;
        if(container != null) {
            container.getLocationOnScreen(parentoffset);
        }

        tempparams.topMargin = offset[1] - parentoffset[1];
        tempparams.leftMargin = offset[0] - parentoffset[0];

        tempContainer.setLayoutParams(tempparams);

        // The transition waits for the first layout so both containers have measured bounds. The
        // listener removes itself so later layout changes do not run it again.
        rootLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                transitionToWindow();
                rootLayout.removeOnLayoutChangeListener(this);
            }
        });

        if(enableCloseButton) {

            // The button is a 30dp square pinned to the small window's top-right corner.
            RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams((int)(30 *  host.getHelper().getDensity()), (int)(30 *  host.getHelper().getDensity()));

            closeParams.addRule(RelativeLayout.ALIGN_RIGHT, R.id.advantage_small_window);
            closeParams.addRule(RelativeLayout.ALIGN_TOP, R.id.advantage_small_window);

            closeButton.setLayoutParams(closeParams);

            // Clicking does not dismiss directly: it hides the button and fires an ADvantageClose
            // event (WINDOW to DEFAULT) into the page.
            closeButton.setOnClickListener(v->{
                closeButton.setVisibility(View.GONE);
                String onClose = "_ADvantageSDK.fireEvent('ADvantageClose',{'status':'ADvantageClose','timestamp':( new Date().getTime()),'result':{'state':'WINDOW','newState':'DEFAULT'}});";
                host.injectScript(onClose);
            });

        }

        // The WebView must leave the host before another parent can take it, so it is only added
        // when it no longer has a parent.
        host.removeView(webView);
        if (webView.getParent() == null) {
            tempContainer.addView(webView);
        }

        return rootLayout;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Removes the title bar so the dialog shows only the ad layout.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    public void dismissWindow(boolean animated) {
        // Clearing the layout transition keeps removeAllViews in dismiss from running its own
        // child animation.
        smallWindow.setLayoutTransition(null);
        if(animated) {
            ZoomTransition zoomTransition = new ZoomTransition(smallWindow, host, new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                    if(enableCloseButton){
                        closeButton.setVisibility(View.GONE);
                    }

                    smallWindow.setAlpha(0.3f);
                }

                // After the zoom back, a WINDOW request queued during exit re-enters window mode
                // with the same WindowMode. The queue is then cleared either way.
                @Override
                public void onAnimationEnd(Animator animation) {
                    dismiss();
                    if(States.WINDOW.equals(host.getQueuedState())){
                        host.enterWindowMode(windowMode);
                    }
                    host.setQueuedState(null);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            zoomTransition.animateTo(500);
        }else{
            dismiss();
        }
    }

    @Override
    public void dismiss(){
        webView.setInitialScale(0);
        AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
        alphaAnimation.setDuration(400);
        host.startAnimation(alphaAnimation);
        smallWindow.removeAllViews();
        host.addView(webView);
        super.dismiss();
        host.setState(States.DEFAULT);
    }

    /**
     * Must be called before the view is created. Without it, onCreateView dismisses the dialog at
     * once.
     */
    public void setHost(AdvantageCore pHost) {
        host = pHost;
    }
}
