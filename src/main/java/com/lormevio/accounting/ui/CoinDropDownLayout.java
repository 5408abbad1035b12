/*
 * Plays a coin-drop effect: each dropCoin call adds a coin ImageView at the top centre, fades it
 * in, and moves it along a randomised cubic Bezier curve to near the bottom. The coin is removed
 * when its animation ends. The path endpoints and control points come from the layout size
 * captured in onMeasure, so a coin dropped before the first measure uses a width and height of 0.
 * Several coins can be in flight at once, each with its own animators and listeners.
 */
package com.lormevio.accounting.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lormevio.accounting.R;

import java.util.Random;

public class CoinDropDownLayout extends RelativeLayout {
    private static final int START_INDEX = 0;
    private static final int END_INDEX = 1;

    private RelativeLayout.LayoutParams coinParams;
    private Drawable[] coinDrawables;
    /**
     * Taken from the first coin drawable and used for every coin's size and path.
     */
    private int coinHeight;
    private int coinWidth;
    private int layoutHeight;
    private int layoutWidth;

    private Interpolator[] interpolators;
    private Interpolator linearInterpolator = new LinearInterpolator();
    private Interpolator accelerateInterpolator = new AccelerateInterpolator();
    private Interpolator decelerateInterpolator = new DecelerateInterpolator();
    private Interpolator accelerateDecelerateInterpolator = new AccelerateDecelerateInterpolator();

    private Random random = new Random();

    public CoinDropDownLayout(Context context) {
        super(context);
        initCoins();
    }

