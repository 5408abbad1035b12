/*
 * Second login step for an already known phone number: it asks for a password, checks its format
 * and passes a hashed password on to LoginHelper. The phone number arrives in the arguments, and
 * the login button stays disabled until at least six characters are typed. onStart focuses the
 * password field and forces the soft keyboard after a short delay. The eye icon switches masking
 * on and off, and the forget-password link swaps in RegisterNewFragment for the same number.
 */
package com.lormevio.accounting.jz.login;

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

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ViewCache;
import com.lormevio.accounting.jz.BaseFragment;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.LoginsActivity;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.util.HidePasswordTransformation;
import com.lormevio.accounting.util.Logger2;

import java.util.concurrent.TimeUnit;

public class PhoneLoginFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Argument key for the phone number, read again in initViews and reused when opening the
     * forget-password screen.
     */
    public static final String KEY_PHONE_NO = "phoneno";

    private static final String MERCHANT_ID = "YOUR_MERCHANT_ID";
    private static final String SIGN_SECRET = "YOUR_SIGN_SECRET";
    private static final String KEY_MOBILE_NO = "mobileNo";
    private static final String KEY_PWD = "pwd";
    private static final String KEY_MERCHANT_ACCT_ID = "merchantacctId";
    private static final String KEY_SIGN_TYPE = "signType";
    private static final String SIGN_TYPE_VALUE = "1";
    private static final String KEY_SOURCE = "source";
    private static final String KEY_SIGN_MSG = "signMsg";
    private static final String KEY_CUSER_ID = "cuserid";
    /**
     * Appended to the trimmed password before hashing, so changing it changes every hash sent to
     * the server.
     */
    private static final String SITE_URL = "http://www.accounting.example/";

    private View rootView;
    private LoginsActivity activity;
    private String phoneNo;
    private EditText passwordInput;
    private ImageView hidePwdIcon;

    public static PhoneLoginFragment newInstance(String phoneNo) {
        PhoneLoginFragment fragment = new PhoneLoginFragment();
        Bundle args = new Bundle();
        args.putString(KEY_PHONE_NO, phoneNo);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable
    Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_phone_login, container, false);
        // The host must be a LoginsActivity; its keyboard callback, toasts, fragment replacement
        // and login type are all used below.
        activity = (LoginsActivity) getActivity();
        initViews();
        return rootView;
    }

    private void initViews() {
        // Read here instead of in onCreate, so the number is fetched from the arguments each time
        // the view is built.
        phoneNo = getArguments().getString(KEY_PHONE_NO);
        final View loginButton = findViewById(R.id.btn_phone_login);
        passwordInput = (EditText) findViewById(R.id.et_pwd);
        passwordInput.setTransformationMethod(new HidePasswordTransformation());
        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Enables the button from the sixth character on; the full format check waits
                // until submitLogin.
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
        hidePwdIcon = (ImageView) findViewById(R.id.hide_pwd);
        hidePwdIcon.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        findViewById(R.id.btn_forget_pwd).setOnClickListener(this);
        // Overwrites the previous fragment's keyboard callback, so the scroll now keeps this
        // screen's login button in view.
        activity.setKeyboardCallback(new LoginsActivity.KeyboardListener() {
            @Override
            public void onKeyboardShown() {
                activity.scrollRootView(loginButton);
            }
        });
    }

    @Override
    public void onStart() {
        // A 50 ms timer gives the view time to appear before focus and the forced keyboard are
        // requested. The subscription goes through addDisposable, presumably so it can be dropped
        // with the fragment.
        addDisposable(Observable.timer(50, TimeUnit.MILLISECONDS, JZApp.workerScheduler())
                .compose(JZApp.<Long>workerIOThreadChange())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Exception {
                        passwordInput.requestFocus();
                        InputMethodManager imm = (InputMethodManager) activity.getSystemService
                                (Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(passwordInput, InputMethodManager.SHOW_FORCED);
                    }
                }));
        super.onStart();
    }

    private View findViewById(int resId) {
        return ViewCache.findCachedView(rootView, resId);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_phone_login:
                submitLogin();
                break;
            case R.id.btn_forget_pwd:
                // Type 2 is passed to RegisterNewFragment together with the known number; the
                // current fragment is replaced, not stacked.
                RegisterNewFragment fragment = RegisterNewFragment.newInstanceWithType(phoneNo, 2);
                activity.replaceFragment(fragment);
                EventTracker.onEvent(getContext(), "forget_pwd", "忘记密码");
                break;
            case R.id.hide_pwd:
                // The field starts masked while this flag starts true, so the first tap unmasks
                // and shows the open eye, and each later tap flips both.
                if (passwordVisible) {
                    passwordInput.setTransformationMethod(null);
                    hidePwdIcon.setImageResource(R.drawable.ic_eye_open);
                } else {
                    passwordInput.setTransformationMethod(new HidePasswordTransformation());
                    hidePwdIcon.setImageResource(R.drawable.ic_eye_close);
                }
                // Moves the cursor back to the end after the transformation changes.
                passwordInput.setSelection(passwordInput.length());
                passwordVisible = !passwordVisible;
                break;
        }
    }

    private boolean passwordVisible = true;

    private void submitLogin() {
        String pwd = passwordInput.getText().toString();
        // Longer passwords get their own message before the pattern check, which would also reject
        // them.
        if (pwd.length() > 15) {
            activity.showToast("密码长度不可超过15位哦");
        } else {
            // The pattern takes 6 to 15 letters or digits and rejects all-digit or all-letter
            // input. For example, abc123 passes, while 123456 and abcdef fail.
            if (!pwd.matches("^(?![0-9]+$)(?![a-zA-Z]+$)[0-9A-Za-z]{6,15}$")) {
                activity.showToastResId(R.string.reg_pwd_error);
            } else {
                // The pattern excludes spaces, so trim does not change the value here. The plain
                // password never leaves this method; only the MD5 of it plus SITE_URL is sent.
                pwd = AppUtils.md5(pwd.trim() + SITE_URL, false);
                // Same rule as the third-party path: the sync flag passed to LoginHelper is true
                // only when the activity's login type is 1.
                boolean syncBill = (1 == activity.getLoginType());
                LoginHelper.passwordLogin(activity, pwd, phoneNo, syncBill, false);
            }
        }
    }

    Logger2 logger = new Logger2();

    private void showMessage(String msg) {
        if (activity != null) {
            activity.showToast(msg);
        }
    }

}
