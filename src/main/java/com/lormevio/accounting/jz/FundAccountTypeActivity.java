/*
 * Lets the user pick a fund account type from a list loaded for one orientation, then either opens
 * the matching add-account form or hands the chosen type back to the caller. loadFundAccounts asks
 * the fund account service for the types of an orientation and drops the type with id "9" and any
 * ids passed in the disable extra. It then refills the adapter and restores the selection from the
 * default-id extra. A row tap reads the finish-or-jump extra: when true it starts an add form for
 * result and finishes once that form reports RESULT_OK; when false it returns the tapped row at
 * once. The two tab views reload the list and slide the indicator, and an AccountChangeEvent with
 * needRefresh reloads orientation "0".
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.BaseListAdapter;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.data.DataManager;
import com.lormevio.accounting.event.AccountChangeEvent;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.utils.Analytics;
import com.lormevio.accounting.ui.JZImageView;

import e.d.c_2;
import e.d.p;

import java.util.ArrayList;
import java.util.List;

public class FundAccountTypeActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Key used both for the account type put into the add-loan intent and for the account returned
     * in the result of a direct pick.
     */
    public static final String EXTRA_SELECTED_ACCOUNT = "PARAM_SELECTED_ACCOUNT";
    /**
     * Request code 0x111 (273) lets onActivityResult recognise the add-account forms started from
     * a row tap.
     */
    public static final int REQUEST_CODE_ADD_ACCOUNT = 0x111;

    //所有在不允许被添加的账户ID列表,为空或不设置表示没有限制
    private static final String EXTRA_DISABLE_TYPES = "PARAM_DISABLE_TYPES";
    //true表示跳转到添加账户界面,添加成功后finish当前activity;false表示直接返回选中的账户
    private static final String EXTRA_FINISH_OR_JUMP = "PARAM_FINISH_OR_JUMP";
    private static final String EXTRA_DEF_ACCOUNT_ID = "PARAM_DEF_PACCOUNT_ID";

    /**
     * Orientation values passed to getFundAccountTypes; onCreate and the change event both load
     * "0".
     */
    private static final String TYPE_OUT = "0";
    private static final String TYPE_IN = "1";

    private View rootView;
    private FundAccountAdapter adapter;

    /**
     * All three extras are always written here, so the default of true in the row handler's
     * getBooleanExtra matters only when the activity is started without this method. disableTypes
     * may be null or empty, which loadFundAccounts treats as no filter.
     */
    public static Intent createIntent(Context context, String selectedFundId, String[] disableTypes, boolean finishOrJump) {
        Intent intent = new Intent(context, FundAccountTypeActivity.class);
        intent.putExtra(EXTRA_DEF_ACCOUNT_ID, selectedFundId);
        intent.putExtra(EXTRA_DISABLE_TYPES, disableTypes);
        intent.putExtra(EXTRA_FINISH_OR_JUMP, finishOrJump);
        return intent;
    }

    public static Intent createIntent(Context context, String selectedFundId, boolean autoFinish) {
        // Hides ids "10" and "11", the two ids the row handler routes to AddLoanOwedActivity, so
        // callers of this overload never reach the loan form from this list.
        return createIntent(context, selectedFundId, new String[]{"10", "11"}, autoFinish);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fund_account_type);
        initViews();
        // Shows orientation "0" first; the selection is set again once the list arrives.
        loadFundAccounts(TYPE_OUT);
        // Reloads orientation "0" whenever an AccountChangeEvent asks for a refresh, whichever tab
        // is showing; the subscription goes through addSubscription like the loads do.
        addSubscription(JZApp.getEBus().toObservable(AccountChangeEvent.class).g(new c_2<AccountChangeEvent>() {
            @Override
            public void call(AccountChangeEvent accountChangeEvent) {
                if (accountChangeEvent.needRefresh) {
                    loadFundAccounts(TYPE_OUT);
                }
            }
        }));
    }

    private void initViews() {
        rootView = findViewById(R.id.root_view);
        setSupportActionBar((Toolbar) ViewFinder.find(rootView, R.id.toolbar));
        setTitle("选择账户类型");
        ViewFinder.find(rootView, R.id.out_account).setOnClickListener(this);
        ViewFinder.find(rootView, R.id.in_account).setOnClickListener(this);

        ListView listView = ViewFinder.find(rootView, R.id.fund_accounts);
        adapter = new FundAccountAdapter(this);
        // Index 0 is set before any data exists; loadFundAccounts sets the real selection after
        // each load.
        adapter.setSelectedIndex(0);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // The tapped position becomes the selection first, so getSelectedAccount returns
                // the tapped row.
                adapter.setSelectedIndex(position);
                FundAccount account = adapter.getSelectedAccount();
                // An absent extra counts as true, which means opening an add form.
                if (getIntent().getBooleanExtra(EXTRA_FINISH_OR_JUMP, true)) {
                    String fundId = account.getFundId();
                    Intent intent = new Intent();
                    //当前将要添加的是借入款或借出款账户
                    if ("10".equals(fundId) || "11".equals(fundId)) {
                        // Loan ids pass the account type on a plain intent under
                        // EXTRA_SELECTED_ACCOUNT, while the other branches build their intent with
                        // newIntent.
                        intent.setClass(getContext(), AddLoanOwedActivity.class);
                        intent.putExtra(EXTRA_SELECTED_ACCOUNT, account);
                        Analytics.onEvent(JZApp.getAppContext(), "fund_type_add_loan", "添加借出款");
                    } else {
                        // Ids "3" and "16" go to the credit form and every other id to the normal
                        // form; the analytics label below is picked separately from the same ids.
                        if ("3".equals(fundId) || "16".equals(fundId)) {
                            intent = AddCreditAccountActivity.newIntent(getContext(), null, account);
                        } else {
                            intent = AddNormalAccountActivity.newIntent(getContext(), null, account);
                        }
                        if ("3".equals(fundId)) {
                            Analytics.onEvent(JZApp.getAppContext(), "fund_type_add_credit", "添加信用卡账户");
                        } else if ("16".equals(fundId)) {
                            Analytics.onEvent(JZApp.getAppContext(), "fund_type_add_credit", "添加蚂蚁花呗账户");
                        } else {
                            Analytics.onEvent(JZApp.getAppContext(), "fund_type_add_default", "添加资金账户");
                        }
                    }
                    // Started for result so onActivityResult can close this picker after a
                    // successful add.
                    startActivityForResult(intent, REQUEST_CODE_ADD_ACCOUNT);
                } else {
                    // Direct pick: the chosen type goes back in the result and the picker closes
                    // without opening any form.
                    Intent intent = new Intent();
                    intent.putExtra(EXTRA_SELECTED_ACCOUNT, account);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK from the add form closes the picker; a cancel leaves the list up so
        // another type can be chosen.
        if (requestCode == REQUEST_CODE_ADD_ACCOUNT) {
            //添加账户成功,退出当前界面
            if (resultCode == RESULT_OK) {
                finish();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Each call starts a new subscription, so quick tab taps can start several loads, and each
     * success refills the adapter.
     */
    private void loadFundAccounts(final String orientation) {
        addSubscription(DataManager.getInstance().getFundAccountService().getFundAccountTypes(this, orientation).t(new p<List<FundAccount>, List<FundAccount>>() {
            @Override
            public List<FundAccount> call(List<FundAccount> fundAccounts) {
                //移除ID为9的账户
                for (FundAccount fundAccount : fundAccounts) {
                    if (TextUtils.equals(fundAccount.getFundId(), "9")) {
                        fundAccounts.remove(fundAccount);
                        break;
                    }
                }
                Intent intent = getIntent();
                String[] disableTypes = intent.getStringArrayExtra(EXTRA_DISABLE_TYPES);
                // A null or empty disable array means no filtering, and the list goes through as
                // is.
                if (disableTypes == null || disableTypes.length == 0) {
                    return fundAccounts;
                }
                // Example: ids 1, 3, 10, 11 with disableTypes {"10", "11"} give a new list of 1
                // and 3, keeping the original order.
                List<FundAccount> accounts = new ArrayList<>(fundAccounts.size());
                for (FundAccount account : fundAccounts) {
                    boolean disable = false;
                    for (String item : disableTypes) {
                        if (item.equals(account.getFundId())) {
                            disable = true;
                            break;
                        }
                    }
                    if (!disable) {
                        accounts.add(account);
                    }
                }
                return accounts;
            }
        }).a(JZApp.<List<FundAccount>>workerThreadChange()).g(new c_2<List<FundAccount>>() {
            @Override
            public void call(List<FundAccount> fundAccounts) {
                // The adapter gets the filtered list before the selection is set, so the index
                // lookups run over the new data.
                adapter.updateData(fundAccounts, false);
                String def = getIntent().getStringExtra(EXTRA_DEF_ACCOUNT_ID);
                // Without a default id the first row is selected. With one, selectByFundId picks
                // its row, and an id missing from the list leaves the previous index as it was.
                if (TextUtils.isEmpty(def)) {
                    adapter.setSelectedIndex(0);
                } else {
                    adapter.selectByFundId(def);
                }
            }
        }));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.in_account: {
                loadFundAccounts(TYPE_OUT);
                updateTabIndicator(true);
                break;
            }
            case R.id.out_account: {
                loadFundAccounts(TYPE_IN);
                updateTabIndicator(false);
                break;
            }
        }
    }

    /**
     * Slides the indicator and recolours both tab labels from the current skin. isIn true moves
     * the indicator to offset 0; false moves it right by its own width, so a 180 px indicator gets
     * translationX 180. With isIn true the in label takes skin_color_text_third and the out label
     * skin_color_text_second, and the reverse when false.
     */
    private void updateTabIndicator(boolean isIn) {
        com.d.a.c_2 skin = com.d.a.d_2.a().e();
        int second = skin.b("skin_color_text_second");
        int third = skin.b("skin_color_text_third");

        TextView inBtn = ViewFinder.find(rootView, R.id.in_account);
        TextView outBtn = ViewFinder.find(rootView, R.id.out_account);
        ImageView indicator = ViewFinder.find(rootView, R.id.title_indicator);

        // getWidth is 0 before the first layout pass, so a call that early leaves the indicator
        // where it is.
        int translationX = indicator.getWidth();
        if (isIn) {
            translationX = 0;
        }

        indicator.animate().translationX(translationX).start();
        inBtn.setTextColor(isIn ? third : second);
        outBtn.setTextColor(isIn ? second : third);
    }

    /**
     * Holds the type list plus a selected position. Rows show logo, name and an optional memo, and
     * the row click handler reads the selection back through getSelectedAccount.
     */
    private static class FundAccountAdapter extends BaseListAdapter<FundAccount> {

        /**
         * Index into getDataList, kept across updateData calls until something sets it again.
         */
        private int selectedIndex = 0;

        private FundAccountAdapter(Context mContext) {
            super(mContext);
        }

        private void setSelectedIndex(int index) {
            selectedIndex = index;
            // notifyDataSetChanged makes the list redraw its rows after the index changes.
            notifyDataSetChanged();
        }

        /**
         * Linear scan for the first row whose fund id equals fundId; an empty id or no match
         * leaves selectedIndex unchanged.
         */
        private void selectByFundId(String fundId) {
            if (TextUtils.isEmpty(fundId)) {
                return;
            }
            for (int i = 0; i < getCount(); i++) {
                if (getDataList().get(i).getFundId().equals(fundId)) {
                    setSelectedIndex(i);
                    return;
                }
            }
        }

        private FundAccount getSelectedAccount() {
            return getDataList().get(selectedIndex);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // A row is inflated only when the list has no recycled view to reuse.
                convertView = getInflater().inflate(R.layout.list_fund_account_type, parent, false);
            }

            TextView nameText = ViewFinder.find(convertView, R.id.account_name);
            TextView memoText = ViewFinder.find(convertView, R.id.account_memo);
            JZImageView logoImage = ViewFinder.find(convertView, R.id.account_logo);

            FundAccount account = getDataList().get(position);
            logoImage.setImageName(account.getIcon());
            nameText.setText(account.getAccountName());
            // Visibility is set in both branches because a recycled row may still carry the state
            // of the row it showed before; a memo such as abc is shown as (abc).
            if (TextUtils.isEmpty(account.getAccountMemo())) {
                memoText.setVisibility(View.GONE);
            } else {
                memoText.setVisibility(View.VISIBLE);
                memoText.setText(String.format("(%s)", account.getAccountMemo()));
            }

            return convertView;
        }
    }
}
