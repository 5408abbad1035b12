/*
 * Shows the bound phone number of the current user in formatted form, and opens
 * CheckBnewPhoneActivity to change it. When no number is stored, a toast is shown and finish() is
 * called.
 */
package com.lormevio.accounting.jz;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.g.CalendarUtils;

public class ChangeBindActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_bind);
        initViews();
    }

    private void initViews(){
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // final so the click listener can pass the current number on to the change flow.
        final String mobileNo = JZApp.getCurrentUser().getMobileNo();
        if (TextUtils.isEmpty(mobileNo)){
            showToast("查询手机号失败!");
            finish();
        }
        TextView tvBindPhone = findViewById(R.id.tv_bind_phone);
        tvBindPhone.setText("已绑定手机号："+ CalendarUtils.formatPhone(mobileNo));
        findViewById(R.id.btn_change_bind).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands the current number to the verification screen together with the flags true
                // and false.
                startActivity(CheckBnewPhoneActivity.createIntent(getContext(), mobileNo, true, false));
            }
        });
    }

    @Override
    protected boolean isBindPhoneRequired() {
        return false;
    }

    @Override
    protected boolean isTitleVisible() {
        return false;
    }

    @Override
    protected boolean isSwipeBackEnabled() {
        return true;
    }
}
