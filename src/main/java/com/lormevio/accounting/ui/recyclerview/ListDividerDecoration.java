/*
 * Draws one-colour divider lines between RecyclerView items and reserves the space they need.
 * getItemOffsets adds a gap after each item: on the right when the orientation is HORIZONTAL,
 * below it otherwise. The gap is the divider thickness plus the two insets along that direction.
 * onDraw then paints the shared ColorDrawable inside that gap for each attached child. Both passes
 * read the same orientation, inset, thickness and skip-last fields, so the reserved gap and the
 * painted line stay in step.
 */
package com.lormevio.accounting.ui.recyclerview;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.support.annotation.ColorInt;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * RecyclerView列表分隔线Decoration, 根据方向绘制水平或垂直分隔线
 * 支持设置分隔线四周的偏移
 */

public class ListDividerDecoration extends RecyclerView.ItemDecoration {

    /**
     * With HORIZONTAL each item gets a vertical line at its right edge; any other value, VERTICAL
     * included, puts a horizontal line under each item.
     */
    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;

    private int orientation;
    /**
     * When true, the item at the last adapter position gets no offset and no line; only
     * hideLastDivider sets it, and nothing clears it.
     */
    private boolean skipLastDivider = false;
    private static final int DEFAULT_COLOR = Color.parseColor("#dddddd");

    @Retention(RetentionPolicy.SOURCE)
    public @interface Orientation {
    }

    /**
     * A single drawable serves every divider: its bounds are reset just before each draw.
     */
    private ColorDrawable divider;
    /**
     * Thickness in pixels; only dividerWidth is used for HORIZONTAL and only dividerHeight
     * otherwise.
     */
    private int dividerWidth;
    private int dividerHeight;

    /**
     * Along the list direction, the two insets on either side of the line widen the reserved gap.
     * Across it, the other two shorten the line from the parent's padded edges.
     */
    private int left;
    private int top;
    private int right;
    private int bottom;

    public ListDividerDecoration(@Orientation int orientation) {
        this(orientation, DEFAULT_COLOR);
    }

    public ListDividerDecoration() {
        this(VERTICAL);
    }

    /**
     * Only the thickness for the chosen orientation is set to 1px. The other keeps the drawable's
     * intrinsic size, so a later setOrientation to the other value should be followed by the
     * matching thickness setter.
     */
    public ListDividerDecoration(@Orientation int orientation, @ColorInt int color) {
        divider = new ColorDrawable(color);
        dividerWidth = divider.getIntrinsicWidth();
        dividerHeight = divider.getIntrinsicHeight();
        setOrientation(orientation);
        if (orientation == VERTICAL)
            setDividerHeight(1);
        else
            setDividerWidth(1);
    }

    /**
     * Stores the value only; thicknesses and insets are left as they are.
     */
    public void setOrientation(@Orientation int orientation) {
        this.orientation = orientation;
    }

    public void setInsets(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public void setDividerHeight(int dividerHeight) {
        this.dividerHeight = dividerHeight;
    }

    public void setDividerWidth(int dividerWidth) {
        this.dividerWidth = dividerWidth;
    }

    public int getDividerHeight() {
        return dividerHeight;
    }

    public int getDividerWidth() {
        return dividerWidth;
    }

    @Override //获取分割线尺寸
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // super leaves outRect all zero, which is also the result for a skipped last item. The
        // check needs an adapter attached to the parent.
        super.getItemOffsets(outRect, view, parent, state);
        if (parent.getChildAdapterPosition(view) == parent.getAdapter().getItemCount() - 1
                && skipLastDivider) {
            return;
        }
        if (orientation == HORIZONTAL) {
            outRect.set(0, 0, left + dividerWidth + right, 0);
        } else {
            // Example: VERTICAL with top 8, bottom 8 and height 1 reserves 8 + 1 + 8 = 17px below
            // each item.
            outRect.set(0, 0, 0, top + dividerHeight + bottom);
        }
    }

    /**
     * Drawn before the children, so an item view painted over the gap covers the line. The
     * HORIZONTAL list is the case that gets vertical lines.
     */
    @Override //绘制分割线
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDraw(c, parent, state);
        if (orientation == HORIZONTAL) {
            drawVerticalDividers(c, parent);
        } else {
            drawHorizontalDividers(c, parent);
        }
    }

    private void drawVerticalDividers(Canvas canvas, RecyclerView parent) {
        // The line runs from the parent's padded top plus the top inset down to its padded bottom
        // minus the bottom inset.
        final int top = parent.getPaddingTop() + this.top;
        final int bottom = parent.getHeight() - parent.getPaddingBottom() - this.bottom;

        final int childCount = parent.getChildCount();

        for (int i = 0; i < childCount; i++) {
            // Only children currently attached are visited; each one's adapter position is looked
            // up to find the last item.
            if (parent.getChildAdapterPosition(parent.getChildAt(i)) == parent.getAdapter().getItemCount() - 1
                    && skipLastDivider) {
                continue;
            }
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child
                    .getLayoutParams();
            // Example: child right 300, right margin 0, left inset 4 and width 1 give x bounds 304
            // to 305, inside the gap from getItemOffsets.
            final int left = child.getRight() + params.rightMargin + this.left;
            final int right = left + dividerWidth;
            divider.setBounds(left, top, right, bottom);
            divider.draw(canvas);
        }
    }

    private void drawHorizontalDividers(Canvas canvas, RecyclerView parent) {
        // Horizontal counterpart: the span is the parent's padded width, shortened by the left and
        // right insets.
        final int left = parent.getPaddingLeft() + this.left;
        final int right = parent.getWidth() - parent.getPaddingRight() - this.right;

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            if (parent.getChildAdapterPosition(parent.getChildAt(i)) == parent.getAdapter().getItemCount() - 1
                    && skipLastDivider) {
                continue;
            }
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child
                    .getLayoutParams();
            // Example: child bottom 120, bottom margin 0, top inset 8 and height 1 give y bounds
            // 128 to 129.
            final int top = child.getBottom() + params.bottomMargin + this.top;
            final int bottom = top + dividerHeight;
            divider.setBounds(left, top, right, bottom);
            divider.draw(canvas);
        }
    }

    /**
     * One-way switch; it affects both offsets and drawing from the next layout and draw.
     */
    public void hideLastDivider() {
        this.skipLastDivider = true;
    }
}
