/*
 * Shows one lent-out or owed record, picked by the id in the starting intent, and the charges that
 * changed it. The layout is chosen from the type extra first; the record is then loaded through
 * DataManager's loan-owed service. Each load that returns a record runs initViews,
 * showLoanOwedInfo and loadChangeList in that order. The change list then feeds the count, amount
 * and interest figures. The loanOwed and containerView fields are shared by every handler, so
 * nothing that reads them may run before a load has returned a record. An event-bus subscription
 * reloads the screen when a LoanOwedChangeEvent with a non-empty id arrives, and the click
 * handlers open the screens that edit, add to, repay or end the record.
 */
package com.lormevio.accounting.jz;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.adapter.ChargeListAdapter;
import com.lormevio.accounting.event.LoanOwedChangeEvent;
import com.lormevio.accounting.data.DataManager;
import com.lormevio.accounting.dialog.PictureChooserDialog;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.db.Remind;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.utils.CalendarUtils;
import com.lormevio.accounting.utils.Analytics;
import com.lormevio.accounting.ui.CardGradientDrawable;
import com.lormevio.accounting.ui.JZImageView;
import com.skin.loader.ResourceManager;
import com.skin.loader.SkinManager;
import rx.functions.Action1;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Every click on the three header actions comes through onClick, because the activity registers
 * itself as their listener in initViews.
 */
