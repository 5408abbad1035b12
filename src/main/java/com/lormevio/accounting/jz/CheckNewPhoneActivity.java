/*
 * Takes the new number in the phone-change flow after the old number has been verified. The next
 * button is enabled only while CalendarUtils.isPhoneNumber accepts the text, and tapping it asks
 * the server whether the number is free. Code 0 opens CheckBnewPhoneActivity in binding mode with
 * the factory that leaves auto-request on, so a code goes to the new number at once; code 1
 * reports that the number is already registered, and any other code shows the server's message.
 */
package com.lormevio.accounting.jz;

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

//更换手机号:输入新手机号
public class CheckNewPhoneActivity extends BaseActivity2 {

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
        setContentView(R.layout.activity_check_new_phone);
        initViews();
    }

    private void initViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ScrollView sv = (ScrollView) findViewById(R.id.scrollroot);
        // Kept as final locals because only the anonymous listeners below read them.
        final EditText phoneEdit = (EditText) findViewById(R.id.et_phone);
        final View nextStepBtn = findViewById(R.id.btn_next_step);
        phoneEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Re-checked on every edit, so the button is disabled again as soon as the text
                // stops looking like a phone number.
                nextStepBtn.setEnabled(CalendarUtils.isPhoneNumber(s.toString()));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        nextStepBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkPhone(phoneEdit.getText().toString());
            }
        });
        setupKeyboardScroll(R.id.rootview,sv,nextStepBtn);
    }

    /**
     * The phone parameter is final so the handler opens the bind screen with the number that was
     * checked, not whatever the field holds later.
     */
    public void checkPhone(final String phone) {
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
                        // Only transport errors reach here; refusals from the server arrive in
                        // onNext and go through handleResponse.
                        showToast("请求数据失败!");
                    }

                    public void handleResponse(ApiResponse<Object> response) {
                        if (response.getCode() == 0) {
                            // Passing false opens the binding mode, where the next button binds
                            // directly instead of verifying the code first.
                            startActivity(CheckBnewPhoneActivity.createIntent(getContext(), phone,false));
                        } else if (response.getCode() == 1) {
                            showToast("手机号已注册!");
                        } else {
                            showToast(response.getMessage());
                        }
                    }
                }));
    }

}
