package com.lormevio.accounting.jz.setup;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.PrefUtils;

/**
 * The signed-in account: its phone number (bind it, or change the bound one) and the password
 * change. Opened from SetupMoreActivity, MineFragment and after login/binding (LoginHelper).
 */
public class UserAccountActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_account);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("账号与安全");
        findViewById(R.id.account_phone).setOnClickListener(this);
        findViewById(R.id.account_password).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        // Re-read on every resume so that a number bound or changed on the screens opened from
        // here shows on return.
        super.onResume();
        User user = JZApp.getCurrentUser();
        // This screen serves only registered users. Anyone else is sent straight back.
        if (!user.isUserRegistered()) {
            finish();
            return;
        }
        String mobile = user.getMobileNo();
        ((TextView) findViewById(R.id.account_phone)).setText(TextUtils.isEmpty(mobile)
                ? "绑定手机号" : "手机号：" + AppUtils.maskPhone(mobile));
        // The password row appears only once a number is bound, since the reset flow below is
        // started with that number.
        findViewById(R.id.account_password).setVisibility(TextUtils.isEmpty(mobile) ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        // Read at click time rather than kept from onResume, so the choice follows the current
        // binding.
        String mobile = JZApp.getCurrentUser().getMobileNo();
        switch (v.getId()) {
            case R.id.account_phone:
                // No number means the bind flow. An existing number goes to the change-binding
                // screen instead.
                if (TextUtils.isEmpty(mobile)) {
                    // 2: after binding, LoginHelper comes back to this screen.
                    PrefUtils.putInt(this, "SP_BIND_JUMP1", 2);
                    startActivity(new Intent(this, CheckBphoneActivity.class));
                } else {
                    startActivity(new Intent(this, ChangeBindActivity.class));
                }
                break;
            case R.id.account_password:
                startActivity(CodeAndPasswordActivity.createIntent(this, mobile, CodeAndPasswordActivity.TYPE_RESET_PWD));
                break;
        }
    }
}
