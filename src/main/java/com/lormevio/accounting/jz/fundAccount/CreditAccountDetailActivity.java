package com.lormevio.accounting.jz.fundAccount;

import android.content.Context;
import android.content.Intent;

import io.reactivex.Single;
import io.reactivex.functions.Consumer;

import com.lormevio.accounting.data.MonthTotalData;
import com.lormevio.accounting.db.CreditExtra;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.util.Optional;

import java.util.List;

/**
 * Detail of a credit card / Huabei account. Same screen as NormalAccountDetailActivity, but with
 * the card's CreditExtra: months follow the billing period when the card uses its bill date, and
 * the adapter runs in credit mode (repayment and instalment rows).
 */
public class CreditAccountDetailActivity extends NormalAccountDetailActivity {

    private CreditExtra creditExtra;

    public static Intent createIntent(Context context, String fundAccountId) {
        Intent intent = new Intent(context, CreditAccountDetailActivity.class);
        intent.putExtra(EXTRA_ACCOUNT_ID, fundAccountId);
        return intent;
    }

    @Override
    protected void onAccountLoaded(final FundAccount account) {
        addSubscription(DaoManager2.getInstance().getCreditExtraDao().queryCreditExtraById(this, account.getFundId())
                .compose(JZApp.<Optional<CreditExtra>>workerSThreadChange())
                .subscribe(new Consumer<Optional<CreditExtra>>() {
                    @Override
                    public void accept(Optional<CreditExtra> optional) throws Exception {
                        creditExtra = optional.orNull();
                        adapter.setCreditExtra(creditExtra);
                        adapter.enterCreditMode();
                        CreditAccountDetailActivity.super.onAccountLoaded(account);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.d("getCreditExtra failed->", throwable);
                        showToast("读取数据失败");
                        finish();
                    }
                }));
    }

    @Override
    protected void loadMonthTotals() {
        Single<List<MonthTotalData>> totals = creditExtra != null && creditExtra.getUseBillDate() == 1
                ? DaoManager2.getInstance().getChargeTypeDao().loadCreditMonthTotals(this, creditExtra, null)
                : DaoManager2.getInstance().getChargeTypeDao().loadFundMonthTotals(this, fundAccount, null);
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
        presenter.loadMonthCharges(month, creditExtra);
    }

    @Override
    protected void openEdit() {
        startActivity(AddCreditAccountActivity.newIntent(this, fundAccount, null));
    }
}
