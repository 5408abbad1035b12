/*
 * Shows the current user's bound mobile number in masked form. Its button opens
 * CheckBnewPhoneActivity with that number and isOldPhone set to true, which starts the
 * change-of-binding flow with the password check. When no number is stored, it shows a toast and
 * finishes instead.
 */
package com.lormevio.accounting.jz.setup;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.util.AppUtils;

public class ChangeBindActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_bind);
        initViews();
    }

    private void initViews() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // final so that the click listener below can capture it and pass it on unmasked.
        final String mobileNo = JZApp.getCurrentUser().getMobileNo();
        if (TextUtils.isEmpty(mobileNo)) {
            showToast("查询手机号失败!");
            finish();
        }
        ((TextView) findViewById(R.id.tv_bind_phone)).setText("已绑定手机号：" + AppUtils.maskPhone(mobileNo));
        findViewById(R.id.btn_change_bind).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(CheckBnewPhoneActivity.createIntent(asContext(), mobileNo, true));
            }
        });
    }

    @Override
    public boolean isStatusBarDark() {
        return true;
    }

    /**
     * Skinning is turned off for this screen, and isStatusBarDark requests dark status-bar
     * styling.
     */
    @Override
    protected boolean isSkinEnabled() {
        return false;
    }
}
