/*
 * Runs the first step of binding a phone number: the user types a number and the next button is
 * enabled only while CalendarUtils.isPhoneNumber accepts the text. Tapping it asks the server
 * whether the number is free; code 0 opens CodeAndPasswordActivity in bind mode, code 1 reports
 * that the number is taken. A preference flag, SP_BIND_JUMP, read during setup, decides whether a
 * skip button is shown and whether back simply closes the screen or clears the flag and opens
 * MainActivity on the account fragment.
 */
package com.lormevio.accounting.jz;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.net.ApiResponse;
import com.lormevio.accounting.utils.CalendarUtils;

import rx.Subscriber;

//绑定手机号码:第一步
public class CheckBphoneActivity extends BaseActivity2 {

    private EditText phoneEdit;
    /**
     * A copy of SP_BIND_JUMP taken once in initViews; later changes to the preference are not
     * seen.
     */
    private boolean bindJump;

    @Override
    protected boolean hideKeyboardOnTouch() {
        return true;
    }

    @Override
    protected boolean needCheckLock() {
        return false;
    }

    @Override
    protected boolean needSync() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_bphone);
        initViews();
    }

    private void initViews() {
        bindJump = CalendarUtils.getBoolean(this, "SP_BIND_JUMP", false);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        View skip = findViewById(R.id.btn_skip);
        // The skip button appears only when the flag is set and goes through onBackPressed, so
        // skipping and pressing back leave the screen the same way.
        skip.setVisibility(bindJump?View.VISIBLE:View.GONE);
        skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        ScrollView sv = (ScrollView) findViewById(R.id.scrollroot);
        phoneEdit = (EditText) findViewById(R.id.et_phone);
        View nextStepBtn = findViewById(R.id.btn_next_step);
        phoneEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The number is checked again on every edit, so deleting a digit disables the
                // button at once.
                nextStepBtn.setEnabled(CalendarUtils.isPhoneNumber(s.toString()));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        nextStepBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkPhone(phoneEdit.getText().toString());
            }
        });
        setupKeyboardScroll(R.id.rootview,sv,nextStepBtn);
    }

    public void checkPhone(final String phone) {
        // The phone parameter is final so the response handler passes on the exact number that was
        // checked, even if the field is edited while the request runs.
        addSubscription(JZApp.getJzNetApi().checkPhone(phone).compose(JZApp.workerIOThreadChange())
                .subscribe(new Subscriber<ApiResponse<Object>>() {

                    @Override
                    public void onNext(ApiResponse<Object> response) {
                        handleResponse(response);
                    }

                    @Override
                    public void onStart() {
                        showLoading();
                    }

                    @Override
                    public void onCompleted() {
                        dismissLoading();
                    }

                    @Override
                    public void onError(Throwable e) {
                        dismissLoading();
                        log.d("checkPhone failed! ", e);
                        // Transport failures get a generic toast; server-side refusals are handled
                        // in handleResponse.
                        showToast("请求数据失败!");
                    }

                    public void handleResponse(ApiResponse<Object> response) {
                        // Code 0 means the number is free and binding continues; code 1 means it
                        // is already registered; any other code shows the server's message.
                        if (response.getCode() == 0) {
                            startActivity(CodeAndPasswordActivity.createIntent(getContext(), phone, CodeAndPasswordActivity.TYPE_BIND));
                        } else if (response.getCode() == 1) {
                            showToast("手机号已注册!");
                        } else {
                            showToast(response.getMessage());
                        }
                    }
                }));
    }

    @Override
    public void onBackPressed() {
        // Without the flag, back behaves as usual and returns to the previous screen.
        if (!bindJump) {
            super.onBackPressed();
        }else {
            // Clearing the flag first means the skip button is hidden the next time this screen
            // opens.
            CalendarUtils.putValue(this, "SP_BIND_JUMP", false);
            Intent intent = new Intent(CheckBphoneActivity.this,MainActivity.class);
            // Passes the fragment class name and a LoginsActivity-keyed true extra for
            // MainActivity to read.
            intent.putExtra("fragment",AccountFragment.class.getName());
            intent.putExtra(LoginsActivity.class.getName(),true);
            startActivity(intent);
            // Sets the LockPwdActivity flag on BaseActivity before this screen finishes.
            com.lormevio.accounting.jz.BaseActivity.setActivityFlag(LockPwdActivity.class, true);
            finish();
        }
    }
}
