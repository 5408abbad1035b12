/*
 * Shows the detail page for one charge recorded against a loan or a debt. onCreate loads the
 * LoanOwed and the UserCharge named by the intent extras, then looks up a related charge through
 * the user charge's chargeId; only when all three are stored in the fields does initViews fill the
 * screen. initViews picks the title, labels, shown account and delete icon from the charge's
 * billId, the loan's type (isLendType) and whether the charge sits in the loan's own fund
 * (isSameFundAccount). The delete icon calls deleteChangeCharge, which removes the change, posts a
 * LoanOwedEvent and closes the page when a row was deleted.
 */
package com.lormevio.accounting.jz.loanOwed;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import io.reactivex.Single;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.BiFunction;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ViewCache;
import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.event.LoanOwedEvent;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.service.UserChargeDao;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.Optional;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * 借欠款记录详情
 */
public class LOChangeChargeActivity extends BaseActivity {

    /**
     * Key for the loan id that onCreate reads; tryCreateView fills it together with the charge id.
     */
    public static final String EXTRA_LOAN_OWED_ID = "PARAM_LOAN_OWED_ID";

    /**
     * Key for the id of the charge to show; onCreate queries it directly and then uses its
     * chargeId to find relatedCharge.
     */
    public static final String EXTRA_CHARGE_ID = "PARAM_CHARGE_ID";

    /**
     * Set in the zip step of onCreate before initViews runs; initViews, isLendType and
     * isSameFundAccount read it without null checks, so none of them may run before loading
     * finishes.
     */
    private LoanOwed loanOwed;

    /**
     * The charge named by EXTRA_CHARGE_ID: its billId, memo, money, date and fund account drive
     * the page, and it is the record deleteChangeCharge passes for removal.
     */
    private UserCharge userCharge;

    // 根据 userCharge 的 chargeId 查询得到的记录
    private UserCharge relatedCharge;

    /**
     * Root view of the layout; every ViewCache lookup in initViews is made relative to it.
     */
    private View containerView;

