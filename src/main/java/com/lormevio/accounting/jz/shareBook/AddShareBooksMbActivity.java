/*
 * Lets the user of the current shared book view a join code, type one or generate one at random,
 * and send it to others. On creation it asks the server for an existing code.
 * applySecretKeyResponse then shows that code as fixed text, or an editable input if there is
 * none. The create button and isCodeSaved form a two-step toggle between clearing the input and
 * filling in a random code. submitCode checks the code, saves it on the server and shares an
 * invitation, through the system share chooser or a dialog depending on AppConfig.shareWithSdk.
 * When a share result comes back through onActivityResult, the screen switches back to showing the
 * code as text.
 */
package com.lormevio.accounting.jz.shareBook;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import io.reactivex.functions.Consumer;

import com.lormevio.accounting.AppConfig;
import com.lormevio.accounting.R;
import com.lormevio.accounting.db.ShareBooks;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.dialog.ShareBooksCodeDialog;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.util.ToastCompat;
import com.lormevio.accounting.util.AppConstants;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.net.ApiResponse;
import com.lormevio.accounting.net.data.OverTimeData;
import com.lormevio.accounting.net.data.SecretKeyData;
import com.belnorex.yysharelib.ShareHelper;

import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.Random;

public class AddShareBooksMbActivity extends BaseActivity implements View.OnClickListener {

    public static Intent createIntent(Context context) {
        return new Intent(context, AddShareBooksMbActivity.class);
    }

    /**
     * Only one of codeInput and codeText is visible at a time, and submitCode reads whichever one
     * is shown.
     */
    private EditText codeInput;
    private TextView codeText;
    private TextView createCodeButton;
    private TextView leftTimeText;
    private TextView sendCodeButton;

