/*
 * Shows a styled tip dialog whose message is chosen by an int tip type, with an OK button that
 * dismisses it.
 */
package com.lormevio.accounting.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.lormevio.accounting.R;

public class RecycleBinTipDialog extends Dialog {

    public static final int TIP_FUND_ACCOUNT = 0;
    public static final int TIP_BOOKS_TYPE = 1;

    /**
     * Type 0 gives the fund-account tip and 1 the book-type tip; any other value falls back to the
     * general tip string.
     */
    private String getTipText(int tipType) {
        switch (tipType) {
            case TIP_FUND_ACCOUNT:
                return getContext().getString(R.string.tip_to_recycle_bin_fundAccount);
            case TIP_BOOKS_TYPE:
                return getContext().getString(R.string.tip_to_recycle_bin_booksType);
            default:
                return getContext().getString(R.string.tip_to_recycle_bin_other);
        }
    }

    public RecycleBinTipDialog(@android.support.annotation.NonNull Context context, int tipType) {
        super(context, R.style.dialog2);
        setContentView(R.layout.view_tip_to_recycle_bin);
        TextView tip = findViewById(R.id.tip_title);
        // The text is set after setContentView, since the tip view is looked up in that layout.
        tip.setText(getTipText(tipType));
        findViewById(R.id.tip_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
