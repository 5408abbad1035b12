/*
 * Shows a detail screen for one ledger entry (UserCharge) that belongs to a fixed-term finance
 * product, with both objects passed in as Parcelable extras. createIntent packs the two objects.
 * onCreate inflates the layout and then calls loadExtras, which reads the objects back and derives
 * chargeType from the entry's bill id and from whether the entry's fund matches the product's own
 * fund. If either object is missing, loadExtras finishes the screen early. Otherwise initViews
 * sets the toolbar and title, fills the amount, account, date and product fields according to
 * chargeType, and hides the account row for interest and settlement entries.
 */
package com.lormevio.accounting.jz.fixedFINProdcut;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ViewCache;
import com.lormevio.accounting.db.FixedFinanceProduct;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.DateUtils;

/**
 * 固定理财产品流水详情
 */
public class FixedFINProductChargeDetailActivity extends BaseActivity {

    /**
     * 投资本金
     */
    public static final int CHARGE_TYPE_INVEST = 0x10;

    /**
     * 利息收入
     */
    public static final int CHARGE_TYPE_INTEREST = 0x11;

    /**
     * 利息结算(收入或支出)
     */
    public static final int CHARGE_TYPE_SETTLE = 0x12;


    /**
     * createIntent writes under these keys and loadExtras reads under them, so both methods must
     * keep using the same constants.
     */
    public static final String PRODUCT_EXTRA_KEY = "PARAM_FIN_PRODUCT";
    public static final String CHARGE_EXTRA_KEY = "PARAM_USER_CHARGE";


    private View rootView;

    private FixedFinanceProduct product;
    private UserCharge userCharge;
    /**
     * Stays 0 when the bill id matches none of the cases in loadExtras. In that case no title,
     * amount or account text is set, and only the date and product name are filled.
     */
    private int chargeType;


