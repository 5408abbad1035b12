/*
 * Base class for the other bottom-sheet dialogs. setContentView captures the sheet's
 * BottomSheetBehavior, so subclasses can change its state before the dialog is shown. show expands
 * a sheet that was left hidden and schedules one delayed re-layout, and dismiss cancels that
 * pending re-layout. getBehavior returns null until setContentView has been called.
 */
package com.lormevio.accounting.dialog;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.view.View;

import com.lormevio.accounting.R;

public class BottomDialog extends BottomSheetDialog {

    /**
     * Null until setContentView finds R.id.design_bottom_sheet, and null if that view is absent.
     */
    BottomSheetBehavior behavior;
    /**
     * Looked up on the first show and kept for later shows.
     */
    View bottomSheetView;
    /**
     * Requests a layout of the sheet 500 ms after show. It clears itself only after running while
     * the dialog is showing; a run that finds the dialog closed leaves it in place for the next
     * show. Each setContentView call creates a new one.
     */
    private Runnable relayoutTask;

    public BottomDialog(Context context) {
        super(context);
    }

    public BottomDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    public void setContentView(@LayoutRes int layoutResID) {
        super.setContentView(layoutResID);
        View view = findViewById(R.id.design_bottom_sheet);
        BottomSheetBehavior behavior = view != null ? BottomSheetBehavior.from(view) : null;
        this.behavior = behavior;
        this.relayoutTask = new Runnable() {
            @Override
            public void run() {
                if (bottomSheetView != null && isShowing()) {
                    bottomSheetView.requestLayout();
                    relayoutTask = null;
                }
            }
        };
    }

    @Nullable
    public BottomSheetBehavior getBehavior() {
        return behavior;
    }

    @Override
    public void show() {
        super.show();
        if (bottomSheetView == null) {
            bottomSheetView = findViewById(R.id.design_bottom_sheet);
        }
        if (bottomSheetView != null) {
            // a sheet left hidden would not appear, so expand it once shown
            bottomSheetView.post(new Runnable() {
                @Override
                public void run() {
                    BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheetView);
                    if (behavior.getState() == BottomSheetBehavior.STATE_HIDDEN) {
                        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    }
                }
            });
            if (relayoutTask != null) {
                bottomSheetView.postDelayed(relayoutTask, 500);
            }
        }
    }

    @Override
    public void dismiss() {
        // Removing the callback stops the re-layout from running on a closed dialog. relayoutTask
        // stays set, so a later show posts it again.
        if (relayoutTask != null && bottomSheetView != null) {
            bottomSheetView.removeCallbacks(relayoutTask);
        }
        super.dismiss();
    }
}
