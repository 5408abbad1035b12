package com.lormevio.accounting.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * Thin indeterminate loading bar of a web page; hide() takes it away once the page is loaded.
 */
public class ContentLoadingSmoothProgressBar extends ProgressBar {

    public ContentLoadingSmoothProgressBar(Context context) {
        this(context, null);
    }

    public ContentLoadingSmoothProgressBar(Context context, AttributeSet attrs) {
        // The horizontal style as defStyleAttr gives a thin bar rather than a spinner.
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
        setIndeterminate(true);
    }

    /**
     * GONE frees the bar's space in the layout. No method here makes it visible again.
     */
    public void hide() {
        setVisibility(GONE);
    }
}
