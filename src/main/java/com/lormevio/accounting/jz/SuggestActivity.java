package com.lormevio.accounting.jz;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import io.reactivex.functions.Consumer;

import com.lormevio.accounting.R;
import com.lormevio.accounting.net.ApiResponse;
import com.lormevio.accounting.tinker.app.BaseBuildInfo;

/**
 * Sends a suggestion (the "吐槽" answer of MainActivity's rating dialog) with the product proposal
 * API.
 */
public class SuggestActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_suggest);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle("意见建议");
        findViewById(R.id.suggest_submit).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Both fields are trimmed. Only the content is required; the contact may stay empty.
        String content = ((EditText) findViewById(R.id.suggest_content)).getText().toString().trim();
        String contact = ((EditText) findViewById(R.id.suggest_contact)).getText().toString().trim();
        if (TextUtils.isEmpty(content)) {
            showToast("请输入您的建议");
            return;
        }
        // The dialog is dismissed in both the success and the error callback, so it never stays up
        // after the request ends.
        showProgressDialog();
        // Device model, app version and OS release are sent along with the user id, contact and
        // content.
        addSubscription(JZApp.getJzNetApi().submitProductProposal(JZApp.getCurrentUserId(), "1", contact, content, 0,
                Build.MODEL, BaseBuildInfo.versionName, Build.VERSION.RELEASE, "")
                .compose(JZApp.<ApiResponse<Object>>workerSIOThreadChange())
                .subscribe(new Consumer<ApiResponse<Object>>() {
                    @Override
                    public void accept(ApiResponse<Object> response) throws Exception {
                        dismissProgressDialog();
                        if (response.isSuccess()) {
                            showToast("提交成功，感谢您的建议");
                            // The screen closes only on success. On a failure the typed text stays
                            // so the user can submit again.
                            finish();
                        } else {
                            showToast(response.getMessage());
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        dismissProgressDialog();
                        logger.d("submitProductProposal failed->", throwable);
                        showToast("提交失败，请检查网络");
                    }
                }));
    }
}
