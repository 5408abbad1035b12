/*
 * Shows one loan or debt record on screen, and lets the user change it, settle it and attach
 * photos to it. onCreate picks the layout from the intent's type extra and starts loadLoanOwed;
 * only when that query returns a live record do initViews and then bindDetails run, and
 * bindDetails starts loadChanges and loadImages, whose callbacks fill the two adapters and the
 * money summary. Nearly every method reads the loanOwed field, so none of them may run before the
 * first load completes. A LoanOwedEvent bus subscription reloads or closes the screen. Picked or
 * captured photos return through onActivityResult into saveImages, which uploads and stores them,
 * reloads the image grid and posts an event.
 */
package com.lormevio.accounting.jz.loanOwed;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import io.reactivex.Observable;
import io.reactivex.SingleSource;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.Flowable;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.OwedChangeAdapter;
import com.lormevio.accounting.adapter.UserImagesAdapter;
import com.lormevio.accounting.adapter.ViewCache;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.service.ImageUploadDao;
import com.lormevio.accounting.service.UserImagesDao;
import com.lormevio.accounting.event.LoanOwedEvent;
import com.lormevio.accounting.dialog.BottomDialog;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.db.Remind;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.db.UserImages;
import com.lormevio.accounting.util.Optional;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.DateUtils;
import com.lormevio.accounting.util.ImageUtil;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.ChargeImageActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.ui.GridDividerDecoration;
import com.lormevio.accounting.ui.ShadowGradientDrawable;
import com.g.a.SkinManager;
import com.zfdang.multiple_images_selector.ImagesSelectorActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Acts as the click listener both for its own buttons and for the picture dialog's buttons, and as
 * the image adapter's photo callback, so onClick must handle ids from both layouts.
 */
public class LoanOwedDetailActivity extends BaseActivity implements View.OnClickListener, UserImagesAdapter.OnPhotoActionListener {

    public static final String EXTRA_LOAN_OWED_ID = "PARAM_LOAN_OWED_ID";
    /**
     * An int extra; 0 selects the loan layout and any other value the owed layout, as read in
     * setContentViewByType.
     */
    public static final String EXTRA_LOAN_OWED_TYPE = "PARAM_LOAN_OWED_TYPE";


    private View rootView;

    /**
     * Null until loadLoanOwed's callback assigns it, and replaced on every reload; most methods
     * dereference it without a check.
     */
    private LoanOwed loanOwed;

    private OwedChangeAdapter changeListAdapter;

    /**
     * Toggled by the change-count header; true means the change list is visible.
     */
    private boolean changeListExpanded = true;

    /**
     * Toggled by the rl_img header; true means the image grid is visible.
     */
    private boolean imagesExpanded = true;

    private UserImagesAdapter imageAdapter;

    /**
     * Kept equal to the adapter's images by loadImages; its size is the base for the album
     * picker's remaining slots and for numbering new image ids.
     */
    private ArrayList<UserImages> imageList = new ArrayList<>();

    /**
     * Matched in onActivityResult to tell album results apart from camera results.
     */
    private static final int REQUEST_CODE_ALBUM = 578;

    private static final int MAX_IMAGE_COUNT = 4;

    /**
     * Created lazily by showPictureDialog and reused for later requests.
     */
    private BottomDialog pictureDialog;

    /**
     * Written only by sumInterestCharges and passed to the image viewer in onPhotoClick; it stays
     * 0 unless the interest branch of bindMoneySummary summed interest charges.
     */
    private double interestSum;

