package com.lormevio.accounting.jz.setup;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import io.reactivex.functions.Consumer;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.service.DaoManager2;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks the fund accounts whose records DataExportActivity exports; the pick goes back as
 * "PARAM_SEL_FUNDS", like SelectBooksActivity's "PARAM_SEL_BOOKS".
 */
public class SelectFundsActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Key used both for the preselection passed in and for the pick handed back in the result.
     */
    public static final String SEL_FUNDS_PARAM = "PARAM_SEL_FUNDS";

    /**
     * Same order as the adapter rows, so onClick can map each checked row position back to its
     * account by index.
     */
    private final List<FundAccount> accounts = new ArrayList<>();
    private ListView listView;

    /**
     * A null list is allowed and leaves every row unchecked. The list is read back with
     * getSerializableExtra, so it goes in as a Serializable extra.
     */
    public static Intent createIntent(Context context, ArrayList<FundAccount> selected) {
        Intent intent = new Intent(context, SelectFundsActivity.class);
        intent.putExtra(SEL_FUNDS_PARAM, selected);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_funds);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle("选择账户");
        listView = (ListView) findViewById(R.id.select_funds_list);
        // Multiple choice mode is what makes isItemChecked report each row separately in onClick.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        findViewById(R.id.select_funds_ok).setOnClickListener(this);
        @SuppressWarnings("unchecked")
        final ArrayList<FundAccount> selected = (ArrayList<FundAccount>) getIntent().getSerializableExtra(SEL_FUNDS_PARAM);
        addSubscription(DaoManager2.getInstance().getFundAccountDao().listVisibleAccounts(this, JZApp.getCurrentUserId())
                .compose(JZApp.<List<FundAccount>>workerSThreadChange())
                .subscribe(new Consumer<List<FundAccount>>() {
                    @Override
                    public void accept(List<FundAccount> list) throws Exception {
                        // Cleared first so that a second emission replaces the rows instead of
                        // appending to them.
                        accounts.clear();
                        accounts.addAll(list);
                        List<String> names = new ArrayList<>();
                        for (FundAccount account : list) names.add(account.getAccountName());
                        listView.setAdapter(new ArrayAdapter<>(SelectFundsActivity.this,
                                android.R.layout.simple_list_item_multiple_choice, names));
                        // Checks are set only after setAdapter, so each position refers to a row
                        // that already exists.
                        for (int i = 0; i < list.size(); i++) {
                            listView.setItemChecked(i, isSelected(selected, list.get(i)));
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.d("load fund accounts failed->", throwable);
                        showToast("读取数据失败");
                    }
                }));
    }

    /**
     * Matches on fund id rather than object reference, because the preselected accounts come from
     * an intent extra.
     */
    private static boolean isSelected(List<FundAccount> selected, FundAccount account) {
        if (selected == null) return false;
        for (FundAccount s : selected) {
            if (s.getFundId().equals(account.getFundId())) return true;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        ArrayList<FundAccount> result = new ArrayList<>();
        // If loading failed or has not finished, accounts is empty, the result is empty, and the
        // toast below is shown.
        for (int i = 0; i < accounts.size(); i++) {
            if (listView.isItemChecked(i)) result.add(accounts.get(i));
        }
        // An empty pick is refused and the screen stays open.
        if (result.isEmpty()) {
            showToast("请至少选择一个账户");
            return;
        }
        Intent data = new Intent();
        data.putExtra(SEL_FUNDS_PARAM, result);
        setResult(RESULT_OK, data);
        finish();
    }
}
