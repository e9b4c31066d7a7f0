/*
 * Image view that runs an AnimationDrawable in its image or background only while the view is
 * visible and its window has focus. Both visibility and focus callbacks resync both drawables, so
 * losing either condition stops the animation.
 */
package com.galvovik.advantage;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;

class AnimatedImageView extends AppCompatImageView {

    AnimatedImageView(Context context) {
        super(context);
    }

    private void syncAnimation(){
        applyAnimation(this.getDrawable());

        applyAnimation(this.getBackground());

    }

    /**
     * Drawables that are not AnimationDrawable, including null, are ignored. Both conditions are
     * re-read on each call, so the callback's own arguments do not matter.
     */
    private void applyAnimation(Drawable pDrawable) {
        if (!(pDrawable instanceof AnimationDrawable)) {
            return;
        }

        boolean visible = this.getVisibility() == View.VISIBLE  && this.hasWindowFocus();

        AnimationDrawable animationDrawable = (AnimationDrawable) pDrawable;

        if (visible)
            animationDrawable.start();
        else
            animationDrawable.stop();
    }
    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        syncAnimation();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        syncAnimation();
    }
}
