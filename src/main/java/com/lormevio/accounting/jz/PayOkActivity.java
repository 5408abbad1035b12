/*
 * Shows a payment-success screen with a toolbar and two buttons. One button just closes it; the
 * other closes it with RESULT_OK so a caller that started it for a result can tell that choice
 * apart. Skinning is off and the status bar is dark.
 */
package com.lormevio.accounting.jz;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.lormevio.accounting.R;

public class PayOkActivity extends BaseActivity implements View.OnClickListener {


    @Override
    protected boolean isSkinEnabled() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_ok);
        initViews();
    }

    private void initViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        findViewById(R.id.btn_next).setOnClickListener(this);
        findViewById(R.id.goto_rank).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_next:
                // Closing without setResult returns the default cancelled result to a caller.
                finish();
                break;
            case R.id.goto_rank:
                setResult(RESULT_OK);
                finish();
                break;
        }
    }

    @Override
    protected boolean isStatusBarDark() {
        return true;
    }
}
