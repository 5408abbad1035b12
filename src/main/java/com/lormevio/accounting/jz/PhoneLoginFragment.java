/*
 * Shows the password step of a phone-number login inside a LoginsActivity. The phone number
 * arrives as a fragment argument and the password comes from the edit field. The login button is
 * enabled only while the field holds more than five characters. On login, the password is checked
 * against a pattern, turned into a signature, and passed to SmsCodeSender together with the phone
 * number and the activity's login type. Shortly after start, the fragment focuses the field and
 * asks for the soft keyboard.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.utils.Analytics;
import com.lormevio.accounting.utils.CalendarUtils;
import com.lormevio.accounting.utils.HidePasswordTransformation;
import com.lormevio.accounting.utils.Logger;

import rx.Observable;
import rx.functions.Action1;

import java.util.concurrent.TimeUnit;

public class PhoneLoginFragment extends BaseFragment implements View.OnClickListener {

    public static final String ARG_PHONE_NO = "phoneno";

    private View rootView;
    private LoginsActivity loginsActivity;
    private String phoneNo;
    private EditText pwdEdit;
    /**
     * Starts true although the field starts masked, so the first eye tap reveals the text; each
     * tap flips it.
     */
    private boolean pwdVisible = true;
    private ImageView eyeIcon;

    Logger log = new Logger();
    private static final String MERCHANT_ID = "YOUR_MERCHANT_ID";
    private static final String SIGN_KEY = "YOUR_SIGN_KEY";
    private static final String KEY_MOBILE_NO = "mobileNo";
    private static final String KEY_PWD = "pwd";
    private static final String KEY_MERCHANT_ACCT_ID = "merchantacctId";
    private static final String KEY_SIGN_TYPE = "signType";
    private static final String SIGN_TYPE_VALUE = "1";
    private static final String KEY_SOURCE = "source";
    private static final String KEY_SIGN_MSG = "signMsg";
    private static final String KEY_USER_ID = "cuserid";
    private static final String SALT_URL = "http://www.sample-host.example/";

    /**
     * Use this factory rather than the bare constructor, because initViews reads the phone number
     * from the arguments set here.
     */
    public static PhoneLoginFragment  newInstance(String phoneNo) {
        PhoneLoginFragment  fragment = new PhoneLoginFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PHONE_NO, phoneNo);
        fragment.setArguments(args);
        return fragment;
    }

    public PhoneLoginFragment() {
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_phone_login, container, false);
        // The host must be a LoginsActivity, or this cast throws.
        loginsActivity = (LoginsActivity) getActivity();
        initViews();
        return rootView;
    }

    private void initViews() {
        phoneNo = getArguments().getString(ARG_PHONE_NO);
        final View loginButton = findView(R.id.btn_phone_login);

        pwdEdit = (EditText) findView(R.id.et_pwd);
        pwdEdit.setTransformationMethod(new HidePasswordTransformation());
        pwdEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A length of 6 or more enables the button, matching the minimum of the pattern
                // checked in login; 5 characters leaves it disabled.
                if (s.length() > 5) {
                    loginButton.setEnabled(true);
                } else {
                    loginButton.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        eyeIcon = (ImageView) findView(R.id.hide_pwd);
        eyeIcon.setOnClickListener(this);


        loginButton.setOnClickListener(this);
        findView(R.id.btn_forget_pwd).setOnClickListener(this);
        // When the activity reports a scroll, it is asked to scroll its root view relative to the
        // login button.
        loginsActivity.setScrollCallback(new LoginsActivity.ScrollCallback() {
            @Override
            public void onScroll() {
                loginsActivity.scrollRootView(loginButton);
            }
        });
    }

    @Override
    public void onStart() {

        // The 50 ms value and the worker scheduler drive the action below, which focuses the
        // password field and forces the soft keyboard open; the subscription is registered through
        // addSubscription.
        Observable<Long> obsDelay = Observable.b(50L, TimeUnit.MILLISECONDS, JZApp.workerScheduler());

        addSubscription(obsDelay.a(JZApp.workerThreadChange()).g(new Action1<Long>() {
            @Override
            public void call(Long aLong) {
                pwdEdit.requestFocus();
                InputMethodManager imm = (InputMethodManager) loginsActivity.getSystemService
                        (Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(pwdEdit, InputMethodManager.SHOW_FORCED);
            }
        }));
        super.onStart();
    }



    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_phone_login:
                login();
                break;
            case R.id.btn_forget_pwd:
                // Opens RegisterNewFragment for the same phone number with mode 2 and records an
                // analytics event.
                RegisterNewFragment fragment = RegisterNewFragment.newInstance(phoneNo, 2);
                loginsActivity.showFragment(fragment);
                Analytics.onEvent(getContext(), "forget_pwd", "忘记密码");
                break;
            case R.id.hide_pwd:
                if (pwdVisible) {
                    // Removing the transformation shows the text in plain form; the eye icon
                    // changes to match.
                    pwdEdit.setTransformationMethod(null);
                    eyeIcon.setImageResource(R.drawable.ic_eye_open);
                } else {
                    pwdEdit.setTransformationMethod(new HidePasswordTransformation());
                    eyeIcon.setImageResource(R.drawable.ic_eye_close);
                }
                // Changing the transformation method can move the cursor, so it is put back at the
                // end of the text.
                pwdEdit.setSelection(pwdEdit.length());
                pwdVisible = !pwdVisible;
                break;
            default:
                break;
        }
    }

    private void login() {
        String pwd = pwdEdit.getText().toString();
        // The text must be 6 to 15 ASCII letters or digits and must not be all digits or all
        // letters: "abc123" passes, while "123456" and "abcdef" show the error toast.
        if (!pwd.matches("^(?![0-9]+$)(?![a-zA-Z]+$)[0-9A-Za-z]{6,15}$")) {
            loginsActivity.showToastRes(R.string.reg_pwd_error);
        } else {
            // The signature is CalendarUtils.encrypt applied to the trimmed password followed by
            // the SALT_URL constant, with the flag false; the raw password itself is not passed
            // on.
            String sign = CalendarUtils.encrypt(pwd.trim() + SALT_URL, false);
            // A login type of 1 is passed on as the new-user flag; every other value is passed as
            // false.
            boolean newUser = loginsActivity.getLoginType() == 1;
            SmsCodeSender.login(loginsActivity, sign, phoneNo, newUser, false);
        }
    }


    private View findView(int viewId) {
        return ViewFinder.find(rootView, viewId);
    }

    /**
     * The null check skips the toast when no activity has been attached yet.
     */
    private void showToast(String msg) {
        if (loginsActivity != null) {
            loginsActivity.showToast(msg);
        }
    }
}
