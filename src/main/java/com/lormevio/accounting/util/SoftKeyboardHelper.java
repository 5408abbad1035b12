/*
 * Resizes an activity's root content view to the part of the window still visible, so the layout
 * shrinks while the soft keyboard covers it and grows back afterwards. attach builds a helper that
 * is kept alive only by its global layout listener. On each layout pass the helper compares the
 * visible frame with the view's height and changes the layout height only when they differ by more
 * than 80dp.
 */
package com.lormevio.accounting.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;

public class SoftKeyboardHelper {

    private int keyboardThreshold;
    private int statusBarHeight;
    private int bottomPadding;

    private View contentView;
    private FrameLayout.LayoutParams contentParams;
    private int lastVisibleHeight;

    /**
     * Read from the view only when the window has the translucent status flag; when true, the
     * status bar height is added to the measured visible height.
     */
    private boolean fitsSystemWindows = false;//内容是否全屏

    public static void attach(Activity activity) {
        new SoftKeyboardHelper(activity);
    }

    private SoftKeyboardHelper(Activity activity) {
        FrameLayout container = (FrameLayout) activity.findViewById(android.R.id.content);
        // Without a content child no listener is registered and the helper is simply dropped.
        if (container == null || container.getChildCount() < 1) {
            return;
        }

        contentView = container.getChildAt(0);
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                adjustContentHeight();
            }

        });

        bottomPadding = contentView.getPaddingBottom();
        this.statusBarHeight = StatusBarUtil.getStatusBarHeight(activity);
        keyboardThreshold = AppUtils.dpToPx(activity, 80.0F);

        contentParams = (FrameLayout.LayoutParams) contentView.getLayoutParams();
        // TOP gravity keeps the view pinned to the top of the frame when its height is reduced.
        contentParams.gravity = Gravity.TOP;
        if (isTranslucentStatus(activity)) {
            fitsSystemWindows = contentView.getFitsSystemWindows();
        }
    }

    private void adjustContentHeight() {
        int visibleHeight = getVisibleHeight() + (fitsSystemWindows ? statusBarHeight : 0);
        // The listener also fires for the layouts this method requests, so an unchanged visible
        // height stops it from adjusting again.
        if (visibleHeight == lastVisibleHeight) {
            return;
        }

        int fullHeight = contentView.getHeight();
        int delta = Math.abs(fullHeight - visibleHeight);
        int bottomPaddingDelta = Math.abs(contentView.getPaddingBottom() - bottomPadding);
        if (delta > keyboardThreshold) {
            if (visibleHeight > fullHeight) {
                contentParams.height = visibleHeight;
            } else {
                // Here visibleHeight is below fullHeight, so this equals visibleHeight: with full
                // 1800, visible 1000 and an 80dp threshold of 240px, delta is 800 and the height
                // becomes 1000.
                contentParams.height = fullHeight - delta;
                // 去掉之前多出的底部内边距
                if(bottomPaddingDelta == delta) {
                    contentView.setPadding(contentView.getPaddingLeft(), contentView.getPaddingTop(),
                            contentView.getPaddingRight(), contentView.getPaddingBottom() - bottomPaddingDelta);
                }
            }

            contentView.requestLayout();
        }
        lastVisibleHeight = visibleHeight;
        bottomPadding = contentView.getPaddingBottom();
    }

    private int getVisibleHeight() {
        Rect r = new Rect();
        contentView.getWindowVisibleDisplayFrame(r);
        return r.bottom - r.top;
    }

    @TargetApi(19)
    private boolean isTranslucentStatus(Activity activity) {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) != 0);
    }

}
