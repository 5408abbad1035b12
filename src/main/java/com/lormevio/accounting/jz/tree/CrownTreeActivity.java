package com.lormevio.accounting.jz.tree;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.UserExtra;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;

/**
 * The crown trees earned on the account tree: one for every 600 days of bookkeeping, as
 * AccountTreeActivity counts them.
 */
public class CrownTreeActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crown_tree);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle("皇冠树");
        UserExtra ue = JZApp.getCurrentUser().getUserExtra();
        // Integer division: 1250 days gives 2 crown trees, and anything under 600 gives 0. The day
        // line below shows the full total.
        int totalDays = ue.getTotalDays();
        ((TextView) findViewById(R.id.crown_count)).setText("皇冠树 x" + totalDays / 600);
        ((TextView) findViewById(R.id.crown_days)).setText("累计记账" + totalDays + "天，每600天长成一棵皇冠树");
    }
}
