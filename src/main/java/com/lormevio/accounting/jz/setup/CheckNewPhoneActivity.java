/*
 * Collects a new phone number and hands it to CheckBnewPhoneActivity; no server call is made here.
 * The next button stays disabled until the text passes AppUtils.isPhoneNumber, which is re-checked
 * on every edit, so goToNewPhoneCheck only receives numbers that passed that test.
 */
package com.lormevio.accounting.jz.setup;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.util.AppUtils;

public class CheckNewPhoneActivity extends SoftKeyboardScrollActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_new_phone);

        initViews();
    }

    @Override
    protected boolean isStatusBarDark() {
        return true;
    }

    @Override
    protected boolean isSkinEnabled() {
        return false;
    }

    private void initViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        final ScrollView scrollView = (ScrollView) findViewById(R.id.scrollroot);
        final EditText phoneEdit = (EditText) findViewById(R.id.et_phone);
        final View nextButton = findViewById(R.id.btn_next_step);
        phoneEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only onTextChanged does work; the other two callbacks are empty because the
                // check needs just the current text.
                nextButton.setEnabled(AppUtils.isPhoneNumber(s.toString()));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToNewPhoneCheck(phoneEdit.getText().toString());
            }
        });
        attachKeyboardListener(R.id.rootview, scrollView, nextButton);
    }


    /**
     * Passes false as the third argument of CheckBnewPhoneActivity.createIntent and keeps this
     * screen open beneath it.
     */
    public void goToNewPhoneCheck(String newphone) {
        startActivity(CheckBnewPhoneActivity.createIntent(asContext(), newphone, false));
    }
}