public class LoanOwedDetailActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Intent extra key for the record id. onCreate loads nothing when this extra is empty or
     * missing.
     */
    public static final String PARAM_LOAN_OWED_ID = "PARAM_LOAN_OWED_ID";
    /**
     * Intent extra key for the type. Only 0 selects the loan layout; any other value, or a missing
     * extra, selects the owed layout.
     */
    public static final String PARAM_LOAN_OWED_TYPE = "PARAM_LOAN_OWED_TYPE";
    /**
     * Root view set in initViews. All ViewFinder lookups in this class search under it, so it must
     * be set before any show method runs.
     */
    private View containerView;
    /**
     * Stays null until the first load returns and is replaced by every reload. Almost every method
     * dereferences it without checking.
     */
    private LoanOwed loanOwed;
    private ChargeListAdapter changeAdapter;
    /**
     * Starts true because the change list is visible at first. It is a field, so its value carries
     * over when a reload installs a new toggle listener.
     */
    private boolean isChangeListShown = true;
    /**
     * Always two decimals, so 1234.5 becomes "1234.50" and 0 becomes "0.00".
     */
    private DecimalFormat moneyFormat = new DecimalFormat("0.00");
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);


    /**
     * Builds the intent that carries the two extras read in onCreate and initContentView.
     */
    public static Intent getStartIntent(Context context, String loanOwedId, int type) {
        Intent intent = new Intent(context, LoanOwedDetailActivity.class);
        intent.putExtra(PARAM_LOAN_OWED_ID, loanOwedId);
        intent.putExtra(PARAM_LOAN_OWED_TYPE, type);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view has to be set before any load, because initViews and the show methods
        // look up views in this layout.
        initContentView();
        String loanOwedId = getIntent().getStringExtra(PARAM_LOAN_OWED_ID);
        if (!TextUtils.isEmpty(loanOwedId)) {
            loadLoanOwed(loanOwedId);
        }
        // Reloads with the id carried by the event, so loanOwed becomes whichever record that id
        // names. The subscription is passed to addSubscription along with the others.
        addSubscription(JZApp.getEBus().toObservable().subscribe(new Action1<Object>() {
            @Override
            public void call(Object o) {
                if (o instanceof LoanOwedChangeEvent) {
                    LoanOwedChangeEvent changeEvent = (LoanOwedChangeEvent) o;
                    String loanChangeId = changeEvent.loanOwedId;
                    if (!TextUtils.isEmpty(loanChangeId)) {
                        loadLoanOwed(loanChangeId);
                    }
                }
            }
        }));
    }

    /**
     * Fetches the record through DataManager's loan-owed service, composed with
     * JZApp.workerThreadChange(). A null result goes straight to showLoanOwedInfo, which finishes
     * the activity; initViews is skipped because it reads loanOwed. A non-null result rebuilds the
     * views, the adapter and the listeners on every call, then fills the info and requests the
     * change list.
     */
    private void loadLoanOwed(final String loanChangeId) {
        addSubscription(DataManager.getInstance().getLoanOwedService().getLoanOwedById(this, loanChangeId)
                .compose(JZApp.workerThreadChange())
                .subscribe(new Action1<LoanOwed>() {
                    @Override
                    public void call(LoanOwed owed) {
                        loanOwed = owed;
                        if (loanOwed == null) {
                            showLoanOwedInfo();
                            return;
                        }
                        initViews();
                        showLoanOwedInfo();
                        loadChangeList();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // A failed load is only logged, so the screen keeps whatever it showed
                        // before.
                        log.d("getLoanOwedById failed ->", throwable);
                    }
                })
        );
    }


    private void initContentView() {
        // The type defaults to 0 when the extra is missing, which picks the loan layout.
        int intExtra = getIntent().getIntExtra(PARAM_LOAN_OWED_TYPE, 0);
        if (intExtra == 0) {
            setContentView(R.layout.activity_loan_detail);
        } else {
            setContentView(R.layout.activity_owed_detail);
        }
    }

    /**
     * Wires the change list, the header buttons and the header background. It reads loanOwed, so
     * it must only run after a non-null load.
     */
    private void initViews() {
        containerView = findViewById(R.id.container_view);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Makes the toolbar focusable in both modes and then requests focus on it.
        toolbar.setFocusable(true);
        toolbar.setFocusableInTouchMode(true);
        toolbar.requestFocus();
        ListView changeLv = ViewFinder.get(containerView, R.id.change_list);
        changeAdapter = new ChargeListAdapter(this);
        changeLv.setAdapter(changeAdapter);
        changeLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The click position is used directly as an index into the adapter's data.
                UserCharge recycleChange = changeAdapter.getAllData().get(position);
                String chargeId = recycleChange.getChargeId();
                String billTypeId = recycleChange.getBillType().getId();
                // The charge's bill-type id picks the editor. For a loan, "7" opens the additional
                // screen, "8" or "5" opens receive/refund, and any other id opens the
                // change-charge screen. For an owed record, "7" and "8" swap roles and "6" takes
                // the place of "5".
                if (isLoan()) {
                    if (billTypeId.equals("7")) {
                        openAdditionalCharge(chargeId);
                    } else if (billTypeId.equals("8") || billTypeId.equals("5")) {
                        openReceiveRefund(chargeId);
                    } else {
                        openChangeCharge(chargeId);
                    }
                } else {
                    if (billTypeId.equals("8")) {
                        openAdditionalCharge(chargeId);
                    } else if (billTypeId.equals("7") || billTypeId.equals("6")) {
                        openReceiveRefund(chargeId);
                    } else {
                        openChangeCharge(chargeId);
                    }
                }
            }
        });
        ViewFinder.get(containerView, R.id.edit_loan_owed).setOnClickListener(this);
        ViewFinder.get(containerView, R.id.change_account).setOnClickListener(this);
        ViewFinder.get(containerView, R.id.close_account).setOnClickListener(this);
        final View view = ViewFinder.get(containerView, R.id.ll_title);
        // With the built-in skin, the header gets a gradient made from the record's fund account
        // colours. Color.parseColor throws IllegalArgumentException if either colour string cannot
        // be parsed.
        if (!SkinManager.getInstance().isExternalSkin()) {
            view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            FundAccount fundAccount = loanOwed.getThisFund();
            int startColor = Color.parseColor(fundAccount.getStartColor());
            int endColor = Color.parseColor(fundAccount.getEndColor());
            view.setBackgroundDrawable(new CardGradientDrawable(this, startColor, endColor, true));
        } else {
            // With an external skin, the colour comes from the skin's resources by key. A value of
            // -1 is treated as absent and replaced by the app's own colour resource for loan or
            // owed.
            ResourceManager skinConfig = SkinManager.getInstance().getResourceManager();
            int bgColor;
            if (isLoan()) {
                bgColor = skinConfig.getColor("skin_color_bg_loan_detail");
                if (bgColor == -1) {
                    bgColor = ContextCompat.getColor(this, R.color.skin_color_bg_loan_detail);
                }
            } else {
                bgColor = skinConfig.getColor("skin_color_bg_owed_detail");
                if (bgColor == -1) {
                    bgColor = ContextCompat.getColor(this, R.color.skin_color_bg_owed_detail);
                }
            }
            GradientDrawable drawable = new GradientDrawable();
            drawable.setColor(bgColor);
            // The corner radius is in pixels, as GradientDrawable expects.
            drawable.setCornerRadius(30);
            view.setBackgroundDrawable(drawable);
        }
    }


    private void openAdditionalCharge(String chargeId) {
        // Passes the chosen charge id so that an existing entry opens. The dialog passes null to
        // this same screen instead.
        startActivity(AdditionalLoanOwedActivity.getStartIntent(this, loanOwed.getLoanId(), loanOwed.getType(), chargeId));
    }

    private void openReceiveRefund(String chargeId) {
        startActivity(ReceiveRefundMoneyActivity.getStartIntent(this, loanOwed.getLoanId(), loanOwed.getType(), chargeId));
    }

    private void openChangeCharge(String chargeId) {
        // Unlike the other two openers, this one passes no type.
        startActivity(LOChangeChargeActivity.getStartIntent(this, loanOwed.getLoanId(), chargeId));
    }

    private void showLoanOwedInfo() {
        // A null record closes the screen. loadLoanOwed calls this before initViews when the
        // record is null, because initViews reads loanOwed.
        if (loanOwed == null) {
            log.d("the loanOwed is null");
            finish();
        } else {
            // These views come from containerView, so this branch needs initViews to have run.
            // loadLoanOwed ensures that by calling initViews first for a non-null record.
            final TextView personTv = ViewFinder.get(containerView, R.id.loan_owed_person);
            final TextView dateStartTv = ViewFinder.get(containerView, R.id.date_start);
            final TextView dateEndTv = ViewFinder.get(containerView, R.id.date_end);
            final TextView memoTv = ViewFinder.get(containerView, R.id.memo);

            personTv.setText(loanOwed.getLenderOrBorrower());
            // Dates are shown as year-month-day through the shared dateFormat.
            dateStartTv.setText(dateFormat.format(loanOwed.getLoanOwedDate()));
            if (TextUtils.isEmpty(loanOwed.getMemo())) {
                ViewFinder.get(containerView, R.id.ll_memo).setVisibility(View.GONE);
            } else {
                ViewFinder.get(containerView, R.id.ll_memo).setVisibility(View.VISIBLE);
                memoTv.setText(loanOwed.getMemo());
            }
            // When a remind is set, the remind-date row is shown and the end-date row is hidden,
            // whether or not a recover/repay date exists. The remind's start date is filled in
            // later, once the remind service returns.
            if (loanOwed.getRemind() != null) {
                ViewFinder.get(containerView, R.id.ll_remind_date).setVisibility(View.VISIBLE);
                ViewFinder.get(containerView, R.id.rl_date_end).setVisibility(View.GONE);
                String remindId = loanOwed.getRemind().getRemindId();
                addSubscription(DataManager.getInstance().getRemindService().getRemindById(this, remindId)
                        .compose(JZApp.workerThreadChange())
                        .subscribe(new Action1<Remind>() {
                            @Override
                            public void call(Remind remind) {
                                TextView dateRemindTv = ViewFinder.get(containerView, R.id.remind_date);
                                // A null remind keeps the row visible but hides its date text.
                                if (remind != null) {
                                    dateRemindTv.setVisibility(View.VISIBLE);
                                    dateRemindTv.setText(dateFormat.format(remind.getStartDate()));
                                } else {
                                    dateRemindTv.setVisibility(View.GONE);
                                }
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                log.d("getRemindById failed->", throwable);
                            }
                        })
                );
            } else {
                ViewFinder.get(containerView, R.id.ll_remind_date).setVisibility(View.GONE);
                // Without a remind, the end-date row appears only when a recover/repay date is
                // set.
                if (loanOwed.getRecoverOrRePayDate() == null) {
                    ViewFinder.get(containerView, R.id.rl_date_end).setVisibility(View.GONE);
                } else {
                    ViewFinder.get(containerView, R.id.rl_date_end).setVisibility(View.VISIBLE);
                    dateEndTv.setText(dateFormat.format(loanOwed.getRecoverOrRePayDate()));
                }
            }
        }
    }

    /**
     * Does nothing while loanOwed is null. On success, the same list drives both the count text
     * and the money figures, so the two always agree.
     */
    private void loadChangeList() {
        if (loanOwed != null) {
            addSubscription(DataManager.getInstance().getLoanOwedService().getChangeUcList(this, JZApp.getCurrentUser(), loanOwed)
                    .compose(JZApp.workerThreadChange())
                    .subscribe(new Action1<List<UserCharge>>() {
                        @Override
                        public void call(List<UserCharge> recycleChangeList) {
                            showChangeCount(recycleChangeList.size());
                            showMoneyInfo(recycleChangeList);
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            log.d("getChangeUcList failed ->", throwable);
                            // A query failure is logged and a toast is shown; the count and
                            // amounts keep their previous text.
                            showToast("查询变更流水失败");
                        }
                    })
            );
        }
    }

    /**
     * Sets the count text and attaches a new toggle listener on each call. The listener flips
     * isChangeListShown, swaps the arrow icon and switches the list between GONE and VISIBLE.
     */
    private void showChangeCount(int changeCount) {
        final TextView changeCountTv = ViewFinder.get(containerView, R.id.change_count);
        final JZImageView showChange = ViewFinder.get(containerView, R.id.show_change);
        changeCountTv.setText("变更记录:" + changeCount + "条");
        showChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isChangeListShown) {
                    isChangeListShown = false;
                    showChange.setImageResource(R.drawable.ic_arrow_down);
                    ViewFinder.get(containerView, R.id.change_list).setVisibility(View.GONE);
                } else {
                    isChangeListShown = true;
                    showChange.setImageResource(R.drawable.ic_arrow_up);
                    ViewFinder.get(containerView, R.id.change_list).setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Sums the change charges by bill-type id and shows the total amount, the remaining amount and
     * the interest figures. For type 0, "7" adds to changeMoney, "8" to interest and "5" to fee.
     * For any other type, "7" adds to interest, "8" to changeMoney and "6" to fee; charges with
     * other ids add to none of the three sums.
     */
    private void showMoneyInfo(List<UserCharge> ucList) {

        final TextView loanOwedMoneyTv = ViewFinder.get(containerView, R.id.loan_owed_money);
        final TextView loanOwedLeftMoneyTv = ViewFinder.get(containerView, R.id.loan_owed_left_money);
        final TextView loanInterestLabelTv = ViewFinder.get(containerView, R.id.interest_money_type);
        final TextView loanInterestTv = ViewFinder.get(containerView, R.id.interest_money);
        final TextView loanTotalInterestTv = ViewFinder.get(containerView, R.id.total_interest);

        double originRemainingLoanOwedMoney = loanOwed.getLoanOwedMoney();

        double changeMoney = 0;
        double interest = 0;
        double fee = 0;

        // With an empty list, the adapter that initViews just created stays empty and all three
        // sums stay 0.
        if (ucList.size() > 0) {
            changeAdapter.setLoanOwedType(loanOwed.getType());
            changeAdapter.updateData(ucList, false);

            for (int i = 0; i < ucList.size(); i++) {
                UserCharge userCharge = ucList.get(i);
                String billTypeId = userCharge.getBillType().getId();
                if (loanOwed.getType() == 0) {
                    if (billTypeId.equals("7")) {
                        /*  计算变更总金额（减少）*/
                        changeMoney += userCharge.getMoney();
                    } else if (billTypeId.equals("8")) {
                        interest += userCharge.getMoney();
                    } else if (billTypeId.equals("5")) {
                        fee += userCharge.getMoney();
                    }
                } else {
                    if (billTypeId.equals("7")) {
                        interest += userCharge.getMoney();
                    } else if (billTypeId.equals("8")) {
                        changeMoney += userCharge.getMoney();
                    } else if (billTypeId.equals("6")) {
                        fee += userCharge.getMoney();
                    }
                }
            }
        }

        // For example, with a stored amount of 1000, changeMoney of 200 and interest of 50, this
        // gives 1000 - 200 + 50 = 850. The next line then shows 850 + 200 = 1050, which is always
        // the stored amount plus interest.
        originRemainingLoanOwedMoney = originRemainingLoanOwedMoney - changeMoney + interest;

        loanOwedMoneyTv.setText(moneyFormat.format(originRemainingLoanOwedMoney + changeMoney));
        /*  欠款信息 */
        double remainingLoanOwedMoney = loanOwed.getLoanOwedMoney();
        // The remaining amount is the stored amount itself. A non-zero amount on an owed record
        // gets a minus sign, so 300 shows as "-300.00", while 0 shows as "0.00" for both types.
        if (!isLoan() && remainingLoanOwedMoney != 0) {
            loanOwedLeftMoneyTv.setText("-" + moneyFormat.format(remainingLoanOwedMoney));
        } else {
            loanOwedLeftMoneyTv.setText(moneyFormat.format(remainingLoanOwedMoney));
        }
        /*  利息信息 */
        if (loanOwed.getIsInterest() == 1 && loanOwed.getRate() != 0) {
            // When no fee charges were summed, the label shows the interest sum. Otherwise
            // getInterest sums every "5" and "6" charge, ignoring the type, and shows that sum
            // under an interest label.
            if (fee == 0) {
                if (isLoan()) {
                    loanInterestLabelTv.setText("已收金额");
                } else {
                    loanInterestLabelTv.setText("已还金额");
                }
                loanInterestTv.setText(moneyFormat.format(interest));
            } else {
                double tempInterest = getInterest(ucList);
                if (isLoan()) {
                    loanInterestLabelTv.setText("已收利息");
                } else {
                    loanInterestLabelTv.setText("已还利息");
                }
                loanInterestTv.setText(moneyFormat.format(tempInterest));
            }

            // With an end date, an expected-interest total is computed. days runs from the loan
            // date to the end date, counted by daysBetween.
            if (loanOwed.getRecoverOrRePayDate() != null) {
                ViewFinder.get(containerView, R.id.ll_total_interest).setVisibility(View.VISIBLE);
                ((TextView) ViewFinder.get(containerView, R.id.text_interest)).setText("预期利息");

                /*  预期利息 */
                Date start = loanOwed.getLoanOwedDate();
                Date end = loanOwed.getRecoverOrRePayDate();

                double rate = loanOwed.getRate();
                int days = daysBetween(start, end);
                double totalInterest;
                // Keeps the charges whose id is "7" or "8", whatever the record's type. The
                // non-empty check on this list guards the use of its last element further down.
                List<UserCharge> tempUcList = new ArrayList<>();
                for (UserCharge uc : ucList) {
                    String billTypeId = uc.getBillType().getId();
                    if (billTypeId.equals("7") ||
                            billTypeId.equals("8")) {
                        tempUcList.add(uc);
                    }
                }

                int interestChangeCount = tempUcList.size();
                if (interestChangeCount > 0) {
                    /*  按照欠款节点展示的预期利息  */
                    if (loanOwed.getInterestType() == 1) {
                        // For example, 850 at a rate of 0.1 over 365 days gives 850 * 0.1 * 365 /
                        // 365 = 85.00.
                        totalInterest = originRemainingLoanOwedMoney * rate * days / 365;
                        loanTotalInterestTv.setText(moneyFormat.format(totalInterest));
                    } else {
                        // Adds up interest segment by segment. Each segment charges the running
                        // balance from the previous charge's date (the loan date for index 1) to
                        // the current charge's date. For a loan, a "7" charge raises the balance
                        // and any other charge lowers it; for an owed record, "8" raises it. For
                        // example, 1000 at a rate of 0.1 over 73 days adds 20.
                        totalInterest = 0;
                        double currentLoanOwedMoney = originRemainingLoanOwedMoney;
                        // Index 0 holds the record's opening charge (as in
                        // jz.loanOwed.LoanOwedDetailActivity), so the loop starts at index 1 and
                        // the first segment starts at the loan date.
                        for (int i = 1; i < ucList.size(); i++) {
                            UserCharge recycleChange = ucList.get(i);
                            Date startDate;
                            if (i == 1) {
                                startDate = loanOwed.getLoanOwedDate();
                            } else {
                                startDate = ucList.get(i - 1).getDate();
                            }
                            int tempDays = daysBetween(startDate, recycleChange.getDate());

                            /*  每一节点的利息，不是预期利息  */
                            totalInterest += currentLoanOwedMoney * rate * tempDays / 365;

                            String billTypeId = recycleChange.getBillType().getId();
                            if (isLoan()) {
                                if (billTypeId.equals("7")) {
                                    currentLoanOwedMoney += recycleChange.getMoney();
                                } else {
                                    currentLoanOwedMoney += -recycleChange.getMoney();
                                }
                            } else {
                                if (billTypeId.equals("8")) {
                                    currentLoanOwedMoney += recycleChange.getMoney();
                                } else {
                                    currentLoanOwedMoney += -recycleChange.getMoney();
                                }
                            }
                        }
                        /*  最后节点出计算下一节点的利息，也就是预期利息  */
                        totalInterest += daysBetween(tempUcList.get(tempUcList.size() - 1).getDate(), loanOwed.getRecoverOrRePayDate())
                                * (loanOwed.getLoanOwedMoney() * rate) / 365;
                        loanTotalInterestTv.setText(moneyFormat.format(totalInterest));
                    }
                } else {
                    // With no "7" or "8" charges, the same single-formula total as interest type 1
                    // is used.
                    totalInterest = originRemainingLoanOwedMoney * rate * days / 365;
                    loanTotalInterestTv.setText(moneyFormat.format(totalInterest));
                }
            } else {
                // Without an end date, the row shows daily interest instead.
                ViewFinder.get(containerView, R.id.ll_total_interest).setVisibility(View.VISIBLE);
                ((TextView) ViewFinder.get(containerView, R.id.text_interest)).setText("每日利息");

                /*  每日利息  */
                double totalInterest;
                if (loanOwed.getInterestType() == 2) {
                    // Interest type 2 uses the stored amount, so 1000 at 0.0365 gives 0.10 per
                    // day. Other types use origin plus changeMoney, which equals the stored amount
                    // plus interest.
                    totalInterest = loanOwed.getLoanOwedMoney() * loanOwed.getRate() / 365;
                    loanTotalInterestTv.setText(moneyFormat.format(totalInterest));
                } else {
                    totalInterest = (originRemainingLoanOwedMoney + changeMoney) * loanOwed.getRate() / 365;
                    loanTotalInterestTv.setText(moneyFormat.format(totalInterest));
                }
            }
        } else {
            // With no interest, or a zero rate, the total row is hidden and only the interest sum
            // is shown, under a type-specific label.
            ViewFinder.get(containerView, R.id.ll_total_interest).setVisibility(View.GONE);
            if (isLoan()) {
                loanInterestLabelTv.setText("已收金额");
            } else {
                loanInterestLabelTv.setText("已还欠款");
            }
            loanInterestTv.setText(moneyFormat.format(interest));
        }
    }


    /**
     * Sums every charge with id "5" or "6", whatever the record's type. It returns 0 for an empty
     * list.
     */
    private double getInterest(List<UserCharge> changeUcList) {
        double interest = 0;

        for (UserCharge userCharge : changeUcList) {
            String billTypeId = userCharge.getBillType().getId();
            if (billTypeId.equals("5") ||
                    billTypeId.equals("6")) {
                interest += userCharge.getMoney();
            }
        }

        return interest;
    }


    /**
     * Each action reads loanOwed, so these clicks only work after a load has returned a record.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.edit_loan_owed:
                if (loanOwed.getType() == 0) {
                    Analytics.onEvent(JZApp.getAppContext(), "loan_modify", "借出款详情-变更");
                } else {
                    Analytics.onEvent(JZApp.getAppContext(), "owed_modify", "欠款详情-变更");
                }
                // The edit screen receives the record id and its fund id, so it needs
                // getThisFund() to be non-null. One analytics event is logged before the screen
                // starts and another after it.
                Intent intent = new Intent(this, AddLoanOwedActivity.class);
                intent.putExtra("PARAM_LOAN_OWED_ID", loanOwed.getLoanId());
                intent.putExtra("PARAM_THIS_FUND_ID", (loanOwed.getThisFund()).getFundId());
                startActivity(intent);
                if (isLoan()) {
                    Analytics.onEvent(JZApp.getAppContext(), "edit_loan", "编辑借出款");
                } else {
                    Analytics.onEvent(JZApp.getAppContext(), "edit_owed", "编辑欠款");
                }
                break;
            case R.id.change_account:
                // Shows the chooser dialog, which opens receive/refund or additional entry for a
                // new charge.
                showChangeDialog();
                break;
            case R.id.close_account:
                // Opens the end screen with this record's id and type, then logs an analytics
                // event.
                startActivity(EndLoanOwedActivity.getStartIntent(this, loanOwed.getLoanId(), loanOwed.getType()));
                if (isLoan()) {
                    Analytics.onEvent(JZApp.getAppContext(), "end_loan", "借出款结清");
                } else {
                    Analytics.onEvent(JZApp.getAppContext(), "end_owed", "编辑欠款");
                }
                break;
        }
    }

    /**
     * Both dialog layouts must contain the receive_refund, additional and cancel ids, because
     * findViewById's results are used without a null check. Both action buttons pass a null charge
     * id, which starts a new entry rather than opening an existing one.
     */
    private void showChangeDialog() {
        final Dialog dialog = new PictureChooserDialog(this);
        if (isLoan()) {
            dialog.setContentView(R.layout.view_loan_change_dialog);
        } else {
            dialog.setContentView(R.layout.view_owed_change_dialog);
        }

        dialog.findViewById(R.id.receive_refund).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (loanOwed.getType() == 0) {
                    Analytics.onEvent(JZApp.getAppContext(), "loan_refund", "借出款详情-收款");
                } else {
                    Analytics.onEvent(JZApp.getAppContext(), "owed_refund", "欠款详情-还款");
                }
                startActivity(ReceiveRefundMoneyActivity.getStartIntent(LoanOwedDetailActivity.this, loanOwed.getLoanId(), loanOwed.getType(), null));
                // The dialog is dismissed after the next screen is started.
                dialog.dismiss();
            }
        });

        dialog.findViewById(R.id.additional).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (loanOwed.getType() == 0) {
                    Analytics.onEvent(JZApp.getAppContext(), "loan_additional", "借出款详情-追加借款");
                } else {
                    Analytics.onEvent(JZApp.getAppContext(), "owed_additional", "欠款详情-追加欠款");
                }
                startActivity(AdditionalLoanOwedActivity.getStartIntent(LoanOwedDetailActivity.this, loanOwed.getLoanId(), loanOwed.getType(), null));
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

    // type 0 is money lent out, any other type is money owed
    private boolean isLoan() {
        // Dereferences loanOwed, so it may only be called after a successful load.
        return loanOwed.getType() == 0;
    }

    /**
     * Takes the difference between the two dates' millisecond values, divides it by 86,400,000 and
     * truncates it to an int. Two dates 47 hours apart give 1, and an end date before the start
     * date gives a negative count.
     */
    private int daysBetween(Date start, Date end) {
        Calendar calendar1 = Calendar.getInstance();
        Calendar calendar2 = Calendar.getInstance();

        CalendarUtils.resetTime(calendar1);
        CalendarUtils.resetTime(calendar2);

        calendar1.setTime(start);
        calendar2.setTime(end);

        return (int) ((calendar2.getTime().getTime() - calendar1.getTime().getTime()) / (1000 * 60 * 60 * 24));
    }

}
