/*
 * Second step of password recovery, where the user picks a new password. The phone number and
 * verification code arrive as intent extras under the keys ForgotPwdActivity defines, and both are
 * sent with the new password and the current user id to the reset endpoint. The reply is handled
 * by ResetPwdCallback.
 */
package com.lormevio.accounting.jz;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.utils.HttpClient;

import a.ad.a_2;

public class ForgotPwdConfirmActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Both are read once in onCreate and stay null when the matching extra is absent.
     */
    private String phone;
    private String yzm;
    private EditText pwdEdit;
    private final static String HOMEPAGE_URL = "http://www.accounting.example/";
    private static String TAG = "ForgotPwdConfirmActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_pwd_confirm);
        readIntentExtras(getIntent());
        initViews();
    }

    private void initViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        pwdEdit = (EditText) findViewById(R.id.forgot_pwd);
        TextView submit = (TextView) findViewById(R.id.forgot_submit);
        submit.setOnClickListener(this);

        LinearLayout pwdLayout = (LinearLayout) findViewById(R.id.forgot_pwd_layout);
        // PwdFocusListener gets the surrounding layout along with the activity.
        pwdEdit.setOnFocusChangeListener(new PwdFocusListener(this, pwdLayout));
    }

    private void readIntentExtras(Intent inputExtras) {
        if (inputExtras != null) {
            phone = inputExtras.getStringExtra(ForgotPwdActivity.PARAM_PHONE_KEY);
            yzm = inputExtras.getStringExtra(ForgotPwdActivity.PARAM_YZM_KEY);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.forgot_submit:
                submitNewPwd();
                break;
        }
    }

    /**
     * The password is trimmed before checking, so spaces around it neither count toward the
     * 6-character minimum nor get sent; "  abc12 " becomes abc12 and is rejected as too short.
     */
    private void submitNewPwd() {
        if (checkNetwork()) {
            String newPwd = pwdEdit.getText().toString().trim();
            if (TextUtils.isEmpty(newPwd)) {
                showToast("请输入密码!");
                pwdEdit.setError("请输入密码!");
            } else if (newPwd.length() < 6) {
                showToast("密码过短!");
                pwdEdit.setError("密码过短!");
            } else {
                showLoading();
                a_2 params = new a_2();
                // The user id from JZApp's current user is sent along with the code and phone
                // carried over from the previous step.
                params.a("cuserid", JZApp.getCurrentUser().getUserId().toString());
                params.a("yzm", yzm);
                params.a("mobileNo", phone);
                params.a("pwd", newPwd);
                HttpClient.request(this, "https://jz.accounting.example/user/resetpwd.go", params, new ResetPwdCallback(this));
            }
        }
    }
}
