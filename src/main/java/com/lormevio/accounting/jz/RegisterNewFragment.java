/*
 * Screen for finishing either sign-up or a forgotten-password reset for one phone number. The type
 * argument chooses the mode: 2 means reset, and anything else, including an absent value, means
 * register. Building the view sends the first SMS code at once, and later event-bus ResultEvents
 * can send it again. Submitting checks the password and salts and encrypts it, then calls either
 * the reset or the register API. Both paths end in a login through SmsCodeSender, and a successful
 * registration first saves the user. The views, the mode and the host activity are fields shared
 * by every handler, and they are only set once onCreateView has run.
 */
package com.lormevio.accounting.jz;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.data.DataManager;
import com.lormevio.accounting.event.ResultEvent;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.utils.CalendarUtils;
import com.lormevio.accounting.utils.HidePasswordTransformation;
import com.lormevio.accounting.utils.Logger;
import com.lormevio.accounting.net.ApiResponse;
import com.lormevio.accounting.net.data.AboutUsData;
import com.lormevio.accounting.net.data.TokenData;
import com.lormevio.accounting.tinker.app.BaseBuildInfo;

import rx.Subscriber;
import rx.functions.Action1;

import java.util.HashMap;

public class RegisterNewFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Public, unlike the other argument keys. Read in initViews; a null or empty value there means
     * the first code goes out without an image code.
     */
    public static final String ARG_IMG_CODE = "paramimgcode";
    private static final String ARG_PHONE_NO = "phoneno";
    private static final String ARG_TYPE = "type";


    private View rootView;
    private LoginsActivity loginsActivity;
    private EditText pwdEdit;
    private EditText codeEdit;
    private String phoneNo;
    /**
     * Starts true even though the password is masked at first. In onClick a true value means the
     * next tap reveals the text, and the flag flips after each tap.
     */
    private boolean pwdVisible = true;
    private ImageView eyeIcon;
    private TextView codeButton;
    /**
     * Stays 0 when built by the image-code factory, because that factory never stores ARG_TYPE.
     */
    private int type;

    private Logger log = new Logger();
    /**
     * Appended to the plain password before encryption in submit, so the server receives the
     * encrypted form of password plus this string.
     */
    private static final String SALT_URL = "http://www.sample-host.example/";

    /**
     * Register mode only. The missing ARG_TYPE makes type 0, so initViews uses the image code, or
     * the plain send when the code is empty.
     */
    public static RegisterNewFragment newInstance(String phoneNo, String imgCode) {
        RegisterNewFragment fragment = new RegisterNewFragment();
        Bundle args = new Bundle();
        args.putString(ARG_IMG_CODE, imgCode);
        args.putString(ARG_PHONE_NO, phoneNo);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Stores no image code, so unless type is 2 initViews falls into the plain
     * SmsCodeSender.sendCode branch.
     */
    public static RegisterNewFragment newInstance(String phoneNo, int type) {
        RegisterNewFragment fragment = new RegisterNewFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PHONE_NO, phoneNo);
        args.putInt(ARG_TYPE, type);
        fragment.setArguments(args);
        return fragment;
    }

    public RegisterNewFragment() {
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // rootView must be assigned before initViews, because every findView call looks up views
        // inside it.
        rootView = inflater.inflate(R.layout.fragment_register_new, container, false);
        // The cast throws ClassCastException if the host is not a LoginsActivity. All later calls
        // need this field, so it must be set before initViews and subscribeEvents.
        loginsActivity = (LoginsActivity) getActivity();
        initViews();
        subscribeEvents();
        return rootView;
    }

    private void subscribeEvents() {
        addSubscription(JZApp.getEBus().toObservable().g(new Action1<Object>() {
            @Override
            public void call(Object o) {
                // Other event types on the shared bus are ignored. A result of 0 resends without
                // an image code; any other result resends with the event's image code.
                if (o instanceof ResultEvent) {
                    ResultEvent event = (ResultEvent) o;
                    if (event.result == 0) {
                        SmsCodeSender.sendCode(loginsActivity, codeButton, codeEdit);
                    } else {
                        if (type == 2) {
                            // Writes a static field, so the value stays on SmsCodeSender for every
                            // later sender, not just this fragment.
                            SmsCodeSender.codeType = "14";
                        }
                        SmsCodeSender.sendCodeWithImgCode(loginsActivity, event.imgCode, phoneNo, codeButton, codeEdit);
                    }
                }
            }
        }));
    }

    private void initViews() {
        // bundle.getString may still return null. TextUtils.isEmpty treats null and "" the same,
        // so either way the plain send is chosen.
        String imgCode = "";
        Bundle bundle = getArguments();
        if (bundle != null) {
            imgCode = bundle.getString(ARG_IMG_CODE);
            phoneNo = bundle.getString(ARG_PHONE_NO);
            type = bundle.getInt(ARG_TYPE, 0);
        }

        TextView title = (TextView) findView(R.id.fragment_title);
        title.setText(type == 2 ? "忘记密码" : "登录");
        eyeIcon = (ImageView) findView(R.id.hide_pwd);
        eyeIcon.setOnClickListener(this);
        TextView btnRegister = (TextView) findView(R.id.btn_register);
        btnRegister.setText(type == 2 ? "确定" : "注册并登录");
        btnRegister.setOnClickListener(this);
        codeButton = (TextView) findView(R.id.btn_get_code);
        codeButton.setOnClickListener(this);
        findView(R.id.btn_exception).setOnClickListener(this);
        pwdEdit = (EditText) findView(R.id.et_pwd);
        pwdEdit.setHint("请输入6-15位数字、字母组合密码");
        codeEdit = (EditText) findView(R.id.et_code);
        addInputWatcher(codeEdit);
        pwdEdit.setTransformationMethod(new HidePasswordTransformation());
        addInputWatcher(pwdEdit);

        // Sends the first code as soon as the view is built. Reset mode goes through the activity
        // with type 2; register mode sends directly, with or without an image code.
        if (type == 2) {
            loginsActivity.sendVerifyCode(phoneNo, 2, null, false);
        } else if (TextUtils.isEmpty(imgCode)) {
            SmsCodeSender.sendCode(loginsActivity, codeButton, codeEdit);
        } else {
            SmsCodeSender.sendCodeWithImgCode(loginsActivity, imgCode, phoneNo, codeButton, codeEdit);
        }

        // The callback captures the local register button, so each scroll request from the
        // activity is made relative to that button.
        loginsActivity.setScrollCallback(new LoginsActivity.ScrollCallback() {
            @Override
            public void onScroll() {
                loginsActivity.scrollRootView(btnRegister);
            }
        });
    }


    /**
     * Both fields share this check, so editing either one re-evaluates the register button.
     */
    private void addInputWatcher(EditText editText) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Needs at least 4 code characters and 6 password characters. For example, code
                // "1234" with password "abc12" keeps the button disabled until a sixth password
                // character is typed. The full format is only checked in submit.
                if (codeEdit.getText().length() > 3
                    && pwdEdit.getText().length() > 5) {
                    findView(R.id.btn_register).setEnabled(true);
                } else {
                    findView(R.id.btn_register).setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }


    private View findView(int id) {
        return ViewFinder.find(rootView, id);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_exception:
                fetchAboutUs();
                break;
            case R.id.btn_register:
                submit();
                break;
            case R.id.hide_pwd:
                // When pwdVisible is true, removing the transformation shows plain text with the
                // open-eye icon; otherwise masking returns with the closed-eye icon.
                if (pwdVisible) {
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
            case R.id.btn_get_code:
                // Asks again for a code in the current mode, 0 or 2, through the activity instead
                // of SmsCodeSender.
                loginsActivity.sendVerifyCode(phoneNo, type, null, false);
                break;
            default:
                break;
        }
    }

    private void fetchAboutUs() {
        // Without a connection no request is made and the loading indicator is never shown, so
        // nothing needs hiding.
        if (!CalendarUtils.isNetworkConnected(loginsActivity)) {
            showToast(R.string.network_not_connected);
        } else {
            loginsActivity.showLoading();
            // Sends the package name and the accessToken saved by a past registration. If no token
            // has been stored, it sends whatever getSpValue returns for a missing key.
            JZApp.getJzNetApi().getAboutUs(BaseBuildInfo.packageName, CalendarUtils.getSpValue(loginsActivity,
                    "accessToken")).a(JZApp.workerIOThreadChange())
                    .b(new Subscriber<ApiResponse<AboutUsData>>() {
                        @Override
                        public void onNext(ApiResponse<AboutUsData> response) {
                            // A non-success response does nothing here; onCompleted still hides
                            // the loading indicator.
                            if (response.isSuccess()) {
                                AboutUsData data = response.getResult();
                                String url = data != null ? data.getQqGroupKey() : null;
                                // A fresh key from the server replaces the stored one. Otherwise
                                // the last stored key is used, which may itself be missing, and is
                                // still passed to joinQqGroup.
                                if (data != null && !TextUtils.isEmpty(url)) {
                                    CalendarUtils.setSpValue(getContext(),
                                            "SP_JOIN_QQ_GROUP_KEY", url);
                                } else {
                                    url = CalendarUtils.getSpValue(getContext(), "SP_JOIN_QQ_GROUP_KEY");
                                }
                                CalendarUtils.joinQqGroup(getContext(), url);
                            }
                        }

                        @Override
                        public void onCompleted() {
                            loginsActivity.hideLoading();
                        }

                        @Override
                        public void onError(Throwable throwable) {
                            loginsActivity.hideLoading();
                            log.d("getDataAboutUs failed->", throwable);
                        }
                    });

        }
    }

    private void submit() {
        String pwd = pwdEdit.getText().toString();
        // The lookaheads reject all-digit and all-letter passwords, and the class allows only 6 to
        // 15 ASCII letters and digits. For example, "abc123" passes, while "123456", "abcdef" and
        // "ab12" fail.
        if (!pwd.matches("^(?![0-9]+$)(?![a-zA-Z]+$)[0-9A-Za-z]{6,15}$")) {
            showToast(R.string.reg_pwd_error);
        } else {

            String yzm = codeEdit.getText().toString();
            // The length and format check above runs on the plain text, before salting and
            // encrypting.
            pwd = CalendarUtils.encrypt(pwd + SALT_URL, false);
            if (type == 2) {
                //重置密码
                resetPwd(yzm, pwd);
            } else {
                //注册
                register(yzm, pwd);
            }
        }
    }

    private void resetPwd(String yzm, final String pwd) {
        // The reset call passes the same literal code type that subscribeEvents writes to
        // SmsCodeSender for mode 2.
        addSubscription(JZApp.getJzNetApi().resetPwd(phoneNo, yzm, pwd, "14").a(JZApp.workerIOThreadChange())
                .b(new Subscriber<ApiResponse>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable throwable) {
                        loginsActivity.hideLoading();
                        showToast(getString(R.string.friendly_error_toast));
                        log.d("resetPwd failed!", throwable);
                    }

                    @Override
                    public void onNext(ApiResponse apiResponse) {
                        // On success the loading indicator is not hidden here; it stays up while
                        // the re-login runs. The login reuses the encrypted password and takes
                        // newUser from the activity's login type being 1.
                        if (apiResponse.isSuccess()) {
                            showToast(apiResponse.getDesc());
                            loginsActivity.showTip("重新登录中");
                            boolean newUser = loginsActivity.getLoginType() == 1;
                            SmsCodeSender.login(loginsActivity, pwd, phoneNo, newUser, false);
                        } else {
                            // An empty server description falls back to the generic error text, so
                            // the user always sees a message.
                            if (TextUtils.isEmpty(apiResponse.getDesc())) {
                                showToast(getString(R.string.friendly_error_toast));
                            } else {
                                showToast(apiResponse.getDesc());
                            }
                            loginsActivity.hideLoading();
                            log.d("resetPwd failed!" + apiResponse);
                        }
                    }

                    @Override
                    public void onStart() {
                        loginsActivity.showLoading();
                    }
                }));
    }

    private void register(final String yzm, String pwd) {
        // Keys are the parameter names the register endpoint receives. SmsCodeSender.addSignParams
        // then puts further entries into this same map before the request.
        HashMap<String, String> data = new HashMap<>();
        data.put("cmobileno", phoneNo);
        data.put("yzm", yzm);
        data.put("pwd", pwd);

        SmsCodeSender.addSignParams(loginsActivity, data);

        addSubscription(JZApp.getJzNetApi().register(data).a(JZApp.workerIOThreadChange()).b(new Subscriber<ApiResponse<TokenData>>() {
            @Override
            public void onCompleted() {
                loginsActivity.hideLoading();
            }

            @Override
            public void onError(Throwable throwable) {
                log.d("request register failed", throwable);
                loginsActivity.hideLoading();
            }

            @Override
            public void onNext(ApiResponse<TokenData> apiResponse) {
                if (apiResponse.isSuccess()) {
                    TokenData data = apiResponse.getResult();
                    // Both values go into shared preferences. fetchAboutUs later reads accessToken
                    // from there, so a registration changes what that request sends.
                    CalendarUtils.setSpValue(loginsActivity.getApplicationContext(), "appId", data.getAppId());
                    CalendarUtils.setSpValue(loginsActivity.getApplicationContext(), "accessToken", data.getAccessToken());

                    showToast(getString(R.string.reg_success_toast));

                    // Updates the app-wide current user in place with the registered number before
                    // saving it.
                    User user = JZApp.getCurrentUser();
                    user.setMobileNo(phoneNo);
                    saveUser(user);

                } else {
                    // Unlike the reset path, there is no fallback here when the description is
                    // empty.
                    showToast(apiResponse.getDesc());
                }
            }

            @Override
            public void onStart() {
                loginsActivity.showLoading();
            }
        }));
    }

    private void saveUser(final User user) {
        // loginUser runs only from onCompleted, so a failed update reaches onError and no login
        // starts.
        addSubscription(DataManager.getInstance().getUserService().updateUser(loginsActivity.getApplicationContext(), user).d(JZApp.workerScheduler())
                .b(new Subscriber<Void>() {
                    @Override
                    public void onCompleted() {
                        SmsCodeSender.loginUser(loginsActivity, user, "mobile", null, false);
                    }

                    @Override
                    public void onError(Throwable throwable) {

                    }

                    @Override
                    public void onNext(Void aVoid) {

                    }
                })
        );
    }

    /**
     * Both overloads do nothing when loginsActivity is null, which is the case until onCreateView
     * has run.
     */
    private void showToast(String msg) {
        if (loginsActivity != null) {
            loginsActivity.showToast(msg);
        }
    }

    private void showToast(int msg) {
        if (loginsActivity != null) {
            loginsActivity.showToastRes(msg);
        }
    }
}
