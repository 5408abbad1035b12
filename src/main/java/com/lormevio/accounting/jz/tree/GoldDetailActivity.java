package com.lormevio.accounting.jz.tree;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;

/**
 * The gold beans of the account tree (from AccountTreeActivity's bean button).
 */
public class GoldDetailActivity extends BaseActivity {

    /**
     * The bean count is read once, when the screen is created. It is not refreshed while the
     * screen stays open.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gold_detail);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle("我的金豆");
        ((TextView) findViewById(R.id.gold_beans)).setText("金豆：" + JZApp.getCurrentUser().getUserExtra().getUserBeans());
    }
}
