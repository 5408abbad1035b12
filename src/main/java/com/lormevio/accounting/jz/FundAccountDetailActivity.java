/*
 * Shows the detail screen for one fund account: a header card with the account's totals or credit
 * card settings, and an expandable list with one group per month whose charges load only when the
 * group is opened. The account comes by id from the intent, or from saved state, and updateAccount
 * then drives a chain. It rebuilds the header, loads the CreditExtra and its bill data for credit
 * accounts, and then loads income and expense totals and month statistics into the shared
 * FundAccountAdapter. Expanding a month fetches its charges, gives each an ITEM_TYPE value, and
 * starts loaders that push transfer, loan and repayment label maps to the adapter, keyed by charge
 * id. Events from the app bus rerun updateAccount. The fields fundAccount, creditExtra, totalIn,
 * totalOut and expandedMonths carry state between these asynchronous steps.
 */
package com.lormevio.accounting.jz;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.FundAccountAdapter;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.data.ChargeSummary;
import com.lormevio.accounting.data.CreditExtraData;
import com.lormevio.accounting.data.LoanChargePair;
import com.lormevio.accounting.data.MonthStat;
import com.lormevio.accounting.data.RepaymentChargePair;
import com.lormevio.accounting.db.CreditExtra;
import com.lormevio.accounting.db.CreditRepayment;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.dialog.PictureChooserDialog;
import com.lormevio.accounting.event.AccountChangeEvent;
import com.lormevio.accounting.event.BillChangeEvent;
import com.lormevio.accounting.event.BookChangeEvent;
import com.lormevio.accounting.event.FundAccountChangeEvent;
import com.lormevio.accounting.event.LoanOwedChangeEvent;
import com.lormevio.accounting.service.ChargeRepository;
import com.lormevio.accounting.service.ChargeRepository2;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.service.UserChargeService;
import com.lormevio.accounting.ui.CardGradientDrawable;
import com.lormevio.accounting.utils.Analytics;
import com.lormevio.accounting.utils.CalendarUtils;
import com.lormevio.accounting.utils.Logger;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.functions.Func2;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Handles clicks on the edit button and the credit refund button itself, through its onClick
 * method, instead of using separate listener objects.
 */
