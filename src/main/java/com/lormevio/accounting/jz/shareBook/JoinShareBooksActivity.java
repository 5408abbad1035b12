/*
 * Lets a user join a shared book by entering a code, which may be prefilled from the launching
 * intent. The input starts disabled. loadSecretInputState asks the server whether entry is allowed
 * and enables the input, or on refusal shows the server's message in the field and keeps send
 * disabled. submitJoinCode sends the code and passes a successful response to saveShareBooksData.
 * That method stores the book bundle locally, posts a TextTypeParam with the book id and closes
 * the screen.
 */
package com.lormevio.accounting.jz.shareBook;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import io.reactivex.functions.Consumer;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.ShareBooks;
import com.lormevio.accounting.db.ShareBooksFriendsMark;
import com.lormevio.accounting.db.ShareBooksMember;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.event.TextTypeParam;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.net.ApiResponse;
import com.lormevio.accounting.net.data.ShareBooksSyncData;

import java.util.List;

public class JoinShareBooksActivity extends BaseActivity {

    /**
     * Extra key for an optional code that initViews puts into the input.
     */
    public static final String EXTRA_PARAM_CODE = "PARAM_CODE";

    public static Intent createIntent(Context context) {
        return new Intent(context, JoinShareBooksActivity.class);
    }

