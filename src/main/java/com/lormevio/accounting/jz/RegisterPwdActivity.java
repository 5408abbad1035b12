/*
 * Final step of phone registration. It takes the phone and verification code passed in by
 * RegisterVerifyCodeActivity, asks for a password, and posts cuserid, yzm, mobileNo and pwd with a
 * RegisterCallback that also holds the current user. saveUser writes a user through updateUser and
 * hands completion to SaveUserAction.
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
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.service.DataServiceFactory;
import com.lormevio.accounting.utils.HttpClient;

public class RegisterPwdActivity extends BaseActivity implements View.OnClickListener {

    static String TAG = "RegisterPwdActivity";

    String phone;

    private String verifyCode;

    private EditText pwdInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_register_pwd);

        readIntentExtras(getIntent());

        initViews();
    }

    private void initViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        pwdInput = (EditText) findViewById(R.id.reg_pwd);
        TextView submit = (TextView) findViewById(R.id.reg_submit);
        submit.setOnClickListener(this);
        LinearLayout pwdLayout = (LinearLayout) findViewById(R.id.reg_pwd_layout);
        pwdInput.setOnFocusChangeListener(new RegisterPwdFocusListener(this, pwdLayout));
    }

    /**
     * The extras use key names defined by RegisterVerifyCodeActivity; if an extra is missing, its
     * field stays null.
     */
    private void readIntentExtras(Intent intent) {
        if (intent != null) {
            phone = intent.getStringExtra(RegisterVerifyCodeActivity.EXTRA_PHONE);
            verifyCode = intent.getStringExtra(RegisterVerifyCodeActivity.EXTRA_YZM);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.reg_submit:
                submitRegistration();
                break;
            default:
                break;
        }
    }

    private void submitRegistration() {

        if (checkNetwork()) {
            // The password is trimmed before both checks and before sending. Six characters is the
            // minimum, so "abcde" fails and "abcdef" passes.
            String pwd = pwdInput.getText().toString().trim();

            if (TextUtils.isEmpty(pwd)) {
                showToast("请输入密码!");
                pwdInput.setError("请输入密码!");
            } else if (pwd.length() < 6) {
                showToast("密码过短");
                pwdInput.setError("密码过短!");
            } else {
                showLoading();

                User user = JZApp.getCurrentUser();

                a.ad.a_2 params = new a.ad.a_2();

                params.a("cuserid", user.getUserId().toString());

                params.a("yzm", verifyCode);

                params.a("mobileNo", phone);

                params.a("pwd", pwd);

                HttpClient.post(this, "https://jz.accounting.example/user/mobregister.go", params, new RegisterCallback(this, user));
            }
        }
    }

    /**
     * The updateUser chain is registered with addSubscription, and only a success action,
     * SaveUserAction, is given to b(...).
     */
    private void saveUser(User user) {
        addSubscription(DataServiceFactory.getInstance().getUserService()
                .updateUser(getApplicationContext(), user)
                .d(c.i.h.d())
                .b(new SaveUserAction(this))
        );
    }

}
