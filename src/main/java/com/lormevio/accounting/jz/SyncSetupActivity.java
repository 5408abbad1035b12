/*
 * Lets the user choose between syncing on any network and syncing only on Wi-Fi. onCreate reads
 * the saved choice, and clicks on either row go through updateSyncOption, which keeps the check
 * marks and the stored preference in step.
 */
package com.lormevio.accounting.jz;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.lormevio.accounting.R;
import com.lormevio.accounting.util.AppUtils;

public class SyncSetupActivity extends BaseActivity implements View.OnClickListener {

    private View wifiCheck;

    private View allNetCheck;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sync_setup);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("同步设置");
        findViewById(R.id.sync_on_all).setOnClickListener(this);
        findViewById(R.id.sync_on_wifi).setOnClickListener(this);

        // These must be assigned before updateSyncOption runs below, because it dereferences both.
        wifiCheck = findViewById(R.id.check_wifi);
        allNetCheck = findViewById(R.id.check_all_net);

        String syncOnAll = AppUtils.getPreference(this, "SP_KEY_SYNC_ALL_NET");
        // Boolean.parseBoolean gives false for a missing or unrecognised value, so the Wi-Fi
        // option is the default and is then saved as "false".
        updateSyncOption(Boolean.parseBoolean(syncOnAll));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sync_on_wifi:
                updateSyncOption(false);
                break;
            case R.id.sync_on_all:
                updateSyncOption(true);
                break;
            default:
                break;
        }
    }

    /**
     * Exactly one check mark stays visible. The value is written back as "true" or "false", the
     * form onCreate parses, even when it is unchanged.
     */
    private void updateSyncOption(boolean isAllNet) {
        if (isAllNet) {
            allNetCheck.setVisibility(View.VISIBLE);
            wifiCheck.setVisibility(View.GONE);
        } else {
            allNetCheck.setVisibility(View.GONE);
            wifiCheck.setVisibility(View.VISIBLE);
        }

        AppUtils.putPreference(this, "SP_KEY_SYNC_ALL_NET", String.valueOf(isAllNet));
    }
}
