/*
 * Bottom-sheet chooser between an outgoing row and an incoming row, with a check mark on one of
 * them. Tapping a row moves the check, reports that row's view id (not a 0 or 1 code) to the
 * listener and dismisses the dialog. setType only moves the check and stores the number that
 * getType returns. Touching outside the sheet cancels the dialog.
 */
package com.lormevio.accounting.dialog;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.lormevio.accounting.R;

public class AutoAccountTypeDialog extends BottomDialog implements View.OnClickListener {

    private OnTypeSelectedListener listener;

    /**
     * Holds the value last passed to setType. Choices made by tapping a row are not written here.
     */
    private int type;
    private ImageView outCheck;
    private ImageView inCheck;

    public AutoAccountTypeDialog(Context context, OnTypeSelectedListener listener) {
        super(context);
        this.listener = listener;
        setContentView(R.layout.view_auto_account_type_dialog);
        setCanceledOnTouchOutside(true);

        findViewById(R.id.ll_type_out).setOnClickListener(this);
        findViewById(R.id.ll_type_in).setOnClickListener(this);
        findViewById(R.id.close).setOnClickListener(this);
        outCheck = (ImageView) findViewById(R.id.iv_out_ok);
        inCheck = (ImageView) findViewById(R.id.iv_in_ok);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The listener is called here without a null check, so the constructor must receive a
            // non-null listener.
            case R.id.ll_type_out: {
                outCheck.setVisibility(View.VISIBLE);
                inCheck.setVisibility(View.GONE);
                listener.onTypeSelected(R.id.ll_type_out);
                dismiss();
                break;
            }
            case R.id.ll_type_in: {
                inCheck.setVisibility(View.VISIBLE);
                outCheck.setVisibility(View.GONE);
                listener.onTypeSelected(R.id.ll_type_in);
                dismiss();
                break;
            }
            case R.id.close: {
                dismiss();
                break;
            }
            default:
                break;
        }
    }

    public void setType(int type) {
        this.type = type;
        // A value of 0 checks the incoming row; every other value, including 1, checks the
        // outgoing row.
        if (type == 0) {
            inCheck.setVisibility(View.VISIBLE);
            outCheck.setVisibility(View.GONE);
        } else {
            outCheck.setVisibility(View.VISIBLE);
            inCheck.setVisibility(View.GONE);
        }
    }

    public int getType() {
        return type;
    }

    public interface OnTypeSelectedListener {
        void onTypeSelected(int selectedType);
    }
}
