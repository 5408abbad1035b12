package com.lormevio.accounting.jz;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.lormevio.accounting.R;
import com.lormevio.accounting.util.PrefUtils;

/**
 * The one-time year-summary invitation MainActivity shows until SP_SUMMARY_2018 is set; it leads to
 * EndSummaryActivity.
 */
public class AnniversaryActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_anniversary);
        // Set as soon as the screen opens, so closing it any way still counts as shown.
        PrefUtils.putValue(this, "SP_SUMMARY_2018", true);
        findViewById(R.id.anniversary_open).setOnClickListener(this);
        findViewById(R.id.anniversary_close).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Any other click, including close, only finishes.
        if (v.getId() == R.id.anniversary_open) {
            startActivity(new Intent(this, EndSummaryActivity.class));
        }
        finish();
    }
}
