package com.lormevio.accounting.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * ExpandableListView that can keep the header of the open group at its top while the group's
 * rows scroll under it; the next group's header pushes it away.
 */
public class ExpandXListView extends ExpandableListView {
    private boolean pinnedGroupEnable;
    private View pinnedView;
    private int pinnedGroup = -1;

    public ExpandXListView(Context context) {
        super(context);
    }

    public ExpandXListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPinnedGroupEnable(boolean enable) {
        pinnedGroupEnable = enable;
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Drawn after super, so the pinned header lies over the rows.
        super.dispatchDraw(canvas);
        ExpandableListAdapter adapter = getExpandableListAdapter();
        if (!pinnedGroupEnable || adapter == null || getChildCount() == 0) {
            return;
        }
        long packed = getExpandableListPosition(getFirstVisiblePosition());
        int group = getPackedPositionGroup(packed);
        // Nothing is pinned when the top row has no group, its group is collapsed, or the group's
        // own header is still fully on screen.
        if (group < 0 || !isGroupExpanded(group)
                || getPackedPositionType(packed) == PACKED_POSITION_TYPE_GROUP && getChildAt(0).getTop() >= 0) {
            return;
        }
        // The previous view is reused as convertView only for the same group; a new group gets a
        // fresh one.
        pinnedView = adapter.getGroupView(group, true, group == pinnedGroup ? pinnedView : null, this);
        pinnedGroup = group;
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        // The header takes the list's inner width exactly and its natural height.
        pinnedView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // The view is never added as a child, so it is laid out here and drawn by hand through the
        // canvas.
        pinnedView.layout(0, 0, width, pinnedView.getMeasuredHeight());
        // the next group's header pushes the pinned one up
        int offset = 0;
        for (int i = 1; i < getChildCount(); i++) {
            long next = getExpandableListPosition(getFirstVisiblePosition() + i);
            if (getPackedPositionType(next) == PACKED_POSITION_TYPE_GROUP) {
                // Capped at 0, so the header only moves up. For example, with a header height of
                // 48 and the next header's top at 30, the header is drawn 18 up.
                offset = Math.min(0, getChildAt(i).getTop() - pinnedView.getMeasuredHeight());
                break;
            }
        }
        canvas.save();
        canvas.translate(getPaddingLeft(), offset);
        pinnedView.draw(canvas);
        canvas.restore();
    }
}
