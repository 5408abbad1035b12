/*
 * Extends the ordinary account detail screen for credit accounts by loading the card's CreditExtra
 * before the base class continues its account-loaded sequence. The extra decides which month-total
 * query runs and is passed to the presenter for each expanded month. It also gates both repayment
 * options in the bottom dialog. Instalments also need the card to use its bill date, otherwise the
 * user is offered the edit screen.
 */
package com.lormevio.accounting.jz.fundAccount;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import io.reactivex.Single;
import io.reactivex.functions.Consumer;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.MonthTotalData;
import com.lormevio.accounting.db.CreditExtra;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.dialog.BottomDialog;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.util.Optional;

import java.util.List;

/**
 * Detail of a credit card / Huabei account. Same screen as NormalAccountDetailActivity, but with
 * the card's CreditExtra: months follow the billing period when the card uses its bill date, and
 * the adapter runs in credit mode (repayment and instalment rows). Its repay button offers a
 * one-time repayment (CreditRefundActivity) or instalments (InstallmentActivity) of the newest bill.
 */
public class CreditAccountDetailActivity extends NormalAccountDetailActivity {

    /**
     * Null until onAccountLoaded's query returns, and stays null when the card has none;
     * repayment, billing-period totals and per-month loading all read it.
     */
    private CreditExtra creditExtra;

    public static Intent createIntent(Context context, String fundAccountId) {
        Intent intent = new Intent(context, CreditAccountDetailActivity.class);
        intent.putExtra(EXTRA_ACCOUNT_ID, fundAccountId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only this subclass shows and wires the repay button; its clicks come through the onClick
        // override below.
        View refund = findViewById(R.id.credit_refund);
        refund.setVisibility(View.VISIBLE);
        refund.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The repay dialog opens only once the account has loaded; early taps and all other
        // buttons go to the base onClick, which itself ignores taps until then.
        if (v.getId() == R.id.credit_refund && fundAccount != null) {
            showRefundDialog();
        } else {
            super.onClick(v);
        }
    }

    /** Repayment choice: one-time or instalments, both of the newest bill month. */
    private void showRefundDialog() {
        final Dialog dialog = new BottomDialog(this);
        dialog.setContentView(R.layout.view_credit_refund_dialog);
        // Group 0 is the first month the adapter holds; with no months, null is passed on to
        // either repayment screen.
        final MonthTotalData month = adapter.getGroupCount() > 0 ? adapter.getMonthTotal(0) : null;
        dialog.findViewById(R.id.one_time_refund).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a CreditExtra both options show the same toast; the dialog is dismissed
                // on every path.
                if (creditExtra != null) {
                    startActivity(CreditRefundActivity.createIntent(CreditAccountDetailActivity.this, month, fundAccount, null));
                } else {
                    showToast("请先设置账单还款日!");
                }
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.many_time_refund).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (creditExtra != null) {
                    // Instalments additionally require useBillDate == 1; any other value leads to
                    // the prompt to edit the card.
                    if (creditExtra.getUseBillDate() == 1) {
                        startActivity(InstallmentActivity.newIntent(CreditAccountDetailActivity.this, month, fundAccount, null));
                    } else {
                        showUseBillDateDialog();
                    }
                } else {
                    showToast("请先设置账单还款日!");
                }
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /** Instalments need the card's bill day: offers to open the card's edit page. */
    private void showUseBillDateDialog() {
        final Dialog dialog = new Dialog(this, R.style.dialog2);
        dialog.setContentView(R.layout.view_set_use_bill_date);
        dialog.findViewById(R.id.dialog_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.dialog_sure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirming opens the same credit-account edit screen as the toolbar's edit
                // button.
                openEdit();
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    protected void onAccountLoaded(final FundAccount account) {
        // Runs on every account reload, including those triggered by bus events, so the extra is
        // read again each time.
        addSubscription(DaoManager2.getInstance().getCreditExtraDao().queryCreditExtraById(this, account.getFundId())
                .compose(JZApp.<Optional<CreditExtra>>workerSThreadChange())
                .subscribe(new Consumer<Optional<CreditExtra>>() {
                    @Override
                    public void accept(Optional<CreditExtra> optional) throws Exception {
                        creditExtra = optional.orNull();
                        adapter.setCreditExtra(creditExtra);
                        adapter.enterCreditMode();
                        // The order matters: creditExtra is stored and the adapter configured
                        // before the base method runs, because the base method ends with
                        // loadMonthTotals, which reads creditExtra to choose its query. Credit
                        // mode is entered even when the card has no extra.
                        CreditAccountDetailActivity.super.onAccountLoaded(account);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.d("getCreditExtra failed->", throwable);
                        showToast("读取数据失败");
                        // Unlike a failed month-total load, failing to read the extra closes the
                        // screen.
                        finish();
                    }
                }));
    }

    @Override
    protected void loadMonthTotals() {
        // Billing-period totals are used only when an extra exists with useBillDate == 1; every
        // other case, including a missing extra, uses the same calendar-month totals as the base
        // screen.
        Single<List<MonthTotalData>> totals = creditExtra != null && creditExtra.getUseBillDate() == 1
                ? DaoManager2.getInstance().getReportQueryDao().loadCreditMonthTotals(this, creditExtra, null)
                : DaoManager2.getInstance().getReportQueryDao().loadFundMonthTotals(this, fundAccount, null);
        addSubscription(totals.compose(JZApp.<List<MonthTotalData>>workerSThreadChange())
                .subscribe(new Consumer<List<MonthTotalData>>() {
                    @Override
                    public void accept(List<MonthTotalData> list) throws Exception {
                        onMonthTotalsLoaded(list);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.d("load credit month totals failed->", throwable);
                        showToast("读取数据失败");
                    }
                }));
    }

    @Override
    protected void loadMonth(String month) {
        // creditExtra may be null here, the same value the base class passes explicitly.
        presenter.loadMonthCharges(month, creditExtra);
    }

    @Override
    protected void openEdit() {
        startActivity(AddCreditAccountActivity.newIntent(this, fundAccount, null));
    }
}
