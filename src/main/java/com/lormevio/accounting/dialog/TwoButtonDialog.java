/*
 * Alert dialog with a message and up to two buttons, configured by chained setters that each
 * return the dialog. Each button setter installs a click handler that calls the given listener, if
 * any, with the matching DialogInterface button constant and then dismisses. Just before showing,
 * updateButtonLayout uses the button texts to decide which buttons are visible and how their
 * corners are rounded. Setting a title throws an exception.
 */
package com.lormevio.accounting.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.support.annotation.StringRes;
import android.view.View;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.ui.RoundCornerTextView;
import com.lormevio.accounting.util.AppUtils;

public class TwoButtonDialog extends Dialog{
    /**
     * Corner radius in pixels, converted from 12 dp, applied to the visible buttons on each show.
     */
    private final float cornerRadius;
    private RoundCornerTextView negativeButton;
    private RoundCornerTextView positiveButton;
    private TextView messageView;

    public TwoButtonDialog(Context context) {
        super(context, R.style.dialog2);
        setContentView(R.layout.view_alert_dialog);
        cornerRadius = AppUtils.dpToPx(context,12);
        messageView = ((TextView) findViewById(R.id.dialog_message));
        negativeButton = ((RoundCornerTextView) findViewById(R.id.btn_negative));
        positiveButton = ((RoundCornerTextView) findViewById(R.id.btn_positive));
    }

    /**
     * A null listener is allowed, and the button then only dismisses. Calling this again replaces
     * both the text and the click handler.
     */
    public TwoButtonDialog setPositiveButton(CharSequence text, final DialogInterface.OnClickListener listener) {
        positiveButton.setText(text);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onClick(TwoButtonDialog.this,DialogInterface.BUTTON_POSITIVE);
                dismiss();
            }
        });
        return this;
    }

    /**
     * Same as the CharSequence version, with the text taken from a string resource.
     */
    public TwoButtonDialog setPositiveButton(@StringRes int textId, final DialogInterface.OnClickListener listener) {
        positiveButton.setText(textId);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onClick(TwoButtonDialog.this, DialogInterface.BUTTON_POSITIVE);
                dismiss();
            }
        });
        return this;
    }


    /**
     * A null listener makes the button only dismiss. Calling this again replaces both the text and
     * the click handler.
     */
    public TwoButtonDialog setNegativeButton(CharSequence text, final DialogInterface.OnClickListener listener) {
        negativeButton.setText(text);
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onClick(TwoButtonDialog.this,DialogInterface.BUTTON_NEGATIVE);
                dismiss();
            }
        });
        return this;
    }



    /**
     * Same as the CharSequence version, with the text taken from a string resource.
     */
    public TwoButtonDialog setNegativeButton(@StringRes int textId, final DialogInterface.OnClickListener listener) {
        negativeButton.setText(textId);
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onClick(TwoButtonDialog.this,DialogInterface.BUTTON_NEGATIVE);
                dismiss();
            }
        });
        return this;
    }

    /**
     * Wraps setOnDismissListener so it can be chained. The listener also fires after either
     * button, because both end in dismiss.
     */
    public TwoButtonDialog setDismissCallback(final OnDismissListener listener) {
        setOnDismissListener(listener);
        return this;
    }

    public TwoButtonDialog setMessage(CharSequence message) {
        messageView.setText(message);
        return this;
    }

    /**
     * Both setTitle overloads throw IllegalArgumentException, so a caller that sets a title fails
     * at that call.
     */
    @Override
    public void setTitle(CharSequence title) {
        throw new IllegalArgumentException("not support!");
    }

    @Override
    public void setTitle(int resId) {
        throw new IllegalArgumentException("not support!");
    }

    private void updateButtonLayout() {
        // A button counts as present when its text is non-empty at show time, so a button whose
        // setter was never called depends on whatever text it already has.
        boolean hasNegativeAction = negativeButton.getText()
                .length() != 0;
        boolean hasPositiveAction = positiveButton.getText()
                .length() != 0;
        // Below API level 18, both buttons are switched to software layers before their corners
        // are set.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            negativeButton.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            positiveButton.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        // With no button text, both buttons are hidden. With both, the negative button gets the
        // radius in its fourth corner value and the positive in its third. A lone button gets it
        // in its third and fourth.
        if (!hasNegativeAction && !hasPositiveAction) {
            negativeButton.setVisibility(View.GONE);
            positiveButton.setVisibility(View.GONE);
        } else if (hasNegativeAction && hasPositiveAction) {
            negativeButton.setVisibility(View.VISIBLE);
            positiveButton.setVisibility(View.VISIBLE);
            negativeButton.setCorner(0, 0, 0, cornerRadius);
            positiveButton.setCorner(0, 0, cornerRadius, 0);
        } else {
            if(hasNegativeAction){
                negativeButton.setVisibility(View.VISIBLE);
                positiveButton.setVisibility(View.GONE);
                negativeButton.setCorner(0, 0, cornerRadius,cornerRadius);
            }else{
                negativeButton.setVisibility(View.GONE);
                positiveButton.setVisibility(View.VISIBLE);
                positiveButton.setCorner(0, 0, cornerRadius, cornerRadius);
            }
        }
    }

    @Override
    public void show() {
        // The layout update runs before super.show so the buttons already have their visibility
        // and corners when the window first draws, and it runs again on every show.
        updateButtonLayout();
        super.show();
    }
}
