/*
 * Bottom dialog with a NumInputView driven by SimplifiedNumKeyboard. On the keyboard's confirm,
 * the typed text is parsed as a double, passed to the AmountConfirmListener and the dialog closes.
 * setAmount prefills the field and setTitleText sets the heading. Cancel or a touch outside closes
 * the dialog without a callback.
 */
package com.lormevio.accounting.dialog;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.ui.NumInputView;
import com.lormevio.accounting.ui.SimplifiedNumKeyboard;
import com.lormevio.accounting.util.AppUtils;

public class NumKeyboardDialog extends BottomDialog {
    private AmountConfirmListener listener;

    public NumKeyboardDialog(Context context) {
        super(context);
        setContentView(R.layout.view_simplified_keyboard_dialog);
        final NumInputView moneyInput = (NumInputView) findViewById(R.id.money);
        SimplifiedNumKeyboard keyboard = (SimplifiedNumKeyboard) findViewById(R.id.num_keyboard);
        Drawable drawable = AppUtils.createRoundedDrawable(context, R.color.skin_color_add_record_option_bg, 4);
        moneyInput.setBackgroundDrawable(drawable);
        moneyInput.setTextColor(AppUtils.getThemeColor(context, R.color.skin_color_text_primary));
        moneyInput.setHintTextColor(AppUtils.getThemeColor(context, R.color.skin_color_text_second));
        keyboard.setInputView(moneyInput);
        keyboard.setKeyboardListener(new SimplifiedNumKeyboard.KeyboardListener() {
            @Override
            public void onConfirm() {
                String text = moneyInput.getText().toString();
                // An empty field or a lone minus sign closes the dialog without calling the
                // listener, since neither is a number.
                if(TextUtils.isEmpty(text)){
                    dismiss();
                    return;
                }
                if(text.equals("-")){
                    dismiss();
                    return;
                }
                // For the text "12.5" the listener gets 12.5. The listener is called without a
                // null check, so setListener must come before confirm is pressed.
                listener.onConfirmed(Double.valueOf(text));
                dismiss();
            }
        });
        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        setCanceledOnTouchOutside(true);
    }

    public void setTitleText(String titleText){
        ((TextView)findViewById(R.id.title)).setText(titleText);
    }

    public void setAmount(double amount) {
        NumInputView moneyView = ((NumInputView) findViewById(R.id.money));
        moneyView.setText(AppUtils.formatMoney(amount));
        // Places the cursor after the formatted amount so further keys append to it.
        moneyView.setSelection(moneyView.length());
    }

    public void setListener(AmountConfirmListener listener) {
        this.listener = listener;
    }

    public interface AmountConfirmListener {
        void onConfirmed(double amount);
    }
}