    public static Intent createIntentWithCode(Context context, String code) {
        Intent intent = new Intent(context, JoinShareBooksActivity.class);
        intent.putExtra(EXTRA_PARAM_CODE, code);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_join_share_books);
        getWindow().setBackgroundDrawableResource(R.drawable.bg_share_books_mb);
        initViews();
        loadSecretInputState();
    }

    private void initViews() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (isStatusBarTintEnabled()) {
            toolbar.setPadding(0, AppUtils.getStatusBarHeight(this), 0, 0);
        }
        Intent intent = getIntent();
        String code = intent.getStringExtra(EXTRA_PARAM_CODE);
        EditText codeInput = findViewById(R.id.edit_code);
        codeInput.setText(code);
        // The prefill happens before the TextWatcher is attached, so the watcher does not fire for
        // it; updateSendButton is therefore called directly with the prefilled length.
        codeInput.setSelection(codeInput.length());
        updateSendButton(codeInput.length());
        // Stays disabled until loadSecretInputState gets an answer.
        codeInput.setEnabled(false);
        codeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateSendButton(s.length());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        findViewById(R.id.send_code).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitJoinCode();
            }
        });
    }

    private void loadSecretInputState() {
        final EditText codeInput = findViewById(R.id.edit_code);
        User currentUser = JZApp.getCurrentUser();
        String userId = currentUser.getUserId();
        addSubscription(JZApp.getJzNetApi()
                .getSecretInputState(userId)
                .compose(JZApp.workerSIOThreadChange())
                .subscribe(new Consumer<ApiResponse>() {
                    @Override
                    public void accept(ApiResponse response) throws Exception {
                        // On refusal the server message is written into the field. That setText
                        // fires the TextWatcher, which would enable send for a message of 4 or
                        // more characters, so updateSendButton(0) runs afterwards to disable it
                        // again.
                        if (response.isSuccess()) {
                            codeInput.setEnabled(true);
                        } else {
                            codeInput.setEnabled(false);
                            codeInput.setText(response.getMessage());
                            codeInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
                            updateSendButton(0);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable error) throws Exception {
                        // A failed check request enables the input anyway, so a network error does
                        // not block entry.
                        logger.d("checkSecretInputState failed!", error);
                        codeInput.setEnabled(true);
                    }
                }));
    }


    /**
     * The threshold of 4 matches the minimum in submitJoinCode: length 3 leaves send disabled,
     * length 4 enables it. The 8dp top padding is reset after each background change.
     */
    private void updateSendButton(int length) {
        TextView sendButton = findViewById(R.id.send_code);
        if (length >= 4) {
            sendButton.setBackgroundResource(R.drawable.bg_btn_share_books_code_sel);
            sendButton.setPadding(0, AppUtils.dip2px(asContext(), 8), 0, 0);
            sendButton.setEnabled(true);
        } else {
            sendButton.setBackgroundResource(R.drawable.bg_btn_share_books_code_nor);
            sendButton.setPadding(0, AppUtils.dip2px(asContext(), 8), 0, 0);
            sendButton.setEnabled(false);
        }
    }

    @Override
    protected boolean isStatusBarTintEnabled() {
        return true;
    }

    @Override
    protected boolean isSkinEnabled() {
        return false;
    }

    /**
     * Only requires at least 4 characters after trimming. There is no upper bound or digits-only
     * check here, unlike the code-creation screen.
     */
    private void submitJoinCode() {
        EditText codeEdit = findViewById(R.id.edit_code);
        String secureKey = codeEdit.getText().toString().trim();
        if (TextUtils.isEmpty(secureKey) || secureKey.length() < 4) {
            showToast("暗号至少为4位哦");
            return;
        }
        EventTracker.onEvent(asContext(), "sb_anhao_zhimakaimen", "共享记账-点击芝麻开门");
        showProgressDialog();
        User currentUser = JZApp.getCurrentUser();
        String userId = currentUser.getUserId();
        addSubscription(JZApp.getJzNetApi()
                .joinBook(userId, secureKey)
                .compose(JZApp.workerSIOThreadChange())
                .subscribe(new Consumer<ApiResponse<ShareBooksSyncData>>() {
                    @Override
                    public void accept(ApiResponse<ShareBooksSyncData> response) throws Exception {
                        // Three outcomes: success with data goes on to saveShareBooksData, success
                        // without data shows a request-failed toast, and a failure shows the
                        // server message. The progress dialog is dismissed in all three.
                        if (response.isSuccess()) {
                            ShareBooksSyncData shareBookSynData = response.getData();
                            if (shareBookSynData != null) {
                                EventTracker.onEvent(asContext(), "sb_join_success", "共享记账-成功加入");
                                saveShareBooksData(shareBookSynData);
                            } else {
                                showToast("请求数据失败");
                            }
                        } else {
                            logger.d("check code failed " + response.getCode());
                            showToast(response.getMessage());
                        }
                        dismissProgressDialog();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable error) throws Exception {
                        logger.d("joinBooks failed->", error);
                        showToast("加入失败，result=" + error.getMessage());
                        dismissProgressDialog();
                    }
                }));

    }

    /**
     * Requires the book, a non-empty member list and a non-empty friends-mark list; the charge
     * list is passed on even if null or empty. Rejected data only shows a toast.
     */
    private void saveShareBooksData(final ShareBooksSyncData shareBooksSyncData) {

        User currentUser = JZApp.getCurrentUser();
        String userId = currentUser.getUserId();
        final ShareBooks shareBooks = shareBooksSyncData.getShareBook();
        List<ShareBooksMember> shareMember = shareBooksSyncData.getShareMember();
        List<UserCharge> shareCharge = shareBooksSyncData.getShareCharge();
        List<ShareBooksFriendsMark> shareFriendsMark = shareBooksSyncData.getShareFriendsMark();

        if (shareBooks == null || shareMember == null || shareMember.size() == 0 || shareFriendsMark == null || shareFriendsMark.size() == 0) {
            showToast("数据返回异常");
            return;
        }
        addSubscription(DaoManager2.getInstance().getShareBooksDao().saveShareBookBundle(this, userId, shareBooks, shareMember, shareCharge, shareFriendsMark)
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        // Only a positive result from saveShareBookBundle posts the event and
                        // finishes. Zero leaves the screen open without a message.
                        if (integer > 0) {
                            // Posts the new book's id on the app event bus before the screen
                            // closes.
                            JZApp.getEBus().post(new TextTypeParam(shareBooks.getBooksId(), 0));
                            finish();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable error) throws Exception {
                        logger.d("saveShareBookBundle failed->", error);
                        showToast("加入失败，result=" + error.getMessage());
                    }
                }));
    }
}
