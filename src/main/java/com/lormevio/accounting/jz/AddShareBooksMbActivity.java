/*
 * Lets a logged-in user set and share a secret code for their current shared book. On creation it
 * fetches any existing code from the server. A code that comes back is shown read-only with its
 * expiry; otherwise an edit field opens. The create button either clears the field or fills it
 * with a random six-character code. Sending validates the code and saves it to the server, then
 * passes an invitation to the system chooser or to a share dialog, depending on a config flag. The
 * share result arrives in onActivityResult, which restores the display from the stored fetch
 * response and the last sent code.
 */
package com.lormevio.accounting.jz;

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

import com.lormevio.accounting.R;
import com.lormevio.accounting.d.ShareDialog;
import com.lormevio.accounting.db.ShareBooks;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.g.Analytics;
import com.lormevio.accounting.g.CalendarUtils;
import com.lormevio.accounting.g.ServerConfig;
import com.lormevio.accounting.net.ApiResponse;
import com.lormevio.accounting.net.data.SecretKeyData;
import com.lormevio.accounting.net.data.ShareCodeData;
import com.lormevio.accounting.tinker.app.AppConfig;

import e.n;

import java.net.URLEncoder;
import java.security.SecureRandom;

public class AddShareBooksMbActivity extends BaseActivity implements View.OnClickListener {

    private ShareDialog shareDialog;
    private EditText codeEdit;
    private TextView codeText;
    private TextView codeValidTimeText;
    private TextView createCodeButton;
    private TextView sendCodeButton;

    /**
     * Code most recently sent to the server by sendSecretKey; onActivityResult compares it with
     * the fetched code to decide what to redisplay.
     */
    private String secretCode;
    /**
     * Last value written into the edit field by setInputCode, null after a clear; sendSecretKey
     * compares against it to log whether the sent code was random or typed.
     */
    private String randomCode;
    /**
     * Latest response from the initial fetch, kept so that a successful share can restore its code
     * and expiry.
     */
    private ApiResponse<SecretKeyData> secretKeyResponse;
    /**
     * Decides what the create button does next: true clears the field, false fills in a random
     * code. It starts true, and showSecretKey sets it to whether a code was loaded.
     */
    private boolean hasGeneratedCode = true;

    public static Intent newIntent(Context context) {
        return new Intent(context, AddShareBooksMbActivity.class);
    }

    @Override
    protected boolean isSwipeBackEnabled() {
        return false;
    }

    @Override
    protected boolean isNightModeEnabled() {
        return false;
    }

