/*
 * Shows a confirmation dialog that makes the user type back a random four-digit code before the
 * delete action runs. The code is generated into codeText when the dialog is built and again after
 * every wrong entry. createVerifiedListener wraps any delete action so it fires only when the
 * CodeView entry matches the shown code. The setters return this so calls can be chained.
 */
package com.lormevio.accounting.dialog;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lormevio.accounting.R;
import com.lormevio.accounting.ui.CodeView;
import com.lormevio.accounting.util.ToastCompat;

import java.util.Random;

public class CodeVerifyDialog extends Dialog {

    /**
     * Its click always goes through createVerifiedListener, so any action set on it runs only
     * after a correct code.
     */
    private TextView deleteButton;
    private TextView cancelButton;
    private TextView codeText;
    private CodeView codeView;

    public CodeVerifyDialog(@NonNull Context context) {
        this(context, R.style.dialog2);
    }

    public CodeVerifyDialog(@NonNull Context context, int style) {
        super(context, style);

        setContentView(R.layout.view_code_layout);
        deleteButton = (TextView) findViewById(R.id.btn_del);
        cancelButton = (TextView) findViewById(R.id.btn_cancel);
        codeText = (TextView) findViewById(R.id.tv_code);
        codeView = (CodeView) findViewById(R.id.cv_code);

        // Generate four random digit for verify code.
        codeText.setText(generateCode());

        // Used both as the cancel action and as the default verified delete action, so out of the
        // box a correct code only closes the dialog.
        View.OnClickListener cancelListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        };

        deleteButton.setOnClickListener(createVerifiedListener(cancelListener));
        cancelButton.setOnClickListener(cancelListener);
    }

    /**
     * Wraps onVerified. On a match it runs onVerified, if there is one, and then dismisses. On a
     * mismatch it shows a toast, replaces the code and clears the input, leaving the dialog open
     * for another try.
     */
    private View.OnClickListener createVerifiedListener(final View.OnClickListener
                                                                onVerified) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Compares with the shown text exactly as generateCode built it, including the
                // two-space separators between digits.
                if (codeView.getVerificationCode().equals(codeText.getText()
                        .toString())) {
                    if (onVerified != null) {
                        onVerified.onClick(view);
                    }
                    dismiss();
                } else {
                    ToastCompat.makeText(getContext().getApplicationContext(),
                            "验证码错误, 请重新输入",
                            Toast.LENGTH_SHORT).show();
                    codeText.setText(generateCode());
                    codeView.clearCode();
                }
            }
        };
    }

    /**
     * Sets the dialog_message text from a string resource. setMessageText does the same from a
     * CharSequence.
     */
    public CodeVerifyDialog setMessageResId(@StringRes int resId) {
        ((TextView) findViewById(R.id.dialog_message)).setText(resId);
        return this;
    }

    public CodeVerifyDialog setMessageText(CharSequence text) {
        ((TextView) findViewById(R.id.dialog_message)).setText(text);
        return this;
    }

    /**
     * A null text falls back to "删除". A null click is allowed: a correct code then only dismisses
     * the dialog.
     */
    public CodeVerifyDialog setDeleteButton(CharSequence text, View.OnClickListener click) {
        deleteButton.setText(text == null ? "删除" : text);
        deleteButton.setOnClickListener(createVerifiedListener(click));
        return this;
    }

    /**
     * Unlike the delete button this listener is not wrapped, so the dialog closes on cancel only
     * if the given listener calls dismiss itself.
     */
    public CodeVerifyDialog setCancelButton(CharSequence text, View.OnClickListener click) {
        cancelButton.setText(text);
        cancelButton.setOnClickListener(click);
        return this;
    }

    @NonNull
    private String generateCode() {
        StringBuilder builder = new StringBuilder();
        Random random = new Random();
        for (int i = 0; i < 4; i++) {
            if (i < 3) {
                builder.append(random.nextInt(10)).append("  ");
            } else {
                builder.append(random.nextInt(10));
            }
        }
        return builder.toString();
    }
}
