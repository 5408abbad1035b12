/*
 * Static helpers that animate the parts of an account list row holder. `expand` fades the texts
 * out and slides the edit and delete buttons in from the type icon, and `collapse` does the
 * reverse. `popIn` drops the icon in with an overshoot and grows the texts, while `slideOut` kicks
 * the icon up and lets it settle back with a damped oscillation. Each animating method calls the
 * given runnable when its animation ends. `resetViews` cancels everything and restores the rest
 * state so a recycled holder starts clean. On pre-Lollipop devices, `popIn` and `slideOut` also
 * keep the parent invalidated for as long as the animation runs.
 */
package com.lormevio.accounting.adapter;

import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorCompat;
import android.support.v4.view.ViewPropertyAnimatorListener;
import android.support.v7.view.ViewPropertyAnimatorCompatSet;
import android.view.View;
import android.view.animation.Interpolator;

import com.lormevio.accounting.adapter.AccountMainListAdapter.AccountItemHolder;

class ViewAnimations {

    /**
     * No-op listener, so the callers below override only `onAnimationEnd`.
     */
    private static class SimpleAnimatorListener implements ViewPropertyAnimatorListener {

        @Override
        public void onAnimationStart(View view) {

        }

        @Override
        public void onAnimationEnd(View view) {

        }

        @Override
        public void onAnimationCancel(View view) {

        }
    }

    // Exponentially damped sine wave, run backwards over the input
    private static class DampedSineInterpolator implements Interpolator {

        /**
         * `stiffness` shapes the exponential envelope and `frequency` sets how many sine turns are
         * made. Negative arguments are clamped to 0.
         */
        final float stiffness;
        final float frequency;

        DampedSineInterpolator() {
            this(1.f, 2.f);
        }

        DampedSineInterpolator(float stiffness, float frequency) {
            this.stiffness = Math.max(0.f, stiffness);
            this.frequency = Math.max(0.f, frequency);
        }

        @Override
        public float getInterpolation(float input) {
            // The input is reversed, so fraction 0 maps to the peak. With defaults 1 and 2,
            // fraction 0 gives an envelope of 1 times sin(4π+π/2) = 1, so the value is 1. Fraction
            // 1 gives an envelope of 0, so the value is 0. The output starts at full value and
            // oscillates down to rest.
            input = 1 - input;
            return (float) ((Math.exp(stiffness * input) - 1) / (Math.exp(stiffness) - 1)
                    * Math.sin((2 * Math.PI * frequency + Math.PI / 2) * input));
        }
    }

    // Linear rise up to the split point, then a damped sine overshoot around 1
    private static class OvershootSineInterpolator implements Interpolator {

        final float tension;
        final float frequency;
        /**
         * Fixed at 0.3 whatever the constructor receives. The linear phase always covers the first
         * 30% of the time.
         */
        final float split;
        final float amplitude;

        OvershootSineInterpolator() {
            this(1.f, 1.f, 0.15f);
        }

        OvershootSineInterpolator(float tension, float frequency, float amplitude) {
            this.tension = Math.max(0.f, tension);
            this.frequency = Math.max(0.f, frequency);
            this.split = 0.3f;
            this.amplitude = amplitude;
        }

        public OvershootSineInterpolator(float amplitude) {
            this(1.f, 1.f, amplitude);
        }

        @Override
        public float getInterpolation(float f) {
            // During the linear phase, f = 0.15 gives 0.5. At f = 0.3 the sine part begins with an
            // argument of 1, giving 1 + amplitude (1.15 by default). It then decays to exactly 1
            // at f = 1.
            if (f < split) {
                return f / split;
            }
            float input = 1 - (f - split) / (1 - split);
            return 1 + (float) ((Math.exp(tension * input) - 1) / (Math.exp(tension) - 1)
                    * Math.sin((2 * Math.PI * frequency + Math.PI / 2) * input)) * amplitude;
        }
    }

