/*
 * Asks for a phone number to bind to the current account, checks it with the server, and routes
 * the user on according to the response code. The stored int SP_BIND_JUMP1 sets the mode. Value 1
 * shows a skip button and makes back navigation leave for the main screen, while any other value
 * (default 2) gives a normal back. The string extra doNormalJump is read when skipping and again
 * when moving on to CodeAndPasswordActivity, which receives it so both screens follow the same
 * choice.
 */
package com.lormevio.accounting.jz.setup;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;

import io.reactivex.SingleObserver;
import io.reactivex.disposables.Disposable;

import com.lormevio.accounting.R;
import com.lormevio.accounting.dialog.TwoButtonDialog;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.LockPwdActivity;
import com.lormevio.accounting.jz.LoginsActivity;
import com.lormevio.accounting.jz.MainActivity;
import com.lormevio.accounting.jz.MainFragment;
import com.lormevio.accounting.net.ApiResponse;
import com.lormevio.accounting.net.data.SimpleUserData;
import com.lormevio.accounting.ui.SimpleTextWatcher;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.PrefUtils;

public class CheckBphoneActivity extends SoftKeyboardScrollActivity {

    /**
     * Read once in onCreate: 1 means the screen runs in its skippable mode, and anything else
     * means the ordinary mode.
     */
    private int bindJumpType;
    private EditText phoneEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_bphone);
        // Must be read before initViews, because the skip button's visibility depends on it.
        bindJumpType = PrefUtils.getInt(this, "SP_BIND_JUMP1", 2);
        initViews();
    }

    private void initViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        View skipView = findViewById(R.id.btn_skip);
        // Skip is offered only in mode 1, and tapping it runs the same path as the back key.
        skipView.setVisibility(bindJumpType == 1 ? View.VISIBLE : View.GONE);
        skipView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        final ScrollView scrollView = (ScrollView) findViewById(R.id.scrollroot);
        phoneEdit = (EditText) findViewById(R.id.et_phone);
        final View nextButton = findViewById(R.id.btn_next_step);
        phoneEdit.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Re-checked on every edit, so the button stays disabled until the whole text
                // passes AppUtils.isPhoneNumber.
                nextButton.setEnabled(AppUtils.isPhoneNumber(s.toString()));
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                queryUserByPhone(phoneEdit.getText().toString());
            }
        });
        attachKeyboardListener(R.id.rootview, scrollView, nextButton);
    }

    @Override
    protected boolean isSkinEnabled() {
        return false;
    }

    @Override
    public void onBackPressed() {
        if (bindJumpType != 1) {
            super.onBackPressed();
        } else {
            // Skipping a forced bind: go to the main screen unless doNormalJump is explicitly false
            String doNormalJump = getIntent().getStringExtra("doNormalJump");
            // An absent or empty extra counts as true; otherwise only a case-insensitive "true"
            // does, so "false" and "no" both suppress the jump.
            boolean shouldJump = TextUtils.isEmpty(doNormalJump) || Boolean.parseBoolean(doNormalJump);
            // Resetting to 2 means the skippable mode is used once, and the next visit behaves as
            // a plain screen.
            PrefUtils.putInt(this, "SP_BIND_JUMP1", 2);
            if (shouldJump) {
                Intent intent = new Intent(this, MainActivity.class);
                intent.putExtra("fragment", MainFragment.class.getName());
                intent.putExtra(LoginsActivity.class.getName(), true);
                startActivity(intent);
            }
            BaseActivity.finishActivities(LockPwdActivity.class, true);
            finish();
        }
    }

    private void queryUserByPhone(String phoneNo) {
        JZApp.getJzNetApi()
                .queryUserByMobile(phoneNo)
                .compose(JZApp.workerSIOThreadChange())
                .subscribe(new SingleObserver<ApiResponse<SimpleUserData>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Registering the disposable ties the request to the activity's
                        // subscriptions. The progress dialog shows from subscription until
                        // onSuccess or onError dismisses it.
                        addSubscription(d);
                        showProgressDialog();
                    }

                    @Override
                    public void onSuccess(ApiResponse<SimpleUserData> resp) {
                        dismissProgressDialog();
                        // Code 2 moves on to code and password entry in bind mode with the typed
                        // number, and -1002 opens UserExistHintActivity. Any other code shows the
                        // server message in a dialog and logs the code.
                        if (resp.getCode() == 2) {
                            Intent intent = CodeAndPasswordActivity.createIntent(asContext(), phoneEdit.getText().toString(), CodeAndPasswordActivity.TYPE_BIND);
                            String doNormalJump = getIntent().getStringExtra("doNormalJump");
                            intent.putExtra("doNormalJump", doNormalJump);
                            startActivity(intent);
                            // This screen stays open beneath the next one when doNormalJump is
                            // empty or "true", and closes for any other value, using the same test
                            // as onBackPressed.
                            if (!(TextUtils.isEmpty(doNormalJump) || Boolean.parseBoolean(doNormalJump))) {
                                finish();
                            }
                        } else if (resp.getCode() == -1002) {
                            startActivity(new Intent(asContext(), UserExistHintActivity.class));
                        } else {
                            new TwoButtonDialog(asContext()).setMessage(resp.getMessage()).setPositiveButton("确定", null).show();
                            logger.d("queryUserInfoByPhone err" + resp.getCode());
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        logger.d("queryUserInfoByPhone failed ", e);
                        dismissProgressDialog();
                        // Falls back to toString when the throwable has no message, so the dialog
                        // never gets null text.
                        String message = e.getMessage() != null ? e.getMessage() : e.toString();
                        new TwoButtonDialog(asContext()).setMessage(message).setPositiveButton("确定", null).show();
                    }
                });
    }
}
