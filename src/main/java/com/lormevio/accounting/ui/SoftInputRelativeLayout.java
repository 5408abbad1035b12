/*
 * Each constructor gives this layout a started SoftInputAdjuster bound to itself, then inflation
 * completion and each fitSystemWindows inset rectangle are passed to it.
 */
package com.lormevio.accounting.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Rect;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * 将加载完成和窗口插入区域事件交给 SoftInputAdjuster 处理的 RelativeLayout
 */

public class SoftInputRelativeLayout extends RelativeLayout {

    /**
     * Set by initAdjuster in every constructor, so it is non-null before onFinishInflate or
     * fitSystemWindows can run.
     */
    SoftInputAdjuster adjuster;

    public SoftInputRelativeLayout(Context context) {
        super(context);
        initAdjuster();
    }

    public SoftInputRelativeLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initAdjuster();
    }

    public SoftInputRelativeLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAdjuster();
    }

    @TargetApi(21)
    public SoftInputRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initAdjuster();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        adjuster.onFinishInflate();
    }

    /**
     * Runs after super in each constructor, so the adjuster receives an already constructed view.
     */
    private void initAdjuster() {
        adjuster = new SoftInputAdjuster(this);
        adjuster.start();
    }


    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // The adjuster sees the insets before the default handling; super's result is returned
        // unchanged.
        adjuster.fitSystemWindows(insets);
        return super.fitSystemWindows(insets);
    }
}
