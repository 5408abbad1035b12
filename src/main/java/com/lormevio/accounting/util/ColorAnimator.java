/*
 * Animates a view's background from one color to another over 200 ms, using an ObjectAnimator on
 * the backgroundColor property that calls setBackgroundColor on each frame. start uses the
 * platform ARGB animator on Lollipop and newer, and the nested ArgbEvaluator on older versions.
 * cancel jumps any running animation to its end color and drops it.
 */
package com.lormevio.accounting.util;

import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.os.Build;
import android.view.View;

public class ColorAnimator {
    private static final int ANIM_DURATION = 200;

    private int startColor;
    private int endColor;
    private View targetView;
    private ValueAnimator animator;

    public ColorAnimator(View targetView, int startColor, int endColor) {
        this.startColor = startColor;
        this.endColor = endColor;
        this.targetView = targetView;
    }

    /**
     * Each call builds a fresh animator and overwrites the field, so an earlier animation that is
     * still running is not stopped here. Returns this so calls can be chained.
     */
    public ColorAnimator start() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            animator = ObjectAnimator.ofArgb(targetView,
                    "backgroundColor",
                    startColor,
                    endColor);
        } else {
            animator = ObjectAnimator.ofObject(targetView,
                    "backgroundColor",
                    new ArgbEvaluator(),
                    startColor,
                    endColor);
        }
        animator.setDuration(ANIM_DURATION).start();
        return this;
    }

    public void cancel() {
        if (animator != null && animator.isRunning()) {
            // end() rather than cancel() leaves the view showing endColor. The field is cleared
            // either way, so a second call does nothing.
            animator.end();
        }
        this.animator = null;
    }

    // interpolates each ARGB channel separately, for APIs without ofArgb
    private static class ArgbEvaluator implements TypeEvaluator {

        @Override
        public Object evaluate(float fraction, Object startValue, Object endValue) {
            // The Integer casts rely on the start and end values being boxed ints, as ofObject
            // receives them from start().
            return interpolate(fraction, (Integer) startValue, (Integer) endValue);
        }

        public Integer interpolate(float fraction, Integer startValue, Integer endValue) {
            int startInt = startValue;
            // Shifting and masking extracts each 8-bit channel. The mask also strips the sign bits
            // that >> spreads when alpha is 0x80 or above.
            int startA = (startInt >> 24) & 0xff;
            int startR = (startInt >> 16) & 0xff;
            int startG = (startInt >> 8) & 0xff;
            int startB = startInt & 0xff;

            int endInt = endValue;
            int endA = (endInt >> 24) & 0xff;
            int endR = (endInt >> 16) & 0xff;
            int endG = (endInt >> 8) & 0xff;
            int endB = (endInt) & 0xff;

            // For example, at fraction 0.5 from 0xFF000000 to 0xFFFFFFFF, alpha stays 255 and each
            // color channel becomes 0 + (int) 127.5 = 127, giving 0xFF7F7F7F. The cast truncates
            // toward zero.
            return (startA + (int) (fraction * (endA - startA))) << 24 |
                    (startR + (int) (fraction * (endR - startR))) << 16 |
                    (startG + (int) (fraction * (endG - startG))) << 8 |
                    (startB + (int) (fraction * (endB - startB)));
        }
    }
}