    /**
     * The buttons start at the icon's x position, fully transparent and disabled, then move to
     * their layout position (translation 0) while fading in. They are enabled only in the end
     * callback, so they cannot be pressed while still moving.
     */
    static void expand(final AccountItemHolder holder, final Runnable runnable) {
        float vx = holder.typeImage.getX();

        holder.editButton.setVisibility(View.VISIBLE);
        holder.deleteButton.setVisibility(View.VISIBLE);
        holder.editButton.setEnabled(false);
        holder.deleteButton.setEnabled(false);
        ViewCompat.setAlpha(holder.editButton, 0.f);
        ViewCompat.setAlpha(holder.deleteButton, 0.f);
        ViewCompat.setX(holder.editButton, vx);
        ViewCompat.setX(holder.deleteButton, vx);
        final ViewPropertyAnimatorCompatSet animatorSet = new ViewPropertyAnimatorCompatSet();
        animatorSet.play(ViewCompat.animate(holder.typeText).alpha(0.f))
                   .play(ViewCompat.animate(holder.memoText).alpha(0.f))
                   .play(ViewCompat.animate(holder.chargeImage).alpha(0.f))
                   .play(ViewCompat.animate(holder.editButton).alpha(1.f).translationX(0.f))
                   .play(ViewCompat.animate(holder.deleteButton).alpha(1.f).translationX(0.f))
                   .setDuration(200)
                   .setListener(new SimpleAnimatorListener() {
                       @Override
                       public void onAnimationEnd(View view) {
                           holder.editButton.setEnabled(true);
                           holder.deleteButton.setEnabled(true);
                           animatorSet.setListener(null);
                           runnable.run();
                       }
                   })
                   .start();
    }

    /**
     * Assumes the expanded layout: the texts jump to transparent and the buttons sit at their
     * layout position. The texts then fade back in while the buttons slide toward the icon and
     * fade out. At the end the buttons become `INVISIBLE`, which keeps their layout space.
     */
    static void collapse(final AccountItemHolder holder, final Runnable runnable) {
        holder.editButton.setVisibility(View.VISIBLE);
        holder.deleteButton.setVisibility(View.VISIBLE);
        holder.editButton.setEnabled(false);
        holder.deleteButton.setEnabled(false);
        ViewCompat.setTranslationX(holder.editButton, 0.f);
        ViewCompat.setTranslationX(holder.deleteButton, 0.f);
        ViewCompat.setAlpha(holder.typeText, 0.f);
        ViewCompat.setAlpha(holder.memoText, 0.f);
        ViewCompat.setAlpha(holder.chargeImage, 0.f);
        float offsetLeft = holder.typeImage.getX();
        final ViewPropertyAnimatorCompatSet animatorSet = new ViewPropertyAnimatorCompatSet();
        animatorSet.play(ViewCompat.animate(holder.typeText).alpha(1.f))
                   .play(ViewCompat.animate(holder.memoText).alpha(1.f))
                   .play(ViewCompat.animate(holder.chargeImage).alpha(1.f))
                   .play(ViewCompat.animate(holder.editButton).alpha(0.f).translationX(offsetLeft - holder.editButton.getLeft()))
                   .play(ViewCompat.animate(holder.deleteButton).alpha(0.f).translationX(offsetLeft - holder.deleteButton.getLeft()))
                   .setDuration(200)
                   .setListener(new SimpleAnimatorListener() {
                       @Override
                       public void onAnimationEnd(View view) {
                           holder.editButton.setVisibility(View.INVISIBLE);
                           holder.deleteButton.setVisibility(View.INVISIBLE);
                           animatorSet.setListener(null);
                           runnable.run();
                       }
                   })
                   .start();
    }

