package com.lormevio.accounting.jz;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.lormevio.accounting.R;

/**
 * The notes on data export, opened from DataExportActivity's notice row.
 */
public class NoticeActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Static screen: the notes come from the layout, and nothing is loaded.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle("导出说明");
    }
}
