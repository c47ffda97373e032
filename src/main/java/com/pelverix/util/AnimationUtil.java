package com.pelverix.util;

import android.view.View;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;

/** Slides a panel up into place from below, or down out of sight. */
public class AnimationUtil {

    private static final long DURATION = 300;

    /** Moves view from distance pixels below its place up to its place. listener may be null. */
    public static void slideIn(View view, int distance, Animator.AnimatorListener listener) {
        slide(view, distance, 0, listener);
    }

    /** Moves view from its place down by distance pixels. listener may be null. */
    public static void slideOut(View view, int distance, Animator.AnimatorListener listener) {
        slide(view, 0, distance, listener);
    }

    private static void slide(View view, float fromY, float toY, Animator.AnimatorListener listener) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "translationY", fromY, toY);
        animator.setDuration(DURATION);
        if (listener != null) {
            animator.addListener(listener);
        }
        animator.start();
    }
}
