/*
 * First step of password recovery: the user enters a phone number and requests a verification
 * code, then submits the code for checking. The code request is signed with a digest over the
 * phone number, a timestamp and a key, and the reply goes to SendYzmCallback. A 60-second
 * countdown driven by a Timer and CountdownHandler controls whether the resend button can be
 * tapped. Submitting is refused until yzmSent is set, and VerifyYzmCallback receives the phone
 * number and code for the next step.
 */
package com.lormevio.accounting.jz;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.utils.AppUtils;
import com.lormevio.accounting.utils.HttpClient;

import a.ad.a_2;

import java.util.Timer;
import java.util.TimerTask;

public class ForgotPwdActivity extends BaseActivity implements View.OnClickListener {


    private EditText phoneEdit;
    private EditText yzmEdit;
    public static final String PARAM_YZM_KEY = "PARAM_YZM";
    public static final String PARAM_PHONE_KEY = "PARAM_PHONE";
    private static final String TAG = "ForgotPwdActivity";
    /**
     * Only one timer runs at a time; startCountdown cancels any previous one before creating a new
     * one.
     */
    Timer countdownTimer;
    TextView resendButton;
    /**
     * Seconds left before the resend button works again; updateResendButton treats zero or less as
     * expired.
     */
    int countdown = 60;
    /**
     * Starts false; verifyYzm refuses to send anything until it becomes true.
     */
    boolean yzmSent = false;
    Handler handler = new CountdownHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_pwd);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        TextView nextStep = (TextView) findViewById(R.id.forgot_submit);
        nextStep.setOnClickListener(this);

        LinearLayout phoneLayout = (LinearLayout) findViewById(R.id.forgot_phone_layout);
        phoneEdit = (EditText) findViewById(R.id.forgot_phone);
        phoneEdit.setOnFocusChangeListener(new PhoneFocusListener(this, phoneLayout));
        resendButton = (TextView) findViewById(R.id.resend_btn);
        resendButton.setOnClickListener(this);

        RelativeLayout yzmLayout = (RelativeLayout) findViewById(R.id.forgot_yzm_layout);
        yzmEdit = (EditText) findViewById(R.id.forgot_yzm);
        yzmEdit.setOnFocusChangeListener(new YzmFocusListener(this, yzmLayout));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.resend_btn:
                requestYzm();
                break;
            case R.id.forgot_submit:
                verifyYzm();
                break;
        }
    }


    /**
     * The phone number must pass AppUtils.isPhoneNumber before anything is sent; failure only
     * focuses the field and shows an error.
     */
    private void requestYzm() {
        if (checkNetwork()) {
            String phone = phoneEdit.getText().toString();
            if (!AppUtils.isPhoneNumber(phone)) {
                phoneEdit.requestFocus();
                phoneEdit.setError(getString(R.string.reg_phone_error));
            } else {
                a_2 params = new a_2();
                params.a("mobileNo", phone);
                // The same timestamp goes both into the signed string and into the timestamp
                // parameter, so the two must come from this one value.
                long time = System.currentTimeMillis();
                StringBuilder builder = new StringBuilder();
                // The signed text has the form mobileNo=<phone>&timestamp=<ms>&key=<key>, and its
                // digest is sent as signMsg.
                builder.append("mobileNo").append("=").append(phone).append("&");
                builder.append("timestamp").append("=").append(time).append("&");
                builder.append("key").append("=").append("YOUR_SIGN_KEY");
                params.a("signMsg", AppUtils.digest(builder.toString(), true));
                params.a("timestamp", String.valueOf(time));
                showLoading();
                HttpClient.request(this, "https://jz.accounting.example/user/forgetpwd.go", params, new SendYzmCallback(this));
            }
        }
    }

    /**
     * Checks run in order: network, a code already sent, a valid phone number, then a non-empty
     * trimmed code of at least 4 characters; a code of 3 characters fails.
     */
    private void verifyYzm() {
        if (checkNetwork()) {
            if (!yzmSent) {
                showToast("请先发送验证码");
            } else {
                String phone = phoneEdit.getText().toString();
                if (!AppUtils.isPhoneNumber(phone)) {
                    phoneEdit.requestFocus();
                    phoneEdit.setError(getString(R.string.reg_phone_error));
                } else {
                    String yzm = yzmEdit.getText().toString().trim();
                    if (TextUtils.isEmpty(yzm)) {
                        yzmEdit.requestFocus();
                        yzmEdit.setError("请输入验证码!");
                    } else if (yzm.length() <= 3) {
                        yzmEdit.requestFocus();
                        yzmEdit.setError("验证码不能小于4位!");
                    } else {
                        a_2 params = new a_2();
                        params.a("yzm", yzm);
                        params.a("mobileNo", phone);
                        showLoading();
                        HttpClient.request(this, "https://jz.accounting.example/user/forgetpwdyz.go", params, new VerifyYzmCallback(this, phone, yzm));
                    }
                }
            }
        }
    }

    /**
     * Resets to 60 seconds and schedules CountdownTask with no initial delay and a 1000 ms period,
     * so the first tick is immediate; the Timer runs the task on its own background thread.
     */
    final void startCountdown() {
        countdown = 60;
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
        TimerTask task = new CountdownTask(this);
        countdownTimer = new Timer();
        countdownTimer.schedule(task, 0, 1000);
    }

    /**
     * While seconds remain, the button is not clickable and uses the large text size; at zero or
     * below it becomes clickable with the normal size.
     */
    final void updateResendButton() {
        if (countdown <= 0) {
            resendButton.setClickable(true);
            resendButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.login_normal_size));
        } else {
            resendButton.setClickable(false);
            resendButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.login_large_size));
        }
    }

}
