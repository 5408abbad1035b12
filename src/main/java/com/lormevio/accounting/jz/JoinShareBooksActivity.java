/*
 * Lets the current user join a shared book by entering a code of at least four characters.
 * onCreate fills the code field from the launching intent and keeps the field disabled, then asks
 * the server whether this user may enter a code. A successful reply unlocks the field, and a
 * refusal replaces the text with the server's message. Submitting sends the user id and the
 * trimmed code to joinBooks. A successful response with join data is checked and handed to the
 * share-books service to build the local book, and a positive result posts a BooksChangeEvent for
 * that book and closes the screen.
 */
package com.lormevio.accounting.jz;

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

import com.lormevio.accounting.R;
import com.lormevio.accounting.b.DataManager;
import com.lormevio.accounting.c.BooksChangeEvent;
import com.lormevio.accounting.db.ShareBooks;
import com.lormevio.accounting.db.ShareBooksFriendsMark;
import com.lormevio.accounting.db.ShareBooksMember;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.g.CalendarUtils;
import com.lormevio.accounting.net.ApiResponse;
import com.lormevio.accounting.net.data.ShareJoinData;

import e.n;

import java.util.List;

public class JoinShareBooksActivity extends BaseActivity {

    /**
     * Intent extra key for a code to prefill into the input field. When the extra is absent,
     * getStringExtra returns null and the field starts without a code.
     */
    public static final String EXTRA_CODE = "PARAM_CODE";

    /**
     * Opens the screen with no prefilled code, so the user types one once the server check allows
     * input.
     */
    public static Intent newIntent(Context ctx) {
        return new Intent(ctx, JoinShareBooksActivity.class);
    }

