/*
 * Runs the phone-number account flows behind the login screens: requesting an SMS code with an
 * image-captcha fallback, a 60-second resend countdown, signed password login, saving the login
 * result and routing to the next screen, and binding a mobile number to an account. Each request
 * is an RxJava stream from JZApp's network API, composed with one of JZApp's scheduling
 * transformers, and its disposable is handed to the calling BaseActivity. Static state is shared
 * across calls: verifyType, the current captcha dialog and the countdown's wake lock. Password
 * login runs passwordLogin, then handleLoginResult, which saves the tokens and merges the user
 * locally, then completeLogin, which loads the stored user, starts sync, writes last-login
 * preferences and picks the next activity.
 */
package com.lormevio.accounting.jz.login;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.SingleSource;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.GenerateDefaultUserData;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserExtra;
import com.lormevio.accounting.dialog.TwoButtonDialog;
import com.lormevio.accounting.event.UserOptionBuilder;
import com.lormevio.accounting.event.UserUpdateParam;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.IdentityActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.LockPwdActivity;
import com.lormevio.accounting.jz.LoginsActivity;
import com.lormevio.accounting.jz.MainActivity;
import com.lormevio.accounting.jz.MainFragment;
import com.lormevio.accounting.jz.MineFragment;
import com.lormevio.accounting.jz.setup.CheckBphoneActivity;
import com.lormevio.accounting.jz.setup.UserAccountActivity;
import com.lormevio.accounting.net.ApiResponse;
import com.lormevio.accounting.net.data.AccountData;
import com.lormevio.accounting.net.data.SyncBookData;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.sync.SignatureService;
import com.lormevio.accounting.sync.SyncService;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.Base642;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.util.Optional;
import com.lormevio.accounting.util.PrefUtils;
import com.lormevio.accounting.util.ToastCompat;
import com.lormevio.push.util.PushUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Every member is static, so the mutable fields below are shared by all callers in the process,
 * whichever activity they come from.
 */
public class LoginHelper {

    /**
     * Sent as the type argument of sendSms. The captcha dialog's dismiss listener sets it back to
     * "13", so any other value assigned to it lasts only until that dialog closes.
     */
    public static String verifyType = "13";
    private static final String merchantId = "YOUR_MERCHANT_ID";
    private static final String signKey = "YOUR_SIGN_KEY";
    /**
     * These key names are used twice in passwordLogin, once in the signed string and once as map
     * keys. A rename must change both places, or the server's signature check will not match.
     */
    private static final String mobileNoKey = "mobileNo";
    private static final String pwdKey = "pwd";
    private static final String merchantIdKey = "merchantacctId";
    private static final String signTypeKey = "signType";
    private static final String signTypeValue = "1";
    private static final String sourceKey = "source";
    private static final String signMsgKey = "signMsg";
    private static final String cuserIdKey = "cuserid";