    public static Intent createIntent(Context context, FixedFinanceProduct finProduct, UserCharge userCharge) {
        Intent intent = new Intent(context, FixedFINProductChargeDetailActivity.class);
        intent.putExtra(PRODUCT_EXTRA_KEY, finProduct);
        intent.putExtra(CHARGE_EXTRA_KEY, userCharge);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fixed_fin_product_charge_detail);
        loadExtras(getIntent());
        // loadExtras calls finish() when an extra is missing. Returning here keeps initViews and
        // bindChargeDetail from dereferencing a null product or userCharge.
        if (isFinishing()) {
            return;
        }
        initViews();
    }

    /**
     * 读取传递的数据
     *
     * @param arguments 传递的数据
     */
    private void loadExtras(Intent arguments) {
        this.product = arguments.getParcelableExtra(PRODUCT_EXTRA_KEY);
        this.userCharge = arguments.getParcelableExtra(CHARGE_EXTRA_KEY);
        if (product == null || userCharge == null) {
            showToast("数据出错");
            finish();
            return;
        }
        String billId = userCharge.getBillId();
        // Bill id "3" counts as invest only when the entry's fund is the product's own fund, and
        // "4" only when it is a different fund. For example, a "3" entry booked on some other fund
        // falls through every branch and leaves chargeType at 0.
        if ((billId.equals("3") && isSameFund()) || (billId.equals("4") && !isSameFund())) {
            chargeType = CHARGE_TYPE_INVEST;
        } else if (billId.equals("19")) {
            chargeType = CHARGE_TYPE_INTEREST;
        } else if (billId.equals("21") || billId.equals("22")) {
            chargeType = CHARGE_TYPE_SETTLE;
        }
    }

    /**
     * 初始化toolbar、标题和详情内容
     */
    private void initViews() {
        rootView = findViewById(R.id.container_view);
        Toolbar toolbar = (Toolbar) ViewCache.findCachedView(rootView, R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitleByChargeType();
        bindChargeDetail();
        // The account row is shown for invest entries and for unclassified entries (chargeType 0).
        if (chargeType == CHARGE_TYPE_INTEREST || chargeType == CHARGE_TYPE_SETTLE) {
            ViewCache.findCachedView(rootView, R.id.container_account).setVisibility(View.GONE);
        } else {
            ViewCache.findCachedView(rootView, R.id.container_account).setVisibility(View.VISIBLE);
        }
    }

    /**
     * 根据流水类型设置标题
     */
    private void setTitleByChargeType() {
        if (chargeType == CHARGE_TYPE_INVEST) {
            setTitle("投资本金");
        } else if (chargeType == CHARGE_TYPE_INTEREST) {
            // interestType 0 and 1 get their own titles, and every other value falls to the
            // monthly title. bindChargeDetail repeats this mapping for the amount label, so the
            // two must change together.
            int interestType = product.getInterestType();
            if (interestType == 0) {
                setTitle("到期收益");
            } else if (interestType == 1) {
                setTitle("每日收益");
            } else {
                setTitle("每月收益");
            }
        } else if (chargeType == CHARGE_TYPE_SETTLE) {
            setTitle("利息平账");
        }
    }

    private void bindChargeDetail() {
        TextView moneyType = (TextView) ViewCache.findCachedView(rootView, R.id.money_type);
        TextView money = (TextView) ViewCache.findCachedView(rootView, R.id.money);
        TextView accountType = (TextView) ViewCache.findCachedView(rootView, R.id.account_type);
        TextView accountName = (TextView) ViewCache.findCachedView(rootView, R.id.account_name);
        TextView date = (TextView) ViewCache.findCachedView(rootView, R.id.date);
        TextView productName = (TextView) ViewCache.findCachedView(rootView, R.id.product_name);
        String billId = userCharge.getBillId();
        if (chargeType == CHARGE_TYPE_INVEST) {
            // Both invest cases prefix "+". Bill id "3" labels the product's target fund as the
            // outgoing account, while "4" labels the product's own fund as the incoming account.
            if (billId.equals("3")) {
                money.setText("+".concat(AppUtils.formatMoneyWithSeparator(userCharge.getMoney())));
                moneyType.setText("投资本金");
                accountType.setText("转出账户");
                accountName.setText(product.getTargetFund().getAccountName());
            } else if (billId.equals("4")) {
                money.setText("+".concat(AppUtils.formatMoneyWithSeparator(userCharge.getMoney())));
                moneyType.setText("投资本金");
                accountType.setText("转入账户");
                accountName.setText(product.getThisFund().getAccountName());
            }
        } else if (chargeType == CHARGE_TYPE_INTEREST) {
            int interestType = product.getInterestType();
            if (interestType == 0) {
                moneyType.setText("到期收益");
            } else if (interestType == 1) {
                moneyType.setText("每日收益");
            } else {
                moneyType.setText("每月收益");
            }
            money.setText("+".concat(AppUtils.formatMoneyWithSeparator(userCharge.getMoney())));
        } else if (chargeType == CHARGE_TYPE_SETTLE) {
            // Only "21" and "22" reach this branch. "21" is shown as income with a "+" prefix, and
            // "22" as an expense with a "-" prefix.
            if (userCharge.getBillId().equals("21")) {
                moneyType.setText("利息平账收入");
                money.setText("+".concat(AppUtils.formatMoneyWithSeparator(userCharge.getMoney())));
            } else {
                moneyType.setText("利息平账支出");
                money.setText("-".concat(AppUtils.formatMoneyWithSeparator(userCharge.getMoney())));
            }
        }
        // Date and product name are filled for every charge type, including the unclassified case.
        date.setText(DateUtils.formatDate(userCharge.getDate()));
        productName.setText(product.getName());
    }

    private boolean isSameFund() {
        // Funds are compared by id rather than by object, so the entry must carry a fund account
        // whose id is non-null.
        return userCharge.getFundAccount().getFundId().equals(product.getThisFund().getFundId());
    }

}
