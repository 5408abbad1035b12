package android.support.v4.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A plain LinearLayout that ViewPager treats as a decor view through the ViewPager.DecorView marker,
 * so it is laid out alongside the pages rather than as one of them.
 */
@ViewPager.DecorView
public class PagerLinearIndicator extends LinearLayout {
        public PagerLinearIndicator(Context context)
        {
            super(context);
        }

        public PagerLinearIndicator(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @TargetApi(11)
        public PagerLinearIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
        }

        @TargetApi(21)
        public PagerLinearIndicator(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
            super(context, attrs, defStyleAttr, defStyleRes);
        }
    }
