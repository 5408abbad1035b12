/*
 * Runs a screen that creates, edits or deletes an instalment plan for one month's credit-card
 * bill. The intent picks the mode. Month totals start a new CreditRepayment, prefill the amount
 * and load the card's CreditExtra to derive a default apply date. A charge id alone loads the
 * stored repayment and its CreditExtra, snapshots the editable values, fills the form and
 * recomputes the cap on the amount. Text watchers, the plus and minus buttons and the date picker
 * all funnel into refreshFeeInfo, which redraws the fee and principal preview. Saving validates
 * the form, then inserts the record or updates its flag, looks up the fund account, posts a
 * FundParam event, schedules a delayed sync and closes.
 */
package com.lormevio.accounting.jz.fundAccount;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ViewCache;
import com.lormevio.accounting.data.MonthTotalData;
import com.lormevio.accounting.db.CreditExtra;
import com.lormevio.accounting.db.CreditRepayment;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.dialog.TwoButtonDialog;
import com.lormevio.accounting.event.FundParam;
import com.lormevio.accounting.exception.NoDataException;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.service.CreditRepaymentDao;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.service.ReportQueryDao;
import com.lormevio.accounting.ui.ClearEditText;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.DateUtils;
import com.lormevio.accounting.util.Optional;

import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

public class InstallmentActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Intent extra keys, written by newIntent and read back in parseIntent.
     */
    private static final String ACCOUNT_PARAM = "PARAM_ACCOUNT";
    private static final String MONTH_TOTAL_DATA_PARAM = "PARAM_MONTH_TOTAL_DATA";
    private static final String CHARGE_ID_PARAM = "PARAM_CHARGE_ID";
    /**
     * Request code for the date picker launched from the date row; onActivityResult only reacts to
     * this code with RESULT_OK.
     */
    public static final int REQUEST_SELECT_DATE=16;

    /**
     * Filled asynchronously: by initRepayment's subscriber in new mode, and inside loadRepayment's
     * map in edit mode. It stays null until then, and computeDateRange and loadMaxInstalmentMoney
     * return early while it is null.
     */
    private CreditExtra creditExtra;
    private FundAccount fundAccount;
    /**
     * The record being built or edited. In new mode initRepayment creates it; in edit mode it is
     * null until onRepaymentLoaded replaces it with the stored record.
     */
    private CreditRepayment repayment;
    private View containerView;

    /**
     * True only when no month totals were passed and a non-empty charge id was.
     */
    private boolean isEditMode;

    private EditText timesEdit;
    private EditText moneyEdit;
    private EditText poundageEdit;
    /**
     * Upper bound that saveRepayment checks the amount against. It is set from the month totals in
     * showTotalData or from loadMaxInstalmentMoney; until either runs it is 0, so any positive
     * amount is rejected.
     */
    private double maxMoney;

    /**
     * Snapshot of the loaded count, amount and fee, used by saveRepayment to decide whether an
     * edit needs confirmation.
     */
    private CreditRepayment originalRepayment;

    /**
     * Pass month totals to create a new plan, or null totals plus a charge id to edit a stored
     * one.
     */
    public static Intent newIntent(Context context, MonthTotalData monthTotalData,
                                   FundAccount fundAccount, String chargeId){
        Intent intent = new Intent(context,InstallmentActivity.class);
        intent.putExtra(MONTH_TOTAL_DATA_PARAM,monthTotalData);
        intent.putExtra(ACCOUNT_PARAM,fundAccount);
        intent.putExtra(CHARGE_ID_PARAM,chargeId);
        return intent;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_installment);
        // Runs before initViews, so the prefilled texts in new mode are set before any text
        // watcher is attached. initViews in turn needs isEditMode from here to show or hide the
        // delete button.
        parseIntent(getIntent());
        initViews();
    }

    /**
     * 解析开启Activity时传递的参数
     */
    private void parseIntent(Intent intent){
        MonthTotalData monthTotalData = intent.getParcelableExtra(MONTH_TOTAL_DATA_PARAM);
        FundAccount fundAccount = intent.getParcelableExtra(ACCOUNT_PARAM);
        String chargeId = intent.getStringExtra(CHARGE_ID_PARAM);

        this.fundAccount = fundAccount;

        // Example: null totals with charge id "abc" gives edit mode; any non-null totals give new
        // mode whatever the charge id is.
        isEditMode = monthTotalData==null&&!TextUtils.isEmpty(chargeId);
        if(!isEditMode){
            // Reached when neither totals nor a charge id were supplied.
            if(monthTotalData==null){
                showToast("数据异常");
                finish();
                return;
            }
            setTitleByMonth(DateUtils.parseDate(monthTotalData.getLabel()));

            // Must run before setInstalmentCount, which writes the count onto the repayment
            // created here.
            initRepayment(DateUtils.parseDate(monthTotalData.getLabel()));

            showTotalData(monthTotalData);

            // Default count is 3; the watchers are not attached yet, so this does not trigger
            // refreshFeeInfo.
            setInstalmentCount(3);

            // An empty source forces the zeroed fee preview; the apply date is still null, so the
            // day shows the placeholder word.
            updateEmptyFeeHint("");
        }else{
            if(TextUtils.isEmpty(chargeId)){
                showToast("数据异常");
                finish();
                return;
            }
            loadRepayment(chargeId);
        }
    }

    private void setTitleByMonth(Date month){
        ((Toolbar) findViewById(R.id.toolbar)).setTitle(month.getMonth()+1+"月账单分期");
    }

    /**
     * Creates a new repayment with a random UUID for the current user, month and card. It then
     * loads the card's CreditExtra; on success it stores it and derives the apply date. The apply
     * date therefore stays null until that load succeeds or the user picks one.
     */
    private void initRepayment(Date month){
        repayment = new CreditRepayment(UUID.randomUUID().toString());
        repayment.setUserId(JZApp.getCurrentUserId());
        repayment.setRepaymentMonth(month);
        repayment.setCardId(fundAccount.getFundId());

        addSubscription(DaoManager2.getInstance().getCreditExtraDao()
                .queryCreditExtraById(InstallmentActivity.this,fundAccount.getFundId())
                .map(new Function<Optional<CreditExtra>, CreditExtra>() {
                    @Override
                    public CreditExtra apply(Optional<CreditExtra> optional) throws Exception {
                        // A missing CreditExtra becomes NoDataException, so it reaches the error
                        // consumer and shows the read-failure toast instead of the success path.
                        if(optional.get() == null){
                            throw new NoDataException();
                        }
                        return optional.get();
                    }
                })
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<CreditExtra>() {
                    @Override
                    public void accept(CreditExtra creditExtra) throws Exception {
                        onCreditLoaded(creditExtra);
                    }

                    // Runs after the JZApp thread transformer and touches views through
                    // updateApplyDate.
                    public void onCreditLoaded(CreditExtra creditExtra){
                        InstallmentActivity.this.creditExtra = creditExtra;

                        updateApplyDate();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        onCreditError(throwable);
                    }

                    public void onCreditError(Throwable throwable){
                        logger.d("getCreditMsgByFundId failed->",throwable);
                        showToast("读取信用卡信息失败!");
                    }
                }));
    }

    private void showTotalData(MonthTotalData monthTotalData){
        // Remaining balance is income plus carry-over minus expense. For example, income 200,
        // carry-over 0 and expense 1500 give -1300, and its absolute value 1300 is shown,
        // prefilled and used as maxMoney.
        double left = monthTotalData.income+monthTotalData.carryOver-monthTotalData.expense;

        TextView monthOutInView = (TextView) findViewById(R.id.month_out_in);
        monthOutInView.setText(AppUtils.createHighlightedText(InstallmentActivity.this,
                DateUtils.parseDate(monthTotalData.getLabel()).getMonth()+1+"月账单待还金额为%s元", AppUtils.formatMoneyWithSeparator(Math.abs(left))));

        ClearEditText money = (ClearEditText) findViewById(R.id.money);
        money.setText(AppUtils.formatMoney(Math.abs(left)));
        money.setSelection(money.length());

        maxMoney = Math.abs(left);
    }

    /**
     * Derives the default apply date from the card's bill and due days, then keeps the earlier of
     * that date and today. For example, bill day 5, due day 20, a March repayment month and today
     * being 10 March give 20 March, so today, 10 March, is used.
     */
    private void updateApplyDate(){
        Calendar applyDay = Calendar.getInstance();
        Calendar today = Calendar.getInstance();
        DateUtils.truncateToDay(applyDay);
        DateUtils.truncateToDay(today);

        CreditExtra creditExtra = this.creditExtra;
        int billDate = creditExtra.getBillDate();
        int repayDate = creditExtra.getPaymentDueDate();
        // Type 2 cards have a due day 9 days after the bill day. With bill day 25 in a 30-day
        // month, adding 9 days lands on the 4th of the next month, so repayDate becomes 4.
        if(creditExtra.getType()==2){
            applyDay.setTime(repayment.getRepaymentMonth());
            applyDay.set(Calendar.DATE,billDate);
            applyDay.add(Calendar.DATE,9);

            repayDate = applyDay.get(Calendar.DATE);
        }

        if(creditExtra.getType()==0||creditExtra.getType()==2){
            // A bill day not after the due day puts the due date in the repayment month; otherwise
            // it falls in the following month. For example, bill day 25 and due day 4 give the 4th
            // of the next month.
            if(billDate<=repayDate) {
                applyDay.setTime(repayment.getRepaymentMonth());
                applyDay.set(Calendar.DATE, repayDate);
            }else{
                applyDay.setTime(repayment.getRepaymentMonth());
                applyDay.add(Calendar.MONTH,1);
                applyDay.set(Calendar.DATE, repayDate);
            }

        }else{
            // Any other type takes the due day in the repayment month itself; a lenient Calendar
            // rolls a day past the month's end into the next month.
            applyDay.setTime(repayment.getRepaymentMonth());
            applyDay.set(Calendar.DATE,repayDate);
        }

        Date apply;
        if(today.before(applyDay)){
            apply = today.getTime();
        }else{
            apply = applyDay.getTime();
        }

        TextView applyDateView = (TextView) findViewById(R.id.date);
        applyDateView.setText(DateUtils.formatDate(apply));
        // Stored on the repayment so refreshFeeInfo and updateEmptyFeeHint can show its day of
        // month.
        repayment.setApplyDate(apply);

        refreshFeeInfo();
    }


    /**
     * 备份初次加载时修改，以便之后判断用户是否修改数据
     */
    private void copyOriginalRepayment(){
        // Only these three fields are copied, because they are the only ones saveRepayment
        // compares; the fresh UUID just satisfies the constructor.
        originalRepayment = new CreditRepayment(UUID.randomUUID().toString());
        originalRepayment.setRepaymentMoney(repayment.getRepaymentMoney());
        originalRepayment.setInstalmentCount(repayment.getInstalmentCount());
        originalRepayment.setPoundage(repayment.getPoundage());
    }

    private void initViews(){
        containerView = findViewById(R.id.container_view);

        Toolbar toolbar = (Toolbar) ViewCache.findCachedView(containerView,R.id.toolbar);
        setSupportActionBar(toolbar);
        if(isStatusBarTintEnabled()){
            // With a tinted status bar, the toolbar is pushed down by the status bar height.
            toolbar.setPadding(0, AppUtils.getStatusBarHeight(this),0,0);
        }

        timesEdit = (EditText) ViewCache.findCachedView(containerView,R.id.times);
        moneyEdit = (EditText) ViewCache.findCachedView(containerView,R.id.money);
        poundageEdit = (EditText) ViewCache.findCachedView(containerView,R.id.poundage);

        // From here on, every text change, including programmatic setText calls, refreshes the fee
        // preview.
        addInputWatcher(timesEdit);
        addInputWatcher(moneyEdit);
        addInputWatcher(poundageEdit);

        ViewCache.findCachedView(containerView,R.id.minus_time).setOnClickListener(this);
        ViewCache.findCachedView(containerView,R.id.add_time).setOnClickListener(this);
        ViewCache.findCachedView(containerView,R.id.ll_date).setOnClickListener(this);
        ViewCache.findCachedView(containerView,R.id.ok).setOnClickListener(this);
        ViewCache.findCachedView(containerView,R.id.delete).setOnClickListener(this);

        // Deletion only makes sense for a stored plan, so the button is hidden in new mode.
        ViewCache.findCachedView(containerView,R.id.delete).setVisibility(isEditMode ?View.VISIBLE:View.GONE);
    }

    /**
     * Adds one watcher per field. The field tagged "times" has its count kept within 1 to 36 as it
     * is typed; the other fields get the decimal input filter. After every change the preview is
     * redrawn.
     */
    private void addInputWatcher(final EditText editText){
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int i1, int i2) {
                // Compares against the view's tag, so each of the three fields must carry a
                // non-null tag in the layout.
                if(editText.getTag().equals("times")){
                    String times = charSequence.toString();
                    if(times.length()>0){
                        double value = Double.valueOf(times);
                        if(value<1){
                            showToast("期数最小为1");
                            // A value below 1 is replaced by "1". The setText re-enters this
                            // watcher with a valid value.
                            timesEdit.setText("1");
                            timesEdit.setSelection(timesEdit.length());
                        }else if(value>36){
                            showToast("期数最大为36");
                            // A value above 36 drops the text from the edit position onward. For
                            // example, "3" followed by typing "7" gives "37", start is 1, and the
                            // field reverts to "3".
                            timesEdit.setText(charSequence.subSequence(0,start));
                            timesEdit.setSelection(timesEdit.length());
                        }
                    }
                }else{
                    AppUtils.addDecimalInputFilter(editText);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // An emptied field shows the zeroed preview. refreshFeeInfo then returns early if
                // the count or amount is empty, but when only the fee is empty it redraws with a
                // fee of 0.
                updateEmptyFeeHint(editable);
                refreshFeeInfo();
            }
        });
    }

    /**
     * Recomputes the instalable amount for the bill period from computeDateRange. It sums the
     * card's flows in that range and adds the second entry of the balance array; outside edit mode
     * it also adds the latest stored repayment for the month. The absolute result replaces the
     * header text and maxMoney.
     */
    private void loadMaxInstalmentMoney(){
        if(creditExtra==null){
            return;
        }
        final Date monthDate = repayment.getRepaymentMonth();
        Date[] dateRange = computeDateRange();
        if(dateRange==null){
            return;
        }
        Date start = dateRange[0];
        Date finish = dateRange[1];

        final String userId = JZApp.getCurrentUserId();
        final String fundId = fundAccount.getFundId();

        final ReportQueryDao reportDao = DaoManager2.getInstance().getReportQueryDao();
        final CreditRepaymentDao creditRepaymentDao = DaoManager2.getInstance().getCreditRepaymentDao();

        addSubscription(reportDao.sumInRange(this,
                userId,start,finish,fundId,false)
                .flatMap(new Function<Double, SingleSource<Double>>() {
                    @Override
                    public SingleSource<Double> apply(Double out) throws Exception {
                        // The blockingGet() calls run inside the chain before the thread switch, so
                        // they stay off the UI.
                        double[] balanceInfoArray = (double[]) reportDao.loadBalanceArray(asContext(),userId,
                                fundAccount,
                                creditExtra,repayment.getRepaymentMonth()).blockingGet();
                        // Only the second element of the balance array is used here.
                        double latestBanlanceIn = balanceInfoArray[1];

                        Double sumIn = out+latestBanlanceIn;

                        CreditRepayment repayInfo = (CreditRepayment) ((Optional) creditRepaymentDao.queryRepaymentLatest(asContext(),
                                userId,fundId,monthDate).blockingGet()).orNull();
                        // For example, a range sum of 1000 and a balance entry of 200 give 1200;
                        // outside edit mode, with a latest repayment of 300, the result is 1500.
                        return Single.just(!isEditMode&&repayInfo!=null?
                                sumIn+repayInfo.getRepaymentMoney():sumIn);
                    }
                })
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<Double>() {
                    @Override
                    public void accept(Double value) throws Exception {
                        onMaxMoneyLoaded(value);

                    }
                    public void onMaxMoneyLoaded(Double value) throws Exception {
                        TextView monthOutInView = (TextView) ViewCache.findCachedView(containerView,R.id.month_out_in);
                        monthOutInView.setText(AppUtils.createHighlightedText(asContext(),
                                "账单可分期金额为%s元", AppUtils.formatMoneyWithSeparator(Math.abs(value))));

                        // Replaces the bound that showTotalData or the initial 0 had set.
                        maxMoney = Math.abs(value);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        onMaxMoneyError(throwable);
                    }

                    public void onMaxMoneyError(Throwable throwable) throws Exception {
                        logger.d("setRepayMonthMoney failed->",throwable);
                        showToast("读取失败!");
                    }
                }));
    }

    /**
     * Returns the start and end of the bill period covering the repayment month, or null while the
     * month or CreditExtra is missing.
     */
    public Date[] computeDateRange(){
        Date monthDate = repayment.getRepaymentMonth();
        if(monthDate==null||creditExtra==null){
            return null;
        }

        CreditExtra cardExt = creditExtra;
        int billDate = cardExt.getBillDate();
        Calendar cal = Calendar.getInstance();
        DateUtils.truncateToDay(cal);

        Date start,finish;
        if(cardExt.getType() == 0||cardExt.getType()==2){
            cal.setTime(monthDate);
            // When the bill day itself belongs to this bill, the period ends on the bill day.
            // Otherwise it ends the day before. The start is the day after the previous month's
            // period end. A bill day past a month's end uses that month's last day. For
            // example, bill day 10 with the bill day included gives 11th of the previous month to
            // 10th of this month.
            if(cardExt.getBillDateInBill()==1){
                cal.set(Calendar.DATE, Math.min(billDate, cal.getActualMaximum(Calendar.DATE)));
                finish = cal.getTime();//结束日

                cal.set(Calendar.DATE, 1);
                cal.add(Calendar.MONTH, -1);
                cal.set(Calendar.DATE, Math.min(billDate, cal.getActualMaximum(Calendar.DATE)));
                cal.add(Calendar.DATE, 1);
                start = cal.getTime();
            }else{
                // When the bill day is not in the bill, the period runs from the bill day of the
                // previous month to the day before this month's bill day. For example, bill day 10
                // gives the 10th of the previous month to the 9th of this month.
                cal.set(Calendar.DATE, Math.min(billDate, cal.getActualMaximum(Calendar.DATE)));
                cal.add(Calendar.DATE, -1);
                finish = cal.getTime();

                cal.set(Calendar.DATE, 1);
                cal.add(Calendar.MONTH, -1);
                // Math.min caps the bill day at the month's length, so bill day 31 in February
                // becomes the 28th or 29th.
                cal.set(Calendar.DATE, Math.min(billDate, cal.getActualMaximum(Calendar.DATE)));
                start = cal.getTime();
            }

        }else{
            // For other types the period is the whole previous month, provided the month date is
            // the 1st. For example, 1 March gives 1 February to 28 February in a non-leap year.
            cal.setTime(monthDate);
            cal.set(Calendar.DATE, 1);
            cal.add(Calendar.MONTH, -1);
            start = cal.getTime();;

            cal.setTime(monthDate);
            cal.add(Calendar.DATE, -1);
            finish = cal.getTime();
        }
        return new Date[]{start,finish};
    }

    /**
     * Writes the count to both the field and the repayment, so the repayment must already exist.
     */
    private void setInstalmentCount(int times){
        EditText editText = (EditText) findViewById(R.id.times);
        editText.setText(String.valueOf(times));
        editText.setSelection(editText.length());

        repayment.setInstalmentCount(times);
    }

    /**
     * Redraws the fee rate, fee total and monthly principal from the three fields. For example,
     * amount 1200, 12 instalments and fee 7.2 give a rate of 7.2/1200*100 = 0.6%, a total of 86.4
     * and a principal of 100 per month.
     */
    private void refreshFeeInfo(){
        final TextView rateMoneyView = (TextView) ViewCache.findCachedView(containerView,R.id.rate_money);
        final TextView repayMonthView = (TextView) ViewCache.findCachedView(containerView,R.id.repay_month);

        String timesStr = timesEdit.getText().toString();
        String moneyStr = moneyEdit.getText().toString();
        String poundageStr = poundageEdit.getText().toString();

        // With no count or amount there is nothing to compute, so the current hint texts are left
        // as they are.
        if(TextUtils.isEmpty(timesStr)||TextUtils.isEmpty(moneyStr)){
            return;
        }

        int times = Integer.valueOf(timesStr);
        double money = Double.valueOf(moneyStr);
        double poundage = 0;
        if(!TextUtils.isEmpty(poundageStr)){
            poundage = Double.valueOf(poundageStr);
        }

        // A zero amount shows "0.0%" to avoid dividing by zero.
        String rate = money==0?"0.0%":AppUtils.formatMoneyWithSeparator(AppUtils.roundHalfUp(2,poundage/money*100)).concat("%");
        String poundageSum = AppUtils.formatMoneyWithSeparator(poundage*times);
        rateMoneyView.setText(AppUtils.createHighlightedArgs(InstallmentActivity.this,
                "手续费率为%s/月，手续费合计%s元",
                new Object[]{rate,poundageSum}));

        // Uses the apply date's day of month, or the placeholder word while no apply date exists.
        String day = repayment.getApplyDate()==null?"申请":String.valueOf(repayment.getApplyDate().getDate());
        String instalmentMonth = AppUtils.formatMoneyWithSeparator(AppUtils.roundHalfUp(2,money/times));
        // A zero fee selects the shorter message without the fee part.
        repayMonthView.setText(poundage==0?AppUtils.createHighlightedArgs(InstallmentActivity.this,
                "每月%s日将生成分期本金%s元",
                new Object[]{day,instalmentMonth}):AppUtils.createHighlightedArgs(InstallmentActivity.this,
                "每月%s日将生成分期本金%s元和手续费%s元",
                new Object[]{day,instalmentMonth,AppUtils.formatMoneyWithSeparator(AppUtils.roundHalfUp(2,poundage))}));
    }

    /**
     * Acts only when the source text is empty, showing the all-zero preview with the same day rule
     * as refreshFeeInfo.
     */
    private void updateEmptyFeeHint(CharSequence source){
        if(TextUtils.isEmpty(source.toString())){

            TextView rateMoneyView = (TextView) findViewById(R.id.rate_money);
            TextView repayMonthView = (TextView) findViewById(R.id.repay_month);

            String day = repayment.getApplyDate()==null?"申请":String.valueOf(repayment.getApplyDate().getDate());
            String repayHint = String.format("每月%s日将生成分期本金0.00元和手续费0.00元",day);

            rateMoneyView.setText("手续费率为0.0%/月，手续费合计0.00元");
            repayMonthView.setText(repayHint);
        }
    }

    /**
     * Loads the stored repayment by id. On the worker it also loads, by blocking, the CreditExtra
     * for the repayment's card into creditExtra. On success the repayment replaces the field, is
     * snapshotted and fills the form.
     */
    private void loadRepayment(final String chargeId){

        CreditRepaymentDao repaymentDao = DaoManager2.getInstance().getCreditRepaymentDao();
        Single<Optional<CreditRepayment>> repaySingle = repaymentDao.queryRepaymentById(InstallmentActivity.this,chargeId)
                .map(new Function<Optional<CreditRepayment>, Optional<CreditRepayment>>() {
                    @Override
                    public Optional<CreditRepayment> apply(Optional<CreditRepayment> optional) throws Exception {
                        // An empty result is turned into Optional.empty, so the subscriber shows
                        // the read-failure toast and returns without touching the form.
                        if(optional.orNull()==null){
                            showToast("数据异常");
                            finish();
                            return Optional.empty();
                        }

                        // orNull lets a missing CreditExtra store null; loadMaxInstalmentMoney
                        // then returns early and maxMoney stays 0.
                        CreditExtra creditExt = (CreditExtra) ((Optional) DaoManager2.getInstance().getCreditExtraDao()
                                .queryCreditExtraById(asContext(),optional.get().getCardId()).blockingGet()).orNull();
                        InstallmentActivity.this.creditExtra = creditExt;

                        return optional;
                    }
                });

        addSubscription(repaySingle
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<Optional<CreditRepayment>>() {
                    @Override
                    public void accept(Optional<CreditRepayment> optional) throws Exception {
                        onRepaymentLoaded(optional);
                    }

                    public void onRepaymentLoaded(Optional<CreditRepayment> optional){

                        if(!optional.isPresent()){
                            showToast("读取失败!");
                            return;
                        }

                        repayment = optional.get();

                        // Must come after the repayment is assigned and before the form is edited,
                        // so the snapshot holds the stored values.
                        copyOriginalRepayment();

                        fillFormFromRepayment();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.d("loadRepayment failed->",throwable);
                        showToast("读取失败!");
                    }
                }));
    }

    /**
     * Fills the form from the loaded repayment, then refreshes the preview and recomputes the cap.
     * The setText calls fire the watchers, because initViews has already run.
     */
    private void fillFormFromRepayment(){

        if(repayment == null){
            logger.d("mCreditRepay is null");
            finish();
            return;
        }

        //显示账单信息
        EditText times = (EditText) ViewCache.findCachedView(containerView,R.id.times);
        EditText money = (EditText) ViewCache.findCachedView(containerView,R.id.money);
        EditText poundageEdit = (EditText) ViewCache.findCachedView(containerView,R.id.poundage);
        TextView dateView = (TextView) ViewCache.findCachedView(containerView,R.id.date);

        times.setText(String.valueOf(repayment.getInstalmentCount()));
        times.setSelection(times.length());

        money.setText(AppUtils.formatMoney(repayment.getRepaymentMoney()));
        money.setSelection(money.length());

        double poundage = repayment.getPoundage();
        // A stored fee of 0 is derived from the stored rate as amount times rate divided by count.
        // For example, 1200 × 0.06 / 12 gives 6.
        if(poundage==0){
            double rate = repayment.getPoundageRate();
            poundage = repayment.getRepaymentMoney()*rate/repayment.getInstalmentCount();
        }
        poundageEdit.setText(AppUtils.formatMoney(poundage));
        poundageEdit.setSelection(poundageEdit.length());

        dateView.setText(DateUtils.formatDateWithPattern(repayment.getApplyDate(), "yyyy-MM-dd"));

        // Redraws the preview once the date text is set, then starts the asynchronous cap
        // calculation.
        refreshFeeInfo();

        loadMaxInstalmentMoney();
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.minus_time:
                changeInstalmentTimes(false);
                break;
            case R.id.add_time:
                changeInstalmentTimes(true);
                break;
            case R.id.ok:
                saveRepayment();
                break;
            case R.id.delete:
                confirmDelete();
                break;
            case R.id.ll_date:
                // Sends the current apply date in milliseconds (0 when unset), the repayment month
                // and the current time; the chosen date comes back in onActivityResult.
                long startTime=repayment.getApplyDate()==null?0:repayment.getApplyDate().getTime();
                long endTime=repayment.getRepaymentMonth().getTime();
                long currentTime=new Date().getTime();
                Intent intent = CreditSelDateActivity.getStartIntent(this, creditExtra,
                        endTime, startTime, false,currentTime);
                startActivityForResult(intent,REQUEST_SELECT_DATE);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode==REQUEST_SELECT_DATE&&resultCode== RESULT_OK){
            // A missing extra reads as 0, which becomes the epoch date.
            long refundTime=data.getLongExtra("RESULT_REFUND_DATE",0);
            Date refunDate=new Date(refundTime);
            TextView dateView = (TextView) ViewCache.findCachedView(containerView,R.id.date);
            dateView.setText(DateUtils.formatDate(refunDate));
            // Updates the repayment directly, so saveRepayment sees the picked date and its
            // apply-date check passes.
            repayment.setApplyDate(refunDate);
            refreshFeeInfo();
        }
    }

    /**
     * 增加或减少分期数
     * @param isAdd true为增加，false为减少
     */
    private void changeInstalmentTimes(boolean isAdd){
        int min = 1,max = 36;
        String value = timesEdit.getText().toString();
        // Decrementing an empty field does nothing, while incrementing treats it as 0, giving 1.
        if(!isAdd&&TextUtils.isEmpty(value)){
            return;
        }
        int times = Integer.valueOf(isAdd?TextUtils.isEmpty(value)?"0":value:value);
        times = isAdd?times+1:times-1;
        // Out-of-range results are clamped to 1 or 36 with a toast. The repayment's count is only
        // updated later by saveRepayment, which reads it from the field.
        if(times<min){
            showToast("期数不能小于"+min);
            times = min;
        }else if(times>max){
            times = max;
            showToast("期数不能大于"+max);
        }

        timesEdit.setText(String.valueOf(times));
        timesEdit.setSelection(timesEdit.length());
        refreshFeeInfo();
    }

    /**
     * Confirming calls modifyOrDeleteRepayment(false), which removes the plan; cancelling only
     * dismisses the dialog.
     */
    private void confirmDelete(){
        new TwoButtonDialog(InstallmentActivity.this)
                .setMessage("您确定要删除此分期设置吗?删除后先前生前的分期本金和手续费流水将被一并删除哦?")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        modifyOrDeleteRepayment(false);
                        dialogInterface.dismiss();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .show();
    }

    /**
     * Validates the inputs in order: count, a non-empty nonzero amount, the maxMoney cap, then an
     * apply date. It copies the values onto the repayment, then inserts in new mode, or updates in
     * edit mode.
     */
    private void saveRepayment(){

        String timesStr = timesEdit.getText().toString();
        String moneyStr = moneyEdit.getText().toString();
        String poundageStr = poundageEdit.getText().toString();

        if(TextUtils.isEmpty(timesStr)){
            showToast("请输入期数");
            return;
        }
        // The count is written to the repayment before the later checks, so a rejected save still
        // leaves the new count on it.
        int times = Integer.valueOf(timesStr);
        repayment.setInstalmentCount(times);

        double money = 0.0f;
        // Short-circuiting means the amount is only parsed when non-empty; the assignment inside
        // the condition keeps the parsed value for the later checks.
        if(TextUtils.isEmpty(moneyStr)||(money=Double.valueOf(moneyStr))==0){
            showToast("请输入有效金额");
            return;
        }

        if(money>maxMoney){
            showExceedMaxDialog(maxMoney);
            return;
        }
        repayment.setRepaymentMoney(money);

        if(repayment.getApplyDate()==null){
            showToast("请选择分期申请日");
            return;
        }

        double poundage = 0;
        double rate = 0;
        if(!TextUtils.isEmpty(poundageStr)){
            poundage = Double.valueOf(poundageStr);
            // The stored rate is fee divided by amount, rounded to 2 places. This is not a
            // percentage, unlike the displayed rate. When the fee field is empty, the fee and
            // rate are stored as 0.
            rate = AppUtils.roundHalfUp(2,poundage/money);
        }
        repayment.setPoundage(poundage);
        repayment.setPoundageRate(rate);

        // Unchanged count, amount and fee are saved without a prompt. Any difference asks for
        // confirmation first, because existing entries will be regenerated. The exact double
        // comparison matches, for example, a stored 1200.0 with the field text "1200.00".
        if(isEditMode){
            if(times==originalRepayment.getInstalmentCount()&&money==originalRepayment.getRepaymentMoney()&&
                    poundage==originalRepayment.getPoundage()){
                modifyOrDeleteRepayment(true);
            }else{
                confirmModify();
            }
        }else{
            addRepayment();
        }
    }

    /**
     * The repayment month is zero-based from getMonth, so 1 is added; the formatted cap fills both
     * placeholders.
     */
    private void showExceedMaxDialog(double maxMoney){
        int month = repayment.getRepaymentMonth().getMonth()+1;
        String maxMoneyStr = AppUtils.formatMoneyWithSeparator(maxMoney);
        String format = "您%s月账单可分期金额为%s元,分期金额须≤%s哦!";
        String msg = String.format(format, month, maxMoneyStr, maxMoneyStr);
        new TwoButtonDialog(InstallmentActivity.this)
                .setMessage(msg)
                .setPositiveButton("知道了", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .show();
    }

    /**
     * Confirming calls modifyOrDeleteRepayment(true); cancelling leaves the form open unchanged.
     */
    private void confirmModify(){
        new TwoButtonDialog(InstallmentActivity.this)
                .setMessage("若修改分期还款，则先前生成的相关流水将被删除并根据新的设置重新生成哦，确定修改吗?")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        modifyOrDeleteRepayment(true);
                        dialogInterface.dismiss();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .show();
    }

    /**
     * Inserts the repayment. An insert count of 0 or less is thrown as an error; otherwise the
     * card's fund account is looked up. On success it shows a toast, schedules a delayed sync,
     * posts FundParam with 1 on the event bus and closes. Every failure only logs and shows the
     * add-failed toast.
     */
    private void addRepayment(){
        addSubscription(DaoManager2.getInstance().getCreditRepaymentDao().insertCreditRepayment(InstallmentActivity.this,repayment)
                .flatMap(new Function<Integer, Single<Optional<FundAccount>>>() {
                    @Override
                    public Single<Optional<FundAccount>> apply(Integer integer) throws Exception {
                        if(integer<=0){
                            throw new RuntimeException("addCreditRepayment failed!");
                        }

                        // Reads the fund id from creditExtra, so creditExtra must be loaded by the
                        // time a save reaches this point.
                        String fundId = creditExtra.getFundAccount().getFundId();

                        return DaoManager2.getInstance().getFundAccountDao()
                                .findAccount(asContext(),JZApp.getCurrentUserId(),fundId);
                    }
                })
                .map(new Function<Optional<FundAccount>, FundAccount>() {
                    @Override
                    public FundAccount apply(Optional<FundAccount> optional) throws Exception {
                        if(optional.get() == null){
                            throw new NoDataException();
                        }
                        return optional.get();
                    }
                })
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<FundAccount>() {
                    @Override
                    public void accept(FundAccount fundAccount) throws Exception {
                        onFundAccountAdded(fundAccount);
                    }

                    public void onFundAccountAdded(FundAccount fundAcctOut){
                        if(fundAcctOut!=null){
                            showToast("添加成功");

                            JZApp.doDelaySync();
                            JZApp.getEBus().post(new FundParam(fundAcctOut, 1));
                            InstallmentActivity.this.finish();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        onAddError(throwable);
                    }

                    public void onAddError(Throwable throwable){
                        logger.d("addCreditRepayment failed->",throwable);
                        showToast("添加失败!");
                    }
                }));

    }

    /**
     * Updates the stored repayment's flag, passing modify as true for an edit and false for a
     * delete. It then follows the same lookup, event and close path as addRepayment, with toasts
     * chosen by modify.
     */
    private void modifyOrDeleteRepayment(final boolean modify){
        addSubscription(DaoManager2.getInstance().getCreditRepaymentDao().updateRepaymentFlag(InstallmentActivity.this,repayment,modify)
                .flatMap(new Function<Integer, Single<Optional<FundAccount>>>() {
                    @Override
                    public Single<Optional<FundAccount>> apply(Integer integer) throws Exception {
                       // A non-positive update count is turned into an error so the failure toast
                       // is shown instead of closing.
                       if(integer<=0){
                            throw new RuntimeException("modifyOrDeleteCreditRepayment failed!");
                        }

                        String fundId = creditExtra.getFundAccount().getFundId();

                        return DaoManager2.getInstance().getFundAccountDao()
                                .findAccount(getApplication(),JZApp.getCurrentUser().getUserId(),fundId);
                    }
                })
                .map(new Function<Optional<FundAccount>, FundAccount>() {
                    @Override
                    public FundAccount apply(Optional<FundAccount> optional) throws Exception {
                        if(optional.get() == null){
                            throw new NoDataException();
                        }
                        return optional.get();
                    }
                })
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<FundAccount>() {
                    @Override
                    public void accept(FundAccount fundAccount) throws Exception {
                        onFundAccountModified(fundAccount);
                    }

                    // The sync is scheduled before the toast here, whereas addRepayment shows the
                    // toast first; both then post the same FundParam event and close.
                    public void onFundAccountModified(FundAccount fundAcctOut){
                        if(fundAcctOut!=null){
                            JZApp.doDelaySync();
                            showToast(modify?"修改成功":"删除成功");

                            JZApp.getEBus().post(new FundParam(fundAcctOut, 1));
                            InstallmentActivity.this.finish();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        onModifyError(throwable);
                    }

                    public void onModifyError(Throwable throwable){
                        logger.d("modifyOrDeleteCreditRepayment failed->",throwable);
                        showToast(modify?"修改失败":"删除失败");

                    }
                }));

    }
}