    public static Intent newIntentWithCode(Context ctx, String code) {
        Intent intent = new Intent(ctx, JoinShareBooksActivity.class);
        intent.putExtra(EXTRA_CODE, code);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_join_share_books);
        initViews();
        // Runs after initViews so the field and the submit button already exist when the server
        // reply enables or overwrites them.
        checkSecretInputState();
    }

    private void initViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        String code = getIntent().getStringExtra(EXTRA_CODE);
        final EditText editCode = (EditText) findViewById(R.id.edit_code);
        editCode.setText(code);
        editCode.setSelection(editCode.length());
        // The button state comes from the prefilled length: a 6-character code enables submit at
        // once, while no code leaves it disabled. The field itself stays disabled until
        // checkSecretInputState gets a reply.
        updateSubmitButton(editCode.length());
        editCode.setEnabled(false);
        // The listener is attached after setText, so the prefill does not fire it. Each later edit
        // re-evaluates the button from the new length.
        editCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                updateSubmitButton(charSequence.length());
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        TextView tvSend = (TextView) findViewById(R.id.send_code);
        tvSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitShareCode();
            }
        });
    }

    private void checkSecretInputState() {
        final EditText editCode = (EditText) findViewById(R.id.edit_code);
        String userId = JZApp.getCurrentUser().getUserId();
        addSubscription(JZApp.getJzNetApi().checkSecretInputState(userId)
                .a(JZApp.workerIOThreadChange()).b(new n() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        logger.error("checkSecretInputState failed!", e);
                        // A failed check still unlocks the field, so a network error does not
                        // block entry.
                        editCode.setEnabled(true);
                    }

                    @Override
                    public void onNext(Object o) {
                        handleSecretState((ApiResponse) o);
                    }

                    public void handleSecretState(ApiResponse response) {
                        if (response.isSuccess()) {
                            editCode.setEnabled(true);
                        } else {
                            // On refusal the field shows the server message at 13dp instead of a
                            // code. setText has just fired the listener with the message's length,
                            // which could enable the button. The following updateSubmitButton(0)
                            // overrides that.
                            editCode.setEnabled(false);
                            editCode.setText(response.getMessage());
                            editCode.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
                            updateSubmitButton(0);
                        }
                    }
                }));
    }

    /**
     * Submit is enabled only at four or more characters: 3 gives the normal background and a
     * disabled button, 4 gives the selected background and an enabled one. Both branches reapply
     * the same 8dp top padding, because changing the background can replace the view's padding.
     */
    private void updateSubmitButton(int length) {
        TextView tvSend = (TextView) findViewById(R.id.send_code);
        if (length >= 4) {
            tvSend.setBackgroundResource(R.drawable.bg_btn_share_books_code_sel);
            tvSend.setPadding(0, CalendarUtils.toPx(getActivityContext(), 8), 0, 0);
            tvSend.setEnabled(true);
        } else {
            tvSend.setBackgroundResource(R.drawable.bg_btn_share_books_code_nor);
            tvSend.setPadding(0, CalendarUtils.toPx(getActivityContext(), 8), 0, 0);
            tvSend.setEnabled(false);
        }
    }

    private void submitShareCode() {
        EditText editCode = (EditText) findViewById(R.id.edit_code);
        String code = editCode.getText().toString().trim();
        // Length is checked again after trimming, because the button is enabled from the untrimmed
        // length. For example, "abc  " has length 5 and enables the button, but it trims to 3 and
        // is rejected here.
        if (TextUtils.isEmpty(code) || code.length() < 4) {
            showToast("暗号至少为4位哦");
            return;
        }
        showLoading();
        String userId = JZApp.getCurrentUser().getUserId();
        addSubscription(JZApp.getJzNetApi().joinBooks(userId, code)
                .a(JZApp.workerIOThreadChange())
                .b(new n() {
                    @Override
                    public void onCompleted() {
                        // Loading is hidden on completion or on error. The local join that follows
                        // runs without the indicator.
                        hideLoading();
                    }

                    @Override
                    public void onError(Throwable e) {
                        logger.error("joinBooks failed->", e);
                        showToast("加入失败，result=" + e.getMessage());
                        hideLoading();
                    }

                    @Override
                    public void onNext(Object o) {
                        handleShareCode((ApiResponse) o);
                    }

                    public void handleShareCode(ApiResponse<ShareJoinData> response) {
                        // Success with data moves on to the local join. Success without data, and
                        // any failure response, each end with a toast; a failure shows the
                        // server's own message.
                        if (response.isSuccess()) {
                            ShareJoinData data = response.getData();
                            if (data != null) {
                                joinShareBooks(data);
                            } else {
                                showToast("请求数据失败");
                            }
                        } else {
                            logger.error("check code failed " + response.getCode());
                            showToast(response.getMessage());
                        }
                    }
                }));
    }

    /**
     * Requires the book and non-empty member and friend-mark lists; the user charges are not part
     * of this check. The service emits an Integer. Only a positive value posts the change event
     * with the book id and closes the screen, so zero leaves the user here without a message, and
     * errors are only logged.
     */
    private void joinShareBooks(ShareJoinData data) {
        String userId = JZApp.getCurrentUser().getUserId();
        final ShareBooks shareBooks = data.getShareBooks();
        List<ShareBooksMember> members = data.getMembers();
        List<UserCharge> userCharges = data.getUserCharges();
        List<ShareBooksFriendsMark> friendsMarks = data.getFriendsMarks();
        if (shareBooks == null || members == null || members.size() == 0 || friendsMarks == null || friendsMarks.size() == 0) {
            showToast("数据返回异常");
            return;
        }
        addSubscription(DataManager.getInstance().getShareBooksService()
                .generateJoinShareData(this, userId, shareBooks, members, userCharges, friendsMarks)
                .a(JZApp.workerThreadChange())
                .b(new n() {

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        logger.error("generateJoinShareBooksData failed->", e);
                    }

                    @Override
                    public void onNext(Object o) {
                        handleJoinResult((Integer) o);
                    }

                    public void handleJoinResult(Integer result) {
                        if (result > 0) {
                            // The second argument is passed as 0 alongside the joined book's id.
                            JZApp.getEBus().post(new BooksChangeEvent(shareBooks.getBooksId(), 0));
                            finish();
                        }
                    }
                }));
    }

    /**
     * Returns false here, while initViews installs the layout's own toolbar through
     * setSupportActionBar.
     */
    @Override
    protected boolean isToolbarEnabled() {
        return false;
    }

    @Override
    protected boolean isDefaultTitleEnabled() {
        return false;
    }

    @Override
    protected boolean isBackEnabled() {
        return true;
    }
}
