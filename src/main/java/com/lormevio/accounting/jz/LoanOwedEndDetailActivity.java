/*
 * Loads one lending or borrowing record by the id in the intent and fills a read-only detail
 * screen with it, then lists its change charges and the interest they add up to. onCreate picks
 * the layout from the intent's type extra before loading. Once the record arrives, initViews must
 * run before showLoanOwed and loadChangeList, because it sets containerView and mChargeAdapter,
 * which both use. The loaded loanOwed is shared by every later step, and its type decides, through
 * isLoan, which bill type ids count as additions, repayments or interest.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.k.l;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.adapter.ChargeListAdapter;
import com.lormevio.accounting.data.DataManager;
import com.lormevio.accounting.data.FundAccountService;
import com.lormevio.accounting.data.UserChargeService;
import com.lormevio.accounting.event.LoanOwedChangeEvent;
import com.lormevio.accounting.dialog.ConfirmDialog2;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.ui.CardGradientDrawable;
import com.lormevio.accounting.ui.JZImageView;
import com.d.a.d_2;

import e.d.c_2;
import e.d.p;
import e.d.q;
import e.g_2;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/**
 * 借贷结束界面
 */
public class LoanOwedEndDetailActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Intent keys that createIntent fills and that onCreate and setupLayout read back.
     */
    public static final String EXTRA_LOAN_OWED_ID = "PARAM_LOAN_OWED_ID";
    public static final String EXTRA_LOAN_OWED_TYPE = "PARAM_LOAN_OWED_TYPE";

    /**
     * Set once by the load in onCreate; null until then, and still null when no record matches the
     * id, in which case showLoanOwed finishes the screen.
     */
    private LoanOwed loanOwed;

    /**
     * Root view found in initViews; every ViewFinder lookup in this class searches under it, so
     * those lookups need initViews to have run first.
     */
    private View containerView;
    private ChargeListAdapter mChargeAdapter;

    /**
     * Whether the change list is visible; starts true to match the initial layout, and each tap on
     * the arrow icon flips it.
     */
    private boolean expanded = true;
    /**
     * Two fixed decimals, so 12.5 shows as 12.50 and 0 shows as 0.00.
     */
    private DecimalFormat moneyFormat = new DecimalFormat("0.00");
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);

    /**
     * Written by the callback in checkChargeChange: CHARGE_CHANGE when the related charge has bill
     * type 7 or 8, CHARGE_END otherwise.
     */
    private String chargeAction;

    /**
     * loanOwedType 0 makes setupLayout choose the lending layout; any other value chooses the
     * borrowing layout.
     */
    public static Intent createIntent(Context context, String id, int loanOwedType) {
        Intent intent = new Intent(context, LoanOwedEndDetailActivity.class);
        intent.putExtra(EXTRA_LOAN_OWED_ID, id);
        intent.putExtra(EXTRA_LOAN_OWED_TYPE, loanOwedType);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout comes from the intent extra rather than the loaded record, so it is in place
        // before the record loads.
        setupLayout();
        String loanOwedId = getIntent().getStringExtra(EXTRA_LOAN_OWED_ID);
        // Fetches the record by id. The first callback receives the result and the second receives
        // any error, which is only logged.
        addSubscription(DataManager.getInstance().getLoanOwedService().getLoanOwed(this, loanOwedId)
                .a(JZApp.workerThreadChange())
                .b(new c_2<LoanOwed>() {
                    @Override
                    public void call(LoanOwed owed) {
                        loanOwed = owed;
                        // A null result skips initViews and goes straight to showLoanOwed, which
                        // finishes the activity.
                        if (owed == null) {
                            showLoanOwed();
                            return;
                        }
                        // Order matters: initViews sets containerView and mChargeAdapter, which
                        // showLoanOwed and loadChangeList both read.
                        initViews();
                        showLoanOwed();
                        loadChangeList();
                    }
                }, new c_2<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        log.d("getLoanOwed failed ->", throwable);
                    }
                }));
    }

    private void setupLayout() {
        // Falls back to 0, the lending layout, when the extra is absent.
        int type = getIntent().getIntExtra(EXTRA_LOAN_OWED_TYPE, 0);
        if (type == 0) {
            setContentView(R.layout.activity_loan_end_detail);
        } else {
            setContentView(R.layout.activity_owed_end_detail);
        }
    }

    private void initViews() {
        containerView = findViewById(R.id.container_view);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ListView listView = ViewFinder.find(containerView, R.id.change_list);
        mChargeAdapter = new ChargeListAdapter(this);
        listView.setAdapter(mChargeAdapter);
        // Routes a tapped change by its bill type. For a loan, 7 opens the additional-amount
        // screen and 8 opens the repayment screen; for a debt, these two ids swap roles. The
        // interest type (5 for a loan, 6 for a debt) opens the repayment screen when
        // checkChargeChange returns true and the generic change editor otherwise. Every other type
        // opens the generic change editor.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the list that loadChangeList handed to the adapter.
                UserCharge userCharge = mChargeAdapter.getData().get(position);
                String chargeId = userCharge.getChargeId();
                String billType = userCharge.getBillType().getId();
                if (isLoan()) {
                    if (billType.equals("7")) {
                        //补充借款
                        openAdditionalLoanOwed(chargeId);
                    } else if (billType.equals("8")) {
                        //收回借款
                        openReceiveRefund(chargeId);
                    } else if (billType.equals("5")) {
                        if (checkChargeChange(chargeId)) {
                            openReceiveRefund(chargeId);
                        } else {
                            openLoanChangeCharge(chargeId);
                        }
                    } else {
                        openLoanChangeCharge(chargeId);
                    }
                } else {
                    if (billType.equals("8")) {
                        openAdditionalLoanOwed(chargeId);
                    } else if (billType.equals("7")) {
                        openReceiveRefund(chargeId);
                    } else if (billType.equals("6")) {
                        if (checkChargeChange(chargeId)) {
                            openReceiveRefund(chargeId);
                        } else {
                            openLoanChangeCharge(chargeId);
                        }
                    } else {
                        openLoanChangeCharge(chargeId);
                    }
                }
            }
        });

        ViewFinder.find(containerView, R.id.delete_loan_owed).setOnClickListener(this);

        View headView = ViewFinder.find(containerView, R.id.ll_title);
        // When d_2.a().b() is false, the header gets a gradient built from the colors of the
        // record's own fund account. Otherwise it gets a flat, rounded fill looked up by key.
        if (!d_2.a().b()) {
            headView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            // Reads loanOwed without a null check; this is reachable because onCreate calls
            // initViews only for a non-null record.
            FundAccount account = loanOwed.getThisFund();
            int startColor = Color.parseColor(account.getStartColor());
            int endColor = Color.parseColor(account.getEndColor());
            Drawable drawable = new CardGradientDrawable(this, startColor, endColor, true);
            headView.setBackgroundDrawable(drawable);
        } else {
            com.d.a.c_2 config = d_2.a().e();
            int color;
            if (isLoan()) {
                color = config.b("skin_color_bg_loan_detail");
                // A lookup result of -1 is replaced by the bundled resource color of the same
                // name; the debt branch below does the same.
                if (color == -1) {
                    color = ContextCompat.getColor(this, R.color.skin_color_bg_loan_detail);
                }
            } else {
                color = config.b("skin_color_bg_owed_detail");
                if (color == -1) {
                    color = ContextCompat.getColor(this, R.color.skin_color_bg_owed_detail);
                }
            }
            GradientDrawable drawable = new GradientDrawable();
            drawable.setColor(color);
            // Radius is in pixels, so the visible rounding depends on screen density.
            drawable.setCornerRadius(30f);
            headView.setBackgroundDrawable(drawable);
        }
    }

    /**
     * Loads the tapped charge, then its related charge for the current user, and records in
     * chargeAction whether that related charge has bill type 7 or 8.
     */
    private boolean checkChargeChange(String chargeId) {

        final UserChargeService chargeService = DataManager.getInstance().getUserChargeService();
        chargeService.getUserCharge(this, chargeId)
                .n(new p<UserCharge, g_2<UserCharge>>() {
                    @Override
                    public g_2<UserCharge> call(UserCharge userCharge) {
                        // Passes true as the last argument to getRelatedCharge, and uses the
                        // application context rather than the activity.
                        return chargeService.getRelatedCharge(getApplication(), JZApp.getCurrentUser(), userCharge, true);
                    }
                }).g(new c_2<UserCharge>() {
            @Override
            public void call(UserCharge userCharge) {
                String billTypeId = userCharge.getBillType().getId();
                if (billTypeId.equals("7") || billTypeId.equals("8")) {
                    chargeAction = "CHARGE_CHANGE";
                } else {
                    chargeAction = "CHARGE_END";
                }
            }
        });
        return chargeAction.equals("CHARGE_CHANGE");
    }

    /**
     * All three openers pass the record's loan id and the tapped charge id; this one and
     * openReceiveRefund also pass the record type.
     */
    private void openAdditionalLoanOwed(String chargeId) {
        Intent intent = AdditionalLoanOwedActivity.createIntent(this, loanOwed.getLoanId(), loanOwed.getType(), chargeId);
        startActivity(intent);
    }

    private void openReceiveRefund(String chargeId) {
        Intent intent = ReceiveRefundMoneyActivity.createIntent(this, loanOwed.getLoanId(), loanOwed.getType(), chargeId);
        startActivity(intent);
    }

    private void openLoanChangeCharge(String chargeId) {
        Intent intent = LOChangeChargeActivity.createIntent(this, loanOwed.getLoanId(), chargeId);
        startActivity(intent);
    }

    private void showLoanOwed() {
        // A missing record closes the screen. For a missing record this runs before initViews,
        // which reads loanOwed's account when the default skin is used.
        if (loanOwed == null) {
            log.d("the loanOwed is null");
            finish();
        } else {
            TextView lenderOrBorrowerTV = ViewFinder.find(containerView, R.id.loan_owed_person);
            lenderOrBorrowerTV.setText(loanOwed.getLenderOrBorrower());

            // TextUtils.isEmpty treats null and empty alike, so a record without a memo hides the
            // whole memo row instead of showing a blank one.
            if (!TextUtils.isEmpty(loanOwed.getMemo())) {
                TextView memoTV = ViewFinder.find(containerView, R.id.memo);
                ViewFinder.find(containerView, R.id.ll_memo).setVisibility(View.VISIBLE);
                memoTV.setText(loanOwed.getMemo());
            } else {
                ViewFinder.find(containerView, R.id.ll_memo).setVisibility(View.GONE);
            }
            // Both helpers read loanOwed without null checks, so they are called only from this
            // non-null branch.
            showDates();
            showFundNames();
        }
    }

    private void showDates() {
        TextView loanDate = ViewFinder.find(containerView, R.id.date_start);
        TextView endDate = ViewFinder.find(containerView, R.id.date_end);

        loanDate.setText(dateFormat.format(loanOwed.getLoanOwedDate()));
        endDate.setText(dateFormat.format(loanOwed.getEndDate()));
    }

    /**
     * Sets the count text, so 3 changes read 变更记录:3条, and attaches a fresh toggle listener to the
     * arrow. The arrow points up while the list is expanded and down while it is hidden.
     */
    private void showChangeCount(int count) {
        TextView changeCount = ViewFinder.find(containerView, R.id.change_count);
        final JZImageView changeIcon = ViewFinder.find(containerView, R.id.show_change);
        changeCount.setText("变更记录:" + count + "条");
        changeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (expanded) {
                    expanded = false;
                    changeIcon.setImageResource(R.drawable.ic_arrow_down);
                    ViewFinder.find(containerView, R.id.change_list).setVisibility(View.GONE);
                } else {
                    expanded = true;
                    changeIcon.setImageResource(R.drawable.ic_arrow_up);
                    ViewFinder.find(containerView, R.id.change_list).setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Fills the amount block: the principal, a remaining amount fixed at 0.00, and a fourth figure
     * whose label and value depend on whether interest applies.
     */
    private void showAmounts(double interest) {

        TextView amount = ViewFinder.find(containerView, R.id.loan_owed_money);
        TextView leftAmount = ViewFinder.find(containerView, R.id.loan_owed_left_money);
        TextView interestType = ViewFinder.find(containerView, R.id.interest_money_type);
        TextView interestAmount = ViewFinder.find(containerView, R.id.interest_money);

        amount.setText(moneyFormat.format(loanOwed.getLoanOwedMoney()));
        leftAmount.setText(moneyFormat.format(0));

        // Interest is shown only when isInterest is 1 and the rate is nonzero. For example, summed
        // interest of 12.5 on a loan shows as 12.50 under 利息收入. Otherwise the label reads received
        // or repaid and the figure repeats the principal.
        if (loanOwed.getIsInterest() == 1 && loanOwed.getRate() != 0) {
            //有利息
            interestType.setText(isLoan() ? "利息收入" : "利息支出");
            interestAmount.setText(moneyFormat.format(interest));
        } else {
            interestType.setText(isLoan() ? "已收金额" : "已还金额");
            interestAmount.setText(moneyFormat.format(loanOwed.getLoanOwedMoney()));
        }
    }

    /**
     * Queries two fund accounts, one by the record's target fund id and one by its e-target fund
     * id. It combines both results with l.a and writes the two account names into their labels.
     * The error callback only logs.
     */
    private void showFundNames() {

        final FundAccountService fundAccountService = DataManager.getInstance().getFundAccountService();
        g_2<FundAccount> account1 = fundAccountService.getFundAccountById(this, JZApp.getCurrentUser(), loanOwed.getTargetFund().getFundId());
        // Both getters must return non-null funds, or building the id arguments fails before any
        // query starts.
        g_2<FundAccount> account2 = fundAccountService.getFundAccountById(this, JZApp.getCurrentUser(), loanOwed.geteTargetFund().getFundId());

        addSubscription(account1.b(account2, new q<FundAccount, FundAccount, l<FundAccount, FundAccount>>() {
            @Override
            public l<FundAccount, FundAccount> a(FundAccount fundAccount1, FundAccount fundAccount2) {
                return l.a(fundAccount1, fundAccount2);
            }
        }).a(JZApp.workerThreadChange()).b(new c_2<l<FundAccount, FundAccount>>() {
            @Override
            public void call(l<FundAccount, FundAccount> fundAccountFundAccountPair) {
                TextView tv1 = ViewFinder.find(containerView, R.id.account_type_name);
                tv1.setText(fundAccountFundAccountPair.a.getAccountName());

                TextView tv2 = ViewFinder.find(containerView, R.id.e_account_type_name);
                tv2.setText(fundAccountFundAccountPair.b.getAccountName());
            }
        }, new c_2<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                log.d("getFundAccountById failed ->", throwable);
            }
        }));
    }

    @Override
    public void onClick(View v) {
        // Only the delete button is registered with this listener, in initViews.
        switch (v.getId()) {
            case R.id.delete_loan_owed:
                showDeleteConfirm();
                break;
        }
    }

    private void showDeleteConfirm() {
        ConfirmDialog2 dialog = new ConfirmDialog2(this);
        // Not cancelable, so only the two buttons close the dialog.
        dialog.setCancelable(false);
        dialog.setMessageText("删除该项目后相关的账户流水数据(含转账、利息）将被彻底删除哦。");
        dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Starts the deletion and dismisses right away; the result arrives later in
                // deleteLoanOwed's callbacks.
                deleteLoanOwed();
                dialog.dismiss();
            }
        });
        dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void deleteLoanOwed() {
        // Hands the whole loaded record to the service, which returns a count that the first
        // callback checks.
        addSubscription(DataManager.getInstance().getLoanOwedService().deleteLoanOwed(getApplicationContext(), loanOwed)
                .a(JZApp.workerThreadChange())
                .b(new c_2<Integer>() {
                    @Override
                    public void call(Integer integer) {
                        // Only a positive count is treated as success; a zero count shows no toast
                        // and leaves the screen open.
                        if (integer > 0) {
                            showToast("删除成功");
                            JZApp.doDelaySync();
                            // Schedules a delayed sync, posts a LoanOwedChangeEvent with value 2,
                            // opens the record list for this record's fund, and closes this
                            // screen.
                            JZApp.getEBus().post(new LoanOwedChangeEvent(2));
                            Intent intent = new Intent(getApplicationContext(), LoanOwedRecordActivity.class);
                            intent.putExtra("PARAM_FUND_ACCOUNT_ID", loanOwed.getThisFund().getFundId());
                            startActivity(intent);
                            finish();
                        }
                    }
                }, new c_2<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        showToast("删除失败");
                        log.d("deleteLoanOwed failed ->", throwable);
                    }
                }));
    }

    @Override
    public void onBackPressed() {
        // The default handling runs first. With no record loaded, nothing else happens.
        super.onBackPressed();
        if (loanOwed == null) {
            return;
        }
        // Opens the record list for the same fund with PARAM_END_TYPE set to 1.
        Intent intent = new Intent(this, LoanOwedRecordActivity.class);
        intent.putExtra("PARAM_FUND_ACCOUNT_ID", loanOwed.getThisFund().getFundId());
        intent.putExtra("PARAM_END_TYPE", 1);
        startActivity(intent);
    }

    /**
     * Fetches the record's change charges for the current user, gives them to the adapter, and
     * sums their interest. The count and the amounts are shown even when the list is empty.
     */
    private void loadChangeList() {
        DataManager.getInstance().getLoanOwedService()
                .getChangeChargeList(LoanOwedEndDetailActivity.this, JZApp.getCurrentUser(), loanOwed)
                .a(JZApp.workerThreadChange())
                .b(new c_2<List<UserCharge>>() {
                    @Override
                    public void call(List<UserCharge> lists) {
                        double interestAmount = 0;
                        // An empty list leaves the adapter untouched and the interest at 0, so the
                        // interest figure shows 0.00.
                        if (lists.size() > 0) {
                            // The loan type is set on the adapter before its data, so rows are
                            // bound with the right type.
                            mChargeAdapter.setLoanOwedType(loanOwed.getType());
                            mChargeAdapter.setData(lists, false);
                            double inAmount = 0;
                            double outAmount = 0;
                            // For example, a loan with type 5 charges of 10.0 and 2.5 plus a type
                            // 8 charge of 100 gives interestAmount 12.5. Of the three sums, only
                            // interestAmount is passed to showAmounts.
                            for (UserCharge userCharge : lists) {
                                String billId = userCharge.getBillType().getId();
                                if (isLoan()) {
                                    //借出
                                    if (billId.equals("7")) {//补充借款
                                        inAmount += userCharge.getMoney();
                                    } else if (billId.equals("5")) {
                                        interestAmount += userCharge.getMoney();
                                    } else if (billId.equals("8")) {//收回借款
                                        outAmount += userCharge.getMoney();
                                    }
                                } else {
                                    if (billId.equals("8")) {//补充欠款借款
                                        inAmount += userCharge.getMoney();
                                    } else if (billId.equals("6")) {
                                        interestAmount += userCharge.getMoney();
                                    } else if (billId.equals("7")) {//收回欠款借款
                                        outAmount += userCharge.getMoney();
                                    }
                                }
                            }
                        }
                        showChangeCount(lists.size());
                        showAmounts(interestAmount);
                    }
                }, new c_2<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        log.d("getChangeUcList failed ->", throwable);
                        // On failure, showChangeCount and showAmounts are never called, so the
                        // count and amounts stay as the layout defines them.
                        showToast("查询变更流水失败");
                    }
                });
    }

    /**
     * Type 0 means lending, matching the layout choice in setupLayout. It reads loanOwed, so it
     * must not run before a successful load.
     */
    private boolean isLoan() {
        return loanOwed.getType() == 0;
    }


}