    /**
     * Requests an SMS code for the mobile number. imgCode is null on the first attempt and holds
     * the user's captcha answer on a retry. Response code 1 starts the countdown and closes the
     * captcha dialog. Code 2 asks for a captcha, so the dialog is shown with the image the server
     * returned. Any other code shows the server's description.
     */
    public static void requestImgCode(final BaseActivity activity, final String mobile, @Nullable final String imgCode, final TextView btn, final EditText codeEt) {
        long timeStamp = System.currentTimeMillis();

        String type = verifyType;
        // The mobile, the millisecond timestamp and the fixed salt are joined with no separators.
        // For example, mobile "13800000000" and timestamp 123 give "13800000000123" followed by
        // the salt. The same timestamp is sent with the request so both sides hash the same text.
        String str = mobile + timeStamp + "YOUR_SIGN_SALT";
        String sign = AppUtils.md5(str, false);
        JZApp.getJzNetApi().sendSms(mobile, type, "0", timeStamp, sign, imgCode)
                .compose(JZApp.<ApiResponse<AccountData>>workerSIOThreadChange())
                .subscribe(new SingleObserver<ApiResponse<AccountData>>() {

                    @Override
                    public void onSuccess(ApiResponse<AccountData> accountDataApiResponse) {
                        if (accountDataApiResponse.getCode() == 1) {
                            EventTracker.onEvent(activity, "register_img_success", "注册-图片验证码成功");
                            startResendCountdown(activity, btn, codeEt);
                            activity.showToast("发送验证码成功");
                            // Dismissing the dialog also fires its dismiss listener, which resets
                            // verifyType. The static reference is cleared so a later lookup will
                            // not reach a closed dialog.
                            if (imgCodeDialog != null && imgCodeDialog.isShowing()) {
                                imgCodeDialog.dismiss();
                                imgCodeDialog = null;
                            }
                        } else if (accountDataApiResponse.getCode() == 2) {
                            AccountData data = accountDataApiResponse.getResult();
                            String base64Imgcode = null;
                            if (data != null) {
                                base64Imgcode = data.getImgCode();
                            }
                            // If the result or its image is missing, base64Imgcode stays null and
                            // the dialog opens with no picture. The user can then press refresh,
                            // which calls loadImgCode.
                            showImgCodeDialog(activity, base64Imgcode, mobile, btn, codeEt);
                        } else {
                            activity.showToast(accountDataApiResponse.getDesc());
                            // A new captcha is fetched only when this call carried an answer.
                            // After a rejected answer the user gets a fresh image, while a failure
                            // on the first, captcha-free request only shows a toast.
                            if (!TextUtils.isEmpty(imgCode)) {
                                loadImgCode(activity, mobile);
                            }
                        }
                        // Every response code ends here, and onError dismisses the progress dialog
                        // on its own, so the spinner is closed on both paths.
                        activity.dismissProgressDialog();
                    }

                    @Override
                    public void onSubscribe(Disposable disposable) {
                        activity.addSubscription(disposable);
                        // The progress dialog appears as soon as the request is subscribed, before
                        // any response comes back.
                        activity.showProgressDialog();
                    }

                    @Override
                    public void onError(Throwable e) {
                        activity.logger.d("getImgCode failed! ", e);
                        activity.showToast("请求数据失败!");
                        activity.dismissProgressDialog();
                    }

                });
    }

    /**
     * Held only while a countdown runs. It is released in onComplete, in onError, or by
     * dismissImgCodeDialog, whichever comes first. Each of them nulls the field so a later release
     * is skipped.
     */
    private static PowerManager.WakeLock wakeLock;

