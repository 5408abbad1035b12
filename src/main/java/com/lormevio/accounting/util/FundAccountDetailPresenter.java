/*
 * Loads one month of charges for a fund account and turns them into typed, labelled rows for an
 * AccountDetailAdapter, and styles the account's header background. loadMonthCharges fetches group
 * summaries and charges together, then classifyCharges looks up the loan, fixed-income product,
 * expense item or expense project that some charges point to. It sets an item type on each charge
 * and passes the lookup maps to the adapter. It then starts four independent label loaders, and
 * each one hands its own maps to the adapter when it completes. Every load reads the fundAccount
 * field at call time, so setFundAccount changes the account that later loads and backgrounds use.
 */
package com.lormevio.accounting.util;

import android.graphics.drawable.GradientDrawable;
import android.support.v4.util.Pair;
import android.view.View;

import io.reactivex.Flowable;
import io.reactivex.FlowableSubscriber;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.Single;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.AccountDetailAdapter;
import com.lormevio.accounting.adapter.ViewCache;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.service.ReportQueryDao;
import com.lormevio.accounting.service.UserChargeDao;
import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.data.ChargeLoan;
import com.lormevio.accounting.data.ChargeRepayment;
import com.lormevio.accounting.data.GroupSummary;
import com.lormevio.accounting.data.expense.EChargeItemData;
import com.lormevio.accounting.db.CreditExtra;
import com.lormevio.accounting.db.CreditRepayment;
import com.lormevio.accounting.db.ExpenseProject;
import com.lormevio.accounting.db.FixedFinanceProduct;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.ui.ShadowGradientDrawable;

