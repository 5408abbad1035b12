package com.lormevio.accounting.ui;

import android.content.Context;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * Layouts whose header scrolls away together with the list below it.
 */
public final class ScrollLayout {

    private ScrollLayout() {
    }

    /**
     * Scrolls its header and the inner list as one page; the helper names the inner list.
     */
    public static class ScrollableLayout extends NestedScrollView {
        private final Helper helper = new Helper();

        public ScrollableLayout(Context context) {
            super(context);
        }

        public ScrollableLayout(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public Helper getHelper() {
            return helper;
        }
    }

    public static class Helper {

        /**
         * The list stops scrolling on its own and lays out all its rows, so the whole layout
         * scrolls them.
         */
        public void setScrollableView(RecyclerView view) {
            // With nested scrolling off the list no longer takes the drag, so the NestedScrollView
            // scrolls the header and list together.
            view.setNestedScrollingEnabled(false);
        }
    }
}
