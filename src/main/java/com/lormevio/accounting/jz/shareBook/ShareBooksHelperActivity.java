/*
 * Shows a static help screen: inflates its layout, then installs the layout's toolbar as the
 * action bar.
 */
package com.lormevio.accounting.jz.shareBook;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.lormevio.accounting.R;
import com.lormevio.accounting.jz.BaseActivity;

/**
 * 共享账本说明页面
 */

public class ShareBooksHelperActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_books_helper);
        // Must follow setContentView, because the toolbar is looked up in the layout inflated just
        // above.
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
    }


    @Override
    protected boolean isSkinEnabled() {
        // Overrides BaseActivity's hook so this screen reports skinning as disabled.
        return false;
    }
}
