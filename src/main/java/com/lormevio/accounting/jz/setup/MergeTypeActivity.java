/*
 * A menu of three merge options: user data, book and account. Each option opens its own screen
 * without passing extras or waiting for a result. The activity keeps no state and stays on the
 * back stack beneath whichever screen it opened.
 */
package com.lormevio.accounting.jz.setup;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.lormevio.accounting.R;
import com.lormevio.accounting.jz.BaseActivity;

public class MergeTypeActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_merge_type);
        setupViews();
    }

    private void setupViews() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        findViewById(R.id.user_merge).setOnClickListener(this);
        findViewById(R.id.book_merge).setOnClickListener(this);
        findViewById(R.id.account_merge).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.user_merge:
                // Opens the screen that merges data recorded without login into the current
                // account over a chosen date range.
                Intent intent = new Intent(this, DataMergeActivity.class);
                startActivity(intent);
                break;
            case R.id.book_merge:
                Intent migrateIntent = new Intent(this, MigrateBookActivity.class);
                startActivity(migrateIntent);
                break;
            case R.id.account_merge:
                Intent mergeIntent = new Intent(this, AccountMergeActivity.class);
                startActivity(mergeIntent);
                break;
        }
    }
}