    /**
     * Renders the charge date as a four-digit year, two-digit month and two-digit day joined by
     * hyphens, so day 7 of month 3 shows as "-03-07" after the year.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);

    /**
     * Builds the launch intent with both ids under the keys onCreate reads; a loan id that matches
     * no record makes the page show a toast and close right after opening.
     */
    public static Intent tryCreateView(Context context, String loanOwedId, String chargeId) {
        Intent intent = new Intent(context, LOChangeChargeActivity.class);
        intent.putExtra(EXTRA_LOAN_OWED_ID, loanOwedId);
        intent.putExtra(EXTRA_CHARGE_ID, chargeId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lo_change_charge);

        String loanId = getIntent().getStringExtra(EXTRA_LOAN_OWED_ID);

        String chargeId = getIntent().getStringExtra(EXTRA_CHARGE_ID);

        // Held in a final local so the anonymous flatMap step can reuse the same DAO for the
        // related-charge query.
        final UserChargeDao userChargeDao = DaoManager2.getInstance().getUserChargeDao();

        // zipWith waits for both the loan lookup and the charge lookup and hands their results to
        // the BiFunction together, so the loan check and the storing of userCharge happen in one
        // place.
        addSubscription(DaoManager2.getInstance().getLoanOwedDao().findLoan(this, loanId)
                .zipWith(userChargeDao.queryChargeById(this, chargeId), new BiFunction<Optional<LoanOwed>, Optional<UserCharge>, Optional<UserCharge>>() {
                    @Override
                    public Optional<UserCharge> apply(Optional<LoanOwed> loanOwedOptional, Optional<UserCharge> userChargeOptional) {
                        // A missing loan toasts and closes the page; the empty Optional returned
                        // here still flows on, passes through loadCharge as Single.just(empty) and
                        // also reaches the else branch of onChargeLoaded.
                        loanOwed = loanOwedOptional.isPresent() ? loanOwedOptional.get() : null;
                        if (loanOwed == null) {
                            showToast("数据异常");
                            finish();
                            return Optional.empty();
                        }
                        // Stores the charge for initViews and passes the same Optional on
                        // unchanged, so the next step can read its chargeId.
                        userCharge = userChargeOptional.get();
                        return userChargeOptional;
                    }
                })
                .flatMap(new Function<Optional<UserCharge>, Single<Optional<UserCharge>>>() {
                    @Override
                    public Single<Optional<UserCharge>> apply(Optional<UserCharge> userChargeOptional) throws Exception {
                        return loadCharge(userChargeOptional);
                    }

                    // Queries by the stored charge's chargeId rather than its own id to fetch
                    // relatedCharge; an empty input skips the query and yields an empty result,
                    // which closes the page downstream.
                    public Single<Optional<UserCharge>> loadCharge(Optional<UserCharge> userChargeOptional) {
                        if (userChargeOptional.isPresent()) {
                            return userChargeDao.queryChargeFirst(getApplication(), userChargeOptional.get().getChargeId());
                        }
                        return Single.just(Optional.empty());
                    }
                })
                .subscribe(new Consumer<Optional<UserCharge>>() {
                    @Override
                    public void accept(Optional<UserCharge> userChargeOptional) throws Exception {
                        onChargeLoaded(userChargeOptional);
                    }

                    // The views are filled only when the related charge is found. Otherwise the
                    // page closes, so initViews never sees a null relatedCharge.
                    public void onChargeLoaded(Optional<UserCharge> userChargeOptional) {
                        if (userChargeOptional.isPresent()) {
                            relatedCharge = userChargeOptional.get();
                            initViews();
                        } else {
                            showToast("读取失败！");
                            finish();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        onError(throwable);
                    }

                    public void onError(Throwable e) {
                        // Load failures are only logged: the page stays open with the bare layout,
                        // since initViews never runs.
                        logger.d("load data failed->", e);
                    }
                }));
    }

    /**
     * Runs only after loanOwed, userCharge and relatedCharge are all set. The money, date, person
     * and memo lines come from userCharge and loanOwed for every charge; the switch on billId only
     * chooses the toolbar title, the three labels, which record supplies the account name, and
     * whether the delete icon shows.
     */
    private void initViews() {
        containerView = findViewById(R.id.container_view);
        Toolbar toolbar = ViewCache.findCachedView(containerView, R.id.toolbar);
        setSupportActionBar(toolbar);
        TextView moneyText = ViewCache.findCachedView(containerView, R.id.money_text);
        TextView money = ViewCache.findCachedView(containerView, R.id.money);
        TextView accountText = ViewCache.findCachedView(containerView, R.id.account_text);
        TextView account = ViewCache.findCachedView(containerView, R.id.account);
        TextView memo = ViewCache.findCachedView(containerView, R.id.memo);
        TextView dateText = ViewCache.findCachedView(containerView, R.id.date_text);
        TextView date = ViewCache.findCachedView(containerView, R.id.date);
        TextView personType = ViewCache.findCachedView(containerView, R.id.person_type);
        TextView person = ViewCache.findCachedView(containerView, R.id.person);
        // TextUtils.isEmpty counts both null and "" as empty, so either hides the whole memo row
        // instead of showing a blank value.
        if (TextUtils.isEmpty(userCharge.getMemo())) {
            ViewCache.findCachedView(containerView, R.id.ll_memo).setVisibility(View.GONE);
        } else {
            ViewCache.findCachedView(containerView, R.id.ll_memo).setVisibility(View.VISIBLE);
            memo.setText(userCharge.getMemo());
        }

        JZImageView delete = ViewCache.findCachedView(containerView, R.id.delete);
        // Only takes effect where the switch leaves the icon visible; ids 3 and 4 hide it and 9
        // and 10 hide it once the loan is ended.
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteChangeCharge();
            }
        });
        String mBillId = userCharge.getBillId();
        // Bill ids not listed here leave the labels, title and delete icon as the layout defines
        // them, while the money, date and person lines after the switch are still filled.
        switch (mBillId) {
            // Ids 3 and 4 never allow deletion. Their label sets mirror each other: id 4 inside
            // the loan's own fund shows the same texts as id 3 outside it, and the reverse, for
            // both lend and debt, so editing one branch usually means editing its twin.
            case "4":
                delete.setVisibility(View.GONE);
                // When the charge sits in the loan's own fund (thisFund), the account name is
                // taken from relatedCharge; otherwise it comes from userCharge itself. The same
                // rule holds for ids 3, 9, 10, 7 and 8.
                if (isSameFundAccount()) {
                    if (isLendType()) {
                        toolbar.setTitle("借出款结清");
                        moneyText.setText("结清金额");
                        accountText.setText("结清账户");
                        account.setText(relatedCharge.getFundAccount().getAccountName());
                        dateText.setText("结清日期");
                    } else {
                        toolbar.setTitle("欠款");
                        moneyText.setText("借入金额");
                        accountText.setText("转入账户");
                        account.setText(relatedCharge.getFundAccount().getAccountName());
                        dateText.setText("借入日期");
                    }
                } else {
                    if (isLendType()) {
                        toolbar.setTitle("借出款");
                        moneyText.setText("借出金额");
                        accountText.setText("转出账户");
                        account.setText(userCharge.getFundAccount().getAccountName());
                        dateText.setText("借出日期");
                    } else {
                        toolbar.setTitle("欠款结清");
                        moneyText.setText("结清金额");
                        accountText.setText("结清账户");
                        account.setText(userCharge.getFundAccount().getAccountName());
                        dateText.setText("结清日期");
                    }
                }
                break;
            case "3":
                delete.setVisibility(View.GONE);
                if (isSameFundAccount()) {
                    if (isLendType()) {
                        toolbar.setTitle("借出款");
                        moneyText.setText("借出金额");
                        accountText.setText("转出账户");
                        account.setText(relatedCharge.getFundAccount().getAccountName());
                        dateText.setText("借出日期");
                    } else {
                        toolbar.setTitle("欠款结清");
                        moneyText.setText("结清金额");
                        accountText.setText("结清账户");
                        account.setText(relatedCharge.getFundAccount().getAccountName());
                        dateText.setText("结清日期");
                    }
                } else {
                    if (isLendType()) {
                        toolbar.setTitle("借出款结清");
                        moneyText.setText("结清金额");
                        accountText.setText("结清账户");
                        account.setText(userCharge.getFundAccount().getAccountName());
                        dateText.setText("结清日期");
                    } else {
                        toolbar.setTitle("欠款");
                        moneyText.setText("借入金额");
                        accountText.setText("转入账户");
                        account.setText(userCharge.getFundAccount().getAccountName());
                        dateText.setText("借入日期");
                    }
                }
                break;
            // Balance changes can be deleted only while the loan's isEnd is 0; any other value
            // hides the icon.
            case "9":
                if (loanOwed.getIsEnd() == 0) {
                    delete.setVisibility(View.VISIBLE);
                } else {
                    delete.setVisibility(View.GONE);
                }
                // Ids 9 and 10 mirror like 3 and 4: id 9 inside the loan's fund gets the title and
                // account label that id 10 gets outside it, and the reverse; only the money and
                // date labels are shared by all four branches.
                if (isSameFundAccount()) {
                    if (isLendType()) {
                        toolbar.setTitle("借出款余额变更增加");
                        accountText.setText("转出账户");
                    } else {
                        toolbar.setTitle("欠款余额变更减少");
                        accountText.setText("转出账户");
                    }
                    account.setText(relatedCharge.getFundAccount().getAccountName());
                } else {
                    if (isLendType()) {
                        toolbar.setTitle("借出款余额变更减少");
                        accountText.setText("转入账户");
                    } else {
                        toolbar.setTitle("欠款余额变更增加");
                        accountText.setText("转入账户");
                    }
                    account.setText(userCharge.getFundAccount().getAccountName());
                }
                moneyText.setText("变更金额");
                dateText.setText("变更日期");
                break;
            case "10":
                if (loanOwed.getIsEnd() == 0) {
                    delete.setVisibility(View.VISIBLE);
                } else {
                    delete.setVisibility(View.GONE);
                }
                if (isSameFundAccount()) {
                    if (isLendType()) {
                        toolbar.setTitle("借出款余额变更减少");
                        accountText.setText("转入账户");
                    } else {
                        toolbar.setTitle("欠款款余额变更增加");
                        accountText.setText("转入账户");
                    }
                    account.setText(relatedCharge.getFundAccount().getAccountName());
                } else {
                    if (isLendType()) {
                        toolbar.setTitle("借出款余额变更增加");
                        accountText.setText("转出账户");
                    } else {
                        toolbar.setTitle("欠款款余额变更减少");
                        accountText.setText("转出账户");
                    }
                    account.setText(userCharge.getFundAccount().getAccountName());
                }
                moneyText.setText("变更金额");
                dateText.setText("变更日期");
                break;
            // Interest, relief and bad-debt entries use fixed labels that depend on neither loan
            // type nor fund, always show userCharge's own account, and keep the delete icon's
            // visibility from the layout.
            case "5":
                toolbar.setTitle("借出款利息");
                moneyText.setText("利息收入");
                accountText.setText("转入账户");
                account.setText(userCharge.getFundAccount().getAccountName());
                dateText.setText("结清日期");
                break;
            case "6":
                toolbar.setTitle("欠款利息");
                moneyText.setText("利息支出");
                accountText.setText("转出账户");
                account.setText(userCharge.getFundAccount().getAccountName());
                dateText.setText("结清日期");
                break;
            case "30":
                toolbar.setTitle("欠款减免");
                moneyText.setText("减免金额");
                accountText.setText("转出账户");
                account.setText(userCharge.getFundAccount().getAccountName());
                dateText.setText("结清日期");
                break;
            case "31":
                toolbar.setTitle("借出款坏账");
                moneyText.setText("坏账损失");
                accountText.setText("转入账户");
                account.setText(userCharge.getFundAccount().getAccountName());
                dateText.setText("结清日期");
                break;
            case "7":
                // The account text set inside the lend or debt branch is overwritten by the
                // isSameFundAccount block below, so for ids 7 and 8 the shown account follows only
                // the fund test.
                if (isLendType()) {
                    toolbar.setTitle("还款");
                    moneyText.setText("还款金额");
                    accountText.setText("转入账户");
                    dateText.setText("还款日期");
                } else {
                    toolbar.setTitle("追加借出");
                    moneyText.setText("追加金额");
                    accountText.setText("转出账户");
                    account.setText(relatedCharge.getFundAccount().getAccountName());
                    dateText.setText("追加日期");
                }
                if (isSameFundAccount()) {
                    account.setText(relatedCharge.getFundAccount().getAccountName());
                } else {
                    account.setText(userCharge.getFundAccount().getAccountName());
                }
                break;
            case "8":
                if (isLendType()) {
                    toolbar.setTitle("收款");
                    moneyText.setText("收款金额");
                    accountText.setText("转入账户");
                    account.setText(relatedCharge.getFundAccount().getAccountName());
                    dateText.setText("收款日期");
                } else {
                    toolbar.setTitle("追加欠款");
                    moneyText.setText("追加金额");
                    accountText.setText("转入账户");
                    account.setText(relatedCharge.getFundAccount().getAccountName());
                    dateText.setText("追加日期");
                }
                if (isSameFundAccount()) {
                    account.setText(relatedCharge.getFundAccount().getAccountName());
                } else {
                    account.setText(userCharge.getFundAccount().getAccountName());
                }
                break;
        }
        // Runs for every bill id, including ones the switch does not list, so a charge always
        // shows its money, date and person.
        money.setText(AppUtils.formatMoneyWithSeparator(userCharge.getMoney()));
        date.setText(dateFormat.format(userCharge.getDate()));
        personType.setText(isLendType() ? "借款人" : "欠款人");
        person.setText(loanOwed.getLenderOrBorrower());
    }

    /**
     * Deletes this change through deletePrincipalChange, passing both the charge and its loan. A
     * positive row count toasts, posts a LoanOwedEvent with code 1 and the loan on the app event
     * bus, then closes the page; a count of zero leaves the page open with no message, and errors
     * are only logged.
     */
    private void deleteChangeCharge() {
        addSubscription(DaoManager2.getInstance().getLoanOwedDao().deletePrincipalChange(this, userCharge, loanOwed)
                .compose(JZApp.<Integer>workerSThreadChange())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        onDeleteResult(integer);
                    }

                    public void onDeleteResult(Integer rows) {
                        if (rows > 0) {
                            showToast("删除成功");
                            JZApp.getEBus().post(new LoanOwedEvent(1, loanOwed));
                            finish();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        onDeleteError(throwable);
                    }

                    public void onDeleteError(Throwable e) {
                        logger.d("deleteChangeCharge failed->", e);
                    }
                }));
    }

    /**
     * Type 0 is the lend side; every other value takes the debt branches and the 欠款人 person label.
     */
    private boolean isLendType() {
        return loanOwed.getType() == 0;
    }

    /**
     * Compares the fund ids of the charge's account and the loan's thisFund. equals is called on
     * the charge's id, so that id must be non-null; a null id on the loan's side only gives false,
     * which selects the userCharge account branches.
     */
    private boolean isSameFundAccount() {
        return (userCharge.getFundAccount().getFundId().equals(loanOwed.getThisFund().getFundId()));
    }
}
