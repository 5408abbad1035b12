package com.lormevio.accounting.ui;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Gaps between the cells of a grid: the drawable's width to the right of each cell that is not
 * last in its row, its height below each cell that is not in the last row, painted with it.
 */
public class GridDividerDecoration extends RecyclerView.ItemDecoration {
    private final Drawable divider;

    public GridDividerDecoration(Drawable divider) {
        this.divider = divider;
    }

    private int spanCount(RecyclerView parent) {
        RecyclerView.LayoutManager lm = parent.getLayoutManager();
        // Any layout manager other than a grid counts as one column.
        return lm instanceof GridLayoutManager ? ((GridLayoutManager) lm).getSpanCount() : 1;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int pos = parent.getChildAdapterPosition(view);
        int spans = spanCount(parent);
        int count = state.getItemCount();
        int w = divider.getIntrinsicWidth();
        int h = divider.getIntrinsicHeight();
        // each cell gives up the same share of the row's gaps, so all cells stay equally wide
        int column = pos % spans;
        int left = column * w / spans;
        // Example with 3 spans and w = 12: column 0 gets (0, 8), column 1 gets (4, 4) and column 2
        // gets (8, 0), so each cell gives up 8.
        int right = w - (column + 1) * w / spans;
        // The last row starts at the index of the last row's first item. For 7 items in 3 spans
        // only position 6 counts; for 6 items positions 3 to 5 count.
        boolean lastRow = pos >= count - (count - 1) % spans - 1;
        outRect.set(left, 0, right, lastRow ? 0 : h);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
            int bottom = child.getBottom() + lp.bottomMargin;
            // The bottom strip runs w past the right edge to fill the corner where the two gaps
            // cross.
            divider.setBounds(child.getLeft(), bottom, child.getRight() + divider.getIntrinsicWidth(),
                    bottom + divider.getIntrinsicHeight());
            divider.draw(c);
            int right = child.getRight() + lp.rightMargin;
            divider.setBounds(right, child.getTop(), right + divider.getIntrinsicWidth(), child.getBottom());
            divider.draw(c);
        }
    }
}
