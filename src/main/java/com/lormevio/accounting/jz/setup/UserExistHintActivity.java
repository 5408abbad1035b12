package com.lormevio.accounting.jz.setup;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.lormevio.accounting.R;
import com.lormevio.accounting.jz.BaseActivity;

/**
 * Shown by the phone-binding screens when the server answers -1002: the number already belongs to
 * another account, so it cannot be bound to this one.
 */
public class UserExistHintActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_exist_hint);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle("绑定手机号");
        // The only action is to close, returning the user to whichever binding screen opened this
        // hint.
        findViewById(R.id.user_exist_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
