package com.lormevio.accounting.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Shows the sum being typed on the number keyboard (like 12+3.5); the system keyboard stays
 * hidden.
 */
public class NumEquationView extends EditText {

    public NumEquationView(Context context) {
        this(context, null);
    }

    public NumEquationView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public NumEquationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The field can still take focus and show a cursor, but focusing it opens no system
        // keyboard.
        setShowSoftInputOnFocus(false);
    }
}
