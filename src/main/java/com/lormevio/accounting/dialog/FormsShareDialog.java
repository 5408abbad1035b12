/*
 * Bottom dialog with show-amount, hide-amount and close buttons. Every tap passes the tapped
 * view's id to ShareListener and then dismisses.
 */
package com.lormevio.accounting.dialog;

import android.content.Context;
import android.view.View;

import com.lormevio.accounting.R;

public class FormsShareDialog extends BottomDialog implements View.OnClickListener {

    private ShareListener listener;

    public FormsShareDialog(Context context, ShareListener listener) {
        super(context);
        this.listener = listener;
        setContentView(R.layout.dialog_forms_share);
        findViewById(R.id.btn_show_money).setOnClickListener(this);
        findViewById(R.id.btn_hide_money).setOnClickListener(this);
        findViewById(R.id.btn_close).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Close reaches the listener too, with the close button's id, so listeners must tell the
        // three ids apart.
        if (listener != null) {
            listener.onShareOptionSelected(v.getId());
        }
        dismiss();
    }

    public interface ShareListener {
        void onShareOptionSelected(int id);
    }

}