public class FundAccountDetailActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Intent extra key for the fund account id; createIntent writes it and onCreate reads it back,
     * so both sides must use this constant.
     */
    public static final String EXTRA_FUND_ACCOUNT_ID = "PARAM_FUND_ACCOUNT_ID";

    /**
     * Item type codes that checkItemType assigns with setItemType; each charge gets exactly one of
     * these values every time its month is classified.
     */
    public static final int ITEM_TYPE_PLAIN = 0;
    public static final int ITEM_TYPE_PLAIN_OUT = 1;
    public static final int ITEM_TYPE_LOAN_PLAIN = 2;
    public static final int ITEM_TYPE_LOAN_OTHER = 3;
    public static final int ITEM_TYPE_LOAN_IN = 4;
    public static final int ITEM_TYPE_LOAN_OUT = 5;
    //余额变更
    public static final int ITEM_TYPE_LOAN_CHANGE = 6;
    public static final int ITEM_TYPE_REPAYMENT = 7;
    public static final int ITEM_TYPE_INSTALLMENT = 8;

    /**
     * Colour strings stored as values of the colour map built in readLoanOwedChargeDataFromList
     * and handed to the adapter, keyed by charge id.
     */
    public static final String COLOR_BLUE_LIGHT = "#4ab0e5";
    public static final String COLOR_BLUE = "#5a98de";
    public static final String COLOR_PINK = "#f1658c";
    public static final String COLOR_BLUE_DEEP = "#5a98de";
    public static final String COLOR_GREEN = "#32c68c";

    /**
     * Icon names stored as values of the loan icon map built in readLoanOwedChargeDataFromList;
     * this class keeps them as plain strings and never resolves them to drawables.
     */
    public static final String ICON_LOAN_BORROW = "ic_lo_jiechukuan";
    public static final String ICON_LOAN_OWED = "ic_lo_qiankuan";
    public static final String ICON_LOAN_RECEIVE = "ic_lo_shoukuan";
    public static final String ICON_LOAN_REPAY = "ic_lo_huankuan";
    public static final String ICON_LOAN_INTEREST = "ic_lo_lixi";
    public static final String ICON_LOAN_ADD = "ic_lo_zhuijia";
    public static final String ICON_LOAN_CHANGE = "ic_lo_biangeng";


    /**
     * Root of the content view; every ViewFinder lookup in this class starts here, except the
     * credit totals, which live in creditHeaderView.
     */
    private View rootView;

    /**
     * The account being shown; null until the first load or restore delivers it, and each loader
     * checks it before running. updateAccount replaces it, and so does a matching
     * FundAccountChangeEvent.
     */
    private FundAccount fundAccount;

    /**
     * Header with the card's cumulative income and expense; it is inflated and attached to the
     * list only while the account is a credit account and is set back to null when removed, so
     * non-null means the header is attached.
     */
    private View creditHeaderView;

    /**
     * The single adapter behind the expandable list; initViews creates it once, and the loaders
     * feed it month stats, per-month charges, credit data and label maps.
     */
    private FundAccountAdapter accountAdapter;

    /**
     * Cumulative income from the latest updateTotalMsg; showTotals reads it together with
     * totalOut.
     */
    private double totalIn;

    /**
     * Cumulative expense after the repayment total has been subtracted in updateTotalMsg.
     */
    private double totalOut;

    /**
     * Credit card settings from loadCreditMsg; null for ordinary accounts or when nothing is
     * stored. A getUseBillDate value of 1 switches month loading from calendar months to bill
     * periods.
     */
    private CreditExtra creditExtra;

    /**
     * Parses MonthStat month keys in the bill statistics path; the keys must follow this full
     * year-month-day pattern, or the parse fails for that month.
     */
    private SimpleDateFormat monthFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);

    /**
     * Month keys of the groups that are open, kept by the expand and collapse listeners;
     * updateMonthStatistics uses them to reopen the same months after the stats reload.
     */
    private Set<String> expandedMonths = new HashSet<>();

    /**
     * Builds the launch intent; the account id is the only input this screen needs, because
     * onCreate loads the account from it.
     */
    public static Intent createIntent(Context context, String fundAccountId) {
        Intent data = new Intent(context, FundAccountDetailActivity.class);
        data.putExtra(EXTRA_FUND_ACCOUNT_ID, fundAccountId);
        return data;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initViews must run before any load, because it sets rootView and creates accountAdapter,
        // which updateAccount and every loader use.
        setContentView(R.layout.activity_fund_account_detail);
        initViews();
        //获取用户资金账户
        String fundAccountId = getIntent().getStringExtra(EXTRA_FUND_ACCOUNT_ID);

        // On a fresh start the account is read from the data service by id; after recreation the
        // parcelled copy from onSaveInstanceState is used instead, with no database read.
        if (savedInstanceState == null) {
            addSubscription(DataManager.getInstance().getFundAccountService()
                    .getFundAccountById(getContext(), JZApp.getCurrentUser(), fundAccountId)
                    .a(JZApp.workerThreadChange())
                    .subscribe(new Action1<FundAccount>() {
                        @Override
                        public void call(FundAccount fundAccount) {
                            FundAccountDetailActivity.this.updateAccount(fundAccount);
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            // A failed read leaves nothing to show, so the screen shows a toast
                            // and closes.
                            log.d("getFundAccountById failed->", throwable);
                            showToast("读取数据失败");
                            finish();
                        }
                    }));
        } else {
            // The key must match the one written in onSaveInstanceState; a null result goes to
            // updateAccount, which then closes the screen.
            updateAccount(savedInstanceState.<FundAccount>getParcelable("mAccount"));
        }

        //资金或账单发生变动时重新加载
        addSubscription(JZApp.getEBus().toObservable().subscribe(new Action1<Object>() {
            @Override
            public void call(Object msg) {
                // Messages that arrive before the account has loaded are ignored; the initial load
                // reads current data anyway.
                if (fundAccount != null) {
                    if (msg instanceof FundAccountChangeEvent) {
                        FundAccountChangeEvent fundAccountChangeEvent = (FundAccountChangeEvent) msg;
                        // An event that names an account only matters when its fund id equals this
                        // one; an event without an account counts as a general change and
                        // refreshes the current account.
                        if (fundAccountChangeEvent.fundAccount != null) {
                            if (fundAccount.getFundId().equals(fundAccountChangeEvent.fundAccount.getFundId())) {
                                // A matching event of type 2 closes the screen; any other type
                                // replaces the held account with the event's copy and then
                                // refreshes.
                                if (fundAccountChangeEvent.type == 2) {
                                    finish();
                                } else {
                                    fundAccount = fundAccountChangeEvent.fundAccount;
                                    updateAccount(fundAccount);
                                }
                            }
                        } else {
                            updateAccount(fundAccount);
                        }
                    } else if (msg instanceof BookChangeEvent) {
                        updateAccount(fundAccount);
                    } else if (msg instanceof LoanOwedChangeEvent) {
                        updateAccount(fundAccount);
                    } else if (msg instanceof BillChangeEvent) {
                        updateAccount(fundAccount);
                    } else if (msg instanceof AccountChangeEvent) {
                        AccountChangeEvent accountChangeEvent = (AccountChangeEvent) msg;
                        // Account change events refresh the screen only when their changed flag is
                        // set.
                        if(accountChangeEvent.changed){
                            updateAccount(fundAccount);
                        }
                    }
                }
            }
        }));
    }


    /**
     * Central refresh entry: stores the account, then either closes the screen or rebuilds the
     * header and starts the load chain. For a credit account the chain runs loadCreditMsg, then
     * loadCreditExtraData, then loadAccountData. Other accounts go straight to loadAccountData and
     * never reload creditExtra.
     */
    private void updateAccount(FundAccount account) {

        this.fundAccount = account;

        if (fundAccount == null) {
            new Logger().d("未找到该资金账户的信息");
            finish();
        } else if (fundAccount.getOperationType() == 2) {
            finish();
        } else {
            accountAdapter.setFundAccount(fundAccount);
            // This must run before showTotals can fire, because for credit accounts it inflates
            // creditHeaderView, which showTotals writes into.
            updateAccountView();//刷新账户名称等信息
            if (isCreditAccount()) {//若是信用卡，则刷新账单日等信息。
                loadCreditMsg();
            } else {//获取总量
                loadAccountData();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the account as a Parcelable under "mAccount" so onCreate can rebuild without
        // another read; a null account is saved as null and closes the restored screen.
        outState.putParcelable("mAccount", fundAccount);
        super.onSaveInstanceState(outState);
    }




    //刷新总收入支出和月统计
    private void loadAccountData() {
        if (fundAccount != null) {
            updateTotalMsg();//刷新总收入和总支出
            updateMonthStatistics();//更新月统计数据
        }
    }

    //获取CreditExtra并刷新相关信息
    private void loadCreditMsg() {
        if (fundAccount != null) {
            addSubscription(DataManager.getInstance().getCreditExtraService()
                    .loadCreditMsg(this, fundAccount.getFundId())
                    .a(JZApp.workerThreadChange())
                    .subscribe(new Subscriber<CreditExtra>() {

                        @Override
                        public void onNext(CreditExtra creditExtra) {
                            // Stored before loadCreditExtraData runs, because that method and the
                            // month loaders it leads to read this field to choose bill-based
                            // loading.
                            FundAccountDetailActivity.this.creditExtra = creditExtra;
                            loadCreditExtraData();
                            TextView quotaTxt = (TextView) ViewFinder.find(rootView, R.id.fund_item_1_val);
                            TextView billDateTxt = (TextView) ViewFinder.find(rootView, R.id.fund_item_2_val);
                            TextView refundDateTxt = (TextView) ViewFinder.find(rootView, R.id.fund_item_3_val);
                            // With settings, a bill date of 5 shows as the monthly text with day
                            // 5; without settings the cells show a zero quota and a not-set text.
                            if (FundAccountDetailActivity.this.creditExtra != null) {
                                quotaTxt.setText(CalendarUtils.formatMoney(FundAccountDetailActivity.this.creditExtra.getQuota(), false, false));
                                billDateTxt.setText(String.format(Locale.getDefault(), "每月%d日", FundAccountDetailActivity.this.creditExtra.getBillDate()));
                                refundDateTxt.setText(String.format(Locale.getDefault(), "每月%d日", FundAccountDetailActivity.this.creditExtra.getPaymentDueDate()));
                            } else {
                                quotaTxt.setText("0.00");
                                billDateTxt.setText("未设置");
                                refundDateTxt.setText("未设置");
                            }
                        }

                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            log.d("loadCreditMsg failed!", e);
                        }
                    })
            );
        }
    }


    /**
     * Fetches bill-period data for a credit account that has settings and gives it to the adapter
     * only when bill dates are in use. Every branch, error aside, ends in loadAccountData, so
     * totals and month statistics follow.
     */
    private void loadCreditExtraData() {
        if (isCreditAccount() && creditExtra != null) {//是信用卡
            addSubscription(FundFragment.getCreditExtraData(getContext(), creditExtra, false)
                    .a(JZApp.workerThreadChange())
                    .subscribe(new Subscriber<CreditExtraData>() {

                        @Override
                        public void onNext(CreditExtraData extra) {
                            // A null result, or any getUseBillDate value other than 1, clears
                            // credit data the adapter held earlier, so turning bill dates off in
                            // the editor removes old bill info on the next refresh.
                            if (extra != null && extra.getCreditExtra().getUseBillDate() == 1) {
                                accountAdapter.setCreditData(extra);
                            } else {
                                accountAdapter.clearCreditData();
                            }
                            loadAccountData();
                        }

                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable throwable) {
                            log.d("get credit extra msg failed!", throwable);
                        }
                    }));
        } else {//清除账单信息后刷新总量
            // Ordinary accounts land here as well, so bill data left over from an earlier credit
            // state is cleared too.
            accountAdapter.clearCreditData();
            loadAccountData();
        }
    }

    //读取流水（普通和信用卡）
    private void updateMonthCharges(final String month) {
        if (fundAccount != null) {
            ChargeRepository2 repository = DataManager.getInstance().getChargeRepository2();

            Observable<List<ChargeSummary>> contentObs;
            Observable<List<ChargeItemData>> resultObs;

            // The same condition picks bill statistics in updateMonthStatistics, so the groups and
            // the charges inside them use the same period boundaries.
            if (isCreditAccount() && creditExtra != null && creditExtra.getUseBillDate() == 1) {//已使用账单日的信用卡按账单加载流水
                contentObs = repository.getBillChargeSummaries(getContext(), creditExtra, month, null);
                resultObs = repository.getBillCharges(getContext(), creditExtra, month, null);
            } else {
                resultObs = repository.getMonthCharges(this, fundAccount, month, null);
                contentObs = repository.getMonthChargeSummaries(this, fundAccount, month, null);
            }

            // Turns the summary list into a map keyed by each summary's key; a later summary with
            // a duplicate key replaces the earlier one, and a null list gives a null map.
            addSubscription(contentObs.map(new Func1<List<ChargeSummary>, Map<String, ChargeSummary>>() {
                @Override
                public Map<String, ChargeSummary> call(List<ChargeSummary> chargeSummaries) {
                    Map<String, ChargeSummary> summaryMap = null;
                    if (chargeSummaries != null) {
                        summaryMap = new HashMap<>(chargeSummaries.size());
                        for (ChargeSummary summary : chargeSummaries) {
                            summaryMap.put(summary.getKey(), summary);
                        }
                    }
                    return summaryMap;
                }
            }).b(resultObs, new Func2<Map<String, ChargeSummary>, List<ChargeItemData>, MonthCharges>() {
                @Override
                public MonthCharges call(Map<String, ChargeSummary> summaryMap, List<ChargeItemData> chargeItemData) {
                    return new MonthCharges(summaryMap, chargeItemData);
                }
            }).a(JZApp.workerThreadChange()).subscribe(new Observer<MonthCharges>() {
                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable e) {
                    // After a failure the group stays without charges, and the next expansion
                    // retries, because onGroupExpand reloads whenever the month has no items.
                    log.d("updateMonthCharges failed！ month=" + month, e);
                }

                @Override
                public void onNext(MonthCharges monthCharges) {
                    checkItemType(monthCharges, month);
                }
            }));
        }
    }

    /**
     * Classifies one month's charges in two stages. First it looks up the LoanOwed for each loan
     * record (record type 2) and collects them by loan id. Only when that lookup stream completes
     * does it give every charge an ITEM_TYPE, because the loan's type decides between the in and
     * out variants. It then passes the loan map to the adapter, starts the three label loaders and
     * stores the classified month.
     */
    private void checkItemType(final MonthCharges monthCharges, final String month) {

        // loanOwedMap is keyed by loan id and owedByCharge by charge id, so several charges of one
        // loan share a single LoanOwed.
        final Map<String, LoanOwed> loanOwedMap = new HashMap<>();
        final List<ChargeItemData> items = new ArrayList<>();
        final Map<String, LoanOwed> owedByCharge = new HashMap<>();

        addSubscription(Observable.from(monthCharges.charges)
                .filter(new Func1<ChargeItemData, Boolean>() {
                    @Override
                    public Boolean call(ChargeItemData item) {
                        return item.getRecordType() == 2;//过滤出借贷记账流水
                    }
                }).n(new Func1<ChargeItemData, Observable<LoanOwed>>() {
                    @Override
                    public Observable<LoanOwed> call(ChargeItemData item) {
                        return DataManager.getInstance().getLoanOwedService().getLoanOwedById(FundAccountDetailActivity.this, item.getLoanId());
                    }
                }).a(JZApp.workerThreadChange()).subscribe(new Subscriber<LoanOwed>() {
                    @Override
                    public void onNext(LoanOwed loanOwed) {
                        loanOwedMap.put(loanOwed.getLoanId(), loanOwed);
                    }

                    // This also runs when the month has no loan records, since the filtered stream
                    // then completes at once; every month gets classified either way.
                    @Override
                    public void onCompleted() {
                        for (ChargeItemData itemData : monthCharges.charges) {
                            String type = itemData.getBillId();
                            // The order of checks sets precedence: record type 3 beats any bill
                            // id, bill ids "13" and "14" beat the loan check, and bill ids "3" and
                            // "4" outside loan records become ITEM_TYPE_PLAIN_OUT.
                            if (itemData.getRecordType() == 3) {
                                itemData.setItemType(ITEM_TYPE_REPAYMENT);
                            } else if ("13".equals(type) || "14".equals(type)) {
                                itemData.setItemType(ITEM_TYPE_INSTALLMENT);
                            } else if (itemData.getRecordType() == 2) {//借贷记账
                                LoanOwed loanOwed = loanOwedMap.get(itemData.getLoanId());
                                // May store null when a loan lookup returned nothing. Bill ids "7"
                                // and "8" then fall through to ITEM_TYPE_LOAN_OTHER.
                                owedByCharge.put(itemData.getChargeId(),loanOwed);
                                if ("3".equals(type) ||"4".equals(type)) {
                                    itemData.setItemType(ITEM_TYPE_LOAN_PLAIN);
                                } else if ("7".equals(type) && loanOwed != null) {
                                    if (loanOwed.getType() == 0) {
                                        itemData.setItemType(ITEM_TYPE_LOAN_IN);
                                    } else {
                                        itemData.setItemType(ITEM_TYPE_LOAN_OUT);
                                    }
                                } else if ("8".equals(type) && loanOwed != null) {
                                    if (loanOwed.getType() == 0) {
                                        itemData.setItemType(ITEM_TYPE_LOAN_OUT);
                                    } else {
                                        itemData.setItemType(ITEM_TYPE_LOAN_IN);
                                    }
                                } else if ("9".equals(type) || "10".equals(type)) {//余额变更
                                    itemData.setItemType(ITEM_TYPE_LOAN_CHANGE);
                                } else {
                                    itemData.setItemType(ITEM_TYPE_LOAN_OTHER);
                                }

                            } else if ("3".equals(type) ||"4".equals(type)) {
                                itemData.setItemType(ITEM_TYPE_PLAIN_OUT);
                            } else {
                                itemData.setItemType(ITEM_TYPE_PLAIN);
                            }
                            items.add(itemData);
                        }

                        // Set before setMonthCharges, so the adapter already holds the
                        // charge-to-loan map when the month's items arrive.
                        accountAdapter.setLoanOwedMap(owedByCharge);

                        // Each loader below reads the classified list and pushes its own label map
                        // to the adapter when it completes, which can be after setMonthCharges has
                        // stored the items.
                        readFundTransformDataFromList(items);
                        readLoanOwedChargeDataFromList(items);
                        readCreditChargeDataFromList(items);
                        accountAdapter.setMonthCharges(month, items, monthCharges.chargeMap);
                    }

                    @Override
                    public void onError(Throwable e) {
                        log.d("checkItemType failed->", e);
                    }
                }));
    }

    /**
     * Three (chargeId, value) pairs for one loan charge, holding its display title, icon name and
     * colour, all keyed by the same charge id.
     */
    public static class ChargeLabels {
        public Pair<String, String> title;
        public Pair<String, String> icon;
        public Pair<String, String> color;

        public ChargeLabels(Pair<String, String> title, Pair<String, String> icon, Pair<String, String> color) {
            this.title = title;
            this.icon = icon;
            this.color = color;
        }
    }

    /**
     * Builds title, icon and colour maps for the loan records (record type 2) in the list.
     * getLoanCharge returns the UserCharge and LoanOwed for each charge id, and the bill type and
     * loan type choose the text, icon and colour. The three maps go to the adapter together on
     * completion.
     */
    private void readLoanOwedChargeDataFromList(List<ChargeItemData> items) {

        // A null or empty list skips the lookups, so the adapter keeps whatever loan labels it
        // held before.
        if (items == null || items.size() == 0) {
            return;
        }

        Observable.from(items)
                .filter(new Func1<ChargeItemData, Boolean>() {
                    @Override
                    public Boolean call(ChargeItemData item) {
                        return item.getRecordType() == 2;//过滤出借贷记账流水
                    }
                }).map(new Func1<ChargeItemData, String>() {
            @Override
            public String call(ChargeItemData itemData) {
                return itemData.getChargeId();
            }
        }).n(new Func1<String, Observable<LoanChargePair>>() {//按照chargeId读取借贷参数
            @Override
            public Observable<LoanChargePair> call(String chargeId) {
                return DataManager.getInstance().getUserChargeService()
                        .getLoanCharge(FundAccountDetailActivity.this.getApplicationContext(), chargeId);
            }
        }).map(new Func1<LoanChargePair, ChargeLabels>() {
            @Override
            public ChargeLabels call(LoanChargePair pair) {
                UserCharge charge = pair.charge;//用户记账-流水的参数
                LoanOwed loan = pair.loanOwed;//借贷-参数

                String chargeId = charge.getChargeId();
                String title = "";
                String icon = "";
                String color = "";
                // Each bill type id gives a title prefix, icon and colour, and the loan type 0
                // branch uses the opposite wording from the other branch; a bill type outside "3"
                // to "10" leaves all three as empty strings.
                switch (charge.getBillType().getId()) {//区分不同种类的参数
                    case "3":
                        if (loan.getType() == 0) {
                            title = "借出款结清--被";
                            icon = ICON_LOAN_BORROW;
                            color = COLOR_BLUE_LIGHT;
                        } else {
                            title = "欠款--欠";
                            icon = ICON_LOAN_OWED;
                            color = COLOR_BLUE;
                        }
                        break;
                    case "4":
                        if (loan.getType() == 0) {
                            title = "借出款--被";
                            icon = ICON_LOAN_BORROW;
                            color = COLOR_BLUE_LIGHT;
                        } else {
                            title = "欠款结清--欠";
                            icon = ICON_LOAN_OWED;
                            color = COLOR_BLUE;
                        }
                        break;
                    // Interest bill types "5" and "6" use the interest icon and green whatever the
                    // loan type is.
                    case "5":
                        title = "利息收入--被";
                        icon = ICON_LOAN_INTEREST;
                        color = COLOR_GREEN;
                        break;
                    case "6":
                        title = "利息支出--欠";
                        icon = ICON_LOAN_INTEREST;
                        color = COLOR_GREEN;
                        break;
                    case "7":
                        if (loan.getType() == 0) {
                            title = "收款--被";
                            icon = ICON_LOAN_RECEIVE;
                            color = COLOR_PINK;
                        } else {
                            title = "追加欠款--欠";
                            icon = ICON_LOAN_ADD;
                            color = COLOR_BLUE;
                        }
                        break;
                    case "8":
                        if (loan.getType() == 0) {
                            title = "追加借出--被";
                            icon = ICON_LOAN_ADD;
                            color = COLOR_BLUE_LIGHT;
                        } else {
                            title = "还款--欠";
                            icon = ICON_LOAN_REPAY;
                            color = COLOR_BLUE;
                        }
                        break;
                    // Bill types "9" and "10" produce identical labels; within each, only the loan
                    // type changes the result.
                    case "9":
                        if (loan.getType() == 0) {
                            title = "借出款余额变更--被";
                            icon = ICON_LOAN_CHANGE;
                            color = COLOR_BLUE_LIGHT;
                        } else {
                            title = "欠款余额变更--欠";
                            icon = ICON_LOAN_CHANGE;
                            color = COLOR_BLUE;
                        }
                        break;
                    case "10":
                        if (loan.getType() == 0) {
                            title = "借出款余额变更--被";
                            icon = ICON_LOAN_CHANGE;
                            color = COLOR_BLUE_LIGHT;
                        } else {
                            title = "欠款余额变更--欠";
                            icon = ICON_LOAN_CHANGE;
                            color = COLOR_BLUE;
                        }
                        break;
                }
                // The other party's name is appended to every title, with one suffix for loan type
                // 0 and another for the rest, so even an unknown bill type ends up with a title
                // made of the name and suffix.
                if (loan.getType() == 0) {
                    title += loan.getLenderOrBorrower() + "借";
                } else {
                    title += loan.getLenderOrBorrower() + "钱款";
                }
                return new ChargeLabels(Pair.create(chargeId, title),
                        Pair.create(chargeId, icon),
                        Pair.create(chargeId, color));
            }
        }).a(JZApp.workerThreadChange()).subscribe(new Subscriber<ChargeLabels>() {
            // labelList is filled in the order title, icon, colour, and setLoanLabels gets the
            // three maps in that order.
            List<Map<String, String>> labelList = new ArrayList<>(3);
            Map<String, String> titleMap = new HashMap<>();
            Map<String, String> iconMap = new HashMap<>();
            Map<String, String> colorMap = new HashMap<>();

            @Override
            public void onNext(ChargeLabels labels) {
                titleMap.put(labels.title.first, labels.title.second);
                iconMap.put(labels.icon.first, labels.icon.second);
                colorMap.put(labels.color.first, labels.color.second);
            }

            @Override
            public void onCompleted() {
                labelList.add(titleMap);
                labelList.add(iconMap);
                labelList.add(colorMap);
                accountAdapter.setLoanLabels(labelList);//如上形成三个map装入到mapList中。
            }

            @Override
            public void onError(Throwable e) {
                log.d("readLoanOwedChargeDataFromList failed->", e);
            }
        });
    }

    /**
     * Builds label text for repayment records (record type 3), keyed by charge id. Each charge is
     * fetched together with its CreditRepayment; the label names the bill month and, for
     * installment charges, which installment it is out of the total.
     */
    private void readCreditChargeDataFromList(List<ChargeItemData> items) {
        if (items == null || items.size() == 0) {
            return;
        }

        Observable.from(items).filter(new Func1<ChargeItemData, Boolean>() {
            @Override
            public Boolean call(ChargeItemData item) {
                return item.getRecordType() == 3;
            }
        }).map(new Func1<ChargeItemData, String>() {
            @Override
            public String call(ChargeItemData item) {
                return item.getChargeId();//以流水编号取map
            }
        }).n(new Func1<String, Observable<RepaymentChargePair>>() {
            @Override
            public Observable<RepaymentChargePair> call(String chargeId) {
                return DataManager.getInstance().getUserChargeService()
                        .getRepaymentCharge(FundAccountDetailActivity.this.getApplicationContext(), chargeId);
            }
        }).map(new Func1<RepaymentChargePair, Pair<String, String>>() {
            @Override
            public Pair<String, String> call(RepaymentChargePair pair) {

                UserCharge charge = pair.charge;
                CreditRepayment repayment = pair.repayment;

                // Date months count from 0, so adding 1 gives the calendar month; a repayment
                // month in May gives 5.
                int month = repayment.getRepaymentMonth().getMonth() + 1;
                int instalmentCount = repayment.getInstalmentCount();

                String billTypeId = charge.getBillType().getId();
                String label = "";

                if (billTypeId.equals("11")) {//账单分期本金
                    //当前期数
                    int curInstallment = monthsBetween(repayment.getApplyDate(), charge.getDate()) + 1;
                    label = month + "月账单分期本金    " + curInstallment + "/" + instalmentCount + "期";
                } else if (billTypeId.equals("12")) {//账单分期手续费
                    int curInstallment = monthsBetween(repayment.getApplyDate(), charge.getDate()) + 1;
                    label = month + "月账单分期手续费    " + curInstallment + "/" + instalmentCount + "期";
                } else if (billTypeId.equals("3") || billTypeId.equals("4")) {//账单还款
                    // The name from the pair is put in front of the month only when this screen is
                    // not a credit account; on a card's own screen the label is just the month
                    // text. Any bill type not handled above gets an empty label.
                    if (!isCreditAccount()) {
                        label = pair.name + "-" + month + "月账单还款";
                    } else {
                        label = month + "月账单还款";
                    }
                }
                return Pair.create(charge.getChargeId(), label);
            }
        }).subscribe(new Subscriber<Pair<String, String>>() {

            Map<String, String> labelMap = new HashMap<>();

            @Override
            public void onNext(Pair<String, String> labelResult) {
                labelMap.put(labelResult.first, labelResult.second);
            }

            @Override
            public void onCompleted() {
                // The whole map replaces the adapter's repayment labels in one call, after every
                // repayment charge has been processed.
                accountAdapter.setRepaymentLabels(labelMap);
            }

            @Override
            public void onError(Throwable e) {
                log.d("readCreditChargeDataFromList failed->", e);
                showToast("读取失败!");
            }
        });
    }

    /**
     * Returns the number of calendar months from date1 to date2, ignoring days. Same year: March
     * to June gives 5 - 2 = 3. Across years: November to February of the next year gives 12 - (10
     * + 1) + 1 + 1 + 0 = 3, and each further year between them adds 12.
     */
    private int monthsBetween(Date date1, Date date2) {

        Calendar c1 = Calendar.getInstance();
        Calendar c2 = Calendar.getInstance();
        c1.setTime(date1);
        c2.setTime(date2);

        int year = c2.get(Calendar.YEAR) - c1.get(Calendar.YEAR);
        if (year == 0) {
            return c2.get(Calendar.MONTH) - c1.get(Calendar.MONTH);
        }

        return 12 - (c1.get(Calendar.MONTH) + 1) + c2.get(Calendar.MONTH) + 1 + (year - 1) * 12;
    }

    /**
     * Builds a label for each transfer charge (charge type 1), keyed by the charge id on this
     * account's side. For each item it reads the outgoing and incoming UserCharge of the transfer,
     * and when both exist it emits a label naming one account transferring into the other.
     */
    private void readFundTransformDataFromList(List<ChargeItemData> items) {
        if (items == null || items.size() == 0) {
            return;
        }

        Context context = this.getApplicationContext();
        UserChargeService chargeService = DataManager.getInstance().getUserChargeService();
        JZApp.getCurrentUser();
        addSubscription(Observable.from(items)
                .filter(new Func1<ChargeItemData, Boolean>() {
                    @Override
                    public Boolean call(ChargeItemData item) {
                        return item.getChargeType() == 1;//过滤转账类型的流水
                    }
                })
                .n(new Func1<ChargeItemData, Observable<Pair<String, String>>>() {


                    @Override
                    public Observable<Pair<String, String>> call(final ChargeItemData item) {//按照chargeID读取流水信息


                        return Observable.create(new Observable.OnSubscribe<Pair<String, String>>() {
                            @Override
                            public void call(Subscriber<? super Pair<String, String>> subscriber) {

                                // The lookup callbacks fill these holders, and the check below
                                // reads them right after both subscribe calls return, so only
                                // values delivered during subscribe are seen.
                                final AtomicReference<UserCharge> fromCharge = new AtomicReference<>();
                                final AtomicReference<UserCharge> toCharge = new AtomicReference<>();
                                // Both inner subscriptions are added to the outer subscriber, so
                                // they are released when it unsubscribes.
                                subscriber.add(chargeService.getTransferFromCharge(context, item.getChargeId())
                                        .subscribe(new Action1<UserCharge>() {
                                            @Override
                                            public void call(UserCharge userCharge) {
                                                fromCharge.set(userCharge);
                                            }
                                        }));
                                subscriber.add(chargeService.getTransferToCharge(context, item.getChargeId())
                                        .subscribe(new Action1<UserCharge>() {
                                            @Override
                                            public void call(UserCharge userCharge) {
                                                toCharge.set(userCharge);
                                            }
                                        })
                                );

                                if (fromCharge.get() != null && toCharge.get() != null) {
                                    UserCharge from = fromCharge.get();
                                    UserCharge to = toCharge.get();
                                    // The label is keyed by this account's side: if the from
                                    // charge is on this fund its id is used, otherwise the to
                                    // charge's id.
                                    String origin = from.getFundAccount().getFundId().equals(fundAccount.getFundId()) ? from.getChargeId() : to.getChargeId();
                                    // Bill type "3" on the from charge swaps the order of the
                                    // names, putting the to account first; otherwise the from
                                    // account comes first.
                                    String result = "3".equals(from.getBillType().getId()) ? (to.getFundAccount().getAccountName() + "转入" + from.getFundAccount().getAccountName())
                                            : (from.getFundAccount().getAccountName() + "转入" + to.getFundAccount().getAccountName());
                                    subscriber.onNext(new Pair<>(origin, result));
                                } else {
                                    // A transfer missing either side emits null, which the
                                    // subscriber skips, so that item gets no label.
                                    subscriber.onNext(null);
                                }

                                subscriber.onCompleted();
                            }
                        });
                    }
                }).a(JZApp.workerThreadChange()).subscribe(new Subscriber<Pair<String, String>>() {
                    Map<String, String> transformMap = new HashMap<>();

                    @Override
                    public void onNext(Pair<String, String> result) {
                        if (result != null) {
                            transformMap.put(result.first, result.second);
                        }
                    }

                    @Override
                    public void onCompleted() {
                        // Replaces the adapter's transfer labels with the collected map once all
                        // transfers are processed; an error shows a toast instead and leaves the
                        // old labels.
                        accountAdapter.setTransferLabels(transformMap);
                    }

                    @Override
                    public void onError(Throwable e) {
                        log.d("readFundTransformDataFromList failed->", e);
                        showToast("读取失败!");
                    }
                })
        );
    }

    //读取总收入和总支出
    private void updateTotalMsg() {
        if (fundAccount != null) {
            ChargeRepository2 repository = DataManager.getInstance().getChargeRepository2();
            ChargeRepository repository2 = DataManager.getInstance().getChargeRepository();
            User user = JZApp.getCurrentUser();
            a:
            addSubscription(repository.getFundTotals(this, fundAccount.getFundId(), null)
                    .b(repository2.getRepaymentTotal(this, user, fundAccount.getFundId()),
                            new Func2<double[], Double, double[]>() {
                                @Override
                                public double[] call(double[] accountTotal, Double againstMoney) {
                                    accountTotal[1] = accountTotal[1] - againstMoney;
                                    return accountTotal;
                                }
                            }).a(JZApp.workerThreadChange())
                    .subscribe(new Subscriber<double[]>() {
                        @Override
                        public void onNext(double[] accountTotal) {
                            FundAccountDetailActivity.this.totalIn = accountTotal[0];
                            FundAccountDetailActivity.this.totalOut = accountTotal[1];
                            showTotals();//更新总收入和总支出
                        }

                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            showToast("读取数据失败！");
                            log.d("updateTotalMsg failed!", e);
                        }
                    }));
        }
    }


    /**
     * Loads the month groups of the list. Credit accounts using bill dates get bill-period
     * statistics, each given the repayment of the same month and income and expense from
     * getBillTotals for that period; other accounts get plain calendar month statistics. The
     * result replaces the adapter's stats and restores open groups.
     */
    private void updateMonthStatistics() {
        if (fundAccount != null) {
            ChargeRepository2 repository2 = DataManager.getInstance().getChargeRepository2();
            ChargeRepository repository = DataManager.getInstance().getChargeRepository();
            User user = JZApp.getCurrentUser();
            Observable<List<MonthStat>> resultObs;
            //如果是已经使用账单日的信用卡，则读取账单数据。
            if (isCreditAccount() && creditExtra != null && creditExtra.getUseBillDate() == 1) {
                resultObs = repository2
                        .getBillStatistics(this, creditExtra, null)
                        .b(repository.getCreditRepayments(this, user, fundAccount.getFundId()),
                                new Func2<List<MonthStat>, List<CreditRepayment>, List<MonthStat>>() {
                                    @Override
                                    public List<MonthStat> call(List<MonthStat> monthStats, List<CreditRepayment> creditRepayments) {

                                        // Each repayment is attached to the first MonthStat in the
                                        // same calendar month, and the inner loop then stops; a
                                        // repayment with no matching month is dropped, and a month
                                        // key that fails to parse is skipped.
                                        if (creditRepayments.size() > 0) {
                                            for (CreditRepayment repayment : creditRepayments) {
                                                Date rpDate = repayment.getRepaymentMonth();
                                                for (MonthStat monthStat : monthStats) {
                                                    try {
                                                        Date monthStatDate = monthFormat.parse(monthStat.getMonth());
                                                        if (isSameMonth(rpDate, monthStatDate)) {
                                                            monthStat.setRepayment(repayment);
                                                            break;
                                                        }
                                                    } catch (ParseException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }
                                        }
                                        return monthStats;
                                    }
                                }).n(new Func1<List<MonthStat>, Observable<MonthStat>>() {
                            @Override
                            public Observable<MonthStat> call(List<MonthStat> monthStats) {
                                return Observable.from(monthStats);
                            }
                        })
                        .n(new Func1<MonthStat, Observable<MonthStat>>() {
                            @Override
                            public Observable<MonthStat> call(MonthStat stat) {
                                try {
                                    Date month = monthFormat.parse(stat.getMonth());//月份日期
                                    return Observable.just(stat).b(
                                            repository2.getBillTotals(getContext(), user, month, creditExtra.getCreditId(), creditExtra.getBillDate()),
                                            new Func2<MonthStat, double[], MonthStat>() {
                                                @Override
                                                public MonthStat call(MonthStat stat, double[] total) {
                                                    // total[0] is income and total[1] is expense, the
                                                    // same layout as in updateTotalMsg.
                                                    stat.setIncome(total[0]);
                                                    stat.setExpense(total[1]);
                                                    return stat;
                                                }
                                            });
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                                return null;
                            }
                        }).toList();
            } else {//普通情况的读取
                resultObs = repository2.getMonthStatistics(this, fundAccount, null);
            }

            addSubscription(resultObs.a(JZApp.workerThreadChange()).subscribe(new Subscriber<List<MonthStat>>() {

                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable e) {
                    log.d("updateMonthStatistics failed!", e);
                }

                @Override
                public void onNext(List<MonthStat> monthStatList) {

                    // Old stats are cleared before the new list is set, so months that are gone do
                    // not linger as groups.
                    accountAdapter.clearMonthStats();
                    accountAdapter.setMonthStats(monthStatList);
                    int groupCount = accountAdapter.getGroupCount();
                    if (groupCount > 0) {
                        ExpandableListView listView = (ExpandableListView) ViewFinder.find(rootView, R.id.account_list);
                        // Open groups are restored by month key rather than by position, so a new
                        // month added to the list does not change which months are open; group i
                        // is taken to match element i of monthStatList.
                        if (expandedMonths.size() > 0) {
                            for (int i = 0; i < monthStatList.size(); i++) {
                                if (expandedMonths.contains(monthStatList.get(i).getMonth())) {
                                    listView.expandGroup(i);
                                } else {
                                    listView.collapseGroup(i);
                                }
                            }
                        } else {
                            // With nothing remembered, the first group opens, and for a credit
                            // account with settings the second one too; expandGroup fires
                            // onGroupExpand, which loads those months' charges.
                            listView.expandGroup(0);

                            if (creditExtra != null && groupCount > 1) {
                                listView.expandGroup(1);
                            }
                        }
                    }
                }
            }));
        }

    }

    /**
     * True when both dates fall in the same month of the same year: each is moved to midnight on
     * the 1st and the two instants are compared.
     */
    private boolean isSameMonth(Date d1, Date d2) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(d1);

        Calendar calendar2 = Calendar.getInstance();
        calendar2.setTime(d2);

        CalendarUtils.clearTime(calendar);
        CalendarUtils.clearTime(calendar2);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar2.set(Calendar.DAY_OF_MONTH, 1);

        return calendar.getTime().equals(calendar2.getTime());
    }

    /**
     * Writes totalIn and totalOut to the header and switches between the list and the empty view.
     */
    private void showTotals() {

        if (totalIn == 0 && totalOut == 0) {  //如果收入、支出是0，那么显示空数据展示
            ViewFinder.find(rootView, R.id.empty_list).setVisibility(View.VISIBLE);
            ViewFinder.find(rootView, R.id.account_list).setVisibility(View.GONE);

            // The empty view takes its background from the lookup with the key
            // skin_color_bg_white, while the list case uses a transparent colour.
            int color = com.d.a.d_2.a().e().b("skin_color_bg_white");
            ViewFinder.find(rootView, R.id.account_list_bg).setBackgroundColor(color);
        } else {

            ViewFinder.find(rootView, R.id.empty_list).setVisibility(View.GONE);
            ViewFinder.find(rootView, R.id.account_list).setVisibility(View.VISIBLE);
            int color = ContextCompat.getColor(this, R.color.transparent);

            ViewFinder.find(rootView, R.id.account_list_bg).setBackgroundColor(color);
        }

        if (isCreditAccount()) {//信用卡账户
            // Credit cards show the net amount: 500 in and 900 out gives -400, labelled as debt
            // because it is negative; zero or more is labelled as balance.
            double total = totalIn - totalOut;
            TextView descTxt = (TextView) ViewFinder.find(rootView, R.id.credit_total_desc);
            TextView valTxt = (TextView) ViewFinder.find(rootView, R.id.credit_total_money);
            if (total >= 0) {
                descTxt.setText("当前余额");
            } else {
                descTxt.setText("当前欠款");
            }

            valTxt.setText(CalendarUtils.formatMoney(total, false, false));

            // These views live in creditHeaderView, which updateAccountView inflated for credit
            // accounts before any totals were loaded.
            TextView inMoneyTxt = (TextView) ViewFinder.find(creditHeaderView, R.id.credit_total_in);
            TextView outMoneyTxt = (TextView) ViewFinder.find(creditHeaderView, R.id.credit_total_out);

            inMoneyTxt.setText("累计收入:" + CalendarUtils.formatMoney(totalIn, false, false));
            outMoneyTxt.setText("累计支出:" + CalendarUtils.formatMoney(totalOut, false, false));

        } else {//普通账户
            // Ordinary accounts show both totals with two decimals in the default locale, so
            // 1234.5 shows as 1234.50.
            String totalInText = "%.2f";
            String totalOutText = "%.2f";
            TextView inMoneyTxt = (TextView) ViewFinder.find(rootView, R.id.fund_item_1_val);
            TextView outMoneyTxt = (TextView) ViewFinder.find(rootView, R.id.fund_item_2_val);
            inMoneyTxt.setText(String.format(Locale.getDefault(), totalInText, totalIn));
            outMoneyTxt.setText(String.format(Locale.getDefault(), totalOutText, totalOut));
        }
    }

    /**
     * Rebuilds the header for the current account type: the title, the card background, which
     * credit-only views are visible, the labels of the three info cells, and whether the credit
     * totals header is attached to the list.
     */
    private void updateAccountView() {

        if (fundAccount != null) {
            setTitle(fundAccount.getAccountName());
            // When com.d.a.d_2.a().b() returns false the card shows a gradient from the account's
            // own start and end colours; otherwise it shows a flat colour from the skin key with
            // rounded corners.
            if (!com.d.a.d_2.a().b()) {//不是皮肤
                // Color.parseColor throws IllegalArgumentException on a malformed string, so the
                // account's colours must be valid colour strings such as "#5a98de".
                int startColor = Color.parseColor(fundAccount.getStartColor());
                int endColor = Color.parseColor(fundAccount.getEndColor());
                CardGradientDrawable drawable = new CardGradientDrawable(this, startColor, endColor, true);
                View accountBg = ViewFinder.find(rootView, R.id.account_bg);
                accountBg.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                accountBg.setBackgroundDrawable(drawable);//设置整体渐变背景
            } else {
                int bgColor = com.d.a.d_2.a().e().b("skin_color_bg_fund_account_detail");
                // A result of -1 from the skin lookup falls back to the card_1 colour resource.
                if (bgColor == -1) {
                    bgColor = ContextCompat.getColor(this, R.color.card_1);
                }
                GradientDrawable drawable = new GradientDrawable();
                drawable.setColor(bgColor);
                drawable.setCornerRadius(30.0F);
                ViewFinder.find(rootView, R.id.account_bg).setBackgroundDrawable(drawable);
            }

            //如果是信用卡，则显示信用卡时需要的内容
            ViewFinder.find(rootView, R.id.credit_total_line).setVisibility(isCreditAccount() ? View.VISIBLE : View.GONE);
            ViewFinder.find(rootView, R.id.credit_total).setVisibility(isCreditAccount() ? View.VISIBLE : View.GONE);

            ViewFinder.find(rootView, R.id.fund_item_line).setVisibility(isCreditAccount() ? View.VISIBLE : View.GONE);
            TextView item1Desc = (TextView) ViewFinder.find(rootView, R.id.fund_item_1_desc);
            TextView item1Val = (TextView) ViewFinder.find(rootView, R.id.fund_item_1_val);
            TextView item2Desc = (TextView) ViewFinder.find(rootView, R.id.fund_item_2_desc);
            TextView item2Val = (TextView) ViewFinder.find(rootView, R.id.fund_item_2_val);
            View item3 = ViewFinder.find(rootView, R.id.fund_item_3);
            TextView item3Val = (TextView) ViewFinder.find(rootView, R.id.fund_item_3_val);

            ExpandableListView accountList = (ExpandableListView) ViewFinder.find(rootView, R.id.account_list);

            TextView refundTxt = (TextView) ViewFinder.find(rootView, R.id.credit_refund);
            View line = ViewFinder.find(rootView, R.id.credit_refund_line);

            refundTxt.setVisibility(isCreditAccount() ? View.VISIBLE : View.GONE);
            line.setVisibility(isCreditAccount() ? View.VISIBLE : View.GONE);
            // The listener is set in both cases; for ordinary accounts the view is hidden, so it
            // cannot be clicked.
            refundTxt.setOnClickListener(this);

            if (isCreditAccount()) {
                item1Desc.setText("信用额度");
                item2Desc.setText("账单日");
                item3.setVisibility(View.VISIBLE);
                // Credit layouts size the first two value cells in pixels to match the third,
                // while ordinary accounts set 17sp; both branches set the size, so a change of
                // type resets it.
                item1Val.setTextSize(TypedValue.COMPLEX_UNIT_PX, item3Val.getTextSize());
                item2Val.setTextSize(TypedValue.COMPLEX_UNIT_PX, item3Val.getTextSize());
                // The header is added only once per credit state; a non-null creditHeaderView
                // means it is already in the list.
                if (creditHeaderView == null) {
                    creditHeaderView = LayoutInflater.from(this).inflate(R.layout.view_fund_credit_total_msg, accountList, false);
                    // On older platform versions a header can only be added while no adapter is
                    // set, so the adapter is removed, the header added, and the same adapter set
                    // again.
                    accountList.setAdapter((ExpandableListAdapter) null);
                    accountList.addHeaderView(creditHeaderView);
                    accountList.setAdapter(accountAdapter);
                }
            } else {
                item1Desc.setText("累计收入");
                item2Desc.setText("累计支出");
                item3.setVisibility(View.GONE);
                item1Val.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                item2Val.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                // Switching back to an ordinary account removes the header and clears the field,
                // so a later switch to credit inflates a fresh one.
                if (creditHeaderView != null) {
                    accountList.removeHeaderView(creditHeaderView);
                    creditHeaderView = null;
                }
            }
        }
    }

    /**
     * Wires the toolbar, the edit button, the adapter and the list listeners once; the expand
     * listener is what drives lazy loading of each month's charges.
     */
    private void initViews() {
        rootView = findViewById(R.id.rootView);
        Toolbar toolbar = (Toolbar) ViewFinder.find(rootView, R.id.toolbar);
        setSupportActionBar(toolbar);

        ViewFinder.find(rootView, R.id.account_edit).setOnClickListener(this);//进入编辑页面

        ExpandableListView accountList = (ExpandableListView) ViewFinder.find(rootView, R.id.account_list);
        // The ExpandChecker lets the adapter ask the list whether a group is open without holding
        // the list itself.
        accountAdapter = new FundAccountAdapter(this, new FundAccountAdapter.ExpandChecker() {
            @Override
            public boolean isGroupExpanded(int groupPosition) {
                return accountList.isGroupExpanded(groupPosition);
            }
        });
        accountList.setAdapter(accountAdapter);//装载数据

        // A null selector from the skin lookup keeps the list's default selector; the divider is
        // taken from its lookup as returned.
        Drawable selector = com.d.a.d_2.a().e().a("skin_bg_transparent_view_selector");
        if (selector != null) {
            accountList.setSelector(selector);
        }
        accountList.setDivider(com.d.a.d_2.a().e().a("skin_color_divider"));

        // Each expansion records the month and loads its charges only when the adapter holds none
        // for it, so reopening a loaded month runs no new query.
        accountList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {

                expandedMonths.add(accountAdapter.getGroupMonth(groupPosition));
                MonthStat monthStat = accountAdapter.getMonthStat(groupPosition);
                List<ChargeItemData> items = accountAdapter.getCharges(monthStat.getMonth());
                if (items == null || items.size() == 0) {
                    updateMonthCharges(monthStat.getMonth());
                }
            }
        });

        accountList.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            @Override
            public void onGroupCollapse(int groupPosition) {
                // Collapsing forgets the month, so the next statistics reload leaves it closed.
                expandedMonths.remove(accountAdapter.getGroupMonth(groupPosition));
            }
        });
    }

    /**
     * The edit button opens the credit or ordinary account editor depending on the account type;
     * the refund button opens the repayment choice dialog.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.account_edit:
                // Clicks on edit before the account has loaded do nothing.
                if (fundAccount != null) {
                    Intent intent;
                    if (isCreditAccount()) {
                        Analytics.onEvent(FundAccountDetailActivity.this, "credit_edit", "信用卡编辑");//去信用卡编辑页面
                        intent = AddCreditAccountActivity.createIntent(getContext(), fundAccount, null);
                    } else {
                        Analytics.onEvent(FundAccountDetailActivity.this, "fund_edit", "资金详情-编辑");//去普通编辑页面
                        intent = AddNormalAccountActivity.createIntent(getContext(), fundAccount, null);
                    }
                    startActivity(intent);
                }
                break;
            case R.id.credit_refund:
                showRefundDialog();
                break;
        }
    }


    /**
     * This is checked again on every refresh, so changing the parent in the editor switches the
     * header layout on the next update; fundAccount and its parent must be loaded before it is
     * called.
     */
    private boolean isCreditAccount() { //父账户为3或16时按信用卡账户处理
        String parentFundId = fundAccount.getParent().getFundId();
        return (parentFundId.equals("3") || parentFundId.equals("16"));
    }


    /**
     * Offers one-time repayment, installment repayment and cancel; every button dismisses the
     * dialog after acting.
     */
    private void showRefundDialog() {  //还款方式选择窗
        final Dialog dialog = new PictureChooserDialog(this);
        dialog.setContentView(R.layout.view_credit_refund_dialog);
        //一次性还款
        dialog.findViewById(R.id.one_time_refund).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // One-time repayment needs stored credit settings; without them a toast asks the
                // user to set the dates first.
                if (creditExtra != null) {
                    Analytics.onEvent(FundAccountDetailActivity.this, "credit_quick_repayment", "信用卡-立即还款");
                    startActivity(CreditRefundActivity.createIntent(getApplication(), fundAccount.getFundId(), null));
                } else {
                    showToast("请先设置账单还款日!");
                }
                dialog.dismiss();
            }
        });

        //分期还款
        dialog.findViewById(R.id.many_time_refund).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (creditExtra != null) {
                    // Installment repayment needs settings with bill dates in use; settings
                    // without bill dates lead to showUseBillDateDialog, which offers the card
                    // editor.
                    if (creditExtra.getUseBillDate() == 1) {
                        Analytics.onEvent(FundAccountDetailActivity.this, "credit_stages_repayment", "信用卡-分期还款");
                        startActivity(InstallmentActivity.createIntent(getApplication(), fundAccount.getFundId(), null));
                    } else {
                        showUseBillDateDialog();
                    }
                } else {
                    showToast("请先设置账单还款日!");
                }
                dialog.dismiss();
            }
        });

        //取消
        dialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Asks the user to edit the card; confirming opens AddCreditAccountActivity for this account,
     * and both buttons close the dialog.
     */
    private void showUseBillDateDialog() {  //提示去编辑信用卡账户
        final Dialog dialog = new Dialog(getActivity(), R.style.dialog2);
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
                Intent intent = AddCreditAccountActivity.createIntent(getContext(), fundAccount, null);
                startActivity(intent);
                dialog.dismiss();
            }
        });
        dialog.show();
    }


    /**
     * Carries one month's summary map and charge list from updateMonthCharges to checkItemType;
     * chargeMap is null when the summary list was null.
     */
    static class MonthCharges {
        Map<String, ChargeSummary> chargeMap;
        List<ChargeItemData> charges;

        public MonthCharges(Map<String, ChargeSummary> chargeMap, List<ChargeItemData> charges) {
            this.chargeMap = chargeMap;
            this.charges = charges;
        }
    }
}
