/*
 * Second registration step, where the user enters a verification code for the phone number passed
 * in EXTRA_PHONE. onCreate inflates the layout, reads the phone extra, binds the views and starts
 * a countdown from 60 on a Timer that fires every 1000 ms. updateResendButton keeps the resend
 * button unclickable while countdownSeconds is above zero. Resend posts a signed mobileNo and
 * timestamp request. Submit posts the entered code with the phone number. Each request first shows
 * a loading indicator and passes the reply to its own callback.
 */
package com.lormevio.accounting.jz;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.utils.AppUtils;
import com.lormevio.accounting.utils.HttpClient;

import java.util.Timer;

public class RegisterVerifyCodeActivity extends BaseActivity implements
        View.OnClickListener {

    private static final String TAG = "RegisterConfirmActivity";

    /**
     * Intent extra key under which the caller supplies the phone number that readIntentExtras
     * reads.
     */
    public static final String EXTRA_PHONE = "PARAM_PHONE";

    public static final String EXTRA_YZM = "PARAM_YZM";

    EditText codeInput;

    private TextView submitButton;

    /**
     * Stays null when the intent is null or lacks EXTRA_PHONE; both requests then send it as it
     * is.
     */
    String phone;

    TextView resendButton;

    Timer countdownTimer;

    /**
     * Seconds remaining before resend is enabled; startCountdown sets it back to 60 on each call.
     */
    int countdownSeconds = 60;

    Handler countdownHandler = new CountdownHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_register_verify_code);

        // The extra is read before views are bound, so phone is already set when any click can
        // send it.
        readIntentExtras(getIntent());

        initViews();

        startCountdown();
    }

    private void initViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle("");
        codeInput = (EditText) findViewById(R.id.reg_yzm);
        submitButton = (TextView) findViewById(R.id.reg_submit);
        submitButton.setOnClickListener(this);
        resendButton = (TextView) findViewById(R.id.resend_btn);
        // Resend starts disabled; only updateResendButton makes it clickable again, once
        // countdownSeconds is zero or below.
        resendButton.setClickable(false);
        resendButton.setOnClickListener(this);

        // input layout
        RelativeLayout inputLayout = (RelativeLayout) findViewById(R.id.reg_yzm_layout);
        codeInput.setOnFocusChangeListener(new CodeFocusListener(this, inputLayout));
    }

    private void readIntentExtras(Intent intent) {
        if (intent != null) {
            phone = intent.getStringExtra(EXTRA_PHONE);
        }
    }

    /**
     * Builds the same signed request as the phone screen: a digest over
     * mobileNo=<phone>&timestamp=<ms>&key=<key> in that order, with the timestamp sent alongside.
     */
    private void sendVerifyCode() {

        if (checkNetwork()) {

            a.ad.a_2 params = new a.ad.a_2();

            params.a("mobileNo", phone);

            long time = System.currentTimeMillis();

            StringBuilder source = new StringBuilder();
            source.append("mobileNo").append("=").append(phone).append("&");
            source.append("timestamp").append("=").append(time).append("&");
            source.append("key").append("=").append("YOUR_API_KEY");

            String signMsg = AppUtils.md5(source.toString(), true);

            params.a("signMsg", signMsg);

            params.a("timestamp", String.valueOf(time));

            showLoading();

            HttpClient.post(this, "http://jz.accounting.example/user/mobregisterchk.go", params, new
                    VerifyCodePhoneCheckCallback(this));

        }
    }

    private void submitVerifyCode() {

        if (checkNetwork()) {
            String code = codeInput.getText().toString().trim();

            // Empty input and codes of three characters or fewer are rejected locally, e.g. "123"
            // shows an error while "1234" is posted.
            if (TextUtils.isEmpty(code)) {
                showToast("请输入验证码!");
                codeInput.setError("请输入验证码!");
            } else if (code.length() <= 3) {
                showToast("验证码不正确!");
                codeInput.setError("验证码不正确!");
            } else {

                a.ad.a_2 params = new a.ad.a_2();

                params.a("yzm", code);

                params.a("mobileNo", phone);

                showLoading();

                // Unlike the resend request, this one carries no timestamp or signature, only the
                // code and the phone number.
                HttpClient.post(this, "https://jz.accounting.example/user/mobyzmchk.go", params, new VerifyCodeCallback(this));
            }
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.reg_submit:
                submitVerifyCode();
                break;
            case R.id.resend_btn:
                //重发验证码
                sendVerifyCode();
                break;
            default:
                break;
        }
    }

    final void startCountdown() {

        // The count is reset first and any earlier Timer is cancelled, so a repeated call restarts
        // from 60 and does not leave an earlier timer scheduled.
        countdownSeconds = 60;

        if (countdownTimer != null) {
            countdownTimer.cancel();

            countdownTimer = null;
        }

        CountdownTask task = new CountdownTask(this);

        countdownTimer = new Timer();

        // A zero delay and a 1000 ms period make the task run at once and then every second on the
        // Timer's own background thread.
        countdownTimer.schedule(task, 0, 1000);
    }

    /**
     * At zero or below it enables resend with the normal text size; above zero it keeps resend
     * disabled with the large size.
     */
    final void updateResendButton() {

        if (countdownSeconds <= 0) {
            resendButton.setClickable(true);
            resendButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize
                    (R.dimen.login_normal_size));
        } else {
            resendButton.setClickable(false);
            resendButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize
                    (R.dimen.login_large_size));
        }
    }
}