import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FundAccountDetailPresenter {

    private Logger2 logger = new Logger2();
    /**
     * Supplies the DAO context, toasts and the addSubscription registry; it is also passed to the
     * background drawable and the theme color lookup.
     */
    private BaseActivity pageView;
    /**
     * Read by every load and by applyBackground; loadMonthCharges does nothing while it is null.
     */
    private FundAccount fundAccount;
    /**
     * Receives every result of this presenter: the lookup maps, the label maps and finally the
     * classified charge list.
     */
    private AccountDetailAdapter chargeCallback;

    /**
     * Hex colors returned in the color slot of ChargeLabels; the label loaders pick one per bill
     * and loan or product type.
     */
    private static final String BLUE_COLOR = "#5a98de";
    private static final String PRIMARY_BLUE = "#5a98de";
    private static final String LIGHT_BLUE_COLOR = "#4ab0e5";
    private static final String PINK_COLOR = "#f1658c";
    private static final String ORANGE_COLOR = "#F09714";
    private static final String GREEN_COLOR = "#32c68c";
    private static final String BLUE_ALT_COLOR = "#6795DF ";

    /**
     * Icon resource names placed in the icon slot of loan charge labels by loadLoanLabels.
     */
    private static final String ICON_LOAN_BORROW = "ic_lo_jiechukuan";
    private static final String ICON_LOAN_OWED = "ic_lo_qiankuan";
    private static final String ICON_LOAN_COLLECT = "ic_lo_shoukuan";
    private static final String ICON_LOAN_REPAY = "ic_lo_huankuan";
    private static final String ICON_LOAN_INTEREST = "ic_lo_lixi";
    private static final String ICON_LOAN_ADDITION = "ic_lo_zhuijia";
    private static final String ICON_LOAN_BALANCE_CHANGE = "ic_lo_biangeng";
    private static final String ICON_LOAN_WRITE_OFF = "ic_lo_huaizhang";

    /**
     * Icon resource names placed in the icon slot of fixed-income product labels by
     * loadFixedProductLabels.
     */
    private static final String ICON_FFP_PRINCIPAL = "ic_ffp_benjin";
    private static final String ICON_FFP_REDEMPTION = "ic_ffp_shuhui";
    private static final String ICON_FFP_INTEREST = "ic_ffp_lixi";
    private static final String ICON_FFP_FEE = "ic_ffp_shouxufei";
    private static final String ICON_FFP_ADDITION = "ic_ffp_zhuijia";
    private static final String ICON_FFP_SETTLEMENT = "ic_ffp_jiesuan";

    /**
     * Item type values that classifyCharges writes onto each charge with setItemType before the
     * list reaches the adapter.
     */
    public static final int TYPE_NORMAL = 0;
    public static final int TYPE_TRANSFER = 1;
    public static final int TYPE_LOAN_BORROW = 2;
    public static final int TYPE_LOAN_REPAY = 3;
    public static final int TYPE_LOAN_LEND = 4;
    public static final int TYPE_LOAN_OWED_SETTLE = 5;
    public static final int TYPE_LOAN_OWED_CHANGE = 6;
    public static final int TYPE_LOAN_CHANGE = 7;
    public static final int TYPE_CREDIT_REPAY = 8;
    public static final int TYPE_FFP_PRINCIPAL = 9;
    public static final int TYPE_FFP_REDEMPTION = 10;
    public static final int TYPE_FFP_INTEREST = 11;
    public static final int TYPE_FFP_FEE = 12;
    public static final int TYPE_FFP_ADDITION = 13;
    public static final int TYPE_FFP_SETTLEMENT = 14;
    public static final int TYPE_TRANSFER_OUT = 15;
    public static final int TYPE_BALANCE_CHANGE = 16;
    public static final int TYPE_WRITE_OFF = 17;
    public static final int TYPE_OTHER_EXPENSE = 18;

    public FundAccountDetailPresenter(BaseActivity pageView, FundAccount fundAccount, AccountDetailAdapter chargeCallback) {
        this.pageView = pageView;
        this.fundAccount = fundAccount;
        this.chargeCallback = chargeCallback;
    }

    /**
     * Only replaces the reference; charges already loaded keep the labels built from the previous
     * account.
     */
    public void setFundAccount(FundAccount fundAccount) {
        this.fundAccount = fundAccount;
    }

    /**
     * Month data arrives through two Singles, one for group summaries and one for charges, which
     * are zipped so classification starts only after both succeed. If either fails, the error
     * consumer logs it and shows a toast, and nothing reaches the adapter.
     */
    public void loadMonthCharges(final String month, CreditExtra extra) {
        // Without an account there is nothing to query; isCreditAccount below would also need it.
        if (fundAccount == null) {
            return;
        }
        final ReportQueryDao dao = DaoManager2.getInstance().getReportQueryDao();

        Single<List<ChargeItemData>> chargeSingle;
        Single<List<GroupSummary>> budgetSummaries;

        // Credit accounts with a CreditExtra whose getUseBillDate() is 1 are queried by bill
        // period through extra; every other case queries by fundAccount and month.
        if (isCreditAccount()) {//信用卡类型
            if (extra != null && extra.getUseBillDate() == 1) {
                //按账期查询分组统计信息
                budgetSummaries = dao.loadCreditSummaries(pageView, extra, month, null);
                //按账期查询账单数据
                chargeSingle = dao.loadCreditCharges(pageView, extra, month, null);
            } else {
                //查询账单数据
                chargeSingle = dao.loadFundCharges(pageView, fundAccount, month, null);
                //查询分组统计信息
                budgetSummaries = dao.loadFundSummaries(pageView, fundAccount, month, null);
            }
        }else {
            //查询账单数据
            chargeSingle = dao.loadFundCharges(pageView, fundAccount, month, null);
            //查询分组统计信息
            budgetSummaries = dao.loadFundSummaries(pageView, fundAccount, month, null);
        }
        // The returned Disposable is registered with the page so the query can be cancelled along
        // with it.
        pageView.addSubscription(budgetSummaries
                .map(new Function<List<GroupSummary>, Map<String, GroupSummary>>() {
                    @Override
                    public Map<String, GroupSummary> apply(List<GroupSummary> summaries) throws Exception {
                        // A missing summary list produces no map.
                        if (summaries == null) {
                            return null;
                        }
                        Map<String, GroupSummary> summaryMap;
                        // Summaries are keyed by their name; if two share a name, the later one in
                        // the list replaces the earlier.
                        summaryMap = new HashMap<>(summaries.size());
                        for (GroupSummary summary : summaries) {
                            summaryMap.put(summary.getName(), summary);
                        }
                        return summaryMap;
                    }
                }).zipWith(chargeSingle, new BiFunction<Map<String, GroupSummary>, List<ChargeItemData>, ChargeBundle>() {
                    // Pairs the name-keyed summary map with the charge list so both travel to
                    // classifyCharges as one value.
                    @Override
                    public ChargeBundle apply(Map<String, GroupSummary> s, List<ChargeItemData> charges) {
                        return new ChargeBundle(s, charges);
                    }
                })
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<ChargeBundle>() {
                    @Override
                    public void accept(ChargeBundle bundle) throws Exception {
                        // Runs after the thread transformer, with both results ready; month is
                        // passed through so the adapter can file the list under it.
                        classifyCharges(bundle, month);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // Any failure in either query or in the zip ends here, so the adapter
                        // keeps whatever it showed before.
                        logger.d("updateMonthCharges failed->", throwable);
                        pageView.showToast("读取数据失败");
                    }
                }));
    }

    /**
     * 根据类型对数据进行分类处理
     */
    private void classifyCharges(final ChargeBundle bundle, final String month) {

        // Each charge is added here once it has an item type, so this list keeps the order and
        // size of bundle.charges.
        final List<ChargeItemData> classified = new ArrayList<>();
        // These four maps are keyed by charge id and handed to the adapter, so it can find the
        // related record for any row.
        final Map<String, LoanOwed> loanOwedMap = new HashMap<>();
        final Map<String, FixedFinanceProduct> fixedProductMap = new HashMap<>();
        final Map<String, EChargeItemData> expenseItemMap = new HashMap<>();
        final Map<String, ExpenseProject> expenseProjectMap = new HashMap<>();
        // These four maps are keyed by the looked-up record's own id and are filled as lookups
        // arrive; onComplete re-keys them by charge id. Several charges pointing at one record
        // trigger one lookup each, and the repeated puts store the same record.
        final Map<String, LoanOwed> filterLoanOwedMap = new HashMap<>();
        final Map<String, FixedFinanceProduct> filterFixedProductMap = new HashMap<>();
        final Map<String, EChargeItemData> filterExpenseItemMap = new HashMap<>();
        final Map<String, ExpenseProject> filterExpenseProjectMap = new HashMap<>();

        // Only charge types 2, 7, 8 and 9 need a lookup, and each chosen charge triggers exactly
        // one DAO query through flatMap.
        Flowable.fromIterable(bundle.charges)
                //过滤出需要查询关联数据的账单
                .filter(new Predicate<ChargeItemData>() {
                    @Override
                    public boolean test(ChargeItemData data) throws Exception {
                        int type = data.getChargeType();
                        return type == 2 || type == 7 || type == 8 || type == 9;
                    }
                })
                //查询账单对应的账单类型详情
                .flatMap(new Function<ChargeItemData, Flowable<?>>() {
                    @Override
                    public Flowable<?> apply(ChargeItemData data) throws Exception {
                        // Type 2 looks up a loan, 7 a fixed-income product, 8 an expense item
                        // under the owner's id with "_expense" appended, and 9 an expense project,
                        // all by typeId.
                        int type = data.getChargeType();
                        //负债标识类型
                        if (type == 2) {
                            return DaoManager2.getInstance().getLoanOwedDao().findLoan(pageView, data.getTypeId()).toFlowable();
                        } else if (type == 7) {//固定收益理财标识类型
                            String ffpId = data.getTypeId();
                            // The product id is the typeId up to its last underscore, so "p1_3"
                            // queries "p1"; a typeId must contain an underscore or substring
                            // throws and the stream ends in onError.
                            ffpId = ffpId.substring(0, ffpId.lastIndexOf("_"));
                            return DaoManager2.getInstance().getFixedFinanceProductDao().findProduct(pageView, ffpId).toFlowable();
                        } else if (type == 8) {//费用账单标识类型
                            return DaoManager2.getInstance().getExpenseChargeDao().queryExpenseItems(pageView, data.getOwnerId() + "_expense", data.getTypeId()).toFlowable();
                        } else {//默认返回项目
                            return DaoManager2.getInstance().getExpenseProjectDao().queryExpenseProjectById(pageView, data.getTypeId()).toFlowable();
                        }
                    }
                })
                .compose(JZApp.workerFThreadChange())
                .subscribe(new Subscriber<Object>() {
                    // A Subscriber is used instead of a Consumer so onComplete can run the
                    // classification once every lookup has arrived.
                    @Override
                    public void onSubscribe(Subscription s) {
                        // A Flowable emits nothing until demand is requested; this asks for all
                        // lookups at once.
                        s.request(Long.MAX_VALUE);
                    }

                    @Override
                    public void onNext(Object o) {
                        // Each lookup emits an Optional. An empty one leaves value null, matches
                        // none of the instanceof branches and is dropped. The charge that needed
                        // it then finds null in its filter map.
                        Optional<?> optional = (Optional<?>) o;
                        Object value = null;
                        if (optional.isPresent()) {
                            value = optional.get();
                        }
                        //按数据类型存入对应的map
                        if (value instanceof LoanOwed) {
                            // Each record type goes into its own map so onComplete can pick it by
                            // the charge type that asked for it.
                            LoanOwed loanOwed = (LoanOwed) value;
                            filterLoanOwedMap.put(loanOwed.getLoanId(), loanOwed);
                        } else if (value instanceof FixedFinanceProduct) {
                            FixedFinanceProduct product = (FixedFinanceProduct) value;
                            filterFixedProductMap.put(product.getProductId(), product);
                        } else if (value instanceof EChargeItemData) {
                            EChargeItemData expenseItemData = (EChargeItemData) value;
                            filterExpenseItemMap.put(expenseItemData.getItemId(), expenseItemData);
                        } else if (value instanceof ExpenseProject) {
                            ExpenseProject expenseProject = (ExpenseProject) value;
                            filterExpenseProjectMap.put(expenseProject.getPid(), expenseProject);
                        }
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        // Any failed lookup ends the stream, so onComplete never runs and no
                        // charges reach the adapter for this month.
                        pageView.showToast("设置失败");
                        logger.d("checkChargeTypeAndUpdate failed->", throwable);
                    }

                    @Override
                    public void onComplete() {
                        // Walks the original list, not just the charges that needed a lookup, so
                        // charges of every type get an item type.
                        for (ChargeItemData data : bundle.charges) {
                            String billId = data.getBillId();
                            // Charge type 3 is tested first, so it becomes TYPE_LOAN_CHANGE
                            // whatever its bill id; bill ids "13" and "14" then become
                            // TYPE_CREDIT_REPAY for any other charge type.
                            if (data.getChargeType() == 3) {
                                data.setItemType(TYPE_LOAN_CHANGE);
                            } else if (!"13".equals(billId) && !"14".equals(billId)) {
                                //负债类型
                                if (data.getChargeType() == 2) {
                                    // The value may be null when the loan lookup came back empty;
                                    // it is still stored under the charge id.
                                    LoanOwed owed = filterLoanOwedMap.get(data.getTypeId());
                                    loanOwedMap.put(data.getChargeId(), owed);
                                    // Bill ids pick the loan item type; for "7" and "8" the loan's
                                    // own type decides as well. For example billId "7" with owed
                                    // type 0 gives TYPE_LOAN_LEND, and billId "8" with owed type 0
                                    // gives TYPE_LOAN_OWED_SETTLE.
                                    if ("3".equals(billId) || "4".equals(billId)) {
                                        data.setItemType(TYPE_LOAN_BORROW);
                                    } else if ("7".equals(billId)) {
                                        if (owed.getType() == 0) {
                                            data.setItemType(TYPE_LOAN_LEND);
                                        } else {
                                            data.setItemType(TYPE_LOAN_OWED_SETTLE);
                                        }
                                    } else if ("8".equals(billId)) {
                                        if (owed.getType() == 0) {
                                            data.setItemType(TYPE_LOAN_OWED_SETTLE);
                                        } else {
                                            data.setItemType(TYPE_LOAN_LEND);
                                        }
                                    } else if ("9".equals(billId) || "10".equals(billId)) {
                                        data.setItemType(TYPE_LOAN_OWED_CHANGE);
                                    } else if ("5".equals(billId) || "6".equals(billId)) {
                                        data.setItemType(TYPE_LOAN_REPAY);
                                    } else {
                                        data.setItemType(TYPE_OTHER_EXPENSE);
                                    }
                                } else if (data.getChargeType() == 7) {
                                    // Uses the same underscore cut as the lookup so the key
                                    // matches the product id stored in filterFixedProductMap.
                                    String ffpId = data.getTypeId();
                                    ffpId = ffpId.substring(0, ffpId.lastIndexOf("_"));
                                    FixedFinanceProduct product = filterFixedProductMap.get(ffpId);
                                    fixedProductMap.put(data.getChargeId(), product);
                                    // A product charge whose bill id matches none of these keeps
                                    // whatever item type it already had.
                                    if ("3".equals(billId) || "4".equals(billId)) {
                                        data.setItemType(TYPE_FFP_PRINCIPAL);
                                    } else if ("15".equals(billId)) {
                                        data.setItemType(TYPE_FFP_FEE);
                                    } else if ("16".equals(billId)) {
                                        data.setItemType(TYPE_FFP_ADDITION);
                                    } else if ("17".equals(billId)) {
                                        data.setItemType(TYPE_FFP_REDEMPTION);
                                    } else if ("20".equals(billId)) {
                                        data.setItemType(TYPE_FFP_INTEREST);
                                    }

                                } else if (data.getChargeType() == 8) {
                                    // Expense items are found by typeId; bill ids "25" and "26"
                                    // mean TYPE_BALANCE_CHANGE, and any other bill id means
                                    // TYPE_TRANSFER_OUT.
                                    EChargeItemData itemData = filterExpenseItemMap.get(data.getTypeId());
                                    expenseItemMap.put(data.getChargeId(), itemData);
                                    if ("25".equals(billId) || "26".equals(billId)) {
                                        data.setItemType(TYPE_BALANCE_CHANGE);
                                    } else {
                                        data.setItemType(TYPE_TRANSFER_OUT);
                                    }
                                } else if (data.getChargeType() == 9) {
                                    // Every charge of type 9 becomes TYPE_WRITE_OFF, whether or
                                    // not its project was found.
                                    ExpenseProject expenseProject = filterExpenseProjectMap.get(data.getTypeId());
                                    expenseProjectMap.put(data.getChargeId(), expenseProject);
                                    data.setItemType(TYPE_WRITE_OFF);
                                } else {
                                    // Charge types that need no lookup are split by bill id only:
                                    // "3", "4" and "29" are transfers, "27", "28", "1" and "2"
                                    // settlements, and the rest normal.
                                    if ("3".equals(billId) || "4".equals(billId) || "29".equals(billId)) {
                                        data.setItemType(TYPE_TRANSFER);
                                    } else if ("27".equals(billId) || "28".equals(billId) || "1".equals(billId)
                                            || "2".equals(billId)) {
                                        data.setItemType(TYPE_FFP_SETTLEMENT);
                                    } else {
                                        data.setItemType(TYPE_NORMAL);
                                    }
                                }
                            } else {
                                data.setItemType(TYPE_CREDIT_REPAY);
                            }
                            classified.add(data);
                        }

                        // Lookup maps go to the adapter before the label loaders start and before
                        // putCharges.
                        chargeCallback.putLoanOwed(loanOwedMap);
                        chargeCallback.putFixedProducts(fixedProductMap);
                        chargeCallback.putExpenseItems(expenseItemMap);
                        chargeCallback.putExpenseProjects(expenseProjectMap);

                        // These loaders run on their own and each reports to the adapter when it
                        // completes; putCharges below is called without waiting for them.
                        loadTransferLabels(classified);
                        loadLoanLabels(classified);
                        loadFixedProductLabels(classified, fixedProductMap);
                        loadCreditRepaymentLabels(classified);
                        // Passes the name-keyed summary map along with the classified list for
                        // this month.
                        chargeCallback.putCharges(month, classified, bundle.accountsById);
                    }
                });
    }

    /**
     * 加载转账类型
     */
    private void loadTransferLabels(List<ChargeItemData> data) {
        // An empty or null list leaves the adapter's transfer labels untouched.
        if (data == null || data.size() == 0) {
            return;
        }
        final UserChargeDao dao = DaoManager2.getInstance().getUserChargeDao();
        // Keyed by the id of the charge on this account's side of the transfer.
        final Map<String, String> transferTexts = new HashMap<>();

        // Only charges with transfer flag 1 are looked up; the work is done in doOnNext, and the
        // stream itself carries nothing the subscriber uses.
        Disposable disposable = Observable.fromIterable(data)
                .filter(new Predicate<ChargeItemData>() {
                    @Override
                    public boolean test(ChargeItemData data) throws Exception {
                        return data.getTransferFlag() == 1;
                    }
                })
                .doOnNext(new Consumer<ChargeItemData>() {
                    @Override
                    public void accept(ChargeItemData data) throws Exception {
                        try {
                            // Skips a charge whose id already has a label.
                            if (transferTexts.containsKey(data.getChargeId())) {
                                return;
                            }
                            // blockingGet waits on the DAO query inside the stream; the result is
                            // expected to hold both sides of the transfer.
                            UserCharge[] charges = (UserCharge[]) dao.queryChargeArray(pageView, data.getChargeId()).blockingGet();
                            // The text names the first charge's account, then "转入", then the
                            // second charge's account, so it reads the same from either side.
                            String text = charges[0].getFundAccount().getAccountName() + "转入" + charges[1].getFundAccount().getAccountName();
                            // Only the side whose fund id equals this account's gets the label, so
                            // the other account's charge id is never stored.
                            for (UserCharge charge : charges) {
                                if (charge.getFundAccount().getFundId().equals(fundAccount.getFundId())) {
                                    transferTexts.put(charge.getChargeId(), text);
                                }
                            }
                        } catch (Exception ignored) {
                        }
                    }
                })
                .compose(JZApp.workerThreadChange())
                .doOnComplete(new Action() {
                    @Override
                    public void run() throws Exception {
                        // Runs once the whole list is processed, handing over every collected
                        // label at once.
                        chargeCallback.setTypeLabels(transferTexts);
                    }
                })
                .subscribe();
        // Registered with the page so it can be disposed along with it.
        pageView.addSubscription(disposable);
    }

    private void loadLoanLabels(List<ChargeItemData> data) {
        if (data == null || data.size() == 0) {
            return;
        }
        // Builds title, detail, icon and color for each loan charge (type 2) from a fresh DAO
        // query that returns the charge together with its loan.
        Flowable.fromIterable(data)
                //过滤出只有负债的账单
                .filter(new Predicate<ChargeItemData>() {
                    @Override
                    public boolean test(ChargeItemData data) throws Exception {
                        return data.getChargeType() == 2;
                    }
                })
                //将账单转为账单id
                .map(new Function<ChargeItemData, String>() {
                    @Override
                    public String apply(ChargeItemData data) {
                        return data.getChargeId();
                    }
                })
                //将账单id转为负债对象
                .flatMap(new Function<String, Flowable<ChargeLoan>>() {
                    @Override
                    public Flowable<ChargeLoan> apply(String chargeId) {
                        return DaoManager2.getInstance().getUserChargeDao().queryChargeSummary(pageView, chargeId).toFlowable();
                    }
                })
                //将负债转为标签数据
                .map(new Function<ChargeLoan, ChargeLabels>() {
                    @Override
                    public ChargeLabels apply(ChargeLoan loan) {
                        // The loan's type splits most bill ids in two: type 0 gets one title and
                        // LIGHT_BLUE_COLOR, any other type gets another title and BLUE_COLOR.
                        UserCharge charge = loan.charge;
                        LoanOwed owed = loan.loan;
                        String chargeId = charge.getChargeId();
                        String title = "";
                        String detail;
                        String icon = "";
                        String color = "";
                        // A bill id matching no case leaves title, icon and color empty, but the
                        // detail is still set below.
                        switch (charge.getBillId()) {
                            case "3":
                                if (owed.getType() == 0) {
                                    title = "借出款结清";
                                    icon = ICON_LOAN_BORROW;
                                    color = LIGHT_BLUE_COLOR;
                                } else {
                                    title = "欠款";
                                    icon = ICON_LOAN_OWED;
                                    color = BLUE_COLOR;
                                }
                                break;
                            case "4":
                                if (owed.getType() == 0) {
                                    title = "借出款";
                                    icon = ICON_LOAN_BORROW;
                                    color = LIGHT_BLUE_COLOR;
                                } else {
                                    title = "欠款结清";
                                    icon = ICON_LOAN_OWED;
                                    color = BLUE_COLOR;
                                }
                                break;
                            case "7":
                                if (owed.getType() == 0) {
                                    title = "收款";
                                    icon = ICON_LOAN_COLLECT;
                                    color = PINK_COLOR;
                                } else {
                                    title = "追加欠款";
                                    icon = ICON_LOAN_ADDITION;
                                    color = BLUE_COLOR;
                                }
                                break;
                            case "10":
                                if (owed.getType() == 0) {
                                    title = "借出款余额变更";
                                    icon = ICON_LOAN_BALANCE_CHANGE;
                                    color = LIGHT_BLUE_COLOR;
                                } else {
                                    title = "欠款余额变更";
                                    icon = ICON_LOAN_BALANCE_CHANGE;
                                    color = BLUE_COLOR;
                                }
                                break;
                            case "8":
                                if (owed.getType() == 0) {
                                    title = "追加借出";
                                    icon = ICON_LOAN_ADDITION;
                                    color = LIGHT_BLUE_COLOR;
                                } else {
                                    title = "还款";
                                    icon = ICON_LOAN_REPAY;
                                    color = BLUE_COLOR;
                                }
                                break;
                            // Bill ids "9" and "10" produce identical labels.
                            case "9":
                                if (owed.getType() == 0) {
                                    title = "借出款余额变更";
                                    icon = ICON_LOAN_BALANCE_CHANGE;
                                    color = LIGHT_BLUE_COLOR;
                                } else {
                                    title = "欠款余额变更";
                                    icon = ICON_LOAN_BALANCE_CHANGE;
                                    color = BLUE_COLOR;
                                }
                                break;
                            // Interest and write-off bill ids ignore the loan type.
                            case "5":
                                title = "利息收入";
                                icon = ICON_LOAN_INTEREST;
                                color = GREEN_COLOR;
                                break;
                            case "6":
                                title = "利息支出";
                                icon = ICON_LOAN_INTEREST;
                                color = GREEN_COLOR;
                                break;
                            case "30":
                                title = "欠款减免";
                                icon = ICON_LOAN_WRITE_OFF;
                                color = BLUE_ALT_COLOR;
                                break;
                            case "31":
                                title = "坏账损失";
                                icon = ICON_LOAN_WRITE_OFF;
                                color = ORANGE_COLOR;
                                break;
                        }

                        // The detail names the other party, with wording chosen by the loan type.
                        if (owed.getType() == 0) {
                            detail = "被" + owed.getLenderOrBorrower() + "借";
                        } else {
                            detail = "欠" + owed.getLenderOrBorrower() + "钱款";
                        }
                        // The charge id is repeated in every pair so the subscriber can file each
                        // value into its own map.
                        return new ChargeLabels(Pair.create(chargeId, title),
                                Pair.create(chargeId, detail),
                                Pair.create(chargeId, icon),
                                Pair.create(chargeId, color));
                    }
                })
                .compose(JZApp.workerFThreadChange())
                .subscribe(new FlowableSubscriber<ChargeLabels>() {

                    // The four maps are added in the order titles, details, icons, colors, so the
                    // adapter reads the list by position.
                    List<Map<String, String>> labelMaps = new ArrayList<>(4);
                    Map<String, String> titles = new HashMap<>();
                    Map<String, String> details = new HashMap<>();
                    Map<String, String> icons = new HashMap<>();
                    Map<String, String> colors = new HashMap<>();

                    @Override
                    public void onSubscribe(Subscription s) {
                        // Requests enough items to drain the stream; a Flowable delivers nothing
                        // without a request.
                        s.request(Integer.MAX_VALUE);
                    }

                    @Override
                    public void onNext(ChargeLabels labels) {
                        // Keyed by charge id; a repeated id keeps the last labels.
                        titles.put(labels.title.first, labels.title.second);
                        details.put(labels.detail.first, labels.detail.second);
                        icons.put(labels.icon.first, labels.icon.second);
                        colors.put(labels.color.first, labels.color.second);
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        // An error only logs, so setPrimaryLabels is not called and the adapter
                        // keeps earlier loan labels.
                        logger.d("readLoanOwedChargeDataFromList failed->", throwable);
                    }

                    @Override
                    public void onComplete() {
                        labelMaps.add(titles);
                        labelMaps.add(details);
                        labelMaps.add(icons);
                        labelMaps.add(colors);
                        // Called once, after every loan charge has been labelled.
                        chargeCallback.setPrimaryLabels(labelMaps);
                    }
                });
    }

    /**
     * 加载固定收益理财类型账单
     */
    private void loadFixedProductLabels(List<ChargeItemData> data, final Map<String, FixedFinanceProduct> fixedProductMap) {
        // Unlike the other loaders there is no empty check; an empty list completes at once and
        // setOtherLabels receives four empty maps.
        Observable.fromIterable(data)
                //过滤出只有理财类型账单
                .filter(new Predicate<ChargeItemData>() {
                    @Override
                    public boolean test(@NonNull ChargeItemData data) throws Exception {
                        // Only charge type 7 entries are labelled, and the product comes from the
                        // map built in classifyCharges, not from a new query.
                        return data.getChargeType() == 7;
                    }
                })
                //将理财账单和对应的理财数据组合到一起
                .flatMap(new Function<ChargeItemData, ObservableSource<Pair<ChargeItemData, FixedFinanceProduct>>>() {
                    @Override
                    public ObservableSource<Pair<ChargeItemData, FixedFinanceProduct>> apply(@NonNull ChargeItemData data) throws Exception {
                        // Observable.just wraps the pair as a single emission. The product may be
                        // null when its lookup failed.
                        return Observable.just(Pair.create(data, fixedProductMap.get(data.getChargeId())));
                    }
                })
                .map(new Function<Pair<ChargeItemData, FixedFinanceProduct>, ChargeLabels>() {
                    @Override
                    public ChargeLabels apply(@NonNull Pair<ChargeItemData, FixedFinanceProduct> pair) throws Exception {
                        ChargeItemData chargeData = pair.first;
                        FixedFinanceProduct product = pair.second;
                        String billId = chargeData.getBillId();
                        String chargeId = chargeData.getChargeId();
                        // The product name becomes the detail text for every bill id.
                        String productName = product.getName();
                        // Each case appends a suffix to this prefix; an unmatched bill id keeps
                        // the bare prefix with an empty icon and color.
                        String title = "固收理财";
                        String detail = productName;
                        String icon = "";
                        String color = "";
                        switch (billId) {
                            case "4":
                                title += "投资本金";
                                icon = ICON_FFP_PRINCIPAL;
                                color = LIGHT_BLUE_COLOR;
                                break;
                            case "17":
                                title += "利息收入";
                                icon = ICON_FFP_INTEREST;
                                color = GREEN_COLOR;
                                break;
                            case "15":
                                title += "部分赎回";
                                icon = ICON_FFP_REDEMPTION;
                                color = PINK_COLOR;
                                break;
                            case "16":
                                title += "追加购买";
                                icon = ICON_FFP_ADDITION;
                                color = BLUE_COLOR;
                                break;
                            case "20":
                                title += "结算手续费";
                                icon = ICON_FFP_FEE;
                                color = BLUE_COLOR;
                                break;
                            case "3":
                                title += "结算金额";
                                icon = ICON_FFP_SETTLEMENT;
                                color = PINK_COLOR;
                                break;
                        }
                        // The same charge id keys all four values, as in the loan labels.
                        return new ChargeLabels(Pair.create(chargeId, title),
                                Pair.create(chargeId, detail),
                                Pair.create(chargeId, icon),
                                Pair.create(chargeId, color));
                    }
                })
                .compose(JZApp.workerThreadChange())
                .subscribe(new Observer<ChargeLabels>() {

                    // Collected in titles, details, icons, colors order for the adapter's
                    // positional reading.
                    List<Map<String, String>> labelMaps = new ArrayList<>(4);
                    Map<String, String> titles = new HashMap<>();
                    Map<String, String> details = new HashMap<>();
                    Map<String, String> icons = new HashMap<>();
                    Map<String, String> colors = new HashMap<>();

                    // The Disposable is not kept, so nothing cancels this stream early.
                    @Override
                    public void onSubscribe(@NonNull Disposable d) {

                    }

                    @Override
                    public void onNext(@NonNull ChargeLabels chargeLabels) {
                        titles.put(chargeLabels.title.first, chargeLabels.title.second);
                        details.put(chargeLabels.detail.first, chargeLabels.detail.second);
                        icons.put(chargeLabels.icon.first, chargeLabels.icon.second);
                        colors.put(chargeLabels.color.first, chargeLabels.color.second);
                    }

                    // An error ends the stream without calling setOtherLabels.
                    @Override
                    public void onError(@NonNull Throwable e) {

                    }

                    @Override
                    public void onComplete() {
                        labelMaps.add(titles);
                        labelMaps.add(details);
                        labelMaps.add(icons);
                        labelMaps.add(colors);
                        // The lists go to setOtherLabels, kept apart from the loan labels sent to
                        // setPrimaryLabels.
                        chargeCallback.setOtherLabels(labelMaps);
                    }
                });
    }

    /**
     * 加载信用卡还款的账单标题
     */
    private void loadCreditRepaymentLabels(List<ChargeItemData> data) {
        // An empty or null list leaves the repayment labels untouched.
        if (data == null || data.size() == 0) {
            return;
        }
        // Each charge of type 3 triggers a DAO query returning the charge with its credit
        // repayment record, and that pair becomes a label.
        Flowable.fromIterable(data)
                //过滤出信用卡还款的账单
                .filter(new Predicate<ChargeItemData>() {
                    @Override
                    public boolean test(ChargeItemData data) throws Exception {
                        return data.getChargeType() == 3;
                    }
                })
                //将账单转为账单id
                .map(new Function<ChargeItemData, String>() {
                    @Override
                    public String apply(ChargeItemData data) {
                        return data.getChargeId();
                    }
                })
                //将账单id转为还款对象
                .flatMap(new Function<String, Flowable<ChargeRepayment>>() {
                    @Override
                    public Flowable<ChargeRepayment> apply(String chargeId) {
                        return DaoManager2.getInstance().getUserChargeDao().queryChargeStatistics(pageView, chargeId).toFlowable();
                    }
                })
                .map(new Function<ChargeRepayment, Pair<String, String>>() {
                    @Override
                    public Pair<String, String> apply(ChargeRepayment chargeRepayment) {
                        UserCharge charge = chargeRepayment.charge;
                        CreditRepayment repayment = chargeRepayment.repayment;
                        // Date.getMonth is zero-based, so one is added to give the bill month as 1
                        // to 12.
                        int month = repayment.getRepaymentMonth().getMonth() + 1;
                        int total = repayment.getInstalmentCount();
                        String billId = charge.getBillId();
                        String label = "";
                        // Bill ids "11" and "12" are instalment principal and fee lines showing
                        // term/total; "3" and "4" are plain repayments; any other bill id gets an
                        // empty label.
                        if (billId.equals("11")) {
                            // The term counts from one: apply date in month index 2 and charge
                            // date in month index 4 of the same year gives 2 + 1 = 3, shown as
                            // "3/12期" when there are twelve instalments.
                            int term = monthsBetween(repayment.getApplyDate(), charge.getDate()) + 1;
                            label = month + "月账单分期本金    " + term + "/" + total + "期";
                        } else if (billId.equals("12")) {
                            int term = monthsBetween(repayment.getApplyDate(), charge.getDate()) + 1;
                            label = month + "月账单分期手续费    " + term + "/" + total + "期";
                        } else if (billId.equals("3") || billId.equals("4")) {
                            // Inside a credit account the card is implied; elsewhere the
                            // repayment's own label is prefixed to name it.
                            if (isCreditAccount()) {
                                label = month + "月账单还款";
                            } else {
                                label = chargeRepayment.label + "-" + month + "月账单还款";
                            }
                        }
                        return Pair.create(charge.getChargeId(), label);
                    }
                })
                .subscribe(new FlowableSubscriber<Pair<String, String>>() {
                    // Keyed by charge id; a repeated id keeps the last label.
                    Map<String, String> labels = new HashMap<>();

                    @Override
                    public void onSubscribe(Subscription s) {
                        // Requests enough items to drain the stream.
                        s.request(Integer.MAX_VALUE);
                    }

                    @Override
                    public void onNext(Pair<String, String> stringStringPair) {
                        labels.put(stringStringPair.first, stringStringPair.second);
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        logger.d("readCreditChargeDataFromList failed->", throwable);
                        // An error also shows a toast, and no labels are delivered.
                        pageView.showToast("读取失败!");
                    }

                    @Override
                    public void onComplete() {
                        // Hands the map to the adapter through setTransferTexts once every
                        // repayment is labelled.
                        chargeCallback.setTransferTexts(labels);
                    }
                });
    }

    /**
     * Counts whole calendar months between two dates from their year and month fields only; days
     * are ignored and the result is negative when to is earlier.
     */
    private int monthsBetween(Date from, Date to) {
        Calendar a = Calendar.getInstance();
        Calendar b = Calendar.getInstance();
        a.setTime(from);
        b.setTime(to);
        // Calendar.MONTH is zero-based, which both branches below rely on.
        int m = b.get(Calendar.YEAR) - a.get(Calendar.YEAR);
        if (m == 0) {
            // Same year: the plain difference of month indexes, so March to May gives 2.
            return b.get(Calendar.MONTH) - a.get(Calendar.MONTH);
        } else {
            // Different years: months left after from's month, plus months into to's year, plus
            // twelve per full year between. Month index 10 to index 1 of the next year gives 0 *
            // 12 + (12 - 11 + 1 + 1) = 3.
            return (m - 1) * 12 + (12 - (a.get(Calendar.MONTH) + 1) + b.get(Calendar.MONTH) + 1);
        }
    }

    /**
     * 判断是否是信用卡类型的账户
     */
    private boolean isCreditAccount() {
        // The credit check uses the parent account's fund id, not this account's own id.
        return FundAccount.isCreditTypeAccount(fundAccount.getParent().getFundId());
    }


    /**
     * Sets the background of the account_bg view inside detailView, choosing the look by whether a
     * skin is applied.
     */
    public void applyBackground(View detailView) {
        // With no skin applied, the background is a gradient between the account's own start and
        // end colors.
        if (!com.g.a.SkinManager.getInstance().isSkinApplied()) {
            int startColor = AppUtils.parseColor(fundAccount.getStartColor());
            int endColor = AppUtils.parseColor(fundAccount.getEndColor());
            ShadowGradientDrawable background = new ShadowGradientDrawable(pageView, startColor, endColor, false);
            // Both branches style the same cached view.
            View v = ViewCache.findCachedView(detailView, R.id.account_bg);
            //View提供了一个给自定义View或者第三方View提供了选择不同的Layer Type的方法，目的是提升绘制的效率。
            //「软件着色」表示这个View按照 software 的方式去绘制，「硬件着色」 表示用 hardware 的方式去绘制。
            v.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            v.setBackgroundDrawable(background);
        }else {
            // With a skin applied, the background is a flat theme color with a 30-pixel corner
            // radius instead of the account's gradient.
            int color = AppUtils.getThemeColor(pageView, R.color.skin_color_bg_fund_account_detail);
            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setColor(color);
            gradientDrawable.setCornerRadius(30);
            View v = ViewCache.findCachedView(detailView, R.id.account_bg);
            v.setBackgroundDrawable(gradientDrawable);
        }
    }


    /**
     * One row's labels; each pair holds the charge id first and the value second, and the id is
     * the same in all four pairs.
     */
    static class ChargeLabels {

        public Pair<String, String> title;
        public Pair<String, String> detail;
        public Pair<String, String> icon;
        public Pair<String, String> color;

        public ChargeLabels(Pair<String, String> title,
                            Pair<String, String> detail,
                            Pair<String, String> icon,
                            Pair<String, String> color) {
            this.title = title;
            this.detail = detail;
            this.icon = icon;
            this.color = color;
        }
    }

    /**
     * Result of the zip in loadMonthCharges, carried unchanged into classifyCharges.
     */
    public static class ChargeBundle {

        /**
         * Despite its name, this holds the group summaries keyed by summary name; it may be null
         * when the summary list was null.
         */
        Map<String, GroupSummary> accountsById;
        /**
         * The month's charges in query order; classifyCharges sets an item type on each entry in
         * place.
         */
        List<ChargeItemData> charges;

        public ChargeBundle(Map<String, GroupSummary> accountsById, List<ChargeItemData> charges) {
            this.accountsById = accountsById;
            this.charges = charges;
        }
    }
}