    public CoinDropDownLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initCoins();
    }

    public CoinDropDownLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initCoins();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CoinDropDownLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initCoins();
    }

    private void initCoins() {
        coinDrawables = new Drawable[4];
        Drawable coinOne = getResources().getDrawable(R.drawable.ic_coin_one);
        Drawable coinTwo = getResources().getDrawable(R.drawable.ic_coin_two);
        Drawable coinThree = getResources().getDrawable(R.drawable.ic_coin_three);
        Drawable coinFour = getResources().getDrawable(R.drawable.ic_coin_four);
        coinDrawables[0] = coinOne;
        coinDrawables[1] = coinTwo;
        coinDrawables[2] = coinThree;
        coinDrawables[3] = coinFour;

        coinHeight = coinOne.getIntrinsicHeight();
        coinWidth = coinOne.getIntrinsicWidth();
        // One LayoutParams object, shared by every coin, centres it horizontally at the top. The
        // animation then places it with setX and setY.
        coinParams = new RelativeLayout.LayoutParams(coinWidth, coinHeight);
        coinParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        coinParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);

        // Easing curves; createDropAnimator picks one of them for each drop.
        interpolators = new Interpolator[4];
        interpolators[0] = linearInterpolator;
        interpolators[1] = accelerateInterpolator;
        interpolators[2] = decelerateInterpolator;
        interpolators[3] = accelerateDecelerateInterpolator;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        layoutWidth = getMeasuredWidth();
        layoutHeight = getMeasuredHeight();
    }

    public void dropCoin() {
        ImageView coinImageView = new ImageView(getContext());
        int index = random.nextInt(3);
        coinImageView.setImageDrawable(coinDrawables[index]);
        coinImageView.setLayoutParams(coinParams);
        addView(coinImageView);
        Animator animator = createDropAnimator(coinImageView);
        // Removes the coin when the set finishes, so finished coins do not pile up as children.
        animator.addListener(new RemoveOnEndListener(coinImageView));
        animator.start();
    }

    private Animator createDropAnimator(View coinView) {

        AnimatorSet fadeAnim = createFadeAnimator(coinView);
        ValueAnimator pathAnim = createPathAnimator(coinView);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playSequentially(fadeAnim);
        animatorSet.playSequentially(fadeAnim, pathAnim);
        // A curve picked at random from the four is applied to the sequence, so the fall's speed
        // profile varies from drop to drop.
        animatorSet.setInterpolator(interpolators[random.nextInt(4)]);
        animatorSet.setTarget(coinView);
        return animatorSet;
    }

    private AnimatorSet createFadeAnimator(View coinView) {
        // Fades from 0.2 to full opacity over 50 ms before the fall starts.
        ObjectAnimator alpha = ObjectAnimator.ofFloat(coinView, View.ALPHA, 0.2f, 1f);
        AnimatorSet fadeAnim = new AnimatorSet();
        fadeAnim.setDuration(50);
        fadeAnim.setInterpolator(new LinearInterpolator());
        fadeAnim.playTogether(alpha);
        fadeAnim.setTarget(coinView);
        return fadeAnim;
    }

    private ValueAnimator createPathAnimator(View coinView) {

        // The start is centred at the top: width 1080 and coin width 80 give x 500, y 0. The end
        // shifts x by -400 to 399 px from there, and its y lies 0 to 29 px above the bottom edge
        // minus one coin height.
        ValueAnimator pathAnim = ValueAnimator.ofObject(new BezierEvaluator(
                        createControlPoint(START_INDEX),
                        createControlPoint(END_INDEX)),
                new PointF((layoutWidth - coinWidth) / 2, 0),
                new PointF((layoutWidth - coinWidth) / 2 + (-400 + random.nextInt(800)),
                        layoutHeight - coinHeight - random.nextInt(30)));

        pathAnim.addUpdateListener(new PositionUpdateListener(coinView));
        pathAnim.setTarget(coinView);
        // The fall takes 500 ms. Each frame, the evaluator yields a new PointF, which
        // PositionUpdateListener applies.
        pathAnim.setDuration(500);

        return pathAnim;
    }

    /**
     * Both control points lie within 50 px either side of the horizontal centre. The first sits up
     * to 99 px above the vertical middle and the second up to 99 px below, which gives the curve
     * its random bend.
     */
    private PointF createControlPoint(int index) {
        PointF point = new PointF();
        switch (index) {
            case START_INDEX:
                point.x = layoutWidth / 2 + (-50 + random.nextInt(100));
                point.y = layoutHeight / 2 - random.nextInt(100);
                break;
            case END_INDEX:
                point.x = layoutWidth / 2 + (-50 + random.nextInt(100));
                point.y = layoutHeight / 2 + random.nextInt(100);
                break;
        }

        return point;
    }

    /**
     * Raw TypeEvaluator over PointF; the two control points are fixed for each coin when it is
     * constructed.
     */
    private static class BezierEvaluator implements TypeEvaluator {

        private PointF controlPoint1, controlPoint2;

        @Override
        public Object evaluate(float t, Object startValue, Object endValue) {
            return bezierPoint(t, (PointF) startValue, (PointF) endValue);
        }

        public BezierEvaluator(PointF controlPoint1, PointF controlPoint2) {
            this.controlPoint1 = controlPoint1;
            this.controlPoint2 = controlPoint2;
        }

        public PointF bezierPoint(float t, PointF startValue, PointF endValue) {

            // Cubic Bezier with weights (1-t)^3, 3(1-t)^2 t, 3(1-t) t^2 and t^3 on the start, the
            // two control points and the end. At t 0 it returns the start and at t 1 the end. At t
            // 0.5 the weights are 0.125, 0.375, 0.375 and 0.125.
            float y = 1.0f - t;
            PointF point = new PointF();
            float y_pow_3 = y * y * y;
            float df_t_multi_3_y_pow_2 = 3.0f * y * t * y;
            float t_multi_3_y_pow_2 = 3.0f * y * t * t;
            float t_pow_3 = t * t * t;

            point.x = y_pow_3 * startValue.x + df_t_multi_3_y_pow_2 * controlPoint1.x +
                    t_multi_3_y_pow_2 * controlPoint2.x + t_pow_3 * endValue.x;

            point.y = y_pow_3 * startValue.y + df_t_multi_3_y_pow_2 * controlPoint1.y +
                    t_multi_3_y_pow_2 * controlPoint2.y + t_pow_3 * endValue.y;

            return point;
        }
    }

    private class PositionUpdateListener implements ValueAnimator.AnimatorUpdateListener {

        private View coinView;

        public PositionUpdateListener(View coinView) {
            this.coinView = coinView;
        }

        @Override
        public void onAnimationUpdate(ValueAnimator valueAnimator) {
            PointF point = (PointF) valueAnimator.getAnimatedValue();
            // setX and setY place the coin in parent coordinates, whatever position the centring
            // layout rule gave it.
            coinView.setX(point.x);
            coinView.setY(point.y);
        }
    }

    private class RemoveOnEndListener extends AnimatorListenerAdapter {
        private View coinView;

        public RemoveOnEndListener(View coinView) {
            this.coinView = coinView;
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            super.onAnimationEnd(animation);
            // onAnimationEnd also runs when the animation is cancelled, so a cancelled drop still
            // removes its coin.
            removeView(coinView);
        }
    }
}
