/*
 * Bottom-sheet confirmation for an account action picked by setActionType, which also relabels the
 * next button. Tapping next runs the action for the current type, then dismisses the dialog. Type
 * 0 opens CheckBnewPhoneActivity with the current user's mobile number, and types 1 and 2 report
 * "wechat" or "qq" to the listener. Cancel only dismisses the dialog.
 */
package com.lormevio.accounting.dialog;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.setup.CheckBnewPhoneActivity;

public class BindAccountDialog extends BottomDialog implements View.OnClickListener {

    /**
     * Defaults to 0, so without a setActionType call, tapping next opens CheckBnewPhoneActivity.
     */
    private int actionType;
    private OnBindActionListener listener;

    public BindAccountDialog(Context context, OnBindActionListener listener) {
        super(context);
        this.listener = listener;
        setContentView(R.layout.dialog_bind);
        findViewById(R.id.btn_next).setOnClickListener(this);
        findViewById(R.id.btn_cancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_next: {
                performAction();
                dismiss();
                break;
            }
            case R.id.btn_cancel: {
                dismiss();
                break;
            }
            default:
                break;
        }
    }

    private void performAction() {
        switch (actionType) {
            case 0:
                // Requires JZApp.getCurrentUser() to return a user. The final true argument is
                // passed to createIntent unchanged.
                String mobileNo = JZApp.getCurrentUser().getMobileNo();
                getContext().startActivity(CheckBnewPhoneActivity.createIntent(getContext(), mobileNo, true));
                break;
            case 1:
                if (listener != null) {
                    listener.onActionSelected("wechat");
                }
                break;
            case 2:
                if (listener != null) {
                    listener.onActionSelected("qq");
                }
                break;
            // Any other type does nothing here, and tapping next still dismisses the dialog.
            default:
        }
    }

    public void setActionType(int type) {
        actionType = type;
        // The label changes only for types 0, 1 and 2; any other type leaves the button's current
        // text in place.
        TextView nextBtn = (TextView) findViewById(R.id.btn_next);
        switch (actionType) {
            case 0:
                nextBtn.setText("更换手机号");
                break;
            case 1:
                nextBtn.setText("解绑微信登录");
                break;
            case 2:
                nextBtn.setText("解绑QQ登录");
                break;
            default:
                break;
        }
    }

    public interface OnBindActionListener {
        void onActionSelected(String type);
    }
}