    /**
     * True when the code on screen is the one the server returned. The create button reads it to
     * decide between clearing the input and filling in a random code.
     */
    private boolean isCodeSaved = true;
    /**
     * Set by submitCode and read later by the save callback and onActivityResult, after the
     * request has finished.
     */
    private String inputCode;
    private ShareBooksCodeDialog shareDialog;
    /**
     * The last querySecretKey response, kept so that after a successful share the saved-code view
     * can be restored when the sent code matches it.
     */
    private ApiResponse<SecretKeyData> secretKeyResponse;
    /**
     * The last code put in by setGeneratedCode, or null after a clear. submitCode compares against
     * it to tell a random code from a typed one when tracking events.
     */
    private String generatedCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_share_books_member);
        getWindow().setBackgroundDrawableResource(R.drawable.bg_share_books_mb);
        initViews();
        // Runs after initViews because the response handler writes into the views that
        // method looks up.
        querySecretKey();
    }

    private void initViews() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (isStatusBarTintEnabled()) {
            toolbar.setPadding(0, AppUtils.getStatusBarHeight(this), 0, 0);
        }
        codeInput = findViewById(R.id.edit_code);
        codeText = findViewById(R.id.text_code);
        createCodeButton = findViewById(R.id.create_code);
        leftTimeText = findViewById(R.id.code_lefttime);
        sendCodeButton = findViewById(R.id.send_code);
        codeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Four characters is the shortest code submitCode accepts, so send is enabled from
                // that length on. setBackgroundResource can replace the view's padding with the
                // drawable's, so the 8dp top padding is set again after each background change.
                if (s.length() >= 4) {
                    sendCodeButton.setBackgroundResource(R.drawable.bg_btn_share_books_code_sel);
                    sendCodeButton.setPadding(0, AppUtils.dip2px(asContext(), 8), 0, 0);
                    sendCodeButton.setEnabled(true);
                } else {
                    sendCodeButton.setBackgroundResource(R.drawable.bg_btn_share_books_code_nor);
                    sendCodeButton.setPadding(0, AppUtils.dip2px(asContext(), 8), 0, 0);
                    sendCodeButton.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        createCodeButton.setOnClickListener(this);
        sendCodeButton.setOnClickListener(this);
        findViewById(R.id.anhao_helper).setOnClickListener(this);
    }

    private void querySecretKey() {
        // With no network the method returns before the progress dialog is shown, so there is
        // nothing to dismiss.
        if (!AppUtils.isNetworkConnected((Context) this)) {
            showToast(this.getResources().getString(R.string.network_not_connected));
            return;
        }
        showProgressDialog();
        setProgressCancelable(false);
        User currentUser = JZApp.getCurrentUser();
        String userId = currentUser.getUserId();
        // With no current shared book there is nothing to query, so the dialog is closed again.
        ShareBooks shareBooks = currentUser.getUserExtra().getCurShareBooks();
        if (shareBooks == null) {
            dismissProgressDialog();
            return;
        }
        String booksId = shareBooks.getBooksId();
        // The success handler caches the response before applying it, because onActivityResult
        // reuses it later.
        addSubscription(JZApp.getJzNetApi()
                .querySecretKey(userId, booksId)
                .compose(JZApp.workerSIOThreadChange())
                .subscribe(new Consumer<ApiResponse<SecretKeyData>>() {
                    @Override
                    public void accept(ApiResponse<SecretKeyData> response) throws Exception {
                        secretKeyResponse = response;
                        applySecretKeyResponse(response);
                        dismissProgressDialog();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable error) throws Exception {
                        logger.d("doQuerySecretKey failed->", error);
                        showToast("暗号查询失败，result=" + error.getMessage());
                        dismissProgressDialog();
                    }
                }));
    }

    private void applySecretKeyResponse(ApiResponse<SecretKeyData> response) {
        // A null response leaves every view as it is.
        if (response == null) {
            return;
        }
        SecretKeyData data = null;
        boolean hasSecretKey = false;
        boolean success = response.isSuccess();
        if (success) {
            data = response.getData();
            if (data != null) {
                hasSecretKey = !TextUtils.isEmpty(data.getSecretKey());
            }
        }
        // A success with an empty key counts as a failure. For example, isSuccess true with
        // secretKey "" gives false, so the input is shown and the code text is cleared. data is
        // dereferenced below only when this is true, which implies it is non-null.
        success = success && hasSecretKey;
        codeText.setVisibility(success ? View.VISIBLE : View.GONE);
        codeInput.setVisibility(success ? View.GONE : View.VISIBLE);
        codeText.setText(success ? data.getSecretKey() : null);
        createCodeButton.setText(success ? "重新生成" : "随机生成");
        // Mirrors success, so the next create press clears the input when a saved code is shown.
        isCodeSaved = success;

        sendCodeButton.setText(success ? "发送暗号" : "确认用此暗号");
        sendCodeButton.setBackgroundResource(success ? R.drawable.bg_btn_share_books_code_sel : R.drawable.bg_btn_share_books_code_nor);
        sendCodeButton.setPadding(0, AppUtils.dip2px(asContext(), 8), 0, 0);
        // A null expire time falls back to the default 12-hour message in showExpireTime.
        showExpireTime(success ? data.getOverTime() : null);
        if (codeInput.getVisibility() == View.VISIBLE) {
            codeInput.requestFocus();
        }
    }

    /**
     * Switches to the saved-code view after a share. When myCode is empty it shows the input's
     * current text instead. Unlike applySecretKeyResponse, it leaves isCodeSaved and the expiry
     * text unchanged.
     */
    private void showCodeText(String myCode) {
        codeText.setVisibility(View.VISIBLE);
        if (!TextUtils.isEmpty(myCode)) {
            codeText.setText(myCode);
        } else {
            codeText.setText(codeInput.getText().toString());
        }
        codeInput.setVisibility(View.GONE);
        createCodeButton.setText("重新生成");
        sendCodeButton.setText("发送暗号");
        sendCodeButton.setBackgroundResource(R.drawable.bg_btn_share_books_code_sel);
        sendCodeButton.setPadding(0, AppUtils.dip2px(asContext(), 8), 0, 0);
    }

    /**
     * An empty value shows a fixed 12-hour validity. Otherwise the server's expire time is placed
     * into the message as given.
     */
    private void showExpireTime(String expireTime) {
        if (TextUtils.isEmpty(expireTime)) {
            int d = 12;// 有效期默认12小时
            leftTimeText.setText(String.format("暗号有效期为%s小时", d));
        } else {
            leftTimeText.setText(String.format("暗号于%s前有效", expireTime));
        }
    }

    /**
     * Puts code into the input, or clears it for null, and places the cursor at the end; a
     * six-character code leaves the selection at 6. Setting the text fires the TextWatcher, which
     * enables or disables send by length. The empty-code branch also resets the send label and
     * background.
     */
    private void setGeneratedCode(String code) {
        generatedCode = code;
        boolean isEmptyCode = TextUtils.isEmpty(code);
        codeInput.setText(isEmptyCode ? null : code);
        codeInput.setSelection(isEmptyCode ? 0 : code.length());
        createCodeButton.setText("随机生成");
        if (codeInput.getVisibility() == View.VISIBLE) {
            codeInput.requestFocus();
        }
        if (isEmptyCode) {
            sendCodeButton.setText("确认用此暗号");
            sendCodeButton.setBackgroundResource(R.drawable.bg_btn_share_books_code_nor);
            sendCodeButton.setPadding(0, AppUtils.dip2px(asContext(), 8), 0, 0);
            sendCodeButton.setEnabled(false);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.anhao_helper: {
                Intent helper = new Intent(this, ShareBooksHelperActivity.class);
                startActivity(helper);
                break;
            }
            case R.id.create_code:
                // Every create press returns to the editable input with the default expiry text,
                // because a new code has not been saved yet.
                showExpireTime(null);
                codeText.setVisibility(View.GONE);
                codeInput.setVisibility(View.VISIBLE);
                // Two-step toggle. If the shown code is the saved one, the first press only clears
                // the input and sets isCodeSaved to false; each later press fills in a new random
                // code. For example, after a successful query, press 1 gives an empty input and
                // press 2 gives a six-character code.
                if (isCodeSaved) {
                    isCodeSaved = false;
                    setGeneratedCode(null);
                    EventTracker.onEvent(JZApp.getAppContext(), "sb_anhao_redefine", "共享记账-点击重新生成暗号");
                } else {
                    setGeneratedCode(generateRandomCode());
                    EventTracker.onEvent(JZApp.getAppContext(), "sb_anhao_suiji", "共享记账-点击随机生成暗号");
                }
                break;
            case R.id.send_code:
                submitCode();
                break;
        }
    }

    /**
     * Builds six characters, each drawn uniformly from 36 (ten digits then 26 uppercase letters)
     * with SecureRandom. For example, a draw of 10 maps to 'A' and a draw of 35 to 'Z'.
     */
    private String generateRandomCode() {
        String baseDigits = "0123456789" + "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        int length = baseDigits.length();
        int iFactor = length;
        Random rnd = new SecureRandom();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            sb.append(baseDigits.charAt(rnd.nextInt(iFactor)));
        }
        return sb.toString();
    }


    @Override
    protected boolean isStatusBarTintEnabled() {
        return true;
    }

    @Override
    protected boolean isSkinEnabled() {
        return false;
    }

    private void submitCode() {
        // Reads from whichever field is visible, so a saved code shown as text can be sent again
        // without retyping it.
        if (codeText.getVisibility() == View.VISIBLE) {
            inputCode = codeText.getText().toString().trim();
        } else {
            inputCode = this.codeInput.getText().toString().trim();
        }
        String code = inputCode;
        // After trimming, the length must be 4 to 10. For example, "AB1" fails on length, "123456"
        // fails the digits-only check below, and "AB12" passes.
        if (TextUtils.isEmpty(code) || code.length() < 4 || code.length() > 10) {
            showToast("暗号必须为4~10位哦");
            return;
        }
        if (code.matches("[0-9]*")) {
            showToast("暗号不能为纯数字哦");
            return;
        }
        if (!AppUtils.isNetworkConnected((Context) this)) {
            showToast(this.getResources().getString(R.string.network_not_connected));
            return;
        }
        // A code equal to generatedCode is tracked as random; anything else, including an edited
        // random code, is tracked as custom.
        if (!TextUtils.equals(generatedCode, code)) {
            EventTracker.onEvent(JZApp.getAppContext(), "sb_anhao_define", "共享记账-自定义暗号");
        } else {
            EventTracker.onEvent(JZApp.getAppContext(), "sb_anhao_random", "共享记账-随机生成暗号");
        }
        EventTracker.onEvent(JZApp.getAppContext(), "sb_anhao_share", "共享记账-点击发送暗号");
        showProgressDialog();
        final User currentUser = JZApp.getCurrentUser();
        final ShareBooks shareBooks = currentUser.getUserExtra().getCurShareBooks();
        String userId = currentUser.getUserId();
        if (shareBooks == null) {
            return;
        }
        String booksId = shareBooks.getBooksId();
        addSubscription(JZApp.getJzNetApi()
                .saveSecretKey(userId, booksId, inputCode)
                .compose(JZApp.workerSIOThreadChange())
                .subscribe(new Consumer<ApiResponse<OverTimeData>>() {
                    @Override
                    public void accept(ApiResponse<OverTimeData> response) throws Exception {
                        if (response.isSuccess()) {
                            EventTracker.onEvent(asContext(), "sb_anhao_success", "共享记账-暗号成功");
                            String icon = currentUser.getIcon();
                            // A relative icon path gets the app domain prepended so the share
                            // carries a full address. Values that already start with "http" are
                            // left as they are.
                            if (!TextUtils.isEmpty(icon) && !icon.startsWith("http")) {
                                icon = AppConstants.getDomain().concat(icon);
                            }
                            String name = currentUser.getRealName();
                            // Falls back to the mobile number when the user has no real name.
                            if (TextUtils.isEmpty(name)) {
                                name = currentUser.getMobileNo();
                            }
                            // The server's expiry time from the save response goes into the share
                            // text. When shareWithSdk is set, the share goes through the system
                            // chooser; otherwise it goes through ShareBooksCodeDialog.
                            if (AppConfig.shareWithSdk) {
                                shareCode(name, shareBooks.getName(), inputCode, icon, response.getData().getOverTime());
                            } else {
                                showShareDialog(name, shareBooks.getName(), inputCode, icon, response.getData().getOverTime());
                            }
                        } else {
                            showToast(response.getMessage());
                        }
                        // Runs for both the success and the error-message branches, so the dialog
                        // closes either way.
                        dismissProgressDialog();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable error) throws Exception {
                        showToast("发送失败");
                        logger.d("save secret key code failed->", error);
                        dismissProgressDialog();
                    }
                }));
    }

    /**
     * Builds a link to a fixed invite page whose query carries the sharer, icon, code, book name
     * and end time, each URL-encoded. It places the link in a text message and offers it through
     * the system share chooser.
     */
    private void shareCode(String sharePerson, String shareBooks, String secretKey, String icon, String endTime) {

        Intent intent = new Intent();
        String shareUrl =
                "http://share.example/5/invite/index.html".concat(String.format("?name=%s&pic=%s&code=%s&books=%s&endtime=%s",
                        urlEncode(sharePerson), urlEncode(icon), urlEncode(secretKey), urlEncode(shareBooks), urlEncode(endTime)));
        String shareContent = String.format("Hi，我是%s,邀请你加入【%s】，希望和你开启共享记账之旅，加入链接为%s，快来！", sharePerson, shareBooks, shareUrl);
        intent.setAction("android.intent.action.SEND");
        intent.putExtra("android.intent.extra.TEXT", shareContent);
        intent.setType("text/plain");
        startActivity(Intent.createChooser(intent, "分享暗号"));
    }

    /**
     * Uses UTF-8 form encoding, so a space becomes '+'. If encoding throws, the argument is
     * returned unchanged.
     */
    private String urlEncode(String decode) {
        try {
            decode = URLEncoder.encode(decode, "utf-8");
        } catch (Exception e1) {
        }
        return decode;
    }

    /*--------------------------------分享代码-----------------------------------------------------*/

    private void showShareDialog(String sharePerson, String shareBooks, String secretKey, String icon, String endTime) {
        // The dialog is created once and reused; later shares only refresh its content.
        if (shareDialog == null) {
            shareDialog = new ShareBooksCodeDialog(this, sharePerson, shareBooks, secretKey, icon, endTime);
        } else {
            shareDialog.prepareShareContent(sharePerson, shareBooks, secretKey, icon, endTime);
        }
        shareDialog.showFromActivity(this);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Share results from the share library arrive here. State 0 shows a success toast and
        // switches to the code-text view, state 2 shows an error toast and state 1 shows a cancel
        // toast.
        ShareHelper.handleActivityResult(requestCode, resultCode, data, new ShareHelper.ShareCallback() {
            @Override
            public void onShareResult(int platform, int state) {
                if (state == 0) {
                    ToastCompat.makeText(AddShareBooksMbActivity.this.asContext(), "分享成功", Toast.LENGTH_SHORT).show();
                    // If the sent code equals the cached server key, the cached response is
                    // applied again, which restores its expiry text. Otherwise the sent code is
                    // shown as text. With no cached key data, showCodeText(null) shows the input's
                    // current text.
                    if (secretKeyResponse != null && secretKeyResponse.getData() != null) {
                        String secretKey = secretKeyResponse.getData().getSecretKey();
                        if (TextUtils.equals(inputCode, secretKey)) {
                            applySecretKeyResponse(secretKeyResponse);
                        } else {
                            showCodeText(inputCode);
                        }
                    } else {
                        showCodeText(null);
                    }
                } else if (state == 2) {
                    ToastCompat.makeText(AddShareBooksMbActivity.this.asContext(), "分享出错", Toast.LENGTH_SHORT).show();
                } else if (state == 1) {
                    ToastCompat.makeText(AddShareBooksMbActivity.this.asContext(), "分享取消", Toast.LENGTH_SHORT).show();
                } else {
                    Log.e("share", "???????");
                }
                shareDialog.dismiss();
            }
        });
        super.onActivityResult(requestCode, resultCode, data);
    }
}