    /**
     * The type decides the layout inflated before the record loads: pass 0 for a loan, anything
     * else for a debt.
     */
    public static Intent newIntent(Context context, String loanOwedId, int type) {
        Intent intent = new Intent(context, LoanOwedDetailActivity.class);
        intent.putExtra(EXTRA_LOAN_OWED_ID, loanOwedId);
        intent.putExtra(EXTRA_LOAN_OWED_TYPE, type);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set before the record exists, so it has to come from the intent extra
        // rather than from loanOwed.
        setContentViewByType();
        final String loanOwedId = getIntent().getStringExtra(EXTRA_LOAN_OWED_ID);
        // With a missing or empty id nothing is loaded and the views are never initialised, though
        // the bus subscription below is still registered.
        if (!TextUtils.isEmpty(loanOwedId)) {
            loadLoanOwed(loanOwedId);
        }
        // Any LoanOwedEvent reloads this record, even one for another loan or with no loan
        // attached; only an event for this loan with operationType 2 closes the screen instead.
        // Because saveImages posts an event with type 1, saving images here also triggers a full
        // reload.
        addSubscription(JZApp.getEBus().toObservable().subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object event) {
                if (event instanceof LoanOwedEvent) {
                    LoanOwedEvent loanOwedEvent = (LoanOwedEvent) event;
                    if (loanOwedEvent.loanOwed != null && TextUtils.equals(loanOwedId, loanOwedEvent.loanOwed.getLoanId())) {
                        if (loanOwedEvent.operationType == 2) {
                            finish();
                        } else {
                            loadLoanOwed(loanOwedId);
                        }
                    } else {
                        loadLoanOwed(loanOwedId);
                    }
                }
            }
        }));
    }

    private void loadLoanOwed(String loanOwedId) {

        // Fetches the record and, on the result callback, either leaves or builds the screen. A
        // missing record shows a toast and finishes; a record with isEnd 1 or operationType 2
        // finishes silently. Otherwise initViews and bindDetails run again on every reload, which
        // recreates both adapters.
        addSubscription(DaoManager2.getInstance()
                .getLoanOwedDao()
                .findLoan(LoanOwedDetailActivity.this, loanOwedId)
                .compose(JZApp.<Optional<LoanOwed>>workerSThreadChange())
                .subscribe(new Consumer<Optional<LoanOwed>>() {
                    @Override
                    public void accept(Optional<LoanOwed> loanOwedOptional) throws Exception {
                        loanOwed = loanOwedOptional.isPresent() ? loanOwedOptional.get() : null;
                        if (loanOwed == null) {
                            showToast("数据异常");
                            finish();
                        } else if (loanOwed.getIsEnd() == 1 || (loanOwed.getOperationType() == 2)) {
                            finish();
                        } else {
                            initViews();
                            bindDetails();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable e) throws Exception {
                        // Errors are only logged, so the screen stays open with its views unbound.
                        logger.d("getLoanOwedById failed ->", e);
                    }
                }));
    }

    /**
     * Loads the record's images into imageList and the adapter.
     */
    private void loadImages() {
        // Must run after initViews, because the callback writes into imageAdapter; images are
        // queried by the loan id.
        addSubscription(DaoManager2.getInstance()
                .getUserImagesDao()
                .queryImagesByUser(this, loanOwed.getLoanId())
                .compose(JZApp.<List<UserImages>>workerSThreadChange())
                .subscribe(new Consumer<List<UserImages>>() {
                    @Override
                    public void accept(List<UserImages> userImages) throws Exception {
                        // Clearing before adding keeps imageList the same length as the adapter's
                        // content, which the album limit and the id counter rely on.
                        imageList.clear();
                        imageList.addAll(userImages);
                        imageAdapter.setImages(userImages, false);
                    }
                }));
    }

    private void setContentViewByType() {
        // A missing extra defaults to 0, so the loan layout is the fallback.
        boolean isLoanType = (getIntent().getIntExtra(EXTRA_LOAN_OWED_TYPE, 0)) == 0;
        if (isLoanType) {
            setContentView(R.layout.activity_loan_detail);
        } else {
            setContentView(R.layout.activity_owed_detail);
        }
    }

    private void initViews() {
        rootView = findViewById(R.id.container_view);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // 获取焦点
        toolbar.setFocusable(true);
        toolbar.setFocusableInTouchMode(true);
        toolbar.requestFocus();
        // The title block's background depends on whether a skin is applied: a flat theme colour
        // with a 30px corner radius, or a shadowed gradient built from the fund account's start
        // and end colours.
        View llTitle = ViewCache.findCachedView(rootView, R.id.ll_title);

        if (SkinManager.getInstance().isSkinApplied()) {
            int color = AppUtils.getThemeColor(this, isLoanType() ? R.color.skin_color_bg_loan_detail : R.color.skin_color_bg_owed_detail);
            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setColor(color);
            gradientDrawable.setCornerRadius(30);
            llTitle.setBackgroundDrawable(gradientDrawable);
        } else {
            // Software rendering is set on the title view before the shadow gradient drawable is
            // attached to it.
            llTitle.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

            // This branch requires the record to have a fund account; its colour strings are
            // parsed for the gradient.
            FundAccount fundAccount = loanOwed.getThisFund();
            int startColor = AppUtils.parseColor(fundAccount.getStartColor());
            int endColor = AppUtils.parseColor(fundAccount.getEndColor());
            llTitle.setBackgroundDrawable(new ShadowGradientDrawable(this, startColor, endColor, false));
        }

        ListView listView = ViewCache.findCachedView(rootView, R.id.change_list);
        changeListAdapter = new OwedChangeAdapter(this);
        // The adapter's display mode follows the record's type, the same value isLoanType reads.
        changeListAdapter.setViewMode(loanOwed.getType());
        listView.setAdapter(changeListAdapter);
        setChargeClickListener(listView);

        RecyclerView imageView = ViewCache.findCachedView(rootView, R.id.rv_images);
        imageView.setLayoutManager(new GridLayoutManager(asContext(), 2, GridLayoutManager.VERTICAL, false));
        // The RecyclerView outlives reloads while initViews runs each time, so the count check
        // stops a second divider from being stacked; the divider is a 10dp square in the theme's
        // white.
        if (imageView.getItemDecorationCount() == 0) {
            GradientDrawable drawable = new GradientDrawable();
            drawable.setColor(AppUtils.getThemeColor(asContext(), R.color.skin_color_bg_white));
            int size = AppUtils.dpToPx(this, 10f);
            drawable.setSize(size, size);
            GridDividerDecoration divider = new GridDividerDecoration(drawable);
            imageView.addItemDecoration(divider);
        }
        // A fresh adapter is built on each call, replacing the one from any earlier load.
        imageAdapter = new UserImagesAdapter(this, this);
        imageView.setAdapter(imageAdapter);

        ViewCache.findCachedView(rootView, R.id.edit_loan_owed).setOnClickListener(this);
        ViewCache.findCachedView(rootView, R.id.change_account).setOnClickListener(this);
        ViewCache.findCachedView(rootView, R.id.close_account).setOnClickListener(this);
        ViewCache.findCachedView(rootView, R.id.rl_img).setOnClickListener(this);
    }

    /**
     * Routes a tapped change to the screen that edits it, by bill id. For loans, 7 opens the
     * additional-amount screen, 8 or 5 the receive/refund screen, and any other id the generic
     * change screen. For debts, 8 and 7 swap roles and 6 replaces 5. Items that are not UserCharge
     * are ignored.
     */
    private void setChargeClickListener(ListView listView) {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object item = changeListAdapter.getItems().get(position);
                if (item instanceof UserCharge) {
                    UserCharge charge = (UserCharge) item;
                    String chargeId = charge.getChargeId();
                    String billId = charge.getBillId();
                    if (isLoanType()) {
                        if (billId.equals("7")) {
                            openAdditional(chargeId);
                        } else if (billId.equals("8")
                                || billId.equals("5")) {
                            openReceiveRefund(chargeId);
                        } else {
                            openChangeCharge(chargeId);
                        }
                    } else {
                        if (billId.equals("8")) {
                            openAdditional(chargeId);
                        } else if (billId.equals("7") ||
                                billId.equals("6")) {
                            openReceiveRefund(chargeId);
                        } else {
                            openChangeCharge(chargeId);
                        }
                    }
                }
            }
        });
    }

    /**
     * Opens the additional-amount screen for an existing charge; showChangeDialog opens the same
     * screen with a null charge id to create one.
     */
    private void openAdditional(String chargeId) {
        startActivity(AdditionalLoanOwedActivity.createIntent(asContext(), loanOwed.getLoanId(), loanOwed.getType(), chargeId));
    }

    /**
     * Opens the receive/refund screen for an existing charge; showChangeDialog uses a null id for
     * a new entry.
     */
    private void openReceiveRefund(String chargeId) {
        startActivity(ReceiveRefundMoneyActivity.newIntent(asContext(), loanOwed.getLoanId(), loanOwed.getType(), chargeId));
    }

    /**
     * Used for every bill id that the routing above does not map to a specific screen; it passes
     * only the loan and charge ids.
     */
    private void openChangeCharge(String chargeId) {
        startActivity(LOChangeChargeActivity.tryCreateView(asContext(), loanOwed.getLoanId(), chargeId));
    }

    /**
     * Fills the static fields in order (start date, overdue badge, rate or counterparty, memo,
     * reminder or due date), then starts the two async loads.
     */
    private void bindDetails() {
        TextView tvDateStart = ViewCache.findCachedView(rootView, R.id.date_start);
        TextView tvDateEnd = ViewCache.findCachedView(rootView, R.id.date_end);
        TextView tvMemo = ViewCache.findCachedView(rootView, R.id.memo);
        TextView tvLoanStatus = ViewCache.findCachedView(rootView, R.id.loan_status);
        tvDateStart.setText(DateUtils.getDateFormat().format(loanOwed.getLoanOwedDate()));

        // The overdue label is shown only when a due date exists and it lies before today.
        boolean isRecoverDue = isRecoverDue();
        tvLoanStatus.setVisibility(isRecoverDue ? View.VISIBLE : View.GONE);

        TextView personRate = ViewCache.findCachedView(rootView, R.id.person_rate);
        TextView rateDesc = ViewCache.findCachedView(rootView, R.id.person_rate_desc);

        // With no interest the person row is hidden and the rate row is reused to show the
        // counterparty under a who-owes label. With interest the rate is shown as a percentage, so
        // a stored 0.05 is formatted from 5 and followed by "%"; rate type 2 is labelled yearly, 1
        // monthly and anything else daily.
        if (loanOwed.getIsInterest() == 0) {
            ViewCache.findCachedView(rootView, R.id.person_layout).setVisibility(View.GONE);
            personRate.setText(loanOwed.getLenderOrBorrower());
            rateDesc.setText(isLoanType() ? "被谁借款" : "欠谁钱款");
        } else {
            ViewCache.findCachedView(rootView, R.id.person_layout).setVisibility(View.VISIBLE);
            personRate.setText(AppUtils.formatMoney(loanOwed.getRate() * 100).concat("%"));
            if (loanOwed.getRateType() == 2) {
                rateDesc.setText("年利率");
            } else if (loanOwed.getRateType() == 1) {
                rateDesc.setText("月利率");
            } else {
                rateDesc.setText("日利率");
            }
            TextView tvPerson = ViewCache.findCachedView(rootView, R.id.person);

            tvPerson.setText(loanOwed.getLenderOrBorrower());
        }

        if (TextUtils.isEmpty(loanOwed.getMemo())) {
            ViewCache.findCachedView(rootView, R.id.ll_memo).setVisibility(View.GONE);
        } else {
            ViewCache.findCachedView(rootView, R.id.ll_memo).setVisibility(View.VISIBLE);
            tvMemo.setText(loanOwed.getMemo());
        }
        // A reminder whose operationType is 2 is treated as if none were set.
        Remind remind = loanOwed.getRemind();
        if (remind != null && remind.getOperationType() == 2) {
            remind = null;
        }
        // A live reminder's start date takes the place of the due-date row; without one, the
        // due-date row appears only when a due date is set.
        if (remind != null) {
            ViewCache.findCachedView(rootView, R.id.ll_remind_date).setVisibility(View.VISIBLE);
            ViewCache.findCachedView(rootView, R.id.rl_date_end).setVisibility(View.GONE);
            TextView remindDate = ViewCache.findCachedView(rootView, R.id.remind_date);
            remindDate.setText(DateUtils.getDateFormat().format(remind.getStartDate()));
        } else {
            ViewCache.findCachedView(rootView, R.id.ll_remind_date).setVisibility(View.GONE);
            if (loanOwed.getRecoverOrRePayDate() == null) {
                ViewCache.findCachedView(rootView, R.id.rl_date_end).setVisibility(View.GONE);
            } else {
                ViewCache.findCachedView(rootView, R.id.rl_date_end).setVisibility(View.VISIBLE);
                tvDateEnd.setText(DateUtils.getDateFormat().format(loanOwed.getRecoverOrRePayDate()));
            }
        }

        // Both loads rely on the adapters created in initViews.
        loadChanges();
        loadImages();
    }

    /**
     * Truncates the current time to the start of today and asks DateUtils for the days from today
     * to the due date; a negative count means overdue. With no due date the record is never
     * overdue.
     */
    private boolean isRecoverDue() {
        Date recoverDate = loanOwed.getRecoverOrRePayDate();
        if (recoverDate != null) {
            Calendar date = Calendar.getInstance();
            DateUtils.truncateToDay(date);
            return DateUtils.daysUntil(date.getTime(), recoverDate) < 0;
        } else {
            return false;
        }
    }

    /**
     * Charges are filtered, counted, handed to the change list and then summarised, in that order;
     * bindMoneySummary reverses the list in place. A failure logs the error and shows a toast.
     */
    private void loadChanges() {
        addSubscription(DaoManager2.getInstance()
                .getLoanOwedDao()
                .listLoanCharges(this, loanOwed)
                .compose(JZApp.<List<UserCharge>>workerSThreadChange())
                .subscribe(new Consumer<List<UserCharge>>() {
                    @Override
                    public void accept(List<UserCharge> charges) {
                        List<UserCharge> list = filterCharges(charges);
                        showChangeCount(list.size());
                        changeListAdapter.setItems(list);
                        bindMoneySummary(list);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable e) {
                        logger.d("getChangeUcList failed ->", e);
                        showToast("查询变更流水失败");
                    }
                }));
    }


    /**
     * Bill ids 3 and 4 mark initial entries. Only the one matching the record's type is kept (3
     * for loans, 4 for debts), the last such entry wins, and it is appended after every other
     * charge, which keeps its original order. For a loan, [7, 3, 8, 4] becomes [7, 8, 3].
     */
    private List<UserCharge> filterCharges(List<UserCharge> charges) {
        List<UserCharge> validCharges = new ArrayList<>();
        UserCharge initialChange = null;
        for (UserCharge change : charges) {
            String billId = change.getBillId();
            if (billId.equals("3") ||
                    billId.equals("4")) {
                if (isLoanType()) {
                    if (billId.equals("3")) {
                        initialChange = change;
                    }
                } else {
                    if (billId.equals("4")) {
                        initialChange = change;
                    }
                }
            } else {
                validCharges.add(change);
            }
        }

        // add the only one initial change to the list
        if (initialChange != null) {
            validCharges.add(initialChange);
        }

        return validCharges;
    }

    /**
     * The toggle listener is set again on every load and replaces the earlier one, so the expanded
     * state carries over through the field.
     */
    private void showChangeCount(int size) {
        TextView tvCount = ViewCache.findCachedView(rootView, R.id.change_count);
        final JZImageView indicator = ViewCache.findCachedView(rootView, R.id.indicator0);
        tvCount.setText("变更记录:" + size + "条");
        ViewCache.findCachedView(rootView, R.id.show_change).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (changeListExpanded) {
                    changeListExpanded = false;
                    indicator.setImageResource(R.drawable.ic_triangle_down);
                    ViewCache.findCachedView(rootView, R.id.change_list).setVisibility(View.GONE);
                } else {
                    changeListExpanded = true;
                    indicator.setImageResource(R.drawable.ic_triangle_up);
                    ViewCache.findCachedView(rootView, R.id.change_list).setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Sums the charges by bill id, shows the current and initial amounts, then chooses the
     * interest display. The branches cover: interest with a non-zero rate and a due date (expected
     * interest), interest with a non-zero rate and no due date (interest per period), and no
     * interest or a zero rate (amount recovered). The early return for interest type 1 exits the
     * whole method.
     */
    private void bindMoneySummary(List<UserCharge> mCharges) {
        TextView addMoneyView = ViewCache.findCachedView(rootView, R.id.loan_owed_money);
        TextView initialMoneyView = ViewCache.findCachedView(rootView, R.id.loan_owed_left_money);
        TextView interestType = ViewCache.findCachedView(rootView, R.id.interest_money_type);
        TextView interest = ViewCache.findCachedView(rootView, R.id.interest_money);
        TextView totalInterest = ViewCache.findCachedView(rootView, R.id.total_interest);

        // Reversing moves the initial entry that filterCharges appended to the front; the interest
        // walk below treats neighbouring entries as consecutive spans.
        Collections.reverse(mCharges);

        double addedMoney = 0;  // 追加的钱数
        double recoverMoney = 0; // 回收到手的钱
        // Sums the interest bills: 5 for loans, 6 for debts.
        double owedMoney = 0;

        // For loans, 7 counts as an added amount and 8 as recovered money; for debts the two are
        // swapped.
        for (UserCharge change : mCharges) {
            String billId = change.getBillId();
            if (loanOwed.getType() == 0) {
                if (billId.equals("7")) {
                    addedMoney += change.getMoney();
                } else if (billId.equals("8")) {
                    recoverMoney += change.getMoney();
                } else if (billId.equals("5")) {
                    owedMoney += change.getMoney();
                }
            } else {
                if (billId.equals("7")) {
                    recoverMoney += change.getMoney();
                } else if (billId.equals("8")) {
                    addedMoney += change.getMoney();
                } else if (billId.equals("6")) {
                    owedMoney += change.getMoney();
                }
            }
        }

        // Worked example: a base of 1000 with 200 added and 300 recovered gives a leftOwedMoney of
        // 1100 and a currentOwedMoney of 1300; currentOwedMoney always equals the base plus the
        // recovered amount.
        double leftOwedMoney = loanOwed.getLoanOwedMoney() - addedMoney + recoverMoney;
        double currentOwedMoney = leftOwedMoney + addedMoney;

        addMoneyView.setText(AppUtils.formatMoneyWithSeparator(currentOwedMoney));

        double currentInitialMoney = loanOwed.getLoanOwedMoney();
        // Debts show their initial amount with a leading minus sign, except when it is exactly
        // zero.
        if (isLoanType() || currentInitialMoney == 0) {
            initialMoneyView.setText(AppUtils.formatMoneyWithSeparator(currentInitialMoney));
        } else {
            initialMoneyView.setText("-" + AppUtils.formatMoneyWithSeparator(currentInitialMoney));
        }

        if (loanOwed.getIsInterest() == 1) {
            if (loanOwed.getRate() != 0) {
                // When no interest charges exist the row shows the recovered amount instead;
                // otherwise it shows the sum of bills 5 and 6 from sumInterestCharges, which also
                // stores interestSum.
                if (owedMoney == 0) {
                    interestType.setText(isLoanType() ? "已收金额" : "已还金额");
                    interest.setText(AppUtils.formatMoneyWithSeparator(recoverMoney));
                } else {
                    double interestMoney = sumInterestCharges(mCharges);
                    interestType.setText(isLoanType() ? "已收利息" : "已还利息");
                    interest.setText(AppUtils.formatMoneyWithSeparator(interestMoney));
                }

                if (loanOwed.getRecoverOrRePayDate() != null) {
                    ViewCache.findCachedView(rootView, R.id.ll_total_interest).setVisibility(View.VISIBLE);
                    TextView text_interest = ViewCache.findCachedView(rootView, R.id.text_interest);
                    text_interest.setText("预期利息");
                    Date recoverDate = loanOwed.getRecoverOrRePayDate();
                    Date loanDate = loanOwed.getLoanOwedDate();
                    // Whole-term days from the loan date to the due date; they are used only when
                    // no changes qualify or when the interest type is 1.
                    int days = DateUtils.absDaysBetweenUnTruncated(loanDate, recoverDate);
                    List<UserCharge> validCharges = new ArrayList<>();
                    // Only bills 7 and 8 change the balance; charges dated after the due date are
                    // skipped, while charges on the due date itself are kept.
                    for (UserCharge charge : mCharges) {
                        String billId = charge.getBillId();
                        if (billId.equals("7") ||
                                billId.equals("8")) {
                            Date chargeDate = charge.getDate();
                            if (chargeDate.after(recoverDate)) {
                                continue;
                            }
                            validCharges.add(charge);
                        }
                    }
                    if (validCharges.size() > 0) {
                        double fixedLeftOwedMoney = leftOwedMoney;
                        double sumInterests = 0;
                        // Interest type 1 charges interest on leftOwedMoney over the whole term
                        // and ignores the individual changes.
                        if (loanOwed.getInterestType() == 1) {
                            totalInterest.setText(AppUtils.formatMoneyWithSeparator(calcInterest(fixedLeftOwedMoney, days)));
                            return;
                        }
                        // walk only the 7/8 changes on or before the due date
                        for (int pos = 0; pos < validCharges.size(); pos++) {
                            UserCharge charge = validCharges.get(pos);
                            if (pos == 0) {
                                sumInterests += calcInterest(fixedLeftOwedMoney, DateUtils.absDaysBetweenUnTruncated(loanDate, charge.getDate()));
                            } else {
                                Date second = validCharges.get(pos - 1).getDate();
                                Date firstDate = validCharges.get(pos).getDate();
                                int firstDays = DateUtils.absDaysBetweenUnTruncated(second, firstDate);
                                sumInterests += calcInterest(fixedLeftOwedMoney, firstDays);
                            }
                            String billId = charge.getBillId();
                            if (isLoanType()) {
                                if (billId.equals("7")) {
                                    fixedLeftOwedMoney += charge.getMoney();
                                } else {
                                    fixedLeftOwedMoney -= charge.getMoney();
                                }
                            } else {
                                if (billId.equals("8")) {
                                    fixedLeftOwedMoney += charge.getMoney();
                                } else {
                                    fixedLeftOwedMoney -= charge.getMoney();
                                }
                            }
                        }

                        // Takes the tail span from the last 7/8 change on or before the due date
                        // up to the due date, at the balance left after the loop.
                        int lastRepaidDays = DateUtils.absDaysBetweenUnTruncated(validCharges.get(validCharges.size() - 1).getDate(), loanOwed.getRecoverOrRePayDate());
                        // Continuing the example with a due date on day 30: 1500 × 0.001 × 20 =
                        // 30, for an expected total of 40.
                        sumInterests += calcInterest(fixedLeftOwedMoney, lastRepaidDays);
                        totalInterest.setText(AppUtils.formatMoneyWithSeparator(sumInterests));
                    } else {
                        // With no qualifying change, the whole term is charged at leftOwedMoney.
                        totalInterest.setText(AppUtils.formatMoneyWithSeparator(calcInterest(leftOwedMoney, days)));
                    }
                } else {
                    // Without a due date the row shows one period's interest, labelled by rate
                    // type. Interest type 2 uses the original amount and any other type uses
                    // currentOwedMoney; for example a monthly rate of 0.01 on 1300 shows 13.
                    ViewCache.findCachedView(rootView, R.id.ll_total_interest).setVisibility(View.VISIBLE);
                    int rateType = loanOwed.getRateType();
                    TextView text_interest = ViewCache.findCachedView(rootView, R.id.text_interest);
                    text_interest.setText(rateType == 0 ? "每日利息" :
                            (rateType == 1 ? "每月利息" : "每年利息"));
                    double cost = 0;
                    if (loanOwed.getInterestType() == 2) {
                        cost = loanOwed.getLoanOwedMoney();
                    } else {
                        cost = currentOwedMoney;
                    }
                    totalInterest.setText(AppUtils.formatMoneyWithSeparator(cost * loanOwed.getRate()));
                }
            } else {
                // A zero rate is shown like an interest-free record: the interest row is hidden
                // and the recovered amount is displayed.
                ViewCache.findCachedView(rootView, R.id.ll_total_interest).setVisibility(View.GONE);
                interestType.setText(isLoanType() ? "已收金额" : "已还欠款");
                interest.setText(AppUtils.formatMoneyWithSeparator(recoverMoney));
            }
        } else {
            ViewCache.findCachedView(rootView, R.id.ll_total_interest).setVisibility(View.GONE);
            interestType.setText(isLoanType() ? "已收金额" : "已还欠款");
            interest.setText(AppUtils.formatMoneyWithSeparator(recoverMoney));
        }
    }

    /**
     * Adds bills 5 and 6 whatever the record's type, and caches the total in interestSum for the
     * photo viewer.
     */
    private double sumInterestCharges(List<UserCharge> list) {
        double interest = 0.0;
        for (UserCharge charge : list) {
            String billId = charge.getBillId();
            if (billId.equals("5") ||
                    billId.equals("6")) {
                interest += charge.getMoney();
            }
        }
        this.interestSum = interest;
        return interest;
    }

    /**
     * Simple interest with no compounding: a yearly rate is divided over 365 days, a monthly rate
     * over 30 days, and any other rate type is applied per day. For 1000 at a yearly 0.12 for 30
     * days the result is 1000 × 0.12 × 30 / 365 ≈ 9.86.
     */
    private double calcInterest(double money, int days) {
        double rate = loanOwed.getRate();
        int rateType = loanOwed.getRateType();
        if (rateType == 2) {
            return money * rate * days / 365;
        } else if (rateType == 1) {
            return money * rate * days / 30;
        } else {
            return money * rate * days;
        }
    }


    /**
     * Handles the activity's buttons and the picture dialog's from_album, take_picture and cancel
     * buttons. The change dialog's cancel button has its own listener and does not reach this
     * method.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.edit_loan_owed:
                if (loanOwed.getType() == 0) {
                    EventTracker.onEvent(JZApp.getAppContext(), "loan_modify", "借出款详情-变更");
                } else {
                    EventTracker.onEvent(JZApp.getAppContext(), "owed_modify", "欠款详情-变更");
                }
                // The extras use literal keys for the record id and its fund id; the fund account
                // must be non-null here.
                Intent intent = new Intent(this, AddLoanOwedActivity.class);
                intent.putExtra("PARAM_LOAN_OWED_ID", loanOwed.getLoanId());
                intent.putExtra("PARAM_THIS_FUND_ID", loanOwed.getThisFund().getFundId());
                startActivity(intent);
                if (isLoanType())
                    EventTracker.onEvent(JZApp.getAppContext(), "edit_loan", "编辑借出款");
                else
                    EventTracker.onEvent(JZApp.getAppContext(), "edit_owed", "编辑欠款");
                break;
            case R.id.change_account:
                showChangeDialog();
                break;
            case R.id.close_account:
                startActivity(EndLoanOwedActivity.createIntent(LoanOwedDetailActivity.this, loanOwed.getLoanId(), loanOwed.getType()));
                if (isLoanType())
                    EventTracker.onEvent(JZApp.getAppContext(), "end_loan", "借出款结清");
                else
                    EventTracker.onEvent(JZApp.getAppContext(), "end_owed", "编辑欠款");
                break;
            // The indicator is looked up directly, while the grid comes through the view cache.
            case R.id.rl_img:
                imagesExpanded = !imagesExpanded;
                ViewCache.findCachedView(rootView, R.id.rv_images).setVisibility(imagesExpanded ? View.VISIBLE : View.GONE);
                ((JZImageView) findViewById(R.id.indicator)).setImageResource(
                        imagesExpanded ? R.drawable.ic_triangle_up : R.drawable.ic_triangle_down);
                break;
            case R.id.from_album:
                // 从相册选择
                EventTracker.onEvent(this, "addRecord_album", "记一笔-相册");
                Intent intentImg = new Intent(asContext(), ImagesSelectorActivity.class);
                // Caps the selection at the remaining slots, so 3 stored images leave 1. The
                // selector is also told a minimum image size of 100000 and to hide its camera
                // option.
                int realMax = MAX_IMAGE_COUNT - imageList.size();
                intentImg.putExtra("selector_max_image_number", realMax);
                intentImg.putExtra("selector_min_image_size", 100000);
                intentImg.putExtra("selector_show_camera", false);
                startActivityForResult(intentImg, REQUEST_CODE_ALBUM);
                dismissPictureDialog();
                break;
            case R.id.take_picture:
                // 拍照
                EventTracker.onEvent(this, "addRecord_camera", "记一笔-拍照");
                // The capture result comes back through onActivityResult with
                // ImageUtil.REQUEST_CAMERA.
                ImageUtil.captureImage(this);
                dismissPictureDialog();
                break;
            case R.id.cancel:
                dismissPictureDialog();
                break;
        }
    }

    /**
     * Safe to call when the dialog was never created or is already hidden.
     */
    private void dismissPictureDialog() {
        if (pictureDialog != null && pictureDialog.isShowing()) {
            pictureDialog.dismiss();
        }
    }

    /**
     * Builds a new dialog on each call, with its layout chosen by type; both actions open their
     * screens with a null charge id, so they create new entries instead of editing existing ones.
     */
    private void showChangeDialog() {

        final Dialog dialog = new BottomDialog(this);
        if (isLoanType()) {
            dialog.setContentView(R.layout.view_loan_change_dialog);
        } else {
            dialog.setContentView(R.layout.view_owed_change_dialog);
        }
        dialog.findViewById(R.id.receive_refund).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (loanOwed.getType() == 0) {
                    EventTracker.onEvent(JZApp.getAppContext(), "loan_refund", "借出款详情-收款");
                } else {
                    EventTracker.onEvent(JZApp.getAppContext(), "owed_refund", "欠款详情-还款");
                }
                startActivity(ReceiveRefundMoneyActivity.newIntent(LoanOwedDetailActivity.this, loanOwed.getLoanId(), loanOwed.getType(), null));
                dialog.dismiss();
            }
        });

        dialog.findViewById(R.id.additional).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (loanOwed.getType() == 0) {
                    EventTracker.onEvent(JZApp.getAppContext(), "loan_additional", "借出款详情-追加借款");
                } else {
                    EventTracker.onEvent(JZApp.getAppContext(), "owed_additional", "欠款详情-追加欠款");
                }
                startActivity(AdditionalLoanOwedActivity.createIntent(LoanOwedDetailActivity.this, loanOwed.getLoanId(), loanOwed.getType(), null));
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

    /**
     * Reads the loaded record, unlike setContentViewByType, which reads the intent extra; it
     * requires loanOwed to be set.
     */
    private boolean isLoanType() {
        return loanOwed.getType() == 0;
    }

    /**
     * Only RESULT_OK results are handled. Album results carry the chosen paths under
     * "selector_results".
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CODE_ALBUM) {
                ArrayList<String> images = data.getStringArrayListExtra("selector_results");
                saveImages(images);
            } else if (requestCode == ImageUtil.REQUEST_CAMERA) {
                onImageResult(ImageUtil.handleActivityResult(getApplicationContext(), requestCode, resultCode, data));
            }
        }
    }

    /**
     * blockingFirst waits on the calling thread until the observable emits its first value. The
     * method does nothing before the record loads, when there is no result, or when the path is
     * empty.
     */
    private void onImageResult(@android.support.annotation.Nullable Observable<Optional<String>> result) {
        if (loanOwed == null || result == null) {
            return;
        }
        String path = result.blockingFirst().orNull();
        if (!TextUtils.isEmpty(path)) {
            saveImages(Collections.singletonList(path));
        }
    }

    /**
     * Returns at once for a null or empty list. Otherwise a non-cancellable progress dialog is
     * shown while each path is uploaded and turned into an image record; all records are inserted
     * in one call, and a positive insert count counts as success.
     */
    private void saveImages(final List<String> images) {
        if (images == null || images.size() == 0) {
            return;
        }
        showToast("存储图片中，请稍后...");
        showProgressDialog();
        setProgressCancelable(false);
        final ImageUploadDao uploadDao = DaoManager2.getInstance().getImageUploadDao();
        final UserImagesDao userImagesDao = DaoManager2.getInstance().getUserImagesDao();
        // Numbering continues from the current image count, so with 2 stored images two new ones
        // get the ids loanId_3 and loanId_4.
        final AtomicInteger counter = new AtomicInteger(imageList.size());
        addSubscription(Flowable.fromIterable(images)
                .map(new Function<String, UserImages>() {
                    @Override
                    public UserImages apply(String localPath) throws Exception {
                        UserImages userImages = new UserImages(loanOwed.getLoanId() + "_" + counter.incrementAndGet(), loanOwed.getUserId());
                        userImages.setPid(loanOwed.getLoanId());
                        userImages.setImageType(2);
                        userImages.setOpetatorType(0);
                        // Each upload is awaited with blockingGet inside the map step, and the
                        // stored URL is the upload's result followed by ".webp".
                        userImages.setImageUrl(uploadDao.addImageUpload(asContext(), localPath, null, false, 0).blockingGet() + ".webp");
                        return userImages;
                    }
                })
                .toList()
                .flatMap(new Function<List<UserImages>, SingleSource<Integer>>() {
                    @Override
                    public SingleSource<Integer> apply(List<UserImages> userImages) throws Exception {
                        return userImagesDao.insertImages(asContext(), userImages);
                    }
                })
                .compose(JZApp.<Integer>workerSThreadChange())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer result) throws Exception {
                        // On success the grid reloads, a type-1 LoanOwedEvent is posted (which
                        // also triggers a reload of this screen) and a delayed sync is requested.
                        dismissProgressDialog();
                        if (result > 0) {
                            showToast("添加图片成功!");
                            loadImages();
                            JZApp.getEBus().post(new LoanOwedEvent(1, loanOwed));
                            JZApp.doDelaySync();
                        } else {
                            showToast("保存图片出错了!");
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // Any failure in an upload or the insert ends up here, and the progress
                        // dialog is closed.
                        dismissProgressDialog();
                        showToast("保存图片出错了!");
                    }
                }));
    }

    @Override
    public void onPhotoClick(int position) {
        EventTracker.onEvent(this, "lo_detail_look_photo", "借欠款详情-查看图片");
        startActivity(ChargeImageActivity.createIntentFromImages(this, imageList, position, loanOwed, interestSum, null));
    }

    @Override
    public void onAddPhotoClick() {
        showPictureDialog();
    }

    /**
     * Creates the dialog only once and wires its three buttons to onClick; it is shown only if not
     * already showing.
     */
    private void showPictureDialog() {
        if (pictureDialog == null) {
            BottomDialog dialog = new BottomDialog(this);
            dialog.setContentView(R.layout.view_account_picture_taker);
            dialog.findViewById(R.id.from_album).setOnClickListener(LoanOwedDetailActivity.this);
            dialog.findViewById(R.id.take_picture).setOnClickListener(LoanOwedDetailActivity.this);
            dialog.findViewById(R.id.cancel).setOnClickListener(LoanOwedDetailActivity.this);
            pictureDialog = dialog;
        }
        if (!pictureDialog.isShowing()) {
            pictureDialog.show();
        }
    }


}
