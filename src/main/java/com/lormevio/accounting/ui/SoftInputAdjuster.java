package com.lormevio.accounting.ui;

import android.graphics.Rect;
import android.view.ViewGroup;

/**
 * Lets a layout under a see-through status bar make room for the soft keyboard: of the window
 * insets only the bottom one (the keyboard) is kept, and the layout takes it as bottom padding.
 */
public class SoftInputAdjuster {
    private final ViewGroup host;

    public SoftInputAdjuster(ViewGroup host) {
        this.host = host;
    }

    public void start() {
        // Makes the host receive window insets.
        host.setFitsSystemWindows(true);
    }

    public void onFinishInflate() {
        host.requestFitSystemWindows();
    }

    public void fitSystemWindows(Rect insets) {
        // Left, top and right are zeroed so the status bar adds no padding; only the bottom, the
        // keyboard, is kept.
        insets.left = 0;
        insets.top = 0;
        insets.right = 0;
    }
}