    static void popIn(final AccountItemHolder holder, final Runnable runnable) {
        // The icon starts one full row height above its place. The texts start collapsed to zero
        // scale and shifted by their own width and height. They grow back for 500 ms after a 300
        // ms delay, while the icon falls for 1000 ms.
        ViewCompat.setTranslationY(holder.typeImage, (float) -holder.itemView.getHeight());
        ViewCompat.setScaleY(holder.memoText, 0.f);
        ViewCompat.setTranslationX(holder.memoText, (float) holder.memoText.getWidth());
        ViewCompat.setTranslationY(holder.memoText, (float) holder.memoText.getHeight());
        ViewCompat.setScaleX(holder.typeText, 0.f);
        ViewCompat.setTranslationX(holder.typeText, (float) holder.typeText.getWidth());
        ViewCompat.setTranslationY(holder.typeText, (float) holder.typeText.getHeight());
        ViewCompat.setScaleX(holder.chargeImage, 0.f);
        ViewCompat.setTranslationY(holder.chargeImage, (float) holder.chargeImage.getHeight());

        final ViewPropertyAnimatorCompatSet animatorSet = new ViewPropertyAnimatorCompatSet();
        animatorSet.play(ViewCompat.animate(holder.typeImage).translationY(0.f).setDuration(1000).setInterpolator(new OvershootSineInterpolator()))
                   .play(ViewCompat.animate(holder.memoText).scaleX(1.f).scaleY(1.f).translationX(0.f).translationY(0.f).setDuration(500).setStartDelay(300))
                   .play(ViewCompat.animate(holder.typeText).scaleX(1.f).scaleY(1.f).translationX(0.f).translationY(0.f).setDuration(500).setStartDelay(300))
                   .play(ViewCompat.animate(holder.chargeImage).scaleX(1.f).scaleY(1.f).translationY(0.f).setDuration(500).setStartDelay(300))
                   .setListener(new SimpleAnimatorListener() {
                       @Override
                       public void onAnimationEnd(View view) {
                           animatorSet.setListener(null);
                           runnable.run();
                       }
                   })
                   .start();

        // Before Lollipop the parent is kept redrawing while the animation runs
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            final long startTime = System.currentTimeMillis();
            // Posted so the parent is read after the current frame. A detached row has no parent,
            // and then no loop starts. The 1000 ms matches the icon's duration.
            holder.itemView.post(new Runnable() {
                @Override
                public void run() {
                    View container = (View) holder.itemView.getParent();
                    if (container != null) {
                        new InvalidateLoop(container, startTime, 1000).run();
                    }
                }
            });
        }
    }

    static void slideOut(final AccountItemHolder holder, final Runnable runnable) {
        final ViewPropertyAnimatorCompat slide = ViewCompat.animate(holder.typeImage);
        // The icon jumps to 75% of its height above its place and oscillates back to 0, because
        // the damped-sine interpolator starts at 1 and ends at 0. For example, a 40px icon peaks
        // at -30px.
        slide.translationY(-holder.typeImage.getHeight() * 0.75f).setDuration(500)
             .setInterpolator(new DampedSineInterpolator()).setListener(new SimpleAnimatorListener() {
                 @Override
                 public void onAnimationEnd(View view) {
                     // `ViewCompat.animate` hands back the same animator object for a given view,
                     // so a listener left on it would also fire for later animations of the icon.
                     // The translation is then forced to 0 in case the animation stopped early.
                     slide.setListener((ViewPropertyAnimatorListener) null);
                     ViewCompat.setTranslationY(holder.typeImage, 0.f);
                     runnable.run();
                 }
             });
        slide.start();

        // Before Lollipop the parent is kept redrawing while the animation runs
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            final long startTime = System.currentTimeMillis();
            holder.itemView.post(new Runnable() {
                @Override
                public void run() {
                    View container = (View) holder.itemView.getParent();
                    if (container != null) {
                        new InvalidateLoop(container, startTime, 500).run();
                    }
                }
            });
        }
    }

    static void resetViews(AccountItemHolder holder) {
        // Running animations are cancelled first so they cannot overwrite the values restored
        // below. Button visibility and enabled state are left as they are.
        holder.typeText.animate().cancel();
        holder.memoText.animate().cancel();
        holder.chargeImage.animate().cancel();
        holder.typeImage.animate().cancel();
        holder.editButton.animate().cancel();
        holder.deleteButton.animate().cancel();

        holder.typeText.setScaleX(1.f);
        holder.typeText.setScaleY(1.f);
        holder.typeText.setTranslationX(0.f);
        holder.typeText.setTranslationY(0.f);
        holder.memoText.setScaleX(1.f);
        holder.memoText.setScaleY(1.f);
        holder.memoText.setTranslationX(0.f);
        holder.memoText.setTranslationY(0.f);
        holder.chargeImage.setScaleX(1.f);
        holder.chargeImage.setScaleY(1.f);
        holder.chargeImage.setTranslationY(0.f);
        holder.typeImage.setTranslationY(0.f);
        holder.deleteButton.setTranslationX(0.f);
        holder.editButton.setTranslationX(0.f);
        ViewCompat.setAlpha(holder.deleteButton, 1.f);
        ViewCompat.setAlpha(holder.editButton, 1.f);
        ViewCompat.setAlpha(holder.typeText, 1.f);
        ViewCompat.setAlpha(holder.memoText, 1.f);
        ViewCompat.setAlpha(holder.chargeImage, 1.f);
    }

    // Invalidates the view on every frame until the duration has passed
    private static class InvalidateLoop implements Runnable {

        /**
         * Each run invalidates the view and reposts itself while less than `duration` has passed
         * since `startTime`. The final invalidate happens on the first run at or after the
         * deadline. The view stays referenced until the loop stops.
         */
        View view;
        long startTime;
        long duration;

        InvalidateLoop(View view, long startTime, long duration) {
            this.view = view;
            this.startTime = startTime;
            this.duration = duration;
        }

        @Override
        public void run() {
            view.invalidate();
            if (System.currentTimeMillis() - startTime < duration) {
                view.post(this);
            }
        }
    }
}
