/*
 * Takes a verification code and a new password for a phone number, then either binds that number
 * to the current user or resets the password for it. Callers build the Intent with createIntent,
 * which stores the number and a TYPE_BIND or TYPE_RESET_PWD mode. initViews reads both before
 * onCreate asks LoginHelper for an image code. The mode sets the title, the button label and what
 * the next button does, and the ll_pwd view is made visible only in bind mode. The password is
 * checked locally, hashed, and passed to LoginHelper.bindMobile or to the forgetPassword request.
 */
package com.lormevio.accounting.jz.setup;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import io.reactivex.SingleObserver;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import com.lormevio.accounting.R;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.login.LoginHelper;
import com.lormevio.accounting.net.ApiResponse;
import com.lormevio.accounting.net.data.AboutUsData;
import com.lormevio.accounting.ui.SimpleTextWatcher;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.util.HidePasswordTransformation;
import com.lormevio.accounting.util.PrefUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class CodeAndPasswordActivity extends SoftKeyboardScrollActivity implements View.OnClickListener {
    /**
     * Mode values for createIntent; an Intent without the mode extra falls back to TYPE_BIND.
     */
    public static final int TYPE_BIND = 0;
    public static final int TYPE_RESET_PWD = 1;

    /**
     * Source-only marker on createIntent's type parameter; it holds no values and nothing checks
     * it at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface PhoneTypeDef {
    }
    private static final String HOME_URL = "http://www.accounting.example/";
    private static final String EXTRA_PHONE_NO = "phoneno";
    private static final String EXTRA_PHONE_TYPE = "phonetype";
    private EditText codeEdit;
    private TextView getCodeButton;
    private EditText pwdEdit;
    private ImageView hidePwdIcon;
    /**
     * Starts true, so the first tap on hide_pwd removes the hiding transformation and switches to
     * the open-eye icon; each tap flips it.
     */
    private boolean pwdVisible = true;
    private String phoneNo;
    private int phoneType;

    /**
     * phoneNo must be non-empty, or initViews shows a toast and finishes the activity.
     */
    public static Intent createIntent(Context context, String phoneNo, @PhoneTypeDef int type) {
        Intent intent = new Intent(context, CodeAndPasswordActivity.class);
        intent.putExtra(EXTRA_PHONE_NO, phoneNo);
        intent.putExtra(EXTRA_PHONE_TYPE, type);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_code_and_password);

        // initViews fills phoneNo, phoneType and the code views, so it must run before the
        // image-code request below.
        initViews();
        if (phoneType == TYPE_RESET_PWD) {
            LoginHelper.requestImgCode(this, phoneNo, null, getCodeButton, codeEdit);
        } else {
            findViewById(R.id.ll_pwd).setVisibility(View.VISIBLE);
            LoginHelper.requestImgCode(asContext(), phoneNo, null, getCodeButton, codeEdit);
        }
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
        phoneNo = getIntent().getStringExtra(EXTRA_PHONE_NO);
        if (TextUtils.isEmpty(phoneNo)) {
            showToast("获取手机号失败!");
            finish();
        }
        phoneType = getIntent().getIntExtra(EXTRA_PHONE_TYPE, TYPE_BIND);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (phoneType == TYPE_RESET_PWD) {
            setTitle("重置密码");
        }

        final ScrollView scrollView = (ScrollView) findViewById(R.id.scrollroot);

        hidePwdIcon = (ImageView) findViewById(R.id.hide_pwd);
        hidePwdIcon.setOnClickListener(this);

        TextView nextButton = (TextView) findViewById(R.id.btn_next);
        nextButton.setText(phoneType == TYPE_RESET_PWD ? "确定" : "绑定");
        nextButton.setOnClickListener(this);

        getCodeButton = (TextView) findViewById(R.id.btn_get_code);
        getCodeButton.setOnClickListener(this);

        TextView exceptionView = (TextView) findViewById(R.id.btn_exception);
        String str = exceptionView.getText().toString();
        SpannableString span = new SpannableString(str);
        // Colours only the last four characters of the layout's text, so that text needs at least
        // four characters or the span start goes negative.
        span.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_third)),
                str.length() - 4, str.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        exceptionView.setText(span);
        exceptionView.setOnClickListener(this);

        codeEdit = (EditText) findViewById(R.id.et_code);
        addInputWatcher(codeEdit);
        pwdEdit = (EditText) findViewById(R.id.et_pwd);
        pwdEdit.setTransformationMethod(new HidePasswordTransformation());
        addInputWatcher(pwdEdit);
        attachKeyboardListener(R.id.rootview, scrollView, nextButton);
    }

    private void addInputWatcher(EditText editText) {
        editText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Both fields share this check, so an edit to either re-tests both. The button is
                // enabled only with at least 4 code characters and at least 6 password characters;
                // for example, code "1234" with password "abc12" keeps it disabled.
                if (codeEdit.getText().length() > 3 && pwdEdit.getText().length() > 5) {
                    findViewById(R.id.btn_next).setEnabled(true);
                } else {
                    findViewById(R.id.btn_next).setEnabled(false);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.hide_pwd:
                if (pwdVisible) {
                    pwdEdit.setTransformationMethod(null);
                    hidePwdIcon.setImageResource(R.drawable.ic_eye_open);
                } else {
                    pwdEdit.setTransformationMethod(new HidePasswordTransformation());
                    hidePwdIcon.setImageResource(R.drawable.ic_eye_close);
                }
                // Moves the cursor to the end after the transformation is swapped.
                pwdEdit.setSelection(pwdEdit.length());
                pwdVisible = !pwdVisible;
                break;
            case R.id.btn_next:
                String pwd = pwdEdit.getText().toString();
                // Anything longer than 15 gets its own message before the pattern check, which
                // would also reject it.
                if (pwd.length() > 15) {
                    showToast("密码长度不可超过15位哦");
                    return;
                }
                // Requires six to fifteen letters or digits, not all digits and not all letters.
                // "abc123" passes, "123456" and "abcdef" fail, and "abc_12" fails on the
                // underscore.
                if (!pwd.matches("^(?![0-9]+$)(?![a-zA-Z]+$)[0-9A-Za-z]{6,15}$")) {
                    showToastResId(R.string.reg_pwd_error);
                    return;
                }
                // The password is only sent as an MD5 hash with a fixed suffix
                pwd = AppUtils.md5(pwd + HOME_URL, false);
                String code = codeEdit.getText().toString();
                if (phoneType == TYPE_BIND) {
                    EventTracker.trackEvent(asContext(), "bind_phone", "绑定手机号");
                    // bindMobile takes the user id from JZApp.getCurrentUser(), so a current user
                    // must exist at this point.
                    LoginHelper.bindMobile(this, JZApp.getCurrentUser().getUserId(), phoneNo, code, pwd);
                } else {
                    EventTracker.trackEvent(asContext(), "modify_pwd", "修改密码");
                    resetPassword(code, pwd);
                }
                break;
            case R.id.btn_get_code:
                // Repeats the image-code request made in onCreate, for the same number.
                LoginHelper.requestImgCode(this, phoneNo, null, getCodeButton, codeEdit);
                break;
            case R.id.btn_exception:
                joinQqGroup();
                break;
            default:
                break;
        }
    }

    private void joinQqGroup() {
        if (!AppUtils.isNetworkAvailable(this)) {
            showToastResId(R.string.network_not_connected);
            return;
        }
        showProgressDialog();
        JZApp.getJzNetApi()
                .getAboutUs("com.jz.rj", PrefUtils.getString(this, "accessToken"))
                .compose(JZApp.workerSIOThreadChange())
                .subscribe(new SingleObserver<ApiResponse<AboutUsData>>() {

                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onSuccess(ApiResponse<AboutUsData> resp) {
                        // Only a successful response goes on. A non-empty group key from the
                        // server is cached under SP_JOIN_QQ_GROUP_KEY; otherwise the last cached
                        // key is used, which may be absent if none was ever stored.
                        if (resp.isSuccess()) {
                            AboutUsData aboutUsData = resp.getData();
                            String groupKey = aboutUsData == null ? null : aboutUsData.getGroupKeyAndroid();
                            if (aboutUsData != null
                                    && !TextUtils.isEmpty(groupKey)) {
                                PrefUtils.putString(asContext(), "SP_JOIN_QQ_GROUP_KEY", groupKey);
                            } else {
                                groupKey = PrefUtils.getString(asContext(), "SP_JOIN_QQ_GROUP_KEY");
                            }
                            AppUtils.joinQqGroup(asContext(), groupKey);
                        }
                        // Dismissed after either branch, and onError dismisses it too, so the
                        // dialog opened before the request always closes.
                        dismissProgressDialog();
                    }


                    @Override
                    public void onError(Throwable e) {
                        dismissProgressDialog();
                        logger.d("getDataAboutUs failed->", e);
                    }
                });
    }

    private void resetPassword(final String code, final String pwd) {
        showProgressDialog();
        addSubscription(JZApp.getJzNetApi()
                .forgetPassword(phoneNo, code, pwd, "13")
                .compose(JZApp.workerSIOThreadChange())
                .subscribe(new Consumer<ApiResponse>() {
                    @Override
                    public void accept(ApiResponse resp) throws Exception {
                        if (resp.isSuccess()) {
                            // On success the hashed password logs in at once with the same number;
                            // the progress dialog is not dismissed on this path.
                            LoginHelper.passwordLogin(asContext(), pwd, phoneNo, false, true);
                        } else {
                            dismissProgressDialog();
                            // An empty server message is replaced by the generic friendly error
                            // text.
                            if (TextUtils.isEmpty(resp.getMessage())) {
                                showToast(getString(R.string.friendly_error_toast));
                            } else {
                                showToast(resp.getMessage());
                            }
                            logger.d("resetPwd failed!" + resp);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        dismissProgressDialog();
                        showToast(getString(R.string.friendly_error_toast));
                        logger.d("resetPwd failed!", throwable);
                    }
                }));
    }

    @Override
    protected void onDestroy() {
        // Dismissed before super.onDestroy so an image-code dialog opened through LoginHelper does
        // not outlive this screen.
        LoginHelper.dismissImgCodeDialog();
        super.onDestroy();
    }
}
