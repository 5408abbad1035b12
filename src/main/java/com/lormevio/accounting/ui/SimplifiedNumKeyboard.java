package com.lormevio.accounting.ui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Number keyboard for a single amount: digits, a decimal point, a leading minus, delete and a
 * confirm key.
 */
public class SimplifiedNumKeyboard extends NumKeyboardView {
    private KeyboardListener confirmListener;

    public SimplifiedNumKeyboard(Context context) {
        this(context, null);
    }

    public SimplifiedNumKeyboard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    String[][] keyRows() {
        // "0" in a two-key row gets weight 3 from buildKeys.
        return new String[][]{{"1", "2", "3", KEY_DEL}, {"4", "5", "6", "-"}, {"7", "8", "9", "."},
                {"0", KEY_OK}};
    }

    public void setInputView(NumInputView inputView) {
        // Sets no equation view and no restore(); with no "+" key, the edit type stays 1.
        this.inputView = inputView;
    }

    public void setKeyboardListener(KeyboardListener listener) {
        // A listener of its own; the inherited one stays unset, so onSave() is never called.
        confirmListener = listener;
    }

    @Override
    void onConfirmKey() {
        if (confirmListener != null) {
            confirmListener.onConfirm();
        }
    }

    @Override
    public void onClick(android.view.View v) {
        String key = (String) v.getTag();
        if (inputView == null) {
            return;
        }
        if (KEY_OK.equals(key)) {
            // There are no sums here, so every other key edits the amount; "-" is taken only as a
            // leading minus.
            onConfirmKey();
        } else {
            editAmount(key);
        }
    }

    public interface KeyboardListener {
        void onConfirm();
    }
}