    /**
     * Starts the resend timer. It closes any captcha dialog, takes a partial wake lock, clears the
     * code field and disables the send button. It then counts down once per second and re-enables
     * the button when the count ends.
     */
    public static void startResendCountdown(final BaseActivity activity, final TextView btn, final EditText codeEt) {
        if (imgCodeDialog != null && imgCodeDialog.isShowing()) {
            imgCodeDialog.dismiss();
            imgCodeDialog = null;
        }
        final PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running while the screen is off, so the one-second
        // ticks continue. The activity's class name is used as the lock tag.
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, activity.getClass().getName());
        wakeLock.acquire();
        codeEt.setText(null);
        btn.setClickable(false);
        // The first tick comes at once (0 delay), and each later tick one second apart.
        Observable.interval(0L, 1L, TimeUnit.SECONDS)
                .map(new Function<Long, Integer>() {

                    @Override
                    public Integer apply(Long aLong) throws Exception {
                        // Maps the tick number to seconds remaining. Tick 0 gives 59 and tick 59
                        // gives 0. take(60) stops after that tick, so the button reads "59s…" down
                        // to "0s…" and then switches to the resend label.
                        return 60 - 1 - aLong.intValue();
                    }
                })
                .take(60L)
                .compose(JZApp.<Integer>workerThreadChange())
                .subscribe(new Observer<Integer>() {

                    @Override
                    public void onComplete() {
                        if (wakeLock != null) {
                            wakeLock.release();
                            wakeLock = null;
                        }
                        // The button was made unclickable at the start of the countdown. It
                        // accepts taps again only after the last tick.
                        btn.setClickable(true);
                        btn.setText("重新获取");
                    }

                    @Override
                    public void onError(Throwable e) {
                        // On an error the wake lock is released, but the button keeps its
                        // countdown text and stays unclickable.
                        if (wakeLock != null) {
                            wakeLock.release();
                            wakeLock = null;
                        }
                    }

                    @Override
                    public void onNext(Integer remainTime) {
                        btn.setText(remainTime + "s后重新获取");
                    }

                    @Override
                    public void onSubscribe(Disposable disposable) {

                        activity.addSubscription(disposable);
                    }

                });
    }

    /**
     * Only one captcha dialog is tracked at a time. Each call to showImgCodeDialog replaces this
     * reference, and requestImgCode, loadImgCode and dismissImgCodeDialog all act on whatever it
     * points to at that moment.
     */
    public static Dialog imgCodeDialog;

    /**
     * Builds the captcha dialog from a Base64 image, wires refresh to loadImgCode and submit to
     * requestImgCode with the typed answer, then posts the show call to the UI handler.
     */
    public static void showImgCodeDialog(final BaseActivity activity, String imgCode, final String mobile, final TextView sendButton, final EditText codeEt) {
        imgCodeDialog = new Dialog(activity, R.style.dialog2);
        imgCodeDialog.setContentView(R.layout.dialog_img_code);
        // Touching outside does not close the dialog, so the user has to answer, refresh, or
        // dismiss it some other way.
        imgCodeDialog.setCanceledOnTouchOutside(false);
        imgCodeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                verifyType = "13";
            }

        });
        final EditText codeText = (EditText) imgCodeDialog.findViewById(R.id.et_code);
        codeText.setText(null);
        // A null image string skips decoding and leaves the image view empty. Otherwise the Base64
        // text is decoded into the raw image bytes.
        byte[] decodedString = imgCode == null ? null : Base642.decode(imgCode.getBytes());
        if (decodedString != null) {
            // BitmapFactory returns null when the bytes are not a decodable image, and setting a
            // null bitmap leaves the view blank.
            Bitmap bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
            ImageView imgcodeIv = (ImageView) imgCodeDialog.findViewById(R.id.iv_code);
            imgcodeIv.setImageBitmap(bitmap);
        }
        imgCodeDialog.findViewById(R.id.btn_refresh).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                loadImgCode(activity, mobile);

            }

        });
        imgCodeDialog.findViewById(R.id.btn_send_code).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String imgCode = codeText.getText().toString();
                // An empty answer stops here with a toast, and no request is sent.
                if (TextUtils.isEmpty(imgCode)) {
                    activity.showToast("请输入验证码");
                    return;
                }
                EventTracker.onEvent(activity, "register_submit_img", "注册-点击提交图片验证码");
                // Sends the SMS request again, this time with the captcha answer. If it succeeds,
                // requestImgCode dismisses this dialog. If it is rejected, loadImgCode refreshes
                // the image in place.
                requestImgCode(activity, mobile, imgCode, sendButton, codeEt);
            }

        });
        // The show call is deferred to the UI handler. It is skipped if the activity was destroyed
        // in the meantime, because showing a dialog attached to a destroyed activity fails.
        JZApp.getDefaultUIHandler().post(new Runnable() {

            @Override
            public void run() {
                if (activity.isDestroyed()) return;
                // This reads the static field when the task runs, so it shows whichever dialog is
                // current at that moment.
                imgCodeDialog.show();

            }

        });

    }

    /**
     * Fetches a new captcha image for the mobile number. It puts the image into the current
     * dialog, clears the typed answer, and shows the dialog if it is hidden. It expects
     * imgCodeDialog to be set when the response arrives.
     */
    public static void loadImgCode(final BaseActivity activity, String mobile) {//加载图片验证码
        Disposable sus = JZApp.getJzNetApi().getImageCaptcha(mobile)
                .compose(JZApp.<ApiResponse<AccountData>>workerSIOThreadChange())
                .subscribe(new Consumer<ApiResponse<AccountData>>() {
                    @Override
                    public void accept(ApiResponse<AccountData> accountDataApiResponse) throws Exception {
                        // A failed response, or one with no result, only shows the server's
                        // description. A successful result with no image still makes the dialog
                        // visible.
                        if (accountDataApiResponse.isSuccess() && accountDataApiResponse.getResult() != null) {
                            if (accountDataApiResponse.getResult() != null && accountDataApiResponse.getResult().getImgCode() != null) {
                                byte[] decodedString = Base642.decode(accountDataApiResponse.getResult().getImgCode().getBytes());
                                Bitmap bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                                ImageView imgcodeIv = (ImageView) imgCodeDialog.findViewById(R.id.iv_code);
                                imgcodeIv.setImageBitmap(bitmap);
                                EditText codeText = (EditText) imgCodeDialog.findViewById(R.id.et_code);
                                codeText.setText(null);
                            }
                            if (!imgCodeDialog.isShowing()) {
                                imgCodeDialog.show();
                            }
                        } else {
                            activity.showToast(accountDataApiResponse.getDesc());
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        // Network errors are only logged. The dialog keeps its old image and the
                        // user sees no message.
                        activity.logger.d("loadImgCode failed ", throwable);
                    }
                });

        activity.addSubscription(sus);
    }

    /**
     * Tears down this class's shared state: it closes the captcha dialog and releases the wake
     * lock even in the middle of a countdown. A later onComplete then finds the lock null and
     * skips the release.
     */
    public static void dismissImgCodeDialog() {
        if (imgCodeDialog != null) {
            if (imgCodeDialog.isShowing()) {
                imgCodeDialog.dismiss();
                imgCodeDialog = null;
            }
            imgCodeDialog = null;
        }
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    /**
     * Logs in with mobile and password. It builds a signed form and adds device details to it. On
     * success it passes the result to handleLoginResult with loginType "mobile" and no openId.
     * syncOldData and changePwd are passed through unchanged.
     */
    public static void passwordLogin(final BaseActivity activity, String pwd, String mobile,
                                     final boolean syncOldData, final boolean changePwd) {
        Map<String, String> pwdLoginMap;
        // The signed text is built in a fixed field order, with the key appended last and then
        // MD5-hashed. It reads
        // "signType=1&merchantacctId=<id>&mobileNo=<mobile>&pwd=<pwd>&key=<signKey>". Reordering
        // the fields changes the hash.
        String str = signTypeKey + '=' + signTypeValue + '&'
                + merchantIdKey + '=' + merchantId + '&'
                + mobileNoKey + '=' + mobile + '&'
                + pwdKey + '=' + pwd;
        str += "&key=" + signKey;
        String sign = AppUtils.md5(str, true);

        pwdLoginMap = new HashMap<>();
        pwdLoginMap.put(signTypeKey, signTypeValue);
        pwdLoginMap.put(merchantIdKey, merchantId);
        pwdLoginMap.put(mobileNoKey, mobile);
        pwdLoginMap.put(pwdKey, pwd);
        // Only the first four fields are covered by signMsg. cuserid, source and the device fields
        // added below are sent without being signed.
        pwdLoginMap.put(signMsgKey, sign);
        // Requires a current user to exist even before login, because its id is sent as cuserid.
        pwdLoginMap.put(cuserIdKey, JZApp.getCurrentUser().getUserId());
        pwdLoginMap.put(sourceKey, AppUtils.getSourceString(activity.getApplicationContext()));

        activity.showProgressDialog();
        // The progress dialog cannot be cancelled while the login and the data merge that follows
        // are in progress.
        activity.setProgressCancelable(false);
        // addDeviceInfo writes into this same map, so the device fields go out in the login
        // request.
        addDeviceInfo(activity, pwdLoginMap);

        Disposable loginSub = JZApp.getJzNetApi().login(pwdLoginMap)
                .compose(JZApp.<ApiResponse<SyncBookData>>workerSIOThreadChange())
                .subscribe(new Consumer<ApiResponse<SyncBookData>>() {
                    @Override
                    public void accept(ApiResponse<SyncBookData> loginDataApiResponse) throws Exception {
                        if (loginDataApiResponse.isSuccess()) {
                            LoginHelper.handleLoginResult(activity, loginDataApiResponse.getResult(), "mobile", null,
                                    syncOldData, changePwd);
                        } else {
                            activity.logger.d("login failed!->" + loginDataApiResponse);
                            activity.showToast(loginDataApiResponse.getDesc());
                        }
                        // The spinner is dismissed once the response is handled. On success,
                        // completeLogin also dismisses it later.
                        activity.dismissProgressDialog();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        activity.logger.d("login failed!", throwable);
                        // The toast shows the raw exception message next to the failure text.
                        ToastCompat.makeText(activity.asContext(), "登录失败,result=" + throwable.getMessage(),
                                 Toast.LENGTH_SHORT).show();
                        activity.dismissProgressDialog();
                    }
                });

        activity.addSubscription(loginSub);
    }

    /**
     * Adds the device model, OS string, brand, screen size, and any push ids and IMEI to the given
     * map, then returns that same map. The push ids and the IMEI are added only when they are
     * non-empty, so those keys may be missing.
     */
    public static Map<String, String> addDeviceInfo(BaseActivity activity, Map<String, String> appendMap) {
        appendMap.put("cmodel", Build.MODEL);
        String os = "Android_" + Build.VERSION.RELEASE + "_" + Build.DISPLAY;
        // The OS string is capped at 64 characters. A 70-character "Android_<release>_<display>"
        // value keeps its first 64 characters.
        os = os.length() > 64 ? os.substring(0, 64) : os;
        appendMap.put("cphoneos", os);
        appendMap.put("cphonebrand", Build.BRAND);
        String getuiId = PushUtils.getGetuiKey(activity.asContext());
        if (!TextUtils.isEmpty(getuiId)) {
            appendMap.put("cgetuiid", getuiId);
        }
        String xmID = PushUtils.getXiaomiKey(activity.asContext());
        String hwID = PushUtils.getHuaweiKey(activity.asContext());
        if (!TextUtils.isEmpty(xmID)) {
            appendMap.put("cxmid", xmID);
        }
        if (!TextUtils.isEmpty(hwID)) {
            appendMap.put("chwid", hwID);
        }
        String imei = AppUtils.getImei(activity);
        if (!TextUtils.isEmpty(imei)) {
            appendMap.put("cimei", imei);
        }

        Display defaultDisplay = activity.getWindowManager().getDefaultDisplay();
        Point screenSize = new Point();
        defaultDisplay.getSize(screenSize);
        // The screen size is sent as width*height in pixels, such as "1080*1920".
        appendMap.put("cres", screenSize.x + "*" + screenSize.y);
        return appendMap;
    }

    /**
     * Saves appId and accessToken, checks the returned user, then merges that user into the local
     * database. Only a true result from the merge continues to completeLogin.
     */
    protected static void handleLoginResult(final BaseActivity activity, SyncBookData loginSyncBookData,
                                            final String loginType, final String openId, final boolean syncOldData,
                                            final boolean changePwd) {
        // The tokens are stored before the user is checked, so they are kept even when the next
        // check rejects the response.
        PrefUtils.putString(activity, "appId", loginSyncBookData.getAppId());
        PrefUtils.putString(activity, "accessToken", loginSyncBookData.getAccessToken());
        final User user = loginSyncBookData.getUser();
        // Because && binds tighter than ||, the check reads: user is null, or both mobile and
        // nickname are empty. A user with only a nickname passes.
        if (user == null || TextUtils.isEmpty(user.getMobileNo()) && TextUtils.isEmpty(user.getNickName())) {
            activity.showToast("服务数据出错!");
            return;
        }
        // updateOldUserMsg receives syncOldData and decides how the logged-in user is merged with
        // the data already stored. false means a conflict and stops the login with a toast.
        DaoManager2.getInstance().getRecordDao()
                .updateOldUserMsg(activity, user, loginSyncBookData, syncOldData)
                .compose(JZApp.<Boolean>workerSThreadChange())
                .subscribe(new Consumer<Boolean>() {

                    @Override
                    public void accept(Boolean result) {
                        if (result) {
                            LoginHelper.completeLogin(activity, user, loginType, openId, changePwd);
                        } else {
                            activity.showToast("登录失败, 数据冲突");
                        }
                    }

                }, new Consumer<Throwable>() {

                    @Override
                    public void accept(Throwable throwable) {
                        activity.logger.d("updateOldUserMsg failed ", throwable);
                        activity.showToast("保存出错");
                    }

                });
    }

    /**
     * Finishes a login. It loads the stored user and makes it current, posts user events, starts
     * sync and signature services, records last-login preferences, and then picks the next screen
     * from the intent extras and the user's mobile number.
     */
    protected static void completeLogin(final BaseActivity activity, final User loginUser,
                                        final String loginType, final String openId,
                                        final boolean changePwd) {
        final Context context = activity.getApplicationContext();
        final DaoManager2 daoManager = DaoManager2.getInstance();
        // The first charge date is queried only to order the steps. Its value is ignored in the
        // flatMap, and the user is then read back by id.
        daoManager.getUserChargeDao().queryFirstChargeDate(context, loginUser.getUserId())
                .flatMap(new Function<Optional<Date>, SingleSource<User>>() {

                    @Override
                    public SingleSource<User> apply(Optional<Date> ignore) {
                        return daoManager.getUserDao().queryUserById(context, loginUser.getUserId());
                    }

                })
                .subscribe(new Consumer<User>() {

                    @Override
                    public void accept(User loginData) {
                        JZApp.setCurrentUser(loginData);
                        UserOptionBuilder eventUpdate = new UserOptionBuilder(JZApp.getCurrentUser());
                        // On a password change the option event is left unchecked and no gesture
                        // reminder is set. On a normal login it is checked, and the reminder flag
                        // is set if the user has neither a gesture password nor a fingerprint.
                        if (!changePwd) {
                            eventUpdate.setChecked(true);
                            final UserExtra extra = loginData.getUserExtra();
                            if (!extra.hasGesturePwd() && !extra.hasFingerPwd(activity)) {//未设手势密码或者指纹，登录后提醒用户去设置
                                PrefUtils.putBoolean(activity, "remindOpenGesture", true);
                            }
                        }
                        // Two events go out on the event bus: a user-option update built from the
                        // new current user, and a user-update parameter.
                        JZApp.getEBus().post(eventUpdate);
                        UserUpdateParam param = new UserUpdateParam(loginData);
                        JZApp.getEBus().post(param);

                        // Sync is started for the user first, and then the user is recorded as the
                        // current sync user.
                        SyncService.startSyncForUser(context, true, loginData.getUserId());
                        SyncService.setCurrentSyncUserId(loginData.getUserId());
                        SignatureService.startSignature(context);
                        // Default fund-account data is upgraded on every login, after sync has
                        // been started.
                        GenerateDefaultUserData.upgradeV12FundAccountData(context);

                        PrefUtils.putString(context, "userId", loginData.getUserId());
                        PrefUtils.putString(context, "SP_LAST_LOGIN_ID", loginData.getUserId());
                        PrefUtils.putString(context, "SP_LAST_LOGIN_TYPE", loginType);
                        String loginName = loginData.getRealName();
                        String loginOpenId = openId;
                        // For a mobile login with a known number, the number replaces both the
                        // name and the openId. For example, mobile "13800000000" is saved as both.
                        // Other login types save the real name and the openId that was passed in.
                        if ("mobile".equals(loginType) && !TextUtils.isEmpty(loginData.getMobileNo())) {
                            loginName = loginData.getMobileNo();
                            loginOpenId = loginName;
                        }
                        PrefUtils.putString(context, "SP_LAST_LOGIN_NAME", loginName);
                        PrefUtils.putString(context, "SP_LAST_LOGIN_OPEN_ID", loginOpenId);
                        PrefUtils.putString(context, "SP_LAST_LOGIN_NUMBER", loginData.getMobileNo());

                        activity.dismissProgressDialog();

                        // A pending deep-link Uri from the launching intent is handed to JZApp to
                        // be used later.
                        Uri pendingUri = activity.getIntent().getParcelableExtra("PARAM_PENDING_URI");
                        if (pendingUri != null) {
                            JZApp.setPendingUri(pendingUri);
                        }
                        String jump = activity.getIntent().getStringExtra("doNormalJump");
                        // A missing or empty doNormalJump extra means true. Otherwise
                        // Boolean.valueOf gives true only for "true" in any case, so "yes" counts
                        // as false.
                        boolean isNormalJump = TextUtils.isEmpty(jump) ? true : Boolean.valueOf(jump);
                        if (isNormalJump) {
                            // A user without a mobile number is sent to phone binding.
                            // SP_BIND_JUMP1 is set to 1 so that bindMobile later goes to the main
                            // screen.
                            if (TextUtils.isEmpty(loginUser.getMobileNo())) {
                                PrefUtils.putInt(context, "SP_BIND_JUMP1", 1);
                                activity.startActivity(new Intent(context, CheckBphoneActivity.class));
                                activity.finish();
                            } else {
                                Intent intent;
                                // After a password change the app returns to the account screen.
                                // Otherwise it opens the main activity on MainFragment, with a
                                // flag marking that it came from login.
                                if (changePwd) {
                                    activity.showToast("修改密码成功");
                                    intent = new Intent(context, UserAccountActivity.class);
                                } else {
                                    intent = new Intent(context, MainActivity.class);
                                    intent.putExtra("fragment", MainFragment.class.getName());
                                    intent.putExtra(LoginsActivity.class.getName(), true);
                                }
                                activity.startActivity(intent);
                                BaseActivity.finishActivities(LockPwdActivity.class, true);
                            }
                        } else {
                            // When doNormalJump is false, the activity only closes and control
                            // goes back to whatever screen launched it.
                            activity.finish();
                        }

                    }

                }, new Consumer<Throwable>() {

                    @Override
                    public void accept(Throwable throwable) {
                        // A failure while loading the user is logged and the spinner is closed.
                        // The user stays on the login screen with no message.
                        activity.logger.d("login updateuser failed ", throwable);
                        activity.dismissProgressDialog();
                    }

                });
    }

    /**
     * Binds a mobile number to the account identified by openId. On server success it saves the
     * number on the current user locally, updates the last-login preferences, and then navigates
     * based on the SP_BIND_JUMP1 flag.
     */
    public static void bindMobile(final BaseActivity activity, String openId, final String mobile, String smsCode, @Nullable String pwd) {
        JZApp.getJzNetApi().bindCphone(openId, mobile, smsCode, pwd, "1")
                .flatMap(new Function<ApiResponse, Single<Long>>() {

                    @Override
                    public Single<Long> apply(ApiResponse apiResponse) throws Exception {
                        if (!apiResponse.isSuccess()) {
                            // Throwing here turns a failed server response into onError. There the
                            // description becomes the toast text through getMessage.
                            throw new RuntimeException(apiResponse.getDesc());
                        }
                        User user = JZApp.getCurrentUser();
                        // The shared current user object is changed in place before it is saved,
                        // so the new number is visible right away even if the save fails.
                        user.setMobileNo(mobile);
                        return DaoManager2.getInstance().getUserDao().saveUserInfo(activity, user);
                    }

                })
                .compose(JZApp.workerSIOThreadChange())
                .subscribe(new SingleObserver<Long>() {

                    @Override
                    public void onSuccess(Long userId) {
                        PrefUtils.putString(activity, "SP_LAST_LOGIN_TYPE", "mobile");
                        PrefUtils.putString(activity, "SP_LAST_LOGIN_NAME", mobile);
                        PrefUtils.putString(activity, "SP_LAST_LOGIN_NUMBER", mobile);
                        JZApp.getEBus().post(new UserOptionBuilder(JZApp.getCurrentUser(), true));
                        // When the flag was never set, it reads as 2, the account-screen case.
                        int bindJump = PrefUtils.getInt(activity.getApplicationContext(), "SP_BIND_JUMP1", 2);

                        String jump = activity.getIntent().getStringExtra("doNormalJump");
                        boolean isNormalJump = TextUtils.isEmpty(jump) ? true : Boolean.valueOf(jump);
                        if (isNormalJump) {
                            activity.showToast("手机号绑定成功");
                            Intent intent;
                            // Each value of the flag chooses a destination. 1 (set by
                            // completeLogin) opens the main activity on MainFragment, 3 opens
                            // identity, and 4 opens the main activity on MineFragment. Each of
                            // these resets the flag to 2. Case 2 opens the account screen and
                            // leaves the current activity open. Any other value does nothing.
                            switch (bindJump) {
                                case 1:
                                    PrefUtils.putInt(activity.getApplicationContext(), "SP_BIND_JUMP1", 2);
                                    intent = new Intent(activity.getApplicationContext(), MainActivity.class);
                                    intent.putExtra("fragment", MainFragment.class.getName());
                                    intent.putExtra(LoginsActivity.class.getName(), true);
                                    activity.startActivity(intent);
                                    activity.finish();
                                    BaseActivity.finishActivities(LockPwdActivity.class, true);
                                    break;
                                case 2:
                                    activity.startActivity(new Intent(activity, UserAccountActivity.class));
                                    break;
                                case 3:
                                    PrefUtils.putInt(activity.getApplicationContext(), "SP_BIND_JUMP1", 2);
                                    activity.startActivity(new Intent(activity, IdentityActivity.class));
                                    activity.finish();
                                    break;
                                case 4:
                                    PrefUtils.putInt(activity.getApplicationContext(), "SP_BIND_JUMP1", 2);
                                    intent = new Intent(activity.getApplicationContext(), MainActivity.class);
                                    intent.putExtra("fragment", MineFragment.class.getName());
                                    intent.putExtra(LoginsActivity.class.getName(), true);
                                    activity.startActivity(intent);
                                    activity.finish();
                                    BaseActivity.finishActivities(LockPwdActivity.class, true);
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            // When doNormalJump is false, a confirmation dialog is shown instead,
                            // and the activity finishes whenever that dialog is dismissed.
                            TwoButtonDialog dialog = new TwoButtonDialog(activity)
                                    .setMessage("绑定成功！");
                            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    activity.finish();
                                }
                            });
                            dialog.setPositiveButton("确定", null)
                                    .show();
                        }
                        activity.dismissProgressDialog();
                    }

                    @Override
                    public void onSubscribe(Disposable disposable) {
                        activity.addSubscription(disposable);
                        // The spinner appears when the request is subscribed. onSuccess and
                        // onError each dismiss it.
                        activity.showProgressDialog();
                    }

                    @Override
                    public void onError(Throwable e) {
                        activity.showToast(e.getMessage());
                        activity.dismissProgressDialog();
                    }

                });
    }

}
