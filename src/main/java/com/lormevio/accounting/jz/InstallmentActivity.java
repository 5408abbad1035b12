/*
 * Shows a form for setting up, editing or deleting an installment plan on one credit card's
 * monthly bill, with a live preview of each period's principal, fee and generated amount. A new
 * plan starts from a fresh CreditRepayment plus the card's CreditExtra, while edit mode loads the
 * stored plan and snapshots its editable values. Text watchers, pickers and the plus and minus
 * buttons all write into the shared repayment object and refresh the preview. On submit, the
 * inputs are checked against the bill cycle's dates and outstanding balance before the record is
 * added, modified or deleted through ChargeRepository. Success re-reads the fund account, posts a
 * FundAccountChangeEvent and closes the screen.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.data.ChargeRepository;
import com.lormevio.accounting.data.ChargeStatRepository;
import com.lormevio.accounting.data.DataManager;
import com.lormevio.accounting.db.CreditExtra;
import com.lormevio.accounting.db.CreditRepayment;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.dialog.DatePickerDialog;
import com.lormevio.accounting.dialog.MessageDialog;
import com.lormevio.accounting.dialog.MonthPickerDialog;
import com.lormevio.accounting.event.FundAccountChangeEvent;
import com.lormevio.accounting.ui.ClearEditText;
import com.lormevio.accounting.utils.CalendarUtils;

import e.d.q;
import rx.Observable;
import rx.Subscriber;
import rx.functions.Action1;
import rx.functions.Func1;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * Acts as its own click, date and month listener, so both pickers and every button report back
 * into this one instance and its shared repayment field.
 */
public class InstallmentActivity extends BaseActivity implements View.OnClickListener, DatePickerDialog.DateSetListener, MonthPickerDialog.OnMonthSetListener {

    /**
     * Extra key for the credit card's fund account id, which is read only in new mode to load the
     * card's CreditExtra.
     */
    private static final String ACCOUNT_ID_KEY = "PARAM_ACCOUNT_ID";

    /**
     * Extra key for the stored repayment's id; a null or empty value puts the screen in new mode.
     */
    private static final String CHARGE_ID_KEY = "PARAM_CHARGE_ID";

    /**
     * Builds the launch intent; passing a null or empty chargeId opens a blank form, and any other
     * value opens that repayment for editing.
     */
    public static Intent createIntent(Context context, String accountId, String chargeId) {

        Intent intent = new Intent(context, InstallmentActivity.class);
        intent.putExtra(ACCOUNT_ID_KEY, accountId);
        intent.putExtra(CHARGE_ID_KEY, chargeId);
        return intent;
    }

    /**
     * Root view that every ViewFinder lookup below searches, so it must be assigned before any
     * other view is used.
     */
    private View containerView;
    private EditText timesInput;
    private ClearEditText moneyInput;
    private EditText rateInput;

    /**
     * Fixed in onCreate and never changed afterwards; it decides the delete button's visibility,
     * whether the instalment count is written eagerly, and which submit path runs.
     */
    private boolean isEditMode;

    //当前编辑的信用卡分期还款
    private CreditRepayment repayment;
    //编辑模式，保存原始的分期还款信息，在确认修改的时候如果状态未改变那么就不提示，直接修改
    private CreditRepayment originalRepayment;

