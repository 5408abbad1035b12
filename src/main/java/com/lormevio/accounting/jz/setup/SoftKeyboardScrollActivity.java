package com.lormevio.accounting.jz.setup;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;

import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.util.AppUtils;

/**
 * A form screen that scrolls its form up when the soft keyboard opens, so the action button
 * below the inputs stays visible.
 */
public abstract class SoftKeyboardScrollActivity extends BaseActivity {

    /**
     * The listener is never removed and runs on every layout pass. While the keyboard stays open,
     * each pass posts another scroll.
     */
    protected void attachKeyboardListener(int rootId, final ScrollView scrollView, final View anchor) {
        final View root = findViewById(rootId);
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect visible = new Rect();
                root.getWindowVisibleDisplayFrame(visible);
                // Height hidden below the visible frame. For example, a root of 1920px with a
                // visible bottom of 1200px gives 720px, well above 80dp, so the form scrolls.
                int covered = root.getRootView().getHeight() - visible.bottom;
                if (covered > AppUtils.dpToPx(SoftKeyboardScrollActivity.this, 80)) {
                    // Posted so that the scroll runs after the current layout pass, when
                    // anchor.getBottom() is final.
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.smoothScrollTo(0, anchor.getBottom());
                        }
                    });
                }
            }
        });
    }
}
