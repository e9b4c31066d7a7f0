/*
 * A horizontal LinearLayout holding one 50 dp close-indicator image, tied to an AdvantageCore ad
 * view. The constructor builds the image, applies the default background and starts hidden.
 * showCloseArea and hideCloseArea post their changes to the ad's activity UI thread.
 * applyExpandedStyle and applyDefaultStyle switch between the expand/resize dialogs and the
 * banner. Background and fallback colours come from ColorUtils, depending on the ad's debug flag.
 */
package com.galvovik.advantage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.galvovik.advantage.util.Enum;
import com.galvovik.advantage.util.Log;

/**
 * The lint suppression is needed because the only constructor takes an AdvantageCore, so the view
 * cannot be inflated from XML.
 */
@SuppressLint("ViewConstructor")
class CloseArea extends LinearLayout {

    private ImageView closeIndicator = null;

    /**
     * A value of 0 means no image has been chosen; updateCloseIndicatorImage then uses the bundled
     * close drawable.
     */
    private int closeImageResource = 0;

    /**
     * May be null; every method checks it first, and with null there is no background, showing or
     * hiding.
     */
    private AdvantageCore adView;

    /**
     * Constructor.
     * @param context Context
     */
    CloseArea(Context context, AdvantageCore adView) {
        super(context);

        this.adView = adView;

        setDefaultBackground();

        closeIndicator = new ImageView(context);
        updateCloseIndicatorImage();
        // 50 dp is converted to pixels so the indicator has the same physical size on every
        // screen, e.g. 100 px at a density of 2.0.
        final float pixel = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, context.getResources().getDisplayMetrics());
        closeIndicator.setLayoutParams(new LayoutParams((int)pixel, (int)pixel));
        closeIndicator.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        this.addView(closeIndicator);

        // Starts hidden, so the indicator appears only after showCloseArea is called.
        hideCloseArea();
    }

    /**
     * Update the CloseIndicator image.
     */
    private void updateCloseIndicatorImage() {
        // Only 0 is replaced, so a resource passed to setCloseImageResource is kept rather than
        // overwritten by the default.
        if(closeImageResource == 0) {
            try {
                closeImageResource = R.drawable.advantage_button_close;
            } catch (Exception exception) {
                Log.w("CloseArea.updateCloseIndicatorImage(): could not set image resource of CloseIndicator.");
                closeImageResource = 0;
            }
        }
        if(closeImageResource != 0) {
            closeIndicator.setImageResource(closeImageResource);
        } else {
            Log.w("CloseArea.updateCloseIndicatorImage(): No CloseIndicator image resource specified.");
            if(adView != null) {
                closeIndicator.setBackgroundColor(ColorUtils.getYellowHighlight(adView.getDebugEnabled()));
            }
        }
    }

    /**
     * Set the views background from outside of the class to a default color, depending on {debug}.
     */
    protected void setDefaultBackground() {
        try {
            if(adView != null) {
                this.setBackgroundColor(ColorUtils.getGreenHighlight(adView.getDebugEnabled()));
            }
        } catch (Exception exception) {
            Log.w("Could not set the default background!");
        }
    }

    /**
     * Set the image resource.
     * @param closeImageResource int
     */
    protected void setCloseImageResource(int closeImageResource) {
        this.closeImageResource = closeImageResource;
        updateCloseIndicatorImage();
    }


    /**
     * Fades alpha to 1 over 400 ms on the UI thread. For non-inline placements this reverses
     * hideCloseArea, which only sets alpha to 0 and leaves the view VISIBLE.
     */
    protected void showCloseArea() {
        try {
            // Nothing is shown when the ad uses a custom close.
            if(adView != null && !adView.getUseCustomClose()) {
                adView.getActivity().runOnUiThread(() -> {
                    setVisibility(VISIBLE);
                    animate().alpha(1.0f).setDuration(400);
                    requestLayout();

                });
            }
        } catch (Exception exception) {
            Log.e("showCloseArea(): " + exception.getMessage());
        }
    }

    /**
     * Inline placements become GONE and give up their layout space. Other placements keep their
     * space and only turn fully transparent, so showCloseArea's fade can bring them back.
     */
    protected void hideCloseArea() {
        try {
            if(adView != null) {
                adView.getActivity().runOnUiThread(() -> {
                    if(Enum.PlacementTypes.INLINE.equals(adView.getPlacementType())) {
                        setVisibility(GONE);
                    } else {
                        setAlpha(0.0f);
                    }

                    requestLayout();

                });
            }
        } catch (Exception exception) {
            Log.e("hideCloseArea(): " + exception.getMessage());
        }
    }

    /**
     * Style inside the expand and resize dialogs: fully visible unless the ad uses a custom close.
     */
    protected void applyExpandedStyle() {
        // Changes the view directly instead of posting to the UI thread, so callers must already
        // be on it.
        if(adView != null && !adView.getUseCustomClose()) {
            setVisibility(VISIBLE);
            setAlpha(1.0f);
        }
    }

    /**
     * Style back in the banner: the default background, hidden as hideCloseArea() hides it.
     */
    protected void applyDefaultStyle() {
        // Resets the background first, in case the expanded state changed it, and then hides as
        // hideCloseArea does.
        setDefaultBackground();
        hideCloseArea();
    }
}
