/*
 * Shows the detail screen of a settled loan or debt record and lets the user reopen or delete it.
 * onCreate picks one of two layouts from the intent's type extra, then loads the record by id
 * through the DAO. Only when the record arrives does initViews wire up views and adapters, and
 * bindLoanInfo then fills the text, dates, accounts, change list and photos. The loaded loanOwed
 * and the cached containerView are shared by nearly every method, so those steps must run after
 * the load succeeds. Reopening and deleting go through confirm dialogs, call the DAO, post a
 * LoanOwedEvent on the app bus, schedule a sync and close the screen.
 */
package com.lormevio.accounting.jz.loanOwed;

import android.content.Context;
import android.content.DialogInterface;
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

import io.reactivex.functions.Consumer;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.OwedChangeAdapter;
import com.lormevio.accounting.adapter.UserImagesAdapter;
import com.lormevio.accounting.adapter.ViewCache;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.service.LoanOwedDao;
import com.lormevio.accounting.event.LoanOwedEvent;
import com.lormevio.accounting.dialog.TwoButtonDialog;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.db.UserImages;
import com.lormevio.accounting.util.Optional;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.DateUtils;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.ChargeImageActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.ui.GridDividerDecoration;
import com.lormevio.accounting.ui.ShadowGradientDrawable;
import com.g.a.SkinManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 结束后详情
 */
public class LoanOwedEndDetailActivity extends BaseActivity implements View.OnClickListener, UserImagesAdapter.OnPhotoActionListener {
    /**
     * Intent extra keys read in onCreate and setContentViewByType; createIntent fills both.
     */
    public static final String EXTRA_LOAN_OWED_ID = "PARAM_LOAN_OWED_ID";
    public static final String EXTRA_LOAN_OWED_TYPE = "PARAM_LOAN_OWED_TYPE";

    /**
     * Null until the lookup in onCreate succeeds; the screen finishes when it stays null, so later
     * handlers assume it is set.
     */
    private LoanOwed loanOwed;
    private OwedChangeAdapter changeAdapter;
    private UserImagesAdapter imageAdapter;
    private View containerView;
    /**
     * Each flag flips on every tap of its header, so the first tap turns it false and hides the
     * matching list.
     */
    private boolean changeListVisible = true;
    private boolean imagesVisible = true;
    /**
     * Holds only the interest income total from the last loadChanges run, not net of losses; it
     * stays 0.0 until that query returns and is passed to ChargeImageActivity on a photo tap.
     */
    private double interestTotal;

    /**
     * Collects the images returned by loadImages so onPhotoClick can hand the full set and a
     * position to the viewer.
     */
    private ArrayList<UserImages> images = new ArrayList<>();


    /**
     * typeForNull only picks the layout in setContentViewByType; every later branch uses
     * loanOwed.getType(), where 0 means a loan.
     */
    public static Intent createIntent(Context context, String loanId, int typeForNull) {
        Intent intent = new Intent(context, LoanOwedEndDetailActivity.class);
        intent.putExtra(EXTRA_LOAN_OWED_ID, loanId);
        intent.putExtra(EXTRA_LOAN_OWED_TYPE, typeForNull);
        return intent;
    }

    /**
     * Initialised with the instance, before onCreate runs, so every subscription below can use it.
     */
    LoanOwedDao loanOwedService = DaoManager2.getInstance().getLoanOwedDao();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before any view lookup, since the chosen layout decides which views exist.
        setContentViewByType();
        String loanOwedId = getIntent().getStringExtra(EXTRA_LOAN_OWED_ID);

