/*
 * Shows one charge belonging to a loan or debt record and lets the user delete it when that is
 * allowed. onCreate loads the record and the charge by the ids in the intent and keeps both in
 * fields. It then queries the change charge for that charge id and calls populateView once that
 * arrives. populateView picks the title, labels and which charge's fund account to show from three
 * inputs: the charge's bill type id, whether its account is the record's own fund (isSameFund),
 * and whether the record's type is 0 (isLoanOut). Deleting goes through the loan service and, on a
 * positive result, posts a LoanOwedChangeEvent and closes the screen.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.a.ViewFinder;
import com.lormevio.accounting.b.DataManager;
import com.lormevio.accounting.b.UserChargeService;
import com.lormevio.accounting.c.LoanOwedChangeEvent;
import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.ui.JZImageView;

import e.d.c_2;
import e.d.p;
import e.d.q;
import e.g_2;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class LOChangeChargeActivity extends BaseActivity {

    /**
     * Both extras are required by onCreate. They hold the id of the loan or debt record and the id
     * of the charge to show.
     */
    public static final String EXTRA_LOAN_OWED_ID = "PARAM_LOAN_OWED_ID";
    public static final String EXTRA_CHARGE_ID = "PARAM_CHARGE_ID";

    public static Intent newIntent(Context context, String loanOwedId, String chargeId) {
        Intent intent = new Intent(context, LOChangeChargeActivity.class);
        intent.putExtra(EXTRA_LOAN_OWED_ID, loanOwedId);
        intent.putExtra(EXTRA_CHARGE_ID, chargeId);
        return intent;
    }

    /**
     * Root view that scopes every ViewFinder lookup. It is assigned only inside populateView,
     * after data has loaded.
     */
    private View containerView;

    /**
     * Always two decimals and no grouping: 1234.5 shows as 1234.50, and 12 as 12.00.
     */
    private DecimalFormat moneyFormat = new DecimalFormat("0.00");
    /**
     * Day precision only, so the time of day on the charge is not shown.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);

    /**
     * charge and loanOwed are set by the q callback before the change charge is queried. All three
     * fields are therefore filled by the time populateView runs.
     */
    private UserCharge charge;
    private LoanOwed loanOwed;
    private UserCharge changeCharge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lo_change_charge);
        final String loId = getIntent().getStringExtra(EXTRA_LOAN_OWED_ID);
        final String chargeId = getIntent().getStringExtra(EXTRA_CHARGE_ID);
        final UserChargeService userChargeService = DataManager.getInstance().getUserChargeService();
        // The q callback receives the record and the charge together, stores both in fields and
        // returns the charge. The p callback turns that charge's id into the getChangeCharge
        // query. Only the resulting change charge reaches onChargeLoaded.
        addSubscription(DataManager.getInstance().getLoanService()
                .getLoanOwed(this, loId)
                .b(userChargeService.getCharge(this, chargeId), new q<LoanOwed, UserCharge, UserCharge>() {
                    @Override
                    public UserCharge a(LoanOwed loanOwed, UserCharge charge) {
                        LOChangeChargeActivity.this.loanOwed = loanOwed;
                        LOChangeChargeActivity.this.charge = charge;
                        return charge;
                    }
                })
                .n(new p() {
                    @Override
                    public Object call(Object o) {
                        return queryChange((UserCharge) o);
                    }

                    public g_2<UserCharge> queryChange(UserCharge charge) {
                        return userChargeService.getChangeCharge(getApplication(), charge.getChargeId());
                    }
                })
                .b(new c_2() {
                    @Override
                    public void call(Object o) {
                        onChargeLoaded((UserCharge) o);
                    }

                    public void onChargeLoaded(UserCharge charge) {
                        changeCharge = charge;
                        // populateView runs only after changeCharge is assigned, because the
                        // same-fund branches read its fund account.
                        populateView();
                    }
                }, new c_2() {
                    @Override
                    public void call(Object o) {
                        onLoadError((Throwable) o);
                    }

                    public void onLoadError(Throwable error) {
                        // Load errors are only logged; the screen stays without content.
                        logger.error("load data failed->", error);
                    }
                }));
    }

    /**
     * A missing record closes the screen. Otherwise the toolbar is found under containerView and
     * installed here, so it only appears once data has loaded.
     */
    private void populateView() {
        if (loanOwed == null) {
            logger.error("the loanOwed is null");
            finish();
        } else {
            containerView = findViewById(R.id.container_view);
            final Toolbar toolbar = (Toolbar) ViewFinder.find(containerView, R.id.toolbar);
            setSupportActionBar(toolbar);

            TextView tvMoneyText = (TextView) ViewFinder.find(containerView, R.id.money_text);
            TextView tvMoney = (TextView) ViewFinder.find(containerView, R.id.money);
            TextView tvAccountText = (TextView) ViewFinder.find(containerView, R.id.account_text);
            TextView tvAccount = (TextView) ViewFinder.find(containerView, R.id.account);
            TextView tvMemo = (TextView) ViewFinder.find(containerView, R.id.memo);
            TextView tvDateText = (TextView) ViewFinder.find(containerView, R.id.date_text);
            TextView tvDate = (TextView) ViewFinder.find(containerView, R.id.date);
            TextView tvPersonType = (TextView) ViewFinder.find(containerView, R.id.person_type);
            TextView tvPerson = (TextView) ViewFinder.find(containerView, R.id.person);

            // TextUtils.isEmpty treats null and "" alike, so either hides the memo row.
            if (TextUtils.isEmpty(charge.getMemo())) {
                ViewFinder.find(containerView, R.id.ll_memo).setVisibility(View.GONE);
            } else {
                ViewFinder.find(containerView,R.id.ll_memo).setVisibility(View.VISIBLE);
                tvMemo.setText(charge.getMemo());
            }

            final JZImageView ivDelete = (JZImageView) ViewFinder.find(containerView, R.id.delete);
            ivDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteChangeCharge();
                }
            });
            // Types 4 and 3 mirror each other. For the same isLoanOut value, a matching fund in
            // one type gives the same texts as a non-matching fund in the other. For example, type
            // 4 on the record's fund and type 3 on another fund both show the lent-out settlement
            // texts. In either type the account name comes from changeCharge when the funds match
            // and from charge when they do not. The delete icon is hidden for both types.
            switch (charge.getBillType().getId()) {
                case "4":
                    ivDelete.setVisibility(View.GONE);
                    if (isSameFund()) {
                        if (isLoanOut()) {
                            toolbar.setTitle("借出款结清");
                            tvMoneyText.setText("结清金额");
                            tvAccountText.setText("结清账户");
                            tvAccount.setText(changeCharge.getFundAccount().getAccountName());
                            tvDateText.setText("结清日期");
                        } else {
                            toolbar.setTitle("欠款");
                            tvMoneyText.setText("借入金额");
                            tvAccountText.setText("转入账户");
                            tvAccount.setText(changeCharge.getFundAccount().getAccountName());
                            tvDateText.setText("借入日期");
                        }
                    } else {
                        if (isLoanOut()) {
                            toolbar.setTitle("借出款");
                            tvMoneyText.setText("借出金额");
                            tvAccountText.setText("转出账户");
                            tvAccount.setText(charge.getFundAccount().getAccountName());
                            tvDateText.setText("借出日期");
                        } else {
                            toolbar.setTitle("欠款结清");
                            tvMoneyText.setText("结清金额");
                            tvAccountText.setText("结清账户");
                            tvAccount.setText(charge.getFundAccount().getAccountName());
                            tvDateText.setText("结清日期");
                        }
                    }
                    break;
                case "3":
                    ivDelete.setVisibility(View.GONE);
                    if (isSameFund()) {
                        if (isLoanOut()) {
                            toolbar.setTitle("借出款");
                            tvMoneyText.setText("借出金额");
                            tvAccountText.setText("转出账户");
                            tvAccount.setText(changeCharge.getFundAccount().getAccountName());
                            tvDateText.setText("借出日期");
                        } else {
                            toolbar.setTitle("欠款结清");
                            tvMoneyText.setText("结清金额");
                            tvAccountText.setText("结清账户");
                            tvAccount.setText(changeCharge.getFundAccount().getAccountName());
                            tvDateText.setText("结清日期");
                        }
                    } else {
                        if (isLoanOut()) {
                            toolbar.setTitle("借出款结清");
                            tvMoneyText.setText("结清金额");
                            tvAccountText.setText("结清账户");
                            tvAccount.setText(charge.getFundAccount().getAccountName());
                            tvDateText.setText("结清日期");
                        } else {
                            toolbar.setTitle("欠款");
                            tvMoneyText.setText("借入金额");
                            tvAccountText.setText("转入账户");
                            tvAccount.setText(charge.getFundAccount().getAccountName());
                            tvDateText.setText("借入日期");
                        }
                    }
                    break;
                // Types 9 and 10 are balance changes. Delete is offered only while getIsEnd() is
                // 0. The two types mirror each other across isSameFund in the same way as 3 and 4,
                // which flips the title and the in/out account label. The money and date labels
                // are the same in every branch.
                case "9":
                    if (loanOwed.getIsEnd() == 0) {
                        ivDelete.setVisibility(View.VISIBLE);
                    } else {
                        ivDelete.setVisibility(View.GONE);
                    }
                    if (isSameFund()) {
                        if (isLoanOut()) {
                            toolbar.setTitle("借出款余额变更增加");
                            tvAccountText.setText("转出账户");
                        } else {
                            toolbar.setTitle("欠款余额变更减少");
                            tvAccountText.setText("转出账户");
                        }
                        tvAccount.setText(changeCharge.getFundAccount().getAccountName());
                    } else {
                        if (isLoanOut()) {
                            toolbar.setTitle("借出款余额变更减少");
                            tvAccountText.setText("转入账户");
                        } else {
                            toolbar.setTitle("欠款余额变更增加");
                            tvAccountText.setText("转入账户");
                        }
                        tvAccount.setText(charge.getFundAccount().getAccountName());
                    }
                    tvMoneyText.setText("变更金额");
                    tvDateText.setText("变更日期");
                    break;
                case "10":
                    if (loanOwed.getIsEnd() == 0) {
                        ivDelete.setVisibility(View.VISIBLE);
                    } else {
                        ivDelete.setVisibility(View.GONE);
                    }
                    if (isSameFund()) {
                        if (isLoanOut()) {
                            toolbar.setTitle("借出款余额变更减少");
                            tvAccountText.setText("转入账户");
                        } else {
                            toolbar.setTitle("欠款款余额变更增加");
                            tvAccountText.setText("转入账户");
                        }
                        tvAccount.setText(changeCharge.getFundAccount().getAccountName());
                    } else {
                        if (isLoanOut()) {
                            toolbar.setTitle("借出款余额变更增加");
                            tvAccountText.setText("转出账户");
                        } else {
                            toolbar.setTitle("欠款款余额变更减少");
                            tvAccountText.setText("转出账户");
                        }
                        tvAccount.setText(charge.getFundAccount().getAccountName());
                    }
                    tvMoneyText.setText("变更金额");
                    tvDateText.setText("变更日期");
                    break;
                // Types 5 and 6 are interest on settlement and show the record's eTargetFund
                // account rather than either charge's account. Delete visibility is not changed
                // here, so it keeps its layout setting.
                case "5":
                    toolbar.setTitle("借出款结清利息");
                    tvMoneyText.setText("利息收入");
                    tvAccountText.setText("转入账户");
                    tvAccount.setText(loanOwed.geteTargetFund().getAccountName());
                    tvDateText.setText("结清日期");
                    break;
                case "6":
                    toolbar.setTitle("欠款结清利息");
                    tvMoneyText.setText("利息支出");
                    tvAccountText.setText("转出账户");
                    tvAccount.setText(loanOwed.geteTargetFund().getAccountName());
                    tvDateText.setText("结清日期");
                    break;
            }
            // Runs for every type id, including ids with no case above. Money and date come from
            // charge, not changeCharge.
            tvMoney.setText(moneyFormat.format(charge.getMoney()));
            tvDate.setText(dateFormat.format(charge.getDate()));
            // Type 0 shows the borrower label; any other type shows the debtor label.
            tvPersonType.setText(isLoanOut() ? "借款人" : "欠款人");
            tvPerson.setText(loanOwed.getLenderOrBorrower());
        }
    }

    /**
     * Passes the displayed charge (not changeCharge) together with its record to the loan service.
     * A positive Integer shows a success toast, posts LoanOwedChangeEvent with 1 and the loan id,
     * and closes the screen. Zero leaves the screen as it is, and errors are only logged.
     */
    private void deleteChangeCharge() {
        addSubscription(DataManager.getInstance().getLoanService()
                .deleteCharge(this, charge, loanOwed)
                .a(JZApp.workerThreadChange())
                .b(new c_2() {
                    @Override
                    public void call(Object o) {
                        onDeleted((Integer) o);
                    }

                    public void onDeleted(Integer result) {
                        if (result > 0) {
                            showToast("删除成功");
                            JZApp.getEBus().post(new LoanOwedChangeEvent(1, loanOwed.getLoanId()));
                            finish();
                        }
                    }
                }, new c_2() {
                    @Override
                    public void call(Object o) {
                        onDeleteError((Throwable) o);
                    }

                    public void onDeleteError(Throwable error) {
                        logger.error("deleteChangeCharge failed->", error);
                    }
                }));
    }

    /**
     * Only type 0 counts as lent out; every other value takes the debt wording in populateView.
     */
    private boolean isLoanOut() {
        return loanOwed.getType() == 0;
    }

    /**
     * Compares fund ids with equals rather than the account objects, so separately loaded accounts
     * with the same id match. Both charge and loanOwed must be loaded before this is called.
     */
    private boolean isSameFund() {
        return charge.getFundAccount().getFundId().equals(loanOwed.getThisFund().getFundId());
    }
}
