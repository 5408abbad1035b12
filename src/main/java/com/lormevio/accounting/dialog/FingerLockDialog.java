/*
 * Runs fingerprint authentication through FingerprintHelper while this dialog is shown, then runs
 * the caller's success or failure action and dismisses. Both callbacks are wrapped so that they
 * dismiss. Every dismissal, whether by the cancel button, a callback or otherwise, cancels the
 * helper through the wrapped dismiss listener. Callers must set a success listener before show,
 * which is where authentication starts.
 */
package com.lormevio.accounting.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.util.FingerprintHelper;

public class FingerLockDialog extends Dialog {

    private FingerprintHelper fingerHelper;
    private TextView titleText;
    private Runnable successAction;
    private Runnable failureAction;

    public FingerLockDialog(@NonNull Context context) {
        super(context, R.style.dialog2);
        // Construction fails unless checkSupport returns exactly 1, so callers must check support
        // before creating the dialog.
        if (FingerprintHelper.checkSupport(context) != 1) {
            throw new RuntimeException("finger not support!");
        }
        setContentView(R.layout.view_finger_lock);
        setCanceledOnTouchOutside(false);
        // Installs the default wrappers: dismiss always cancels the helper, and failure dismisses
        // even without a caller action. fingerHelper is assigned afterwards, which works because
        // the wrapper reads it only at dismiss time.
        setOnDismissListener(null);
        setOnFailureListener(null);
        fingerHelper = new FingerprintHelper();
        titleText = (TextView) findViewById(R.id.finger_title);
        findViewById(R.id.finger_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public FingerLockDialog setTitleText(CharSequence text) {
        titleText.setText(text);
        return this;
    }

    public FingerLockDialog setOnSuccessListener(final Runnable l) {
        if (l == null) {
            throw new IllegalArgumentException("Success callback can't be null!");
        }
        // The caller's action runs first and dismiss second, which in turn cancels the helper.
        successAction = new Runnable() {
            @Override
            public void run() {
                l.run();
                dismiss();
            }
        };
        return this;
    }

    public FingerLockDialog setOnFailureListener(final Runnable l) {
        // Null is allowed and means failure only dismisses.
        failureAction = new Runnable() {
            @Override
            public void run() {
                if (l != null) {
                    l.run();
                }
                dismiss();
            }
        };
        return this;
    }

    @Override
    public void show() {
        super.show();
        if (successAction == null) {
            throw new RuntimeException("setOnCheckSuccessListener not call!");
        }
        // Authentication starts on every show, using the wrapped actions current at that moment.
        fingerHelper.authenticate(getContext(), successAction, failureAction);
    }


    @Override
    public void setOnDismissListener(@Nullable final OnDismissListener l) {
        // A listener set later replaces this wrapper with a new one, so cancel still runs before
        // the caller's own listener.
        super.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                fingerHelper.cancel();
                if (l != null) {
                    l.onDismiss(dialog);
                }
            }
        });
    }
}
