/*
 * Runs the phone-change step that either checks an SMS code sent to the current number or binds a
 * new number, picked by a boolean extra. The factories pack the number, the mode and an optional
 * auto-request flag; onCreate reads them, builds the views and may ask SmsCodeSender for a code at
 * once. In old-phone mode the code is checked with checkSmsCode, and on success
 * CheckNewPhoneActivity opens, which later starts this screen again with the flag false to bind.
 * The exception button fetches a QQ group key, falling back to a cached one, and onDestroy
 * releases SmsCodeSender.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.net.ApiResponse;
import com.lormevio.accounting.net.data.AboutUsData;
import com.lormevio.accounting.tinker.app.BaseBuildInfo;
import com.lormevio.accounting.utils.CalendarUtils;

import rx.Subscriber;

//更换手机号:验证旧手机号或绑定新手机号
public class CheckBnewPhoneActivity extends BaseActivity2 implements View.OnClickListener {
    /**
     * Extra key for the phone number; it is private, so only the factories below can fill it.
     */
    private static final String PHONE_NO_KEY = "phoneNo";
    /** 是否是旧手机号 */
    public static final String OLD_PHONE_KEY = "oldphone";
    public static final String AUTO_REQUEST_KEY = "param_auto_request_code";

    private TextView getCodeButton;
    private EditText codeEdit;
    private String phoneNo;
    private boolean oldPhone;

    /**
     * Leaves out the auto-request extra, so onCreate's default of true applies and a code is
     * requested as soon as the screen opens.
     */
    public static Intent createIntent(Context context, String phone, boolean isFormerPhone) {
        Intent intent = new Intent(context, CheckBnewPhoneActivity.class);
        intent.putExtra(PHONE_NO_KEY, phone);
        intent.putExtra(OLD_PHONE_KEY, isFormerPhone);
        return intent;
    }

    /**
     * Lets the caller turn off the automatic request; with false the hint reads "will send to" and
     * the user must tap the get-code button.
     */
    public static Intent createIntent(Context context, String phone, boolean isFormerPhone, boolean autoRequestCode) {
        Intent intent = new Intent(context, CheckBnewPhoneActivity.class);
        intent.putExtra(PHONE_NO_KEY, phone);
        intent.putExtra(OLD_PHONE_KEY, isFormerPhone);
        intent.putExtra(AUTO_REQUEST_KEY, autoRequestCode);
        return intent;
    }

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
        setContentView(R.layout.activity_check_and_bnew_phone);
        Intent intent = getIntent();
        phoneNo = intent.getStringExtra(PHONE_NO_KEY);
        // A missing extra counts as true, so an intent without it opens the old-number
        // verification mode.
        oldPhone = intent.getBooleanExtra(OLD_PHONE_KEY,true);
        if (TextUtils.isEmpty(phoneNo)) {
            showToast("获取手机号失败!");
            finish();
        }
        //默认需要自动获取验证码
        boolean autoSendCode = getIntent().getBooleanExtra(AUTO_REQUEST_KEY,true);
        // initViews must run before requestCode because it assigns getCodeButton and codeEdit,
        // which the sender receives; swapping the order would pass null views.
        initViews();
        showPhoneHint(autoSendCode);
        if (autoSendCode){
            SmsCodeSender.requestCode(this, phoneNo, null, getCodeButton, codeEdit);
        }
    }

    private void initViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        TextView nextStepBtn = (TextView) findViewById(R.id.btn_next_step);
        // Enables the step and line views for step one when verifying the old number, or step
        // three when binding the new one, so the progress indicator shows where the user is.
        if (oldPhone){
            findViewById(R.id.step1).setEnabled(true);
            findViewById(R.id.line1).setEnabled(true);
        } else {
            //设置标题为 绑定新手机号
            setTitle("绑定新手机号");
            findViewById(R.id.step3).setEnabled(true);
            findViewById(R.id.line2).setEnabled(true);
            nextStepBtn.setText("绑定");
        }
        ScrollView sv = (ScrollView) findViewById(R.id.scrollroot);
        codeEdit = (EditText) findViewById(R.id.et_code);
        codeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Four or more characters enable the button, with no upper limit: "123" leaves it
                // disabled and "1234" enables it.
                nextStepBtn.setEnabled(s.length() >= 4);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        getCodeButton = (TextView) findViewById(R.id.btn_get_code);
        getCodeButton.setOnClickListener(this);
        nextStepBtn.setOnClickListener(this);
        findViewById(R.id.btn_exception).setOnClickListener(this);
        setupKeyboardScroll(R.id.rootview,sv,nextStepBtn);
    }

    /**
     * Picks the wording from the same flag that decided the request in onCreate, so the hint says
     * "already sent" only when a code really was requested.
     */
    private void showPhoneHint(boolean autoSendCode) {
        TextView phoneHint = (TextView) findViewById(R.id.tv_phone_number);
        phoneHint.setText(autoSendCode ? "验证码已发送至：" + CalendarUtils.formatPhone(phoneNo)
                : "将验证码发送至：" + CalendarUtils.formatPhone(phoneNo));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_get_code:
                SmsCodeSender.requestCode(this, phoneNo, null, getCodeButton, codeEdit);
                break;
            case R.id.btn_exception:
                loadQqGroupKey();
                break;
            case R.id.btn_next_step:
                // The old number is checked on the server first; a new number is bound directly
                // with the current user's id, the number, the typed code and a null password.
                if (oldPhone){
                    verifySmsCode();
                }else {
                    SmsCodeSender.bindPhone(this, JZApp.getCurrentUser().getUserId(), phoneNo, codeEdit.getText().toString(), null);
                }
                break;
        }
    }

    /**
     * Without a network it only shows a toast; otherwise it shows loading and asks for about-us
     * data with the build's version name and the stored access token.
     */
    private void loadQqGroupKey() {
        if (!CalendarUtils.isNetworkConnected(this)){
            showToastRes(R.string.network_not_connected);
        }else {
            showLoading();
            JZApp.getJzNetApi()
                    .getDataAboutUs(BaseBuildInfo.VERSION_NAME,
                            CalendarUtils.getString(this,"accessToken"))
                    .compose(JZApp.workerIOThreadChange())
                    .subscribe(new Subscriber<ApiResponse<AboutUsData>>() {
                        @Override
                        public void onNext(ApiResponse<AboutUsData> response) {
                            // Nothing happens on a failed response; the loading view is still
                            // dismissed by onCompleted or onError.
                            if (response.isSuccess()){
                                AboutUsData aboutUsData = response.getResult();
                                String qqGroupKey = aboutUsData != null ? aboutUsData.getQqGroupKey() : null;
                                // A non-empty key from the server is cached in preferences;
                                // otherwise the key cached earlier is used, which is empty if none
                                // was ever stored.
                                if (aboutUsData != null && !TextUtils.isEmpty(qqGroupKey)){
                                    CalendarUtils.putValue(getContext(),"SP_JOIN_QQ_GROUP_KEY",qqGroupKey);
                                }else {
                                    qqGroupKey = CalendarUtils.getString(getContext(),"SP_JOIN_QQ_GROUP_KEY");
                                }
                                CalendarUtils.joinQqGroup(getContext(), qqGroupKey);
                            }
                        }

                        @Override
                        public void onCompleted() {
                            dismissLoading();
                        }

                        @Override
                        public void onError(Throwable e) {
                            dismissLoading();
                            log.d("getDataAboutUs failed->",e);
                        }
                    });
        }

    }

    //验证输入的短信验证码是否正确
    private void verifySmsCode() {
        // Added with addSubscription so it is tracked with the activity's other subscriptions;
        // onStart shows the loading view before the request goes out.
        addSubscription(JZApp.getJzNetApi()
                .checkSmsCode(phoneNo, "13", codeEdit.getText().toString(), "1")
                .compose(JZApp.workerIOThreadChange())
                .subscribe(new Subscriber<ApiResponse<Object>>() {
                    @Override
                    public void onNext(ApiResponse<Object> objectApiResponse) {
                        handleResponse(objectApiResponse);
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
                    public void onError(Throwable throwable) {
                        // Errors are only logged and the loading view dismissed, so the user sees
                        // no message.
                        log.d("checkSmsCode failed! ", throwable);
                        dismissLoading();
                    }

                    // On success the new-number screen opens on top without finishing this one, so
                    // back returns here; otherwise the server's message is shown.
                    public void handleResponse(ApiResponse<Object> response) {
                        if (response.isSuccess()) {
                            //跳转至绑定新手机号页面
                            startActivity(new Intent(getContext(), CheckNewPhoneActivity.class));
                        } else {
                            showToast(response.getMessage());
                        }
                    }

                }));
    }

    @Override
    protected void onDestroy() {
        // Releases the sender's state before the base class tears the activity down.
        SmsCodeSender.release();
        super.onDestroy();
    }
}
