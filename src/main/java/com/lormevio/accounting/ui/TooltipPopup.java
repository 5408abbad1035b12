package com.lormevio.accounting.ui;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * One-line hint bubble shown below or above a view; a tap anywhere closes it.
 */
public class TooltipPopup extends PopupWindow {
    private final int placement;

    /**
     * @param placement 0 shows the hint below the anchor, 1 above it
     */
    public TooltipPopup(Context context, String text, int placement) {
        super(context);
        this.placement = placement;
        float density = context.getResources().getDisplayMetrics().density;
        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setTextColor(0xffffffff);
        textView.setTextSize(13);
        int pad = (int) (10 * density);
        textView.setPadding(pad, pad / 2, pad, pad / 2);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xcc000000);
        bg.setCornerRadius(4 * density);
        textView.setBackgroundDrawable(bg);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        setContentView(textView);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setBackgroundDrawable(null);
        // A tap outside closes the hint; a tap on it closes it through its click listener.
        setOutsideTouchable(true);
        setFocusable(true);
    }

    /**
     * Shows the hint at the anchor, lined up by gravity (CENTER: centered on it, RIGHT: right
     * edges even, else left edges even) and moved by xOff and yOff.
     */
    public TooltipPopup showAt(View anchor, int xOff, int yOff, int gravity) {
        View content = getContentView();
        // The content has no size before it is shown, so it is measured unbounded to get w and h
        // for placing it.
        content.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int w = content.getMeasuredWidth();
        int h = content.getMeasuredHeight();
        int[] loc = new int[2];
        // Window coordinates, matching showAtLocation on the anchor's window.
        anchor.getLocationInWindow(loc);
        int x = loc[0];
        // Only the horizontal bits count, so Gravity.CENTER centers it too.
        int horizontal = gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
        if (horizontal == Gravity.CENTER_HORIZONTAL) {
            // A 200 px anchor and a 120 px hint give x + 40.
            x += (anchor.getWidth() - w) / 2;
        } else if (horizontal == Gravity.RIGHT) {
            x += anchor.getWidth() - w;
        }
        // Above: the hint's bottom meets the anchor's top; below: its top meets the anchor's
        // bottom.
        int y = placement == 1 ? loc[1] - h : loc[1] + anchor.getHeight();
        showAtLocation(anchor, Gravity.NO_GRAVITY, x + xOff, y + yOff);
        return this;
    }
}
