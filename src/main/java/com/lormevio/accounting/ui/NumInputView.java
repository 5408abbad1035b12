package com.lormevio.accounting.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Amount field typed into by the in-app number keyboard; the system keyboard stays hidden.
 */
public class NumInputView extends EditText {
    private boolean clearOnNextChange;

    public NumInputView(Context context) {
        this(context, null);
    }

    public NumInputView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public NumInputView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Focus does not open the system keyboard; text comes only from the number keyboard.
        setShowSoftInputOnFocus(false);
    }

    /**
     * Puts the cursor at the end of the amount.
     */
    public void refreshCursor() {
        setSelection(length());
    }

    /**
     * The next key typed replaces the shown amount instead of editing it.
     */
    public void setClearTextOnNextChange() {
        clearOnNextChange = true;
    }

    /**
     * Reads and clears the flag in one step, so only the first key after
     * setClearTextOnNextChange() replaces the amount.
     */
    boolean takeClearOnNextChange() {
        boolean clear = clearOnNextChange;
        clearOnNextChange = false;
        return clear;
    }
}