    /**
     * Both pickers are created lazily on first use and then reused, so a picker keeps its last
     * selection between openings.
     */
    private MonthPickerDialog monthDialog;
    private DatePickerDialog dateDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_installment);
        // Edit mode depends only on whether this id is non-empty; the account id extra is ignored
        // in that mode.
        String rId = getIntent().getStringExtra(CHARGE_ID_KEY);
        isEditMode = !TextUtils.isEmpty(rId);
        // Runs before repayment exists, which works because the watchers only read repayment once
        // some text changes.
        initViews();
        if (!isEditMode) {
            // A new plan gets a random UUID as its id and the current user before any input is
            // bound to it.
            repayment = new CreditRepayment(UUID.randomUUID().toString());
            repayment.setUser(JZApp.getCurrentUser());
            repayment.setOperatorType(0);
            // Loads asynchronously; its callback attaches the CreditExtra and then picks the
            // default repayment month, which in turn fills the outstanding-balance line.
            loadCreditExtra(getIntent().getStringExtra(ACCOUNT_ID_KEY));
            //默认分期期数3期
            setInstalmentCountText(3);
            // Uses today's date; until this runs, the preview shows the placeholder word instead
            // of a day number.
            setDefaultApplyDate();
        } else {
            // In edit mode every field is filled from the stored record, and the CreditExtra comes
            // attached to that record.
            addSubscription(DataManager.getInstance().getChargeRepository().findCreditRepayment(this, rId)
                    .a(JZApp.workerThreadChange())
                    .g(new Action1<CreditRepayment>() {
                        @Override
                        public void call(CreditRepayment creditRepayment) {
                            repayment = creditRepayment;
                            // A missing record still goes through bindRepaymentToViews, which
                            // finishes the activity when repayment is null.
                            if (repayment == null) {
                                bindRepaymentToViews();
                                return;
                            }
                            // Only count, money and rate are copied, because these are exactly the
                            // three values submitForm compares to decide whether to ask for
                            // confirmation.
                            originalRepayment = new CreditRepayment(UUID.randomUUID().toString());
                            originalRepayment.setRepaymentMoney(repayment.getRepaymentMoney());
                            originalRepayment.setInstalmentCount(repayment.getInstalmentCount());
                            originalRepayment.setPoundageRate(repayment.getPoundageRate());
                            bindRepaymentToViews();
                        }
                    }));
        }
    }

    /**
     * Wires up all three inputs with watchers that keep values in range and refresh the preview,
     * and registers this activity as the click listener for the six buttons.
     */
    private void initViews() {
        containerView = findViewById(R.id.container_view);
        Toolbar toolbar = (Toolbar) ViewFinder.find(containerView, R.id.toolbar);
        setSupportActionBar(toolbar);
        timesInput = (EditText) ViewFinder.find(containerView, R.id.times);
        moneyInput = (ClearEditText) ViewFinder.find(containerView, R.id.money);
        rateInput = (EditText) ViewFinder.find(containerView, R.id.rate);
        timesInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Empty text skips the range checks and goes straight to the preview, which itself
                // returns early on empty input.
                String times = s.toString();
                if(times.length()>0){
                    double timesValue=Double.valueOf(times);
                    // Any value below 1, such as "0", is replaced by "1"; the setText call fires
                    // this watcher again with the corrected text.
                    if(timesValue<1){
                        showToast("期数最小为1");
                        timesInput.setText("1");
                        timesInput.setSelection(timesInput.length());
                        return;
                    }
                    // Drops the text from the edit position onward, so typing "7" after "3" gives
                    // "37", which exceeds 36, and the text reverts to "3".
                    if(timesValue>36){
                        showToast("期数最大为36");
                        timesInput.setText(s.subSequence(0,start));
                        timesInput.setSelection(timesInput.length());
                        return;
                    }
                }
                updateRepayPreview();
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Clearing the field does not reach the preview's early return path here; this
                // call shows zeros or a zero-fee preview for the cleared input, and the next line
                // then returns without changes.
                updatePreviewForInput(s, timesInput);
                updateRepayPreview();
            }
        });

        moneyInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Normalises the decimal text first so that the preview parses the corrected
                // value.
                filterDecimalInput(moneyInput, s);
                updateRepayPreview();
            }

            @Override
            public void afterTextChanged(Editable s) {
                updatePreviewForInput(s, moneyInput);
                updateRepayPreview();
            }
        });

        rateInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                filterDecimalInput(rateInput, s);
                // Rates are entered as percentages and must stay below 100; typing "0" after "10"
                // gives "100", which is cut back to "10" at the edit position.
                if(rateInput.length()>0&&Double.valueOf(rateInput.getText().toString())>=100) {
                    showToast("费率不能超过100%哦");
                    rateInput.setText(rateInput.getText().toString().subSequence(0, start));
                    rateInput.setSelection(rateInput.length());
                }else{
                    updateRepayPreview();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                updatePreviewForInput(s, rateInput);
                updateRepayPreview();
            }
        });

        // Deleting only makes sense for a stored plan, so the button is hidden in new mode.
        ViewFinder.find(containerView, R.id.delete).setVisibility(isEditMode ? View.VISIBLE : View.GONE);

        ViewFinder.find(containerView, R.id.ll_month).setOnClickListener(this);
        ViewFinder.find(containerView, R.id.minus_time).setOnClickListener(this);
        ViewFinder.find(containerView, R.id.add_time).setOnClickListener(this);
        ViewFinder.find(containerView, R.id.ll_date).setOnClickListener(this);
        ViewFinder.find(containerView, R.id.ok).setOnClickListener(this);
        ViewFinder.find(containerView, R.id.delete).setOnClickListener(this);
    }

    /**
     * Clears the time fields through CalendarUtils.normalize and then reuses the picker callback,
     * so the label, the repayment's apply date and the preview all update in one place.
     */
    private void setDefaultApplyDate() {

        Calendar calendar = Calendar.getInstance();
        CalendarUtils.normalize(calendar);
        onApplyDateSelected(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * 格式化数字的输入
     */
    private void filterDecimalInput(EditText input, CharSequence editable) {

        //最多两位小数
        if (editable.toString().contains(".")) {
            // Counts dots as it scans; when a second dot appears, the text is cut just after the
            // first one, so "1.2." becomes "1.".
            int morePoint = 0;
            for (int i = 0; i < editable.length(); i++) {
                if (editable.charAt(i) == '.') {
                    morePoint++;
                }
                if(morePoint>1){
                    editable=editable.subSequence(0,editable.toString().indexOf(".")+1);
                    input.setText(editable);
                    input.setSelection(editable.length());
                    break;
                }
            }
            // Keeps at most two digits after the dot, so "1.234" becomes "1.23"; the early return
            // skips the leading-dot and leading-zero rules for that pass.
            if (editable.length() - 1 - editable.toString().indexOf(".") > 2) {
                editable = editable.toString().subSequence(0, editable.toString().indexOf(".") + 3);
                input.setText(editable);
                input.setSelection(editable.length());
                return;
            }
        }

        //如果数字以.开头，补0
        if (editable.toString().startsWith(".")) {
                // Prefixes a zero to text that starts with a dot, so "." becomes "0." and ".5"
                // becomes "0.5", with the cursor placed after "0.".
                if (!editable.toString().trim().substring(1).equals(".")) {
                    editable = "0" + editable;
                    input.setText(editable);
                    input.setSelection(2);
                }
        }

        //输入0开头的数，去掉开头多余的0
        if (editable.toString().startsWith("0") && editable.toString().trim().length() > 1) {
            // Handles a leading zero followed by another digit: "00" collapses to "0" and "05"
            // becomes "5", while "0.5" is left alone because its second character is a dot.
            if (editable.toString().substring(1, 2).equals("0")) {
                editable = editable.subSequence(0, 1);
                input.setText(editable);
                input.setSelection(editable.length());
            } else if (editable.toString().substring(1, 2).matches("[1-9]")) {
                editable = editable.subSequence(1, 2);
                input.setText(editable);
                input.setSelection(editable.length());
            }
        }
    }

    /**
     * Recomputes both preview lines from the three inputs and the apply date; it is called after
     * nearly every change, so it must tolerate partial input.
     */
    private void updateRepayPreview() {

        TextView partRepayView = (TextView) ViewFinder.find(containerView, R.id.part_repay_money);
        TextView totalRepayView = (TextView) ViewFinder.find(containerView, R.id.total_repay_money);
        DecimalFormat df = new DecimalFormat("0.00");
        String times = timesInput.getText().toString();
        String money = moneyInput.getText().toString();
        String rate = rateInput.getText().toString();
        // Returns early if any field is empty; updatePreviewForInput handles the cleared-field
        // display instead.
        if ("".equals(times) || "".equals(money) || "".equals(rate)) {
            return;
        }
        int innerTimes = Integer.valueOf(times);
        double money1=Double.valueOf(money);
        // The rate field holds a percentage, so "0.6" becomes 0.006.
        double dRate=Double.valueOf(rate)/100;
        // Worked example: 3000 over 3 periods at 0.6% gives a principal of 1000.00 per period and
        // a fee of 18.00, because the fee is taken on the whole amount and not divided by the
        // count.
        String partRepayMoney = df.format(money1/innerTimes);
        //手续费为分期金额乘以费率
        String poundage = df.format(money1*dRate);

        // Takes the themed colour by name and falls back to the bundled colour resource when the
        // lookup returns -1.
        int dColorInt = com.d.a.d_2.a().e().b("skin_color_text_third");
        if (dColorInt == -1) {
            dColorInt = ContextCompat.getColor(getContext(), R.color.skin_color_text_third);
        }
        SpannableString partRepayContent=new SpannableString("每期应还本金"+partRepayMoney+"元，手续费"+poundage+"元");
        // The six-character prefix "每期应还本金" puts the amount at index 6, and the five characters
        // "元，手续费" separate it from the fee, which explains the +5 in the second span.
        partRepayContent.setSpan(new ForegroundColorSpan(dColorInt),6,6+partRepayMoney.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        partRepayContent.setSpan(new ForegroundColorSpan(dColorInt),6+partRepayMoney.length()+5,6+partRepayMoney.length()+5+poundage.length(),Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        partRepayView.setText(partRepayContent);

        // The monthly generated amount is principal plus fee, so the example above gives 1018.00.
        String totalRepayMoney=df.format(money1/innerTimes+money1*dRate);
        String billDay;
        // Before an apply date is set, the placeholder word stands where the day number would go,
        // so the highlight offsets below use billDay's actual length.
        if(repayment.getApplyDate()==null){
            billDay="申请";
        }else{
            // Date.getDate returns the day of the month, so an apply date of the 12th shows as
            // "12".
            billDay=repayment.getApplyDate().getDate()+"";
        }
        SpannableString totalRepayContent=new SpannableString("每月"+billDay+"日信用卡账户将自动生成"+totalRepayMoney+"元的分期流水");
        // Offset 2 skips "每月", and the 11 characters of "日信用卡账户将自动生成" come before the highlighted
        // total.
        totalRepayContent.setSpan(new ForegroundColorSpan(dColorInt),2+billDay.length()+11,2+billDay.length()+11+totalRepayMoney.length(),Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        totalRepayView.setText(totalRepayContent);
    }

    /**
     * 输入框被清空时预览的提示
     */
    private void updatePreviewForInput(CharSequence s, EditText input) {

        // Only an emptied field is handled here; non-empty text leaves the preview to
        // updateRepayPreview.
        if ("".equals(s.toString())) {

            TextView partRepayView = (TextView) ViewFinder.find(containerView, R.id.part_repay_money);
            TextView totalRepayView = (TextView) ViewFinder.find(containerView, R.id.total_repay_money);
            DecimalFormat df = new DecimalFormat("0.00");
            int iColorInt = com.d.a.d_2.a().e().b("skin_color_text_third");
            if (iColorInt == -1) {
                iColorInt = ContextCompat.getColor(getContext(), R.color.skin_color_text_third);
            }
            String billDay;
            // Uses the same placeholder rule as updateRepayPreview so that both preview lines read
            // the same before an apply date is chosen.
            if(repayment.getApplyDate()==null){
                billDay="申请";
            }else{
                billDay=repayment.getApplyDate().getDate()+"";
            }
            //期数或金额被清空时，预览全部显示为0
            if (input == moneyInput || input == timesInput) {
                String totalRepayMoney = String.format("每月%s日信用卡账户将自动生成0.00元的分期流水", billDay);
                partRepayView.setText("每期应还本金0.00元，手续费0.00元");
                totalRepayView.setText(totalRepayMoney);
                return;
            }
            //费率被清空时，按手续费0计算
            if ("".equals(timesInput.getText().toString()) || "".equals(moneyInput.getText().toString())) {
                // If another field is also empty, the last preview text is left as it was.
                return;
            }
            // With the rate cleared, the fee shows as 0.00 and the monthly amount equals the
            // per-period principal, for example 3000 over 3 gives 1000.00 for both.
            int count = Integer.valueOf(timesInput.getText().toString());
            String partRepayMoney = df.format(Double.valueOf(moneyInput.getText().toString()) / count);
            String poundage = "0.00";
            String content=String.format("每期应还本金%s元，手续费%s元",partRepayMoney,poundage);
            SpannableString partRepayContent=new SpannableString(content);
            partRepayContent.setSpan(new ForegroundColorSpan(iColorInt),6,6+partRepayMoney.length(),Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            partRepayView.setText(partRepayContent);
            String totalRepayMoney = String.format("每月%s日信用卡账户将自动生成%s元的分期流水", billDay, partRepayMoney);
            SpannableString totalRepayContent=new SpannableString(totalRepayMoney);
            totalRepayContent.setSpan(new ForegroundColorSpan(iColorInt),2+billDay.length()+11,2+billDay.length()+11+partRepayMoney.length(),Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            totalRepayView.setText(totalRepayContent);
        }
    }

    /**
     * Fetches the card's extra settings by fund id, attaches them to the new repayment, and then
     * picks the default repayment month from the card's bill date.
     */
    private void loadCreditExtra(String aId) {
        DataManager.getInstance().getCreditExtraService().getCreditExtraByFundId(this, aId)
                .a(JZApp.workerThreadChange())
                .b(new Action1<CreditExtra>() {
                    @Override
                    public void call(CreditExtra creditExtra) {
                        repayment.setCreditExtra(creditExtra);
                        Calendar calendar = Calendar.getInstance();
                        // If today's day of the month is before the bill date, the current bill
                        // has not closed, so the previous month is used; with a bill date of 15, a
                        // visit on the 10th selects last month.
                        calendar.add(Calendar.MONTH, calendar.get(Calendar.DAY_OF_MONTH) < creditExtra.getBillDate() ? -1 : 0);
                        setMonthFromDate(calendar.getTime());
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // On failure the repayment keeps a null CreditExtra, which makes
                        // updateOutstandingText do nothing and submitForm stop with an error
                        // toast.
                        log.d("getCreditMsgByFundId failed->", throwable);
                        showToast("读取信用卡信息失败!");
                    }
                });
    }

    /**
     * Normalises the time fields and then passes only the year and month on, so the day and time
     * of the given date do not matter.
     */
    private void setMonthFromDate(Date date) {

        Calendar calendar = Calendar.getInstance();
        CalendarUtils.normalize(calendar);
        calendar.setTime(date);
        onRepayMonthSelected(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH));
    }

    /**
     * 计算所选账单周期内的总欠款并显示
     */
    private void updateOutstandingText() {
        // Needs both the repayment month and the CreditExtra, so a call made before either is set
        // simply returns, and the later caller fills the line in.
        Date repayMonth = repayment.getRepaymentMonth();
        if (repayMonth == null) {
            return;
        }
        CreditExtra creditExtra = repayment.getCreditExtra();
        if (creditExtra == null) {
            return;
        }
        int billDay = repayment.getCreditExtra().getBillDate();

        Calendar calendar = Calendar.getInstance();
        CalendarUtils.normalize(calendar);
        calendar.setTime(repayMonth);
        // Computes the bill cycle that closes in the chosen month; with a bill day of 5 and March
        // selected, the cycle runs from February 5 to March 4.
        calendar.set(Calendar.DATE, billDay);

        // 所在月结算日的前一天
        calendar.add(Calendar.DATE, -1);
        Date end = calendar.getTime();
        // 所在月结算日的前一个月结算日
        calendar.add(Calendar.MONTH, -1);
        calendar.add(Calendar.DATE, 1);
        Date start = calendar.getTime();

        User user = JZApp.getCurrentUser();
        String accountId = creditExtra.getFundAccount().getFundId();

        ChargeStatRepository chargeStatRepository = DataManager.getInstance().getChargeStatRepository();
        ChargeRepository chargeRepository=DataManager.getInstance().getChargeRepository();
        // Combines the charge total for that cycle with the month's repayment figures, then pairs
        // the result with any installment plan already stored for the month.
        addSubscription(chargeStatRepository.getChargeMoneyInPeriod(this, user, start, end,accountId)
                .b(chargeStatRepository.getRepaymentMoneyOfMonth(this, user, repayment.getRepaymentMonth(), accountId, billDay), new q<Double, double[], Double>() {
                    @Override
                    public Double a(Double aDouble, double[] doubles) {
                        double doubl1 = doubles[0];
                        double doubl2 = doubles[1];
                        // Subtracts the array's first element from the period total and adds its
                        // second.
                        return aDouble - doubl1 + doubl2;
                    }
                })
                .b(chargeRepository.findCreditRepaymentOfMonth(this,user,accountId,repayment.getRepaymentMonth()),new q<Double,CreditRepayment,Pair<Double,CreditRepayment>>(){

                    @Override
                    public Pair<Double, CreditRepayment> a(Double aDouble, CreditRepayment repayment) {
                        return new Pair<>(aDouble,repayment);
                    }
                })
                .a(JZApp.workerThreadChange())
                .b(new Subscriber<Pair<Double,CreditRepayment>>() {

                    @Override
                    public void onNext(Pair<Double,CreditRepayment> result) {
                        double s=result.first;
                        CreditRepayment modifyRepayment=result.second;
                        boolean isRepayExist=modifyRepayment!=null;
                        if(isRepayExist){
                            // Adds an existing plan's amount back to the total, so the balance
                            // shown is from before that installment.
                            s+=modifyRepayment.getRepaymentMoney();
                        }
                        double last = s;
                        DecimalFormat decimalFormat = new DecimalFormat("0.00");
                        int dColorInt = com.d.a.d_2.a().e().b("skin_color_text_third");
                        if (dColorInt == -1) {
                            dColorInt = ContextCompat.getColor(getContext(), R.color.skin_color_text_third);
                        }
                        TextView textView = (TextView) ViewFinder.find(containerView, R.id.month_out_in);
                        SpannableString spannableString;
                        // A positive total is shown as zero owed; a zero or negative total is
                        // shown by its absolute value.
                        if (last > 0) {
                            spannableString = new SpannableString("该账单周期内总欠款为0.00元");
                            spannableString.setSpan(new ForegroundColorSpan(dColorInt), 10, 14, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                        } else {
                            String content = String.format("该账单周期内总欠款为%s元", decimalFormat.format(Math.abs(last)));
                            if(isRepayExist){
                                // When the month already has a plan, its amount is appended after
                                // the balance, and the highlight stays on the balance digits only.
                                content=content+"，已分期"+decimalFormat.format(result.second.getRepaymentMoney())+"元。";
                            }
                            spannableString = new SpannableString(content);
                            int length = decimalFormat.format(Math.abs(last)).length();
                            spannableString.setSpan(new ForegroundColorSpan(dColorInt), 10, 10 + length,
                                    Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                        }
                        textView.setText(spannableString);
                    }


                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // The balance line is left unchanged on failure; only a toast is shown.
                        log.d("setRepayMonthMoney failed->",e);
                        showToast("读取失败!");
                    }

                }));
    }

    /**
     * In edit mode the count is written to repayment only at submit, so the stored value is not
     * changed by displaying it.
     */
    private void setInstalmentCountText(int count) {
        timesInput.setText(String.valueOf(count));
        timesInput.setSelection(timesInput.length());
        if (!isEditMode) {
            repayment.setInstalmentCount(count);
        }
    }

    /**
     * Fills every input from the loaded plan and then refreshes both previews; a null plan closes
     * the screen instead.
     */
    private void bindRepaymentToViews() {

        if (repayment == null) {
            log.d("mCreditRepay is null");
            finish();
            return;
        }

        TextView month = (TextView) ViewFinder.find(containerView, R.id.month);
        EditText times = (EditText) ViewFinder.find(containerView, R.id.times);
        EditText averagePrice = (EditText) ViewFinder.find(containerView, R.id.money);
        EditText poundageRate = (EditText) ViewFinder.find(containerView, R.id.rate);
        TextView date = (TextView) ViewFinder.find(containerView, R.id.date);
        DecimalFormat df = new DecimalFormat("0.00");
        SimpleDateFormat sdf0 = new SimpleDateFormat("yyyy年MM月", Locale.CHINA);
        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);

        // Formats the repayment month and, below, the apply date directly, so the loaded record
        // must have both set.
        month.setText(sdf0.format(repayment.getRepaymentMonth()));

        times.setText(String.valueOf(repayment.getInstalmentCount()));
        times.setSelection(times.length());

        // Setting text on the money and rate fields fires their watchers, which reformat the text
        // and refresh the preview as the form is filled in.
        averagePrice.setText(df.format(repayment.getRepaymentMoney()));
        averagePrice.setSelection(averagePrice.length());

        // The stored rate is a fraction and the field shows a percentage, which reverses the
        // division by 100 done in submitForm.
        poundageRate.setText(df.format(repayment.getPoundageRate() * 100));
        poundageRate.setSelection(poundageRate.length());

        date.setText(sdf1.format(repayment.getApplyDate()));

        updateRepayPreview();
        // Called after the month is known, since updateOutstandingText reads the repayment month
        // and CreditExtra.
        updateOutstandingText();
    }

    /**
     * Routes each button to its handler; ids not listed are ignored.
     */
    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.ll_month:
                showMonthPicker();
                break;
            case R.id.minus_time:
                changeInstalmentCount(false);
                break;
            case R.id.add_time:
                changeInstalmentCount(true);
                break;
            case R.id.ll_date:
                showDatePicker();
                break;
            case R.id.ok:
                submitForm();
                break;
            case R.id.delete:
                showDeleteConfirm();
                break;
        }
    }

    /**
     * The picker reports back through onRepayMonthSelected.
     */
    private void showMonthPicker() {
        if (monthDialog == null) {
            monthDialog = new MonthPickerDialog(this, this);
        }
        monthDialog.show();
    }

    /**
     * 分期期数加减按钮触发
     *
     * @param add true为加一期，false为减一期
     */
    private void changeInstalmentCount(boolean add) {
        // Minus on an empty field does nothing, while plus treats it as 0, so the first tap gives
        // 1.
        String instalmentCount = timesInput.getText().toString();
        if (!add && TextUtils.isEmpty(instalmentCount)) {
            return;
        }
        int countInt = Integer.valueOf(add && TextUtils.isEmpty(instalmentCount) ? "0" : instalmentCount);
        if (add) {
            countInt++;
        } else {
            countInt--;
        }
        // Clamps to the range 1–36 with a toast, so minus at 1 stays at 1 and plus at 36 stays at
        // 36.
        if (countInt < 1) {
            showToast("期数不能小于1");
            countInt = 1;
        }
        if (countInt > 36) {
            showToast("期数不能大于36");
            countInt = 36;
        }
        // The new text also goes through the times watcher, so the preview is refreshed twice.
        timesInput.setText(String.valueOf(countInt));
        timesInput.setSelection(timesInput.length());
        updateRepayPreview();
    }

    /**
     * The title is set only once, when the picker is first created; its result arrives through
     * onApplyDateSelected.
     */
    private void showDatePicker() {
        if (dateDialog == null) {
            dateDialog = new DatePickerDialog(this, this);
            dateDialog.setTitle("分期申请日");
        }
        dateDialog.show();
    }

    /**
     * 显示删除确认对话框
     */
    private void showDeleteConfirm() {

        // Confirming runs modifyOrDeleteRepayment(false), which deletes the plan; cancelling only
        // closes the dialog.
        new MessageDialog(this)
                .setMessage("您确定要删除此分期设置吗?删除后先前生前的分期本金和手续费流水将被一并删除哦?")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        modifyOrDeleteRepayment(false);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Shared by the month picker and setMonthFromDate, so every way of choosing a month updates
     * the label, the model and the balance line.
     */
    @Override
    public void onRepayMonthSelected(int year, int month) {

        Calendar calendar = Calendar.getInstance();
        CalendarUtils.normalize(calendar);
        // Repayment months are stored as the first day of the month; updateOutstandingText and
        // submitForm then set the bill day on top of it.
        calendar.set(year, month, 1);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月", Locale.CHINA);
        TextView tvMonth = (TextView) ViewFinder.find(containerView, R.id.month);
        tvMonth.setText(sdf.format(calendar.getTime()));
        repayment.setRepaymentMonth(calendar.getTime());
        updateOutstandingText();
        if (monthDialog == null) {
            monthDialog = new MonthPickerDialog(this, this);
        }
        // Creates the picker if needed and keeps it on the chosen month, so reopening it starts
        // from the current selection.
        monthDialog.setMonth(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH));

    }

    /**
     * Uses the Calendar convention of a zero-based month; the stored date drives the day number in
     * the preview.
     */
    @Override
    public void onApplyDateSelected(int year, int month, int dayOfMonth) {

        Calendar calendar = Calendar.getInstance();
        CalendarUtils.normalize(calendar);
        calendar.set(year, month, dayOfMonth);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        TextView tvDate = (TextView) ViewFinder.find(containerView, R.id.date);
        tvDate.setText(sdf.format(calendar.getTime()));
        repayment.setApplyDate(calendar.getTime());
        updateRepayPreview();
    }

    /**
     * Validates the inputs in order and stops at the first failure with a toast; count, money and
     * rate are written to repayment as they pass, even if a later check fails.
     */
    private void submitForm() {

        String times = timesInput.getText().toString();
        String money = moneyInput.getText().toString();
        String rate = rateInput.getText().toString();
        if ("".equals(times)) {
            showToast("请输入期数!");
            return;
        }
        final int instalmentCount=Integer.valueOf(times);
        repayment.setInstalmentCount(instalmentCount);
        if ("".equals(money)) {
            showToast("请输入有效金额!");
            return;
        }
        final double repaymentMoney=Double.valueOf(money);
        // A value of zero, such as "0.00", is rejected just like empty text.
        if (0==repaymentMoney) {
            showToast("请输入有效金额!");
            return;
        }
        repayment.setRepaymentMoney(repaymentMoney);
        if ("".equals(rate)) {
            showToast("请输入有效费率!");
            return;
        }
        final double poundageRate=Double.valueOf(rate);
        // Converts the percentage to a fraction for storage, so 0.6 is stored as 0.006.
        repayment.setPoundageRate(poundageRate/100);
        if (repayment.getApplyDate() == null) {
            showToast("请选择分期申请日!");
            return;
        }
        CreditExtra creditExtra = repayment.getCreditExtra();
        if (creditExtra == null) {
            showToast("读取信用卡信息失败!");
            return;
        }
        // The apply date must fall between the bill day and the payment due day of the chosen
        // month.
        int billDay = creditExtra.getBillDate();
        int deadline = creditExtra.getPaymentDueDate();
        Calendar beforeCalendar = Calendar.getInstance();
        CalendarUtils.normalize(beforeCalendar);
        beforeCalendar.setTime(repayment.getRepaymentMonth());
        Calendar afterCalendar = Calendar.getInstance();
        CalendarUtils.normalize(afterCalendar);
        afterCalendar.setTime(repayment.getRepaymentMonth());
        beforeCalendar.set(Calendar.DAY_OF_MONTH, billDay);
        afterCalendar.set(Calendar.DAY_OF_MONTH, deadline);
        //账单日不早于还款日时，还款日在下个月
        afterCalendar.add(Calendar.MONTH, billDay >= deadline ? 1 : 0);
        // Worked example: with a bill day of 5 and a due day of 25 in March, the valid range is
        // March 5–25; with a bill day of 20 and a due day of 8, it is March 20 to April 8.
        Date applyDate = repayment.getApplyDate();
        if (applyDate.before(beforeCalendar.getTime()) || applyDate.after(afterCalendar.getTime())) {
            showToast("申请日须在账单日之后,还款日之前!");
            return;
        }
        // Rejects the plan if today is still before this month's bill day, since that bill has not
        // been issued yet.
        Calendar calendarTemp = Calendar.getInstance();
        CalendarUtils.normalize(calendarTemp);
        calendarTemp.setTime(repayment.getRepaymentMonth());
        calendarTemp.set(Calendar.DATE, billDay);
        Calendar current = Calendar.getInstance();
        CalendarUtils.normalize(current);
        if (current.getTime().before(calendarTemp.getTime())) {
            showToast("本期账单还没出,不能分期哦!");
            return;
        }
        // 所在月结算日的前一天
        calendarTemp.add(Calendar.DATE, -1);
        // Uses the same cycle as updateOutstandingText, from the day after the previous bill day
        // up to the day before this month's bill day.
        Date end = calendarTemp.getTime();
        // 所在月结算日的前一个月结算日
        calendarTemp.add(Calendar.MONTH, -1);
        calendarTemp.add(Calendar.DATE, 1);
        Date start = calendarTemp.getTime();

        User user = JZApp.getCurrentUser();
        DataManager dataManager = DataManager.getInstance();
        String accountId = creditExtra.getFundAccount().getFundId();
        ChargeStatRepository chargeStatRepository = dataManager.getChargeStatRepository();
        ChargeRepository chargeRepository = dataManager.getChargeRepository();
        // Builds the same combined total and existing-plan pair as the balance display, but unlike
        // that display, it does not add the existing plan's amount back in.
        addSubscription(chargeStatRepository.getChargeMoneyInPeriod(this, user, start, end, accountId)
                .b(chargeStatRepository.getRepaymentMoneyOfMonth(this, user, repayment.getRepaymentMonth(), accountId, billDay), new q<Double, double[], Double>() {
                    @Override
                    public Double a(Double adouble, double[] bdouble) {
                        double bdouble1=bdouble[0];
                        double bdouble2=bdouble[1];
                        return adouble-bdouble1+bdouble2;
                    }
                })
                .b(chargeRepository.findCreditRepaymentOfMonth(this, user, accountId, repayment.getRepaymentMonth()), new q<Double, CreditRepayment, Pair<Double, CreditRepayment>>() {
                    @Override
                    public Pair<Double, CreditRepayment> a(Double amount, CreditRepayment modifyRepayment) {
                        return Pair.create(amount,modifyRepayment);
                    }
                })
                .a(JZApp.workerThreadChange())
                .b(new Action1<Pair<Double, CreditRepayment>>() {
                    @Override
                    public void call(Pair<Double, CreditRepayment> result) {
                        double dDouble = result.first;
                        // A positive total means there is no debt to split up, matching the
                        // display, which shows zero owed.
                        if (dDouble > 0) {
                            showToast("本月账单欠款已为0，不能分期哦");
                            return;
                        }
                        //分期金额超过账单欠款时提示修改
                        if (repayment.getRepaymentMoney() > Math.abs(result.first)) {
                            // The amount to split may not exceed the absolute balance; for
                            // example, 3000 against a balance of -2500 is refused.
                            showMonthOverflowDialog(result.first);
                            return;
                        }
                        // Only one plan per month is allowed in new mode; edit mode skips this
                        // check because the plan found is normally the one being edited.
                        if (!isEditMode && result.second != null) {
                            showToast("该月账单已分期");
                            return;
                        }
                        if (isEditMode) {
                            // Exact double comparison against the snapshot: if nothing changed,
                            // the record is saved straight away; any difference first asks for
                            // confirmation.
                            if (instalmentCount == originalRepayment.getInstalmentCount()
                                    && repaymentMoney == originalRepayment.getRepaymentMoney()
                                    && poundageRate / 100 == originalRepayment.getPoundageRate()) {
                                modifyOrDeleteRepayment(true);
                            } else {
                                confirmModifyRepayment();
                            }
                        } else {
                            addCreditRepayment();
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        log.d("getChargeInCreditBillPeriod failed->", throwable);
                        showToast("读取失败!");
                    }
                }));

    }

    /**
     * Date.getMonth is zero-based, hence the +1; the amount is inserted unformatted and keeps its
     * sign.
     */
    private void showMonthOverflowDialog(double amount) {
        String msg = String.format("您%s月账单支出金额为%s元,分期金额须≤支出金额哦!", repayment.getRepaymentMonth().getMonth() + 1, amount);
        new MessageDialog(this)
                .setMessage(msg)
                .setPositiveButton("知道了", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * 确认修改分期还款的信息
     */
    private void confirmModifyRepayment() {

        // Confirming runs modifyOrDeleteRepayment(true); cancelling leaves the form open and
        // unsaved.
        new MessageDialog(this)
                .setMessage("若修改分期还款，则先前生成的相关流水将被删除并根据新的设置重新生成哦，你确定要执行吗?")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        modifyOrDeleteRepayment(true);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Inserts the plan, then re-reads the card's fund account only if the insert count is
     * positive, so listeners receive the updated account.
     */
    private void addCreditRepayment() {
        DataManager.getInstance().getChargeRepository().addCreditRepayment(this, repayment)
                .n(new Func1<Integer, Observable<FundAccount>>() {
                    @Override
                    public Observable<FundAccount> call(Integer i) {
                        Observable<FundAccount> result;
                        if (i > 0) {
                            String accountId = repayment.getCreditExtra().getFundAccount().getFundId();
                            result = DataManager.getInstance().getFundAccountService().getFundAccount(getApplication(), JZApp.getCurrentUser(), accountId);
                        } else {
                            // A zero count emits null, which the subscriber below treats as doing
                            // nothing, with no toast and the screen staying open.
                            result = Observable.just((FundAccount) null);
                        }
                        return result;
                    }
                })
                .a(JZApp.workerThreadChange())
                .b(new Action1<FundAccount>() {
                    @Override
                    public void call(FundAccount account) {
                        if (account != null) {
                            showToast("添加成功");
                            // Posts the changed account with code 1 and closes the screen only
                            // after a successful reload.
                            JZApp.getEBus().post(new FundAccountChangeEvent(account, 1));
                            finish();
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        log.d("addCreditRepayment failed->", throwable);
                        showToast("添加失败!");
                    }
                });
    }

    /**
     * Modifies the stored plan when isModify is true and deletes it otherwise; the repayment
     * object already holds the submitted values for a modify.
     */
    private void modifyOrDeleteRepayment(final boolean isModify) {

        addSubscription(DataManager.getInstance().getChargeRepository().modifyOrDeleteCreditRepayment(this, repayment, isModify)
                .n(new Func1<Integer, Observable<FundAccount>>() {
                    @Override
                    public Observable<FundAccount> call(Integer result) {
                        Observable<FundAccount> fetchResult;
                        // Same rule as in addCreditRepayment: a positive count re-reads the
                        // account, and otherwise null is emitted and nothing further happens.
                        if (result > 0) {
                            String accountId = repayment.getCreditExtra().getFundAccount().getFundId();
                            fetchResult = DataManager.getInstance().getFundAccountService().getFundAccount(getApplication(), JZApp.getCurrentUser(), accountId);
                        } else {
                            fetchResult = Observable.just((FundAccount) null);
                        }
                        return fetchResult;
                    }
                })
                .a(JZApp.workerThreadChange())
                .b(new Action1<FundAccount>() {
                    @Override
                    public void call(FundAccount account) {
                        if (account != null) {
                            // The toast text depends on isModify, and both paths then post the
                            // same account-change event and close the screen.
                            showToast(isModify ? "修改成功" : "删除成功");
                            JZApp.getEBus().post(new FundAccountChangeEvent(account, 1));
                            finish();
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        log.d("modifyOrDeleteCreditRepayment failed->", throwable);
                        showToast(isModify ? "修改失败" : "删除失败");
                    }
                }));
    }

}