        // The lookup is wrapped with JZApp.workerSThreadChange and registered with
        // addSubscription; views are touched only after a record is present.
        addSubscription(loanOwedService.findLoan(this, loanOwedId).compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<Optional<LoanOwed>>() {
                    @Override
                    public void accept(Optional<LoanOwed> loanOwedOptional) throws Exception {
                        loanOwed = loanOwedOptional.isPresent() ? loanOwedOptional.get() : null;
                        if (loanOwed == null) {
                            showToast("数据异常");
                            finish();
                        } else {
                            // initViews must precede bindLoanInfo: it sets containerView and
                            // creates changeAdapter and imageAdapter, which the binding and its
                            // loads write into.
                            initViews();
                            bindLoanInfo();
                        }

                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // A failed lookup only logs and closes the screen, with no toast, unlike
                        // the empty result above.
                        logger.d("getLoanOwed failed ->", throwable);
                        finish();
                    }
                }));
    }

    private void setContentViewByType() {
        // Defaults to 0 when the extra is absent, so a missing type gives the loan layout.
        if (getIntent().getIntExtra(EXTRA_LOAN_OWED_TYPE, 0) == 0) {
            setContentView(R.layout.activity_loan_end_detail);
        } else {
            setContentView(R.layout.activity_owed_end_detail);
        }
    }

    /**
     * Fills the header and memo from loanOwed, then calls the date, account, change and image
     * binders; the last two are asynchronous and fill their views later.
     */
    private void bindLoanInfo() {
        TextView personRate = (TextView) ViewCache.findCachedView(containerView, R.id.person_rate);
        TextView personRateDesc = (TextView) ViewCache.findCachedView(containerView, R.id.person_rate_desc);

        // With no interest, the rate slot is reused to show the counterparty name with a loan- or
        // debt-specific caption, and the separate person row is hidden. With interest, the slot
        // shows the rate and the person row shows the name.
        if (loanOwed.getIsInterest() == 0) {
            ViewCache.findCachedView(containerView, R.id.person_layout).setVisibility(View.GONE);
            personRate.setText(loanOwed.getLenderOrBorrower());
            personRateDesc.setText(isLoan() ? "被谁借款" : "欠谁钱款");
        } else {
            ViewCache.findCachedView(containerView, R.id.person_layout).setVisibility(View.VISIBLE);
            // The stored rate is scaled by 100 before formatting, so a rate of 0.05 becomes 5,
            // formatted as money, followed by "%".
            personRate.setText(AppUtils.formatMoney(loanOwed.getRate() * 100).concat("%"));
            // Rate type 2 is labelled as annual and 1 as monthly; any other value falls through to
            // the daily label.
            if (loanOwed.getRateType() == 2) {
                personRateDesc.setText("年利率");
            } else if (loanOwed.getRateType() == 1) {
                personRateDesc.setText("月利率");
            } else {
                personRateDesc.setText("日利率");
            }

            TextView personTv = (TextView) ViewCache.findCachedView(containerView, R.id.person);
            personTv.setText(loanOwed.getLenderOrBorrower());
        }
        // An empty or null memo hides the whole memo row instead of showing a blank line.
        if (!TextUtils.isEmpty(loanOwed.getMemo())) {
            TextView memo = (TextView) ViewCache.findCachedView(containerView, R.id.memo);
            memo.setText(loanOwed.getMemo());
            ViewCache.findCachedView(containerView, R.id.ll_memo).setVisibility(View.VISIBLE);
        } else {
            ViewCache.findCachedView(containerView, R.id.ll_memo).setVisibility(View.GONE);
        }


        bindDates();

        bindAccounts();

        loadChanges();
        loadImages();
    }

    private void bindDates() {
        TextView beginDate = (TextView) ViewCache.findCachedView(containerView, R.id.date_start);
        TextView endDate = (TextView) ViewCache.findCachedView(containerView, R.id.date_end);
        beginDate.setText(DateUtils.formatDate(loanOwed.getLoanOwedDate()));
        endDate.setText(DateUtils.formatDate(loanOwed.getEndDate()));
    }

    /**
     * Shows the names of the two linked fund accounts from getTargetFund and getETargetFund; both
     * must be non-null on the loaded record or this throws.
     */
    private void bindAccounts() {
        TextView targetFundName = (TextView) ViewCache.findCachedView(containerView, R.id.account_type_name);
        TextView eTargetFundName = (TextView) ViewCache.findCachedView(containerView, R.id.e_account_type_name);
        targetFundName.setText(loanOwed.getTargetFund().getAccountName());
        eTargetFundName.setText(loanOwed.getETargetFund().getAccountName());
    }

    /**
     * Called by loadChanges with the size of the reordered list, so it counts the rows the adapter
     * shows.
     */
    private void setChangeCount(int count) {
        TextView changeCountView = (TextView) ViewCache.findCachedView(containerView, R.id.change_count);
        changeCountView.setText("变更记录:".concat(String.valueOf(count)).concat("条"));
    }


    /**
     * Called once the change charges are totalled. The large figure is principal plus income minus
     * losses, back_money shows the bare principal, and the interest figure is income minus losses
     * for a loan but losses minus income for a debt. For principal 1000, income 50 and losses 20,
     * that gives 1030, 1000 and 30 on a loan, or 1030, 1000 and -30 on a debt.
     */
    private void bindMoneyInfo(double interestIncomeTotal, double interestLossTotal) {
        TextView moneyView = (TextView) ViewCache.findCachedView(containerView, R.id.loan_owed_money);
        TextView backMoneyView = (TextView) ViewCache.findCachedView(containerView, R.id.back_money);
        TextView interestMoneyView = (TextView) ViewCache.findCachedView(containerView, R.id.interest_money);
        TextView interestMoneyDes = (TextView) ViewCache.findCachedView(containerView, R.id.interest_money_desc);
        moneyView.setText(AppUtils.formatMoneyWithSeparator(loanOwed.getLoanOwedMoney() + interestIncomeTotal - interestLossTotal));
        backMoneyView.setText(AppUtils.formatMoneyWithSeparator(loanOwed.getLoanOwedMoney()));
        interestMoneyView.setText(AppUtils.formatMoneyWithSeparator(isLoan() ? interestIncomeTotal - interestLossTotal :
                interestLossTotal - interestIncomeTotal));

        // The caption depends on which totals are positive; when both are zero, or either is
        // negative, no branch runs and the caption keeps whatever text it already had.
        if (interestIncomeTotal > 0 && interestLossTotal > 0) {
            interestMoneyDes.setText(isLoan() ? "借出损益" : "欠款损益");
        } else if (interestIncomeTotal > 0 && interestLossTotal == 0) {
            interestMoneyDes.setText(isLoan() ? "利息收入" : "利息支出");
        } else if (interestIncomeTotal == 0 && interestLossTotal > 0) {
            interestMoneyDes.setText(isLoan() ? "坏账损失" : "欠款减免");
        }
    }

    /**
     * Must run on a loaded loanOwed, since the title background and change adapter read it; it
     * caches containerView, which every ViewCache lookup in this class uses as its root.
     */
    private void initViews() {
        containerView = findViewById(R.id.container_view);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setFocusable(true);
        toolbar.setFocusableInTouchMode(true);
        toolbar.requestFocus();

        View llTitle = ViewCache.findCachedView(containerView, R.id.ll_title);
        // When SkinManager.getInstance().isSkinApplied() is false, the title uses the fund's gradient colours with software
        // rendering; otherwise it uses a themed solid colour with rounded corners.
        if (!SkinManager.getInstance().isSkinApplied()) {
            llTitle.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            FundAccount thisFund = loanOwed.getThisFund();
            int startColor;
            int endColor;
            // Both colours come from the record's own fund account, so the header gradient follows
            // that fund's start and end colours.
            startColor = AppUtils.parseColor(thisFund.getStartColor());
            endColor = AppUtils.parseColor(thisFund.getEndColor());
            llTitle.setBackgroundDrawable(new ShadowGradientDrawable(this, startColor, endColor, false));
        } else {
            // Loan and debt records use different theme colour resources for the solid header.
            int colorId = isLoan() ? R.color.skin_color_bg_loan_detail : R.color.skin_color_bg_owed_detail;
            int themeColor = AppUtils.getThemeColor(this, colorId);

            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setColor(themeColor);
            // GradientDrawable takes the radius in pixels, so this rounding does not scale with
            // screen density, unlike the 10dp divider below.
            gradientDrawable.setCornerRadius(30);
            llTitle.setBackgroundDrawable(gradientDrawable);
        }

        ListView changeList = (ListView) ViewCache.findCachedView(containerView, R.id.change_list);
        changeAdapter = new OwedChangeAdapter(this);
        // The adapter receives the record type as its view mode before any items are set by
        // loadChanges.
        changeAdapter.setViewMode(loanOwed.getType());
        changeList.setAdapter(changeAdapter);
        bindChangeListClick(changeList);

        RecyclerView rvImages = (RecyclerView) findViewById(R.id.rv_images);
        // Photos are laid out two per row, scrolling vertically; the divider is a 10dp square in
        // the theme's white background colour, which GridDividerDecoration uses for the gaps.
        rvImages.setLayoutManager(new GridLayoutManager(this, 2, GridLayoutManager.VERTICAL, false));
        GradientDrawable divider = new GradientDrawable();
        divider.setColor(AppUtils.getThemeColor(asContext(), R.color.skin_color_bg_white));
        int dp10 = AppUtils.dpToPx(this, 10);
        divider.setSize(dp10, dp10);
        rvImages.addItemDecoration(new GridDividerDecoration(divider));
        imageAdapter = new UserImagesAdapter(this, this);
        rvImages.setAdapter(imageAdapter);
        // All four click targets go to onClick, which switches on the view id.
        ViewCache.findCachedView(containerView, R.id.restore).setOnClickListener(this);
        ViewCache.findCachedView(containerView, R.id.delete).setOnClickListener(this);
        ViewCache.findCachedView(containerView, R.id.show_change).setOnClickListener(this);
        ViewCache.findCachedView(containerView, R.id.rl_img).setOnClickListener(this);
    }

    private void bindChangeListClick(ListView listView) {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes straight into the adapter's item list; items that are not
                // UserCharge are ignored, and charges open LOChangeChargeActivity with this
                // record's loan id and the tapped charge id.
                Object item = changeAdapter.getItems().get(position);
                if (item instanceof UserCharge) {
                    String chargeId = ((UserCharge) item).getChargeId();
                    Intent intent = LOChangeChargeActivity.tryCreateView(asContext(), loanOwed.getLoanId(), chargeId);
                    LoanOwedEndDetailActivity.this.startActivity(intent);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.delete:
                showDeleteDialog();
                break;
            case R.id.restore:
                // The tracked event name depends on the type, but both paths open the same confirm
                // dialog.
                if (loanOwed.getType() == 0) {
                    EventTracker.onEvent(this, "loan_cancelsettle", "点“借出款-取消结清”");
                } else {
                    EventTracker.onEvent(this, "debt_cancelsettle", "点“欠款-取消结清”");
                }
                showCancelSettleDialog();
                break;
            case R.id.show_change:
                // Toggles the change list and swaps its arrow: up while shown, down while hidden.
                // The images arrow below is looked up with findViewById rather than through
                // ViewCache.
                changeListVisible = !changeListVisible;
                ViewCache.findCachedView(containerView, R.id.change_list).setVisibility(changeListVisible ? View
                        .VISIBLE : View.GONE);
                JZImageView indicatorIv = (JZImageView) ViewCache.findCachedView(containerView, R.id.indicator0);
                indicatorIv.setImageResource(changeListVisible ? R.drawable.ic_triangle_up : R.drawable.ic_triangle_down);
                break;

            case R.id.rl_img:
                imagesVisible = !imagesVisible;
                ViewCache.findCachedView(containerView, R.id.rv_images).setVisibility(imagesVisible ? View
                        .VISIBLE : View.GONE);
                JZImageView indicatorImg = (JZImageView) findViewById(R.id.indicator);
                indicatorImg.setImageResource(imagesVisible ? R.drawable.ic_triangle_up : R.drawable.ic_triangle_down);
                break;
        }
    }

    private void showDeleteDialog() {
        TwoButtonDialog deleteDialog = new TwoButtonDialog(this);
        // Not cancelable, so the dialog closes only through one of its buttons; deletion starts
        // only from the positive one.
        deleteDialog.setCancelable(false);
        deleteDialog.setMessage("删除该项目后相关的账户流水数据(含转账、利息）将被彻底删除哦。");
        deleteDialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteLoanOwed();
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

    private void showCancelSettleDialog() {
        // Unlike the delete dialog, this one keeps the default cancel behaviour.
        new TwoButtonDialog(this)
                .setMessage("你确认要取消结清此项目吗？确认后最后一笔结算时的本金和损益将被删除哦。")
                .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        restoreLoanOwed();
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

    private void restoreLoanOwed() {
        addSubscription(loanOwedService.reopenLoan(asContext(), loanOwed)
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        handleRestoreResult(integer);
                    }

                    private void handleRestoreResult(Integer integer) throws Exception {
                        // A count above zero marks the local copy as not ended before posting
                        // event code 3, so receivers get the reopened state. A zero or negative
                        // count shows no message and leaves the screen open, while an error logs
                        // and shows a failure toast.
                        if (integer > 0) {
                            showToast("恢复成功");
                            loanOwed.setIsEnd(0);
                            JZApp.getEBus().post(new LoanOwedEvent(3, loanOwed));
                            JZApp.doDelaySync();
                            finish();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.d("restoreLoanOwed failed->", throwable);
                        showToast("恢复失败");
                    }
                }));

    }

    private void deleteLoanOwed() {
        addSubscription(loanOwedService.deleteLoanRecord(asContext(), loanOwed)
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        handleDeleteResult(integer);
                    }

                    private void handleDeleteResult(Integer integer) {
                        // Only a positive count is treated as success: it schedules a sync, posts
                        // event code 2 with the record and closes. Zero or less shows the failure
                        // toast and keeps the screen open.
                        if (integer > 0) {
                            showToast("删除成功");
                            JZApp.doDelaySync();
                            JZApp.getEBus().post(new LoanOwedEvent(2, loanOwed));
                            finish();
                        } else {
                            showToast("删除失败");
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        showToast("删除失败");
                        logger.d("deleteLoanOwed failed ->", throwable);
                    }
                }));
    }

    /**
     * Loads this record's charges, reorders them with filterCharges and feeds the adapter. It then
     * sums money into two totals by bill id and passes them to setChangeCount and bindMoneyInfo.
     */
    private void loadChanges() {
        addSubscription(loanOwedService.listLoanCharges(asContext(), loanOwed)
                .compose(JZApp.workerSThreadChange()).subscribe(new Consumer<List<UserCharge>>() {
                    @Override
                    public void accept(List<UserCharge> userCharges) throws Exception {
                        handleChanges(userCharges);
                    }

                    private void handleChanges(List<UserCharge> userCharges) {
                        List<UserCharge> dedupeList = filterCharges(userCharges);
                        changeAdapter.setItems(dedupeList);
                        double interestIncomeTotal = 0.0;
                        double interestLossTotal = 0.0;
                        // Which bill ids count depends on the type: for a loan, id 5 adds to
                        // income and 31 to losses; for a debt, id 6 adds to income and 30 to
                        // losses; other ids leave both totals alone. For a loan with bill ids 5
                        // (50), 5 (10) and 31 (20), income is 60 and losses are 20. getBillId must
                        // be non-null, since equals is called on it.
                        for (UserCharge uc : dedupeList) {
                            String billId = uc.getBillId();
                            if (isLoan()) {
                                if (billId.equals("7")) {
                                    uc.getMoney();
                                } else if (billId.equals("5")) {
                                    interestIncomeTotal += uc.getMoney();
                                } else if (billId.equals("8")) {
                                    uc.getMoney();
                                } else if (billId.equals("31")) {
                                    interestLossTotal += uc.getMoney();
                                }
                            } else {
                                if (billId.equals("8")) {
                                    uc.getMoney();
                                } else if (billId.equals("6")) {
                                    interestIncomeTotal += uc.getMoney();
                                } else if (billId.equals("7")) {
                                    uc.getMoney();
                                } else if (billId.equals("30")) {
                                    interestLossTotal += uc.getMoney();
                                }
                            }
                        }

                        setChangeCount(dedupeList.size());
                        bindMoneyInfo(interestIncomeTotal, interestLossTotal);
                        // Only the income total is kept for the image viewer; the loss total is
                        // not stored.
                        interestTotal = interestIncomeTotal;
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.d("getChangeUcList failed ->", throwable);
                        showToast("查询变更流水失败");
                    }
                }));
    }

    private void loadImages() {
        addSubscription(DaoManager2.getInstance().getUserImagesDao().queryImagesByUser(this, loanOwed.getLoanId()).compose
                (JZApp.workerSThreadChange()).subscribe(new Consumer<List<UserImages>>() {
            @Override
            public void accept(List<UserImages> userImages) throws Exception {
                handleImages(userImages);
            }

            private void handleImages(List<UserImages> result) throws Exception {
                // An empty result hides the photo header row.
                boolean b = !(result == null || result.isEmpty());
                findViewById(R.id.rl_img).setVisibility(b ? View.VISIBLE : View.GONE);
                // Results are appended to images rather than replacing it, so the list grows if
                // this runs more than once; the adapter receives the same result list.
                images.addAll(result);
                imageAdapter.setImages(result, true);
            }
        }));
    }

    /**
     * 将本项目账户的那条转账流水移到列表末尾
     *
     * @param changeUcList 待处理的流水列表
     * @return 调整后的流水列表
     */
    private List<UserCharge> filterCharges(List<UserCharge> changeUcList) {
        // Looks for the first transfer charge, bill id 3 on a loan or 4 on a debt, whose fund
        // account is this record's own fund; the search stops at the first match.
        UserCharge remove = null;
        for (UserCharge uc : changeUcList) {
            String billId = uc.getBillId();
            if (billId.equals("3") || billId.equals("4")) {
                if (isLoan()) {
                    if (uc.getFundAccount().getFundId().equals(loanOwed.getThisFund()
                            .getFundId()) && billId.equals("3")) {
                        remove = uc;
                        break;
                    }
                } else {
                    if (uc.getFundAccount().getFundId().equals(loanOwed.getThisFund()
                            .getFundId()) && billId.equals("4")) {
                        remove = uc;
                        break;
                    }
                }
            }

        }
        // Rebuilds the list in its original order without that charge, then appends the charge at
        // the end. For [A (bill 5), B (bill 3, this fund), C (bill 31)] on a loan, the result is
        // [A, C, B]. With no match, the list is copied unchanged.
        List<UserCharge> dedupeList = new ArrayList<>();
        for (UserCharge uc : changeUcList) {
            // Matching is by charge id, so any other entries sharing that id are dropped too and
            // only one copy is re-added, which lowers the count shown by setChangeCount.
            if ((remove == null || !remove.getChargeId().equals(uc.getChargeId()))) {
                dedupeList.add(uc);
            }
        }
        if (remove != null) {
            dedupeList.add(remove);
        }
        return dedupeList;
    }

    /**
     * Reads the loaded record, so it is only valid after the lookup in onCreate has set loanOwed.
     */
    private boolean isLoan() {
        return loanOwed.getType() == 0;
    }

    @Override
    public void onPhotoClick(int clickedPosition) {
        EventTracker.onEvent(this, "lo_detail_look_photo", "借欠款详情-查看图片");
        Intent intent = ChargeImageActivity.createIntentFromImages(this, images, clickedPosition,
                loanOwed, interestTotal, null);
        startActivity(intent);
    }

    @Override
    public void onAddPhotoClick() {

    }
}
