package com.lormevio.accounting.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.lormevio.accounting.data.BudgetOutData;

import java.util.ArrayList;
import java.util.List;

/**
 * Dividers of the budget list: a wide gap below the total budget, a thin line between the
 * category budgets.
 */
public class BillDividerDecoration extends RecyclerView.ItemDecoration {
    private final Paint paint = new Paint();
    private final int lineHeight;
    private final int gapHeight;
    /**
     * A copy of the caller's list, so later changes to that list show only after setBudgets is
     * called again. It must follow the adapter's order, as adapter positions index it.
     */
    private final List<BudgetOutData> budgets = new ArrayList<>();

    public BillDividerDecoration(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        // Half a dp but at least one pixel: density 3 gives 1, and density 1 gives 0, raised to 1.
        lineHeight = Math.max(1, (int) (density / 2));
        gapHeight = (int) (10 * density);
        paint.setColor(0xffeeeeee);
    }

    public void setBudgets(List<BudgetOutData> budgets) {
        this.budgets.clear();
        if (budgets != null) {
            this.budgets.addAll(budgets);
        }
    }

    private int spaceBelow(int position) {
        // A view being removed (NO_POSITION, -1) and the last item get no space.
        if (position < 0 || position >= budgets.size() - 1) {
            return 0;
        }
        // The "all" row is the total budget and gets the wide gap; every other row gets the thin
        // line.
        return "all".equals(budgets.get(position).budget.getBillType()) ? gapHeight : lineHeight;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(0, 0, 0, spaceBelow(parent.getChildAdapterPosition(view)));
    }

    /**
     * Uses the same spaceBelow as getItemOffsets, so each rectangle fills exactly the space
     * reserved under its child.
     */
    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int space = spaceBelow(parent.getChildAdapterPosition(child));
            if (space > 0) {
                c.drawRect(parent.getPaddingLeft(), child.getBottom(), parent.getWidth() - parent.getPaddingRight(),
                        child.getBottom() + space, paint);
            }
        }
    }
}
