package com.lormevio.accounting.jz;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.tinker.app.BaseBuildInfo;

/**
 * About the app (from LovePraiseActivity): name and version.
 */
public class AboutUsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // Title is fixed text; the version line below reads the app name, one space, then
        // BaseBuildInfo.versionName.
        setTitle("关于我们");
        ((TextView) findViewById(R.id.about_version)).setText(getString(R.string.app_name) + " " + BaseBuildInfo.versionName);
    }
}
