/*
 * Animates a target view so that its top-left corner and size match an anchor view on screen. The
 * constructor stores both views and an optional listener. animateTo reads the views' screen
 * positions and sizes at call time and runs translation and scale animations together for the
 * given duration.
 */
package com.galvovik.advantage.transitions;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class ZoomTransition extends Transition {

    private View target;
    private View anchor;
    private Animator.AnimatorListener listener;


    public ZoomTransition(@NonNull View target, @NonNull View anchor, @Nullable Animator.AnimatorListener listener) {
        this.target = target;
        this.anchor = anchor;
        this.listener = listener;
    }

    /**
     * Does nothing if either view is null. Positions and sizes are read when the method is called,
     * so both views need to be laid out first.
     */
    public void animateTo(int durationMillis) {
        if (target != null && anchor != null) {
            // Scaling around the top-left corner keeps that corner where the translation puts it.
            // With the default centre pivot, the scaled view would not line up with the anchor.
            target.setPivotX(0);
            target.setPivotY(0);

            int[] targetLoc = {0, 0}; // screen location of the target
            target.getLocationOnScreen(targetLoc);

            int[] anchorLoc = {0, 0}; // screen location of the anchor
            anchor.getLocationOnScreen(anchorLoc);

            final AnimatorSet set = new AnimatorSet();
            set.setDuration(durationMillis);

            // Anchor size over target size: an anchor 200 wide over a target 400 wide gives scaleX
            // 0.5. A target width or height of 0 makes the float division give infinity or NaN
            // rather than throw.
            float scaleX = 1.0f * anchor.getWidth() / target.getWidth();
            float scaleY = 1.0f * anchor.getHeight() / target.getHeight();

            // The translation is the difference between the screen positions: an anchor at x 300
            // and a target at x 100 move the target 200 to the right.
            ObjectAnimator translationX = ObjectAnimator.ofFloat(target, "translationX",
                    anchorLoc[0] - targetLoc[0]);
            ObjectAnimator translationY = ObjectAnimator.ofFloat(target, "translationY",
                    anchorLoc[1] - targetLoc[1]);
            ObjectAnimator scaleXAnim = ObjectAnimator.ofFloat(target, "scaleX", scaleX);
            ObjectAnimator scaleYAnim = ObjectAnimator.ofFloat(target, "scaleY", scaleY);

            if (listener != null) {
                // The listener is attached only to the X translation. All four animators start
                // together with the set's duration, so its start and end events still mark the
                // whole zoom.
                translationX.addListener(listener);
            }

            set.play(translationX).with(translationY).with(scaleXAnim).with(scaleYAnim);
            set.start();
        }
    }
}
