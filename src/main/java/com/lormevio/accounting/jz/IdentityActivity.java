package com.lormevio.accounting.jz;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import io.reactivex.functions.Consumer;

import com.lormevio.accounting.R;
import com.lormevio.accounting.net.ApiResponse;

/**
 * Real-name verification (实名认证) asked for by the wallet and the lottery: name and ID number go
 * to the server's uploadID.
 */
public class IdentityActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_identity);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle("实名认证");
        findViewById(R.id.identity_submit).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        String name = ((EditText) findViewById(R.id.identity_name)).getText().toString().trim();
        String number = ((EditText) findViewById(R.id.identity_number)).getText().toString().trim();
        // Both fields are checked after trimming, so whitespace-only input counts as empty and
        // nothing is sent.
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(number)) {
            showToast("请填写姓名和身份证号");
            return;
        }
        // Both callbacks dismiss the dialog, so it is hidden whether the request succeeds, is
        // refused or fails.
        showProgressDialog();
        addSubscription(JZApp.getJzNetApi().uploadId(name, number)
                .compose(JZApp.<ApiResponse<Object>>workerSIOThreadChange())
                .subscribe(new Consumer<ApiResponse<Object>>() {
                    @Override
                    public void accept(ApiResponse<Object> response) throws Exception {
                        dismissProgressDialog();
                        // Only success closes the screen. A refusal shows the server's message and
                        // keeps the input for another try.
                        if (response.isSuccess()) {
                            showToast("认证成功");
                            finish();
                        } else {
                            showToast(response.getMessage());
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        dismissProgressDialog();
                        logger.d("uploadId failed->", throwable);
                        showToast("提交失败，请检查网络");
                    }
                }));
    }
}
