/*
 * Shows a static help screen for the account tree: it sets up the toolbar, gives focus to the
 * growing-way text, fills two TreeGridView grids from TreeImageAdapter and TreeRankAdapter, and
 * sets the guide text. All views are looked up under the tree_help_detail container through
 * ViewCache, and initViews runs only after setContentView so the lookups find the inflated layout.
 */
package com.lormevio.accounting.jz;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.TreeImageAdapter;
import com.lormevio.accounting.adapter.ViewCache;
import com.lormevio.accounting.adapter.TreeRankAdapter;
import com.lormevio.accounting.ui.TreeGridView;

public class AccountTreeHelpActivity extends BaseActivity {

    private View helpDetailView;
    /**
     * Fixed guide text of six numbered paragraphs separated by blank lines, shown unchanged in
     * tree_guide_detail at the end of initViews.
     */
    String guideText="1、每天摇一摇签到，就能给树浇水，每天限浇水1次，坚持助种子成功升级吧。\n" +
            "\n" +
            "2、记账树的成长依据您累计登录客户端的天数而定，系统会自动为您累计，天数越多，树的等级越高。\n" +
            "\n" +
            "3、时间累计以您实际打开客户端的天数为准；如第1天和第3天登录了客户端，第2天中断，则合计登录天数为2天。\n" +
            "\n" +
            "4、若您已累计登录达600天以上,即可获得一棵皇冠树。\n" +
            "\n" +
            "5、温馨提示：仅需您当天登录客户端，即可自动累计天数升级。本活动限APP版本号为1.2.0以上用户方可参与。\n" +
            "\n" +
            "6、活动最终解释归本司所有，如有任何疑问请致电400-0000-000 （工作日：9:00-18:00）。";
    /**
     * Returns false for the BaseActivity status bar tint hook; as with isToolbarTransparent below,
     * what the value changes is decided in BaseActivity.
     */
    @Override
    protected boolean isStatusBarTintEnabled() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_tree_help);
        initViews();
    }

    @Override
    protected boolean isToolbarTransparent() {
        return false;
    }

    private void initViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        helpDetailView=findViewById(R.id.tree_help_detail);
        // Makes the growing-way text focusable, also in touch mode, and requests focus, so this
        // view holds focus when the screen opens.
        final TextView textView = (TextView) ViewCache.findCachedView(helpDetailView,R.id.tree_growing_way);
        textView.setFocusable(true);
        textView.setFocusableInTouchMode(true);
        textView.requestFocus();

        final TreeGridView imageGridView = (TreeGridView) ViewCache.findCachedView(helpDetailView,R.id.account_tree_picture);
        imageGridView.setAdapter(new TreeImageAdapter(this));
        final TreeGridView rankGridView = (TreeGridView) ViewCache.findCachedView(helpDetailView,R.id.account_tree_rank);
        rankGridView.setAdapter(new TreeRankAdapter(this));
        final TextView guideDetailText = (TextView) ViewCache.findCachedView(helpDetailView,R.id.tree_guide_detail);
        guideDetailText.setText(guideText);
    }
}