    @Override
    protected boolean isLoginRequired() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_share_books_member);
        initViews();
        loadSecretKey();
    }

    private void initViews() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        codeEdit = (EditText) findViewById(R.id.edit_code);
        codeText = (TextView) findViewById(R.id.text_code);
        createCodeButton = (TextView) findViewById(R.id.create_code);
        codeValidTimeText = (TextView) findViewById(R.id.code_lefttime);
        sendCodeButton = (TextView) findViewById(R.id.send_code);

        codeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Send is enabled only once four or more characters are typed, matching the
                // minimum length sendSecretKey enforces. The 8dp top padding is reapplied because
                // setting a background resource can replace the view's padding.
                if (charSequence.length() >= 4) {
                    sendCodeButton.setBackgroundResource(R.drawable.bg_btn_share_books_code_sel);
                    sendCodeButton.setPadding(0, CalendarUtils.dip2px(getContext(), 8.0F), 0, 0);
                    sendCodeButton.setEnabled(true);
                } else {
                    sendCodeButton.setBackgroundResource(R.drawable.bg_btn_share_books_code_nor);
                    sendCodeButton.setPadding(0, CalendarUtils.dip2px(getContext(), 8.0F), 0, 0);
                    sendCodeButton.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        // All three clickable views route to onClick, which switches on the view id.
        createCodeButton.setOnClickListener(this);
        sendCodeButton.setOnClickListener(this);
        findViewById(R.id.anhao_helper).setOnClickListener(this);
    }


    /*
   加载暗号
    */
    private void loadSecretKey() {
        // Without a network only a toast is shown and nothing is fetched.
        if (!CalendarUtils.isNetConnected(this))
            showToast(getResources().getString(R.string.network_not_connected));
        else {
            showLoading();
            // The loading indicator cannot be dismissed by the user while the fetch runs.
            setLoadingCancelable(false);
            User user = JZApp.getCurrentUser();
            String userId = user.getUserId();
            ShareBooks shareBooks = user.getUserExtra().getCurShareBooks();
            // With no current shared book there is nothing to query, so loading is hidden and the
            // method stops.
            if (shareBooks == null) {
                hideLoading();
                return;
            }
            String shareId = shareBooks.getBooksId();

            // The request is registered through addSubscription. onNext renders the result,
            // onCompleted or onError hides the indicator, and onError also toasts the exception
            // message.
            addSubscription(JZApp.getJzNetApi()
                    .querySecretKey(userId, shareId)
                    .a(JZApp.workerIOThreadChange())
                    .b(new n<ApiResponse<SecretKeyData>>() {
                        @Override
                        public void onCompleted() {
                            hideLoading();
                        }

                        @Override
                        public void onError(Throwable e) {
                            log.d("doQuerySecretKey failed->", e);
                            showToast("\u6697\u53f7\u67e5\u8be2\u5931\u8d25\uff0cresult=" + e.getMessage());
                            hideLoading();
                        }

                        @Override
                        public void onNext(ApiResponse<SecretKeyData> response) {
                            // Stored before rendering so onActivityResult can later compare
                            // against it and redisplay it.
                            secretKeyResponse = response;
                            showSecretKey(response);
                        }
                    }));
        }
    }


    /*
    展示加载好的暗号 或 输入的暗号
     */
    private void showSecretKey(ApiResponse<SecretKeyData> response) {
        // A null response leaves the screen unchanged.
        if (response != null) {
            boolean hasSecretKey = false;
            boolean isSuccess = response.isResultOk();
            SecretKeyData secretKeyData = null;

            if (isSuccess) {
                secretKeyData = response.getResult();
                if (secretKeyData != null)
                    hasSecretKey = !TextUtils.isEmpty(secretKeyData.getCode());
            }

            // A result counts as usable only when the call succeeded and carried a non-empty code.
            // For example, an ok response with an empty code still opens the edit field, gives the
            // buttons their create labels and falls back to the default expiry text.
            isSuccess = isSuccess && hasSecretKey;
            codeText.setVisibility(isSuccess ? View.VISIBLE : View.GONE);
            codeEdit.setVisibility(isSuccess ? View.GONE : View.VISIBLE);
            codeText.setText(isSuccess ? secretKeyData.getCode() : null);
            createCodeButton.setText(isSuccess ? "\u91cd\u65b0\u751f\u6210" : "\u968f\u673a\u751f\u6210");
            // With a loaded code, the next create click clears the field instead of generating
            // one.
            hasGeneratedCode = isSuccess;
            sendCodeButton.setText(isSuccess ? "\u53d1\u9001\u6697\u53f7" : "\u786e\u8ba4\u7528\u6b64\u6697\u53f7");
            sendCodeButton.setBackgroundResource(isSuccess ? R.drawable.bg_btn_share_books_code_sel : R.drawable.bg_btn_share_books_code_nor);
            sendCodeButton.setPadding(0, CalendarUtils.dip2px(getContext(), 8.0F), 0, 0);
            showValidTime(isSuccess ? secretKeyData.getEndTime() : null);
            if (codeEdit.getVisibility() == View.VISIBLE)
                codeEdit.requestFocus();
        }
    }

    /*
       展示已发送的暗号
     */
    private void showGeneratedCode(String result) {
        // Shows the given code read-only, or the edit field's text when the argument is empty, and
        // switches the buttons to their resend labels. Unlike showSecretKey, it leaves the expiry
        // line and hasGeneratedCode untouched.
        codeText.setVisibility(View.VISIBLE);
        if (!TextUtils.isEmpty(result))
            codeText.setText(result);
        else
            codeText.setText(codeEdit.getText().toString());

        codeEdit.setVisibility(View.GONE);
        createCodeButton.setText("\u91cd\u65b0\u751f\u6210");
        sendCodeButton.setText("\u53d1\u9001\u6697\u53f7");
        sendCodeButton.setBackgroundResource(R.drawable.bg_btn_share_books_code_sel);
        sendCodeButton.setPadding(0, CalendarUtils.dip2px(getContext(), 8.0F), 0, 0);
    }


    /*
    暗号过期时间展示
     */
    private void showValidTime(String expireTime) {
        String text;
        // An empty expiry shows a fixed-duration message filled with 12; otherwise the server's
        // end-time string is inserted as is.
        if (TextUtils.isEmpty(expireTime))
            text = String.format("\u6697\u53f7\u6709\u6548\u671f\u4e3a%s\u5c0f\u65f6", 12);
        else
            text = String.format("\u6697\u53f7\u4e8e%s\u524d\u6709\u6548", expireTime);
        codeValidTimeText.setText(text);
    }

    /**
     * Fills the edit field and puts the cursor at its end, or clears it with the cursor at 0 for
     * null or empty input. Setting the text fires the TextWatcher, so a code of four or more
     * characters enables send. The empty branch also resets the send label and background and
     * disables it explicitly.
     */
    private void setInputCode(String code) {
        randomCode = code;
        boolean empty = TextUtils.isEmpty(code);
        codeEdit.setText(empty ? null : code);
        codeEdit.setSelection(empty ? 0 : code.length());
        createCodeButton.setText("\u968f\u673a\u751f\u6210");
        if (codeEdit.getVisibility() == View.VISIBLE)
            codeEdit.requestFocus();
        if (empty) {
            sendCodeButton.setText("\u786e\u8ba4\u7528\u6b64\u6697\u53f7");
            sendCodeButton.setBackgroundResource(R.drawable.bg_btn_share_books_code_nor);
            sendCodeButton.setPadding(0, CalendarUtils.dip2px(getContext(), 8.0F), 0, 0);
            sendCodeButton.setEnabled(false);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.create_code:
                // Every create click switches to the edit field with the default expiry text.
                showValidTime(null);
                codeText.setVisibility(View.GONE);
                codeEdit.setVisibility(View.VISIBLE);
                // The first click after a loaded code clears the field and flips the flag. Later
                // clicks fill a fresh random code, since only showSecretKey sets the flag back to
                // true.
                if (hasGeneratedCode) {
                    hasGeneratedCode = false;
                    setInputCode(null);
                    Analytics.onEvent(JZApp.getAppContext(), "sb_anhao_redefine", "\u5171\u4eab\u8bb0\u8d26-\u70b9\u51fb\u91cd\u65b0\u751f\u6210\u6697\u53f7");
                } else {
                    setInputCode(generateRandomCode());
                    Analytics.onEvent(JZApp.getAppContext(), "sb_anhao_suiji", "\u5171\u4eab\u8bb0\u8d26-\u70b9\u51fb\u968f\u673a\u751f\u6210\u6697\u53f7");
                }
                break;
            case R.id.send_code:
                sendSecretKey();
                break;
            case R.id.anhao_helper:
                Intent intent = new Intent(this, ShareBooksHelperActivity.class);
                startActivity(intent);
                break;
        }
    }

    /*
    随机生成6位暗号
     */
    private String generateRandomCode() {
        // Draws six characters uniformly from 36 digits and uppercase letters with SecureRandom,
        // e.g. 7K2QZ9; the length falls inside the 4 to 10 range sendSecretKey requires.
        String ss = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        int length = ss.length();
        SecureRandom random = new SecureRandom();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            char c = ss.charAt(random.nextInt(length));
            sb.append(c);
        }
        return sb.toString();
    }


    private void sendSecretKey() {
        // Reads whichever view is showing, trimmed in both cases: a loaded code is resent from the
        // read-only text and a typed one from the field.
        if (codeText.getVisibility() == View.VISIBLE)
            secretCode = codeText.getText().toString().trim();
        else secretCode = codeEdit.getText().toString().trim();

        // Checks run in order: the length must be 4 to 10 after trimming, then the code must not
        // be all digits. For example, AB1 fails the length check, 123456 fails the digit check and
        // AB12 passes.
        if (TextUtils.isEmpty(secretCode) || secretCode.length() < 4 || secretCode.length() > 10)
            showToast("\u6697\u53f7\u5fc5\u987b\u4e3a4~10\u4f4d\u54e6");
        else if (secretCode.matches("[0-9]*"))
            showToast("\u6697\u53f7\u4e0d\u80fd\u4e3a\u7eaf\u6570\u5b57\u54e6");
        else {
            // Equality with randomCode tags the event as random; an edited generated code, or a
            // loaded code while randomCode is still null, counts as custom.
            if (!TextUtils.equals(randomCode, secretCode))
                Analytics.onEvent(JZApp.getAppContext(), "sb_anhao_define", "\u5171\u4eab\u8bb0\u8d26-\u81ea\u5b9a\u4e49\u6697\u53f7");
            else
                Analytics.onEvent(JZApp.getAppContext(), "sb_anhao_random", "\u5171\u4eab\u8bb0\u8d26-\u968f\u673a\u751f\u6210\u6697\u53f7");
            Analytics.onEvent(JZApp.getAppContext(), "sb_anhao_share", "\u5171\u4eab\u8bb0\u8d26-\u70b9\u51fb\u53d1\u9001\u6697\u53f7");
            if (!CalendarUtils.isNetConnected(this)) { // 提示用户网络不可用
                showToast(getResources().getString(R.string.network_not_connected));
            } else {
                showLoading();
                final User user = JZApp.getCurrentUser();
                final ShareBooks shareBooks = user.getUserExtra().getCurShareBooks();
                String userId = user.getUserId();
                if (shareBooks == null)
                    return;
                // The request sends the user id, book id and code. Only a successful response
                // leads to sharing; a failure result shows the server's description.
                addSubscription(JZApp.getJzNetApi()
                        .saveSecretKey(userId, shareBooks.getBooksId(), secretCode)
                        .a(JZApp.workerIOThreadChange())
                        .b(new n<ApiResponse<ShareCodeData>>() {
                            @Override
                            public void onCompleted() {
                                hideLoading();
                            }

                            @Override
                            public void onError(Throwable e) {
                                showToast("\u53d1\u9001\u5931\u8d25");
                                log.d("save secret key code failed->", e);
                                hideLoading();
                            }

                            @Override
                            public void onNext(ApiResponse<ShareCodeData> response) {
                                if (response.isResultOk()) {
                                    // Relative icon paths get the image base URL prefixed, while
                                    // empty or http-prefixed values pass through. The display name
                                    // falls back to the mobile number when the real name is empty.
                                    String icon = user.getIcon();
                                    if (!TextUtils.isEmpty(icon) && !icon.startsWith("http"))
                                        icon = ServerConfig.getImageBaseUrl().concat(icon);
                                    String userName = user.getRealName();
                                    if (TextUtils.isEmpty(userName))
                                        userName = user.getMobileNo();
                                    // The config flag picks between the system chooser and the
                                    // in-app dialog; both receive the end time from the save
                                    // response.
                                    if (AppConfig.useSystemShare)
                                        shareSecretKey(userName, shareBooks.getName(), secretCode, icon, response.getResult().getEndTime());
                                    else
                                        showShareDialog(userName, shareBooks.getName(), secretCode, icon, response.getResult().getEndTime());
                                } else {
                                    showToast(response.getDesc());
                                }
                            }
                        }));
            }
        }
    }

    /**
     * Builds the invitation text from the sender name and book name plus a link. The link's query
     * carries the name, icon, code, book and end time, each URL-encoded. The text is then offered
     * through a plain-text chooser.
     */
    private void shareSecretKey(String name, String bookName, String code, String pic, String endTime) {
        // 调用系统分享功能
        Intent sendIntent = new Intent();
        String content = String.format("Hi\uff0c\u6211\u662f%s,\u9080\u8bf7\u4f60\u52a0\u5165\u3010%s\u3011\uff0c\u5e0c\u671b\u548c\u4f60\u5f00\u542f\u5171\u4eab\u8bb0\u8d26\u4e4b\u65c5\uff0c\u52a0\u5165\u94fe\u63a5\u4e3a%s\uff0c\u5feb\u6765\uff01", name, bookName, "http://jz.invite.example/5/invite/index.html".concat(String.format("?name=%s&pic=%s&code=%s&books=%s&endtime=%s", urlEncode(name), urlEncode(pic), urlEncode(code), urlEncode(bookName), urlEncode(endTime))));

        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, content);
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, "\u5206\u4eab\u6697\u53f7"));
    }

    /**
     * Uses form-style UTF-8 encoding, so spaces become plus signs; on any exception the input is
     * returned unchanged.
     */
    private String urlEncode(String src) {
        try {
            String encode = URLEncoder.encode(src, "utf-8");
            return encode;
        } catch (Exception e) {
        }
        return src;
    }

    /**
     * Creates the dialog once and reuses it afterwards, refreshing its data before each show.
     */
    private void showShareDialog(String name, String bookName, String code, String pic, String endTime) {
        if (shareDialog == null)
            shareDialog = new ShareDialog(this, name, bookName, code, pic, endTime);
        else {
            shareDialog.setShareData(name, bookName, code, pic, endTime);
        }
        shareDialog.showShare(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The share helper decodes the result and reports a type. Types 0, 1 and 2 each show their
        // own toast; any other value is only logged.
        com.belnorex.yysharelib.ShareHelper.handleActivityResult(requestCode, resultCode, data, new com.belnorex.yysharelib.ShareHelper.ShareResultCallback() {
            @Override
            public void onShareResult(int platform, int type) {
                // On success, a shared code equal to the one fetched at start re-renders the
                // stored response with its expiry. Any other code is shown read-only. Without a
                // stored fetch result, the edit field's text is shown.
                if (type == 0) {
                    Toast.makeText(getContext(), "\u5206\u4eab\u6210\u529f", Toast.LENGTH_SHORT).show();
                    if (secretKeyResponse != null && secretKeyResponse.getResult() != null) {
                        String preCode = secretKeyResponse.getResult().getCode();
                        if (TextUtils.equals(secretCode, preCode))
                            showSecretKey(secretKeyResponse);
                        else
                            showGeneratedCode(secretCode);
                    } else {
                        showGeneratedCode(null);
                    }
                } else if (type == 2) {
                    Toast.makeText(getContext(), "\u5206\u4eab\u51fa\u9519", Toast.LENGTH_SHORT).show();
                } else if (type == 1) {
                    Toast.makeText(getContext(), "\u5206\u4eab\u53d6\u6d88", Toast.LENGTH_SHORT).show();
                } else {
                    Log.e("share", "???????");
                }
                // The dialog is dismissed after every result type.
                shareDialog.dismiss();
            }
        });

        // The base class still receives the result after the helper has run.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
