/*
 * Creates or edits one loan-out or owed-money record, held in the shared loanOwed object that
 * every form handler writes into. onCreate picks the mode from the intent. New mode builds a fresh
 * record with defaults and chooses the layout from the passed account. Edit mode chooses the
 * layout from a fund id, loads the record asynchronously and then fills the views. Text watchers,
 * switches, the date picker and the account dialog update loanOwed, and updateInterest recomputes
 * the interest line from it. Photos collect in the images list, up to four, and go to the DAO with
 * the record when saveLoanOwed adds or modifies it, followed by a bus event and a delayed sync.
 */
package com.lormevio.accounting.jz.loanOwed;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Switch;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import com.lormevio.accounting.R;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.service.FundAccountDao;
import com.lormevio.accounting.service.ImageUploadDao;
import com.lormevio.accounting.service.LoanOwedDao;
import com.lormevio.accounting.event.FundParam;
import com.lormevio.accounting.event.LoanOwedEvent;
import com.lormevio.accounting.dialog.BottomDialog;
import com.lormevio.accounting.dialog.CodeVerifyDialog;
import com.lormevio.accounting.dialog.DatePickerDialog;
import com.lormevio.accounting.dialog.FundAccountDialog;
import com.lormevio.accounting.dialog.TwoButtonDialog;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.db.Remind;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.db.UserImages;
import com.lormevio.accounting.exception.NoDataException;
import com.lormevio.accounting.util.Optional;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.ImageUtil;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.util.DateUtils;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.AccountBigImageActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.remind.AddRemindActivity;
import com.lormevio.accounting.ui.JZImageView;
import com.g.a.SkinManager;
import com.squareup.picasso.Picasso;
import com.zfdang.multiple_images_selector.ImagesSelectorActivity;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import static com.lormevio.accounting.adapter.ViewCache.findCachedView;

/**
 * 增加借款或是赊账
 */

public class AddLoanOwedActivity extends BaseActivity
        implements View.OnClickListener, CompoundButton.OnCheckedChangeListener
        , DatePickerDialog.DateSetListener, FundAccountDialog.FundAccountSelectListener {

    /**
     * Request code for the multi-image selector; onActivityResult matches it to upload the
     * returned paths.
     */
    private static final int REQUEST_PICK_IMAGES = 0x241;

    /**
     * Upper bound on attached photos. It sizes the four photo slots, limits how many the selector
     * may pick to the remaining room, and blocks the add button once reached.
     */
    private static final int MAX_PHOTO_COUNT = 4;

    /**
     * Intent key for the id of a record to edit; a non-empty value puts onCreate into edit mode.
     */
    public static final String EXTRA_LOAN_OWED_ID = "PARAM_LOAN_OWED_ID";
    /**
     * Intent key for the account id that edit mode uses to choose between the loan and owed
     * layouts.
     */
    public static final String EXTRA_THIS_FUND_ID = "PARAM_THIS_FUND_ID";

    /**
     * Request code for the reminder editor started by openRemindEditor; onActivityResult handles
     * its result.
     */
    public static final int REMIND_REQUEST_CODE = 0x10;

    private LoanOwedDao loanService;

    private FundAccountDao fundService;

    /**
     * The record being built or edited. In edit mode it stays unset until the load emits, and
     * becomes null if the load found nothing, in which case populateFields closes the screen.
     */
    private LoanOwed loanOwed;

    /**
     * 0 means a loan-out and 1 means owed money. The layout setup methods set it before initViews,
     * and later code copies it into new records, titles, reminders and event names.
     */
    private int type;

    private View containerView;

    private FundAccountDialog accountDialog;

    private EditText personEdit;

    private EditText moneyEdit;

    private EditText rateEdit;

    private EditText memoEdit;

    private DatePickerDialog dateDialog;

    /**
     * Tells the shared date picker which date it is editing: 0 for the lend/borrow date and 1 for
     * the recover/repay date. onClick sets it before showDatePicker, and onDateSelected reads it
     * back.
     */
    private int datePickTarget;

    /**
     * True when a record id was passed in. It decides the title, whether the delete button shows,
     * whether save adds or modifies, and whether date changes trigger the charge check and the
     * reminder prompt.
     */
    private boolean isEdit;

    private BottomDialog pictureDialog;

    /**
     * Attached photos in slot order. Entry i shows in slot i+1, and image ids follow the pattern
     * loanId_1, loanId_2 and so on.
     */
    private List<UserImages> images = new ArrayList<>(4);

    /**
     * Set by the charge lookup in onDateSelected when the chosen start date falls after the latest
     * related charge, and cleared when no charge is found.
     */
    private boolean latestChargeConflict;

    /**
     * Both DAOs come from the DaoManager2 singleton in the constructor, so they are ready before
     * onCreate runs.
     */
    public AddLoanOwedActivity() {
        loanService = DaoManager2.getInstance().getLoanOwedDao();
        fundService = DaoManager2.getInstance().getFundAccountDao();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String loanOwedId = getIntent().getStringExtra(EXTRA_LOAN_OWED_ID);
        // Any non-empty id means edit mode, and both null and "" mean a new record.
        isEdit = !TextUtils.isEmpty(loanOwedId);
        // The order matters in new mode. The layout step sets type and binds the views,
        // createNewLoan then reads type, and loadSelectedFund and setDefaultLoanDate write into
        // the new record. The account dialog then starts from whatever target account the fresh
        // record holds.
        if (!isEdit) {
            setupLayoutFromIntent();
            createNewLoan();
            loadSelectedFund();
            setDefaultLoanDate();
            loadAccountDialog(loanOwed.getTargetFund());
        } else {
            String fundId = getIntent().getStringExtra(EXTRA_THIS_FUND_ID);
            // The layout is chosen before the record arrives, so the views exist by the time
            // populateFields runs on the loaded result.
            setupLayoutForFundId(fundId);
            addSubscription(loanService.findLoan(this, loanOwedId)
                    .compose(JZApp.<Optional<LoanOwed>>workerSThreadChange())
                    .subscribe(new Consumer<Optional<LoanOwed>>() {
                        @Override
                        public void accept(Optional<LoanOwed> loanOwedOptional) {
                            // An empty Optional becomes null, and populateFields treats null as a
                            // data error and finishes.
                            loanOwed = loanOwedOptional.isPresent() ? loanOwedOptional.get() : null;
                            populateFields();
                        }
                    }));
        }
        // Listens on the app event bus for the whole life of the subscription. Each FundParam
        // reloads the account list with its account as the default, and other event types are
        // ignored.
        addSubscription(JZApp.getEBus().toObservable()
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object evt) {
                        if (evt instanceof FundParam) {
                            FundParam param = (FundParam) evt;
                            AddLoanOwedActivity.this.loadAccountDialog(param.fundAccount);
                        }
                    }
                }));
    }

    /**
     * Defaults for a new record: a random UUID as the loan id, the current user, not ended,
     * interest type 0, and rate type 2, which updateInterest labels as yearly. Type 0 stays 0 and
     * any other type becomes 1.
     */
    private void createNewLoan() {
        loanOwed = new LoanOwed(UUID.randomUUID().toString());
        loanOwed.setUserId(JZApp.getCurrentUserId());
        loanOwed.setIsEnd(0);
        loanOwed.setInterestType(0);
        loanOwed.setRateType(2);
        loanOwed.setType(type == 0 ? 0 : 1);
    }

    /**
     * Uses two intent sources in turn. When a parcelable selected account is present, fund id "10"
     * selects the loan layout and anything else the owed layout. Otherwise a string account id
     * ending in '5' selects the loan layout: "15" gives loan, while "16" or a missing id gives
     * owed.
     */
    private void setupLayoutFromIntent() {
        FundAccount selectedAccount = getIntent().getParcelableExtra("PARAM_SELECTED_ACCOUNT");
        if (selectedAccount != null) {
            if (selectedAccount.getFundId().equals("10")) {
                type = 0;
                setContentView(R.layout.activity_add_loan);
            } else {
                type = 1;
                setContentView(R.layout.activity_add_owed);
            }
        } else {
            String accountId = getIntent().getStringExtra("PARAM_FUND_ACCOUNT_ID");
            if (accountId != null && accountId.charAt(accountId.length() - 1) == '5') {
                type = 0;
                setContentView(R.layout.activity_add_loan);
            } else {
                type = 1;
                setContentView(R.layout.activity_add_owed);
            }
        }
        // Must run after setContentView, because initViews looks up views inside the layout just
        // set.
        initViews();
    }

    /**
     * Used only in edit mode. A null fund id falls through to the owed layout (type 1), and
     * initViews then binds the chosen layout.
     */
    private void setupLayoutForFundId(String fundId) {
        // an account id ending in '5' opens the loan layout, anything else the owed layout
        if (fundId != null && fundId.charAt(fundId.length() - 1) == '5') {
            type = 0;
            setContentView(R.layout.activity_add_loan);
        } else {
            type = 1;
            setContentView(R.layout.activity_add_owed);
        }
        initViews();
    }

    /**
     * Binds the views of the current layout, sets up the toolbar and title, and attaches every
     * listener. It runs once, right after setContentView.
     */
    private void initViews() {
        containerView = findViewById(R.id.container_view);
        Toolbar toolbar = findCachedView(containerView, R.id.toolbar);
        setSupportActionBar(toolbar);

        // With a tinted status bar the toolbar is padded down by the status bar height, so its
        // content is not drawn under it.
        if (isStatusBarTintEnabled()) {
            int height = AppUtils.getStatusBarHeight(this);
            toolbar.setPadding(0, height, 0, 0);
        }

        if (isEdit) {
            // The title depends on both the mode and type, giving four possible titles.
            setTitle(type == 0 ? "编辑借出款" : "编辑欠款");
        } else {
            setTitle(type == 0 ? "添加借出款" : "添加欠款");
        }
        personEdit = findCachedView(containerView, R.id.loan_owed_person);
        moneyEdit = findCachedView(containerView, R.id.loan_owed_money);
        rateEdit = findCachedView(containerView, R.id.rate);
        memoEdit = findCachedView(containerView, R.id.memo);
        // On each keystroke the money watcher trims the input to two decimal places and then
        // refreshes the interest preview.
        moneyEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                AppUtils.limitDecimalInput(moneyEdit, charSequence, 2);
                updateInterest();
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        rateEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Applies the same two-decimal limit to the rate before the range checks below
                // run.
                AppUtils.limitDecimalInput(rateEdit, s, 2);

                if (s.length() > 0) {
                    // A rate starting with '.' returns early and skips the interest refresh until
                    // a digit leads.
                    if (s.charAt(0) == '.') {
                        return;
                    }

                    // A trailing double dot is cut to one before parsing, so "12.." is read as
                    // "12.", which Double.valueOf accepts as 12.0.
                    if (s.length() > 2 && s.charAt(s.length() - 2) == '.' && s.charAt(s.length() - 1) == '.') {
                        s = s.subSequence(0, s.length() - 1);
                    }

                    // Rates of 100 or more are rejected. The text is cut back to what came before
                    // the edit position and the cursor moves to the end. Typing a third 9 after
                    // "99" gives 999, so the field returns to "99".
                    if (Double.valueOf(s.toString()) >= 100) {
                        showToast("收益率不能超过100%哦");
                        rateEdit.setText(s.subSequence(0, start));
                        rateEdit.setSelection(rateEdit.length());
                        return;
                    }

                }
                updateInterest();
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        // Brings up the soft keyboard for the memo field.
        AppUtils.showSoftInput(this, memoEdit);

        Switch interestSwitch = findCachedView(containerView, R.id.switch_interest);
        Switch remindSwitch = findCachedView(containerView, R.id.switch_remind);
        // Both switches are reset before their listeners are attached, so this reset does not
        // reach onCheckedChanged.
        interestSwitch.setChecked(false, false);
        remindSwitch.setChecked(false, false);
        interestSwitch.setOnCheckedChangeListener(this);
        remindSwitch.setOnCheckedChangeListener(this);
        findCachedView(containerView, R.id.target_account).setOnClickListener(this);
        findCachedView(containerView, R.id.lend_borrow_date).setOnClickListener(this);
        findCachedView(containerView, R.id.recover_repay_date).setOnClickListener(this);
        findCachedView(containerView, R.id.save_loan_owed).setOnClickListener(this);
        findCachedView(containerView, R.id.rl_add_remind).setOnClickListener(this);
        findCachedView(containerView, R.id.delete).setOnClickListener(this);
        // Deleting only makes sense for a record that already exists, so the button shows only in
        // edit mode.
        findCachedView(containerView, R.id.delete).setVisibility(isEdit ? View.VISIBLE : View.GONE);
        //记录图片
        findCachedView(containerView, R.id.ll_add_photo).setOnClickListener(this);
        // The four delete buttons and four thumbnails map to list indices 0 to 3 in onClick.
        findCachedView(containerView, R.id.del1).setOnClickListener(this);
        findCachedView(containerView, R.id.del2).setOnClickListener(this);
        findCachedView(containerView, R.id.del3).setOnClickListener(this);
        findCachedView(containerView, R.id.del4).setOnClickListener(this);
        findCachedView(containerView, R.id.iv1).setOnClickListener(this);
        findCachedView(containerView, R.id.iv2).setOnClickListener(this);
        findCachedView(containerView, R.id.iv3).setOnClickListener(this);
        findCachedView(containerView, R.id.iv4).setOnClickListener(this);
        // The year, month and day buttons map to rate types 2, 1 and 0 in onClick.
        findCachedView(containerView, R.id.rate_year).setOnClickListener(this);
        findCachedView(containerView, R.id.rate_month).setOnClickListener(this);
        findCachedView(containerView, R.id.rate_day).setOnClickListener(this);

    }

    /**
     * The period interest is money × rate / 100. With a due date set, the expected interest scales
     * that amount by the days between the two dates: days/365 for yearly, days/30 for monthly, and
     * days as they are for daily. Example: 10000 at 5 yearly over 73 days gives 500 per year and
     * 500 × 73 / 365 = 100 expected.
     */
    private void updateInterest() {
        String money = moneyEdit.getText().toString().trim();
        String rate = rateEdit.getText().toString().trim();
        // Rate type 2 is yearly and 1 is monthly; any other value is treated as daily.
        int rateType = loanOwed.getRateType();
        Date endDate = loanOwed.getRecoverOrRePayDate();
        TextView interest = findCachedView(containerView, R.id.interest);
        if (!TextUtils.isEmpty(money) && !TextUtils.isEmpty(rate)) {
            double m = Double.valueOf(money);
            double r = Double.valueOf(rate) / 100;
            double total = m * r;
            double expected = 0;

            StringBuilder sb = new StringBuilder();

            if (endDate != null) {
                // DateUtils gives an absolute day count, so swapped dates would still produce a
                // non-negative result.
                int days = DateUtils.absDaysBetweenUnTruncated(loanOwed.getLoanOwedDate(), endDate);
                if (rateType == 2) {
                    sb.append("每年");
                    expected = total * days / 365;
                } else if (rateType == 1) {
                    sb.append("每月");
                    expected = total * days / 30;
                } else {
                    sb.append("每天");
                    expected = total * days;
                }
                // The two %s slots receive the formatted period and expected amounts, which the
                // helper highlights.
                sb.append("利息为%s元，预期利息为%s元");
                interest.setText(AppUtils.createHighlightedArgs(this
                        , sb.toString()
                        , AppUtils.formatMoney(total)
                        , AppUtils.formatMoney(expected)));
            } else {
                if (rateType == 2) {
                    sb.append("每年");
                } else if (rateType == 1) {
                    sb.append("每月");
                } else {
                    sb.append("每天");
                }
                sb.append("利息为%s元");
                interest.setText(AppUtils.createHighlightedText(this, sb.toString(), AppUtils.formatMoney(total)));
            }

        } else {
            StringBuilder sb = new StringBuilder();
            if (rateType == 2) {
                sb.append("每年");
            } else if (rateType == 1) {
                sb.append("每月");
            } else {
                sb.append("每天");
            }
            sb.append("利息为0.00元");
            if (endDate != null) {
                sb.append("预期利息为0.00元");
            }
            interest.setText(sb.toString());
        }
    }

    /**
     * The new record's loan date defaults to today truncated to the day, and the start label shows
     * that date.
     */
    private void setDefaultLoanDate() {
        Calendar c = Calendar.getInstance();
        DateUtils.truncateToDay(c);
        loanOwed.setLoanOwedDate(c.getTime());
        TextView dateStart = findCachedView(containerView, R.id.date_start);
        dateStart.setText(DateUtils.formatDate(c.getTime()));
    }

    /**
     * Handles clicks from the main layout and from the picture dialog, whose take_picture,
     * from_album and cancel buttons are wired in showPictureDialog.
     */
    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.delete:
                confirmDelete();
                break;
            case R.id.target_account:
                showAccountPicker();
                break;
            case R.id.lend_borrow_date:
                // datePickTarget is set before the picker opens, so both showDatePicker and
                // onDateSelected know which date is being edited.
                datePickTarget = 0;
                showDatePicker();
                if (type == 0) {
                    EventTracker.logEvent(JZApp.getAppContext(), "loan_change_borrow_date", "更改借出款借出日");
                } else {
                    EventTracker.logEvent(JZApp.getAppContext(), "owed_change_borrow_date", "更改欠款借出日");
                }
                break;
            case R.id.recover_repay_date:
                datePickTarget = 1;
                showDatePicker();
                if (type == 0) {
                    EventTracker.logEvent(JZApp.getAppContext(), "loan_change_pay_date", "更改借出款期限日");
                } else {
                    EventTracker.logEvent(JZApp.getAppContext(), "owed_change_pay_date", "更改欠款期限日");
                }
                break;
            case R.id.rate_year:
                // The rate type is written first, so updateInterest already reads the new unit.
                setRateUnit(2);
                updateInterest();
                break;
            case R.id.rate_month:
                setRateUnit(1);
                updateInterest();
                break;
            case R.id.rate_day:
                setRateUnit(0);
                updateInterest();
                break;
            case R.id.rl_add_remind:
                // This row only reopens an existing reminder. A new reminder is created through
                // the remind switch.
                Remind remind = loanOwed.getRemind();
                if (remind != null) {
                    openRemindEditor();
                }
                break;
            case R.id.save_loan_owed:
                saveLoanOwed();
                break;
            case R.id.ll_add_photo:
                // The picture dialog opens only while fewer than four photos are attached;
                // otherwise a toast reports the limit.
                if (images.size() < MAX_PHOTO_COUNT) {
                    EventTracker.logEvent(asContext(), "lo_upload_photo", "借欠款-上传图片");
                    showPictureDialog();
                } else {
                    showToast("最多可添加四张图片");
                }
                break;
            case R.id.del1:
                removePhoto(0);
                break;
            case R.id.del2:
                removePhoto(1);
                break;
            case R.id.del3:
                removePhoto(2);
                break;
            case R.id.del4:
                removePhoto(3);
                break;
            case R.id.iv1:
                openPhoto(0);
                break;
            case R.id.iv2:
                openPhoto(1);
                break;
            case R.id.iv3:
                openPhoto(2);
                break;
            case R.id.iv4:
                openPhoto(3);
                break;
            case R.id.take_picture:
                EventTracker.logEvent(this, "addRecord_camera", "记一笔-拍照");
                // The camera result comes back to onActivityResult under ImageUtil.REQUEST_CAMERA.
                ImageUtil.captureImage(this);
                dismissPictureDialog();
                break;
            case R.id.from_album:
                EventTracker.logEvent(this, "addRecord_album", "记一笔-相册");
                // The selector receives only the remaining room: with one photo attached, up to
                // three can be picked.
                Intent intent = new Intent(this, ImagesSelectorActivity.class);
                // max number of images to be selected
                intent.putExtra("selector_max_image_number", MAX_PHOTO_COUNT - images.size());
                // min size of image which will be shown; to filter tiny images (mainly icons)
                intent.putExtra("selector_min_image_size", 10000);
                // show camera or not
                intent.putExtra("selector_show_camera", false);
                startActivityForResult(intent, REQUEST_PICK_IMAGES);
                dismissPictureDialog();
                break;
            case R.id.cancel:
                dismissPictureDialog();
                break;
        }
    }

    /**
     * The dialog is created lazily, and loadAccountDialog may already have created it.
     */
    private void showAccountPicker() {
        if (accountDialog == null) {
            accountDialog = new FundAccountDialog(this, this);
        }
        accountDialog.show();
    }

    /**
     * Opens the photo at the given slot full screen, resolving its stored url through ImageUtil.
     */
    private void openPhoto(int index) {
        UserImages image = images.get(index);
        Uri uri = ImageUtil.getImageUri(asContext(), image.getImageUrl());
        Intent intent = new Intent(this, AccountBigImageActivity.class);
        intent.setData(uri);
        startActivity(intent);
    }

    /**
     * An index past the end removes nothing, but the ids are still renumbered and the slots
     * refreshed. The removed image's url reference is released through the upload DAO without
     * waiting for the result.
     */
    private void removePhoto(int index) {
        if (index < images.size()) {
            UserImages image = images.remove(index);
            DaoManager2.getInstance().getImageUploadDao()
                    .releaseImageRef(asContext(), image.getImageUrl()).compose(JZApp.workerSIOThreadChange()).subscribe();
        }
        // Renumbering keeps the ids contiguous. With three photos, removing the second makes the
        // former third photo loanId_2.
        for (int i = 0, n = images.size(); i < n; i++) {
            UserImages img = images.get(i);
            img.setImageId(loanOwed.getLoanId() + "_" + (i + 1));
        }
        refreshPhotoViews();
    }

    /**
     * A slot with an image becomes visible and loads its picture; the rest become INVISIBLE, which
     * keeps their layout space. The counter shows "n / 4", or the add-photo label when the list is
     * empty.
     */
    private void refreshPhotoViews() {
        View[] imageViewContainers = new View[MAX_PHOTO_COUNT];
        imageViewContainers[0] = findCachedView(containerView, R.id.p1);
        imageViewContainers[1] = findCachedView(containerView, R.id.p2);
        imageViewContainers[2] = findCachedView(containerView, R.id.p3);
        imageViewContainers[3] = findCachedView(containerView, R.id.p4);
        ImageView[] iv = {
                (ImageView) findCachedView(containerView, R.id.iv1),
                (ImageView) findCachedView(containerView, R.id.iv2),
                (ImageView) findCachedView(containerView, R.id.iv3),
                (ImageView) findCachedView(containerView, R.id.iv4)
        };
        TextView tvPhotoNum = findCachedView(containerView, R.id.tv_photo_num);
        if (images.size() > 0) {
            tvPhotoNum.setText(String.valueOf(images.size()) + " / " + MAX_PHOTO_COUNT);
            for (int i = 0, m = imageViewContainers.length; i < m; i++) {
                UserImages image = (i >= images.size() ? null : images.get(i));
                if (image != null) {
                    imageViewContainers[i].setVisibility(View.VISIBLE);
                    // Picasso resizes the thumbnail to 400×400 and centre-crops it into the slot's
                    // ImageView.
                    Picasso.with(this).load(ImageUtil.getImageUri(asContext(), image.getImageUrl())).resize(400, 400).centerCrop().into(iv[i]);
                } else {
                    imageViewContainers[i].setVisibility(View.INVISIBLE);
                }
            }
        } else {
            tvPhotoNum.setText("添加照片");
            for (int i = 0, m = imageViewContainers.length; i < m; i++) {
                imageViewContainers[i].setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Stores the unit on the record, then restyles the three unit buttons. The selected one gets a
     * filled background and white text, and the others get an outline and the primary text colour.
     * The drawables are rebuilt on every call.
     */
    private void setRateUnit(int unit) {
        loanOwed.setRateType(unit);

        GradientDrawable monthFilledDrawable = AppUtils.createRoundedDrawable(this, R.color.skin_color_text_third, 0);
        GradientDrawable monthStrokedDrawable = AppUtils.createStrokeDrawable(this, R.color.skin_color_divider, 0, 1.0F);

        // The year and day drawables differ only in their last argument, which AppUtils uses to
        // shape the two end buttons.
        GradientDrawable yearFilledDrawable = AppUtils.createCornerDrawable(this, R.color.skin_color_text_third, 2, 16);
        GradientDrawable yearStrokedDrawable = AppUtils.createStrokeCornerDrawable(this, R.color.skin_color_divider, 2, 1, 16);
        GradientDrawable dayFilledDrawable = AppUtils.createCornerDrawable(this, R.color.skin_color_text_third, 2, 17);
        GradientDrawable dayStrokedDrawable = AppUtils.createStrokeCornerDrawable(this, R.color.skin_color_divider, 2, 1, 17);


        int text_primary = AppUtils.getThemeColor(this, R.color.skin_color_text_primary);
        int white = AppUtils.getThemeColor(this, R.color.white);

        TextView year = findCachedView(containerView, R.id.rate_year);
        TextView month = findCachedView(containerView, R.id.rate_month);
        TextView day = findCachedView(containerView, R.id.rate_day);

        year.setBackgroundDrawable(unit == 2 ? yearFilledDrawable : yearStrokedDrawable);
        year.setTextColor(unit == 2 ? white : text_primary);
        month.setBackgroundDrawable(unit == 1 ? monthFilledDrawable : monthStrokedDrawable);
        month.setTextColor(unit == 1 ? white : text_primary);
        day.setBackgroundDrawable(unit == 0 ? dayFilledDrawable : dayStrokedDrawable);
        day.setTextColor(unit == 0 ? white : text_primary);

    }


    /**
     * Dismisses only when the dialog exists and is showing, so it is safe to call after any
     * picture action.
     */
    private void dismissPictureDialog() {
        if (pictureDialog != null && pictureDialog.isShowing()) {
            pictureDialog.dismiss();
        }
    }

    /**
     * The dialog is built once, and its three buttons route back to onClick. Later calls only show
     * it again if it is hidden.
     */
    private void showPictureDialog() {
        if (pictureDialog == null) {
            pictureDialog = new BottomDialog(this);
            pictureDialog.setContentView(R.layout.view_account_picture_taker);
            pictureDialog.findViewById(R.id.from_album).setOnClickListener(this);
            pictureDialog.findViewById(R.id.take_picture).setOnClickListener(this);
            pictureDialog.findViewById(R.id.cancel).setOnClickListener(this);

        }
        if (!pictureDialog.isShowing()) {
            pictureDialog.show();
        }
    }


    /**
     * One picker serves both dates. For the start date it shows the close button, hides clear, and
     * presets the current loan date. For the due date it hides close and shows clear, presetting
     * the existing due date or, when none exists, the current time.
     */
    private void showDatePicker() {
        if (dateDialog == null) {
            dateDialog = new DatePickerDialog(this, this);
            dateDialog.setTitle("选择日期");
        }
        if (datePickTarget == 0) {
            dateDialog.findViewById(R.id.close).setVisibility(View.VISIBLE);
            dateDialog.findViewById(R.id.clear).setVisibility(View.GONE);
            Calendar c = DateUtils.getTodayStart();
            c.setTime(loanOwed.getLoanOwedDate());
            dateDialog.setDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), true);
        }
        if (datePickTarget == 1) {
            dateDialog.findViewById(R.id.close).setVisibility(View.GONE);
            TextView button = (TextView) dateDialog.findViewById(R.id.clear);
            button.setVisibility(View.VISIBLE);
            // The clear listener is set again each time the due-date picker opens. It removes the
            // due date, restores the placeholder text and closes the dialog.
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loanOwed.setRecoverOrRePayDate(null);
                    TextView recoveryDate = findCachedView(containerView, R.id.date_end);
                    recoveryDate.setText("选填");
                    dateDialog.dismiss();
                }
            });
            Calendar c = DateUtils.getTodayStart();
            Date recoverDate = loanOwed.getRecoverOrRePayDate();
            c.setTime(recoverDate == null ? new Date() : recoverDate);
            dateDialog.setDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), true);
        }
        dateDialog.show();

    }

    /**
     * Deletes through the DAO. A positive count shows a toast, requests a delayed sync, posts
     * LoanOwedEvent code 2 and closes. A zero count shows nothing, and an error logs and shows a
     * failure toast.
     */
    private void deleteLoanOwed() {
        if (loanOwed != null) {
            addSubscription(loanService.deleteLoanRecord(this, loanOwed)
                    .compose(JZApp.<Integer>workerSThreadChange())
                    .subscribe(new Consumer<Integer>() {
                        @Override
                        public void accept(Integer result) {
                            if (result > 0) {
                                showToast("删除成功");
                                JZApp.doDelaySync();
                                // Event codes used on this screen: 0 for added and 1 for edited in
                                // finishAfterSave, and 2 for deleted here.
                                JZApp.getEBus().post(new LoanOwedEvent(2, loanOwed));
                                finish();
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) {
                            logger.d("deleteLoanOwedMoney failed ->", throwable);
                            showToast("删除失败");
                        }
                    }));
        }
    }

    /**
     * Asks for confirmation first, warning that related account flows, including transfers and
     * interest, go too. Confirming logs an analytics event for the type and then deletes.
     */
    private void confirmDelete() {
        new CodeVerifyDialog(this).setMessageText("删除该项目后相关的账户流水数据(含转账、利息）将被彻底删除哦。").setDeleteButton("确定", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (type) {
                    case 0:
                        EventTracker.logEvent(JZApp.getAppContext(), "loan_delete", "借出款详情-删除");
                        break;
                    case 1:
                        EventTracker.logEvent(JZApp.getAppContext(), "owed_delete", "欠款详情-删除");
                        break;
                }
                deleteLoanOwed();
            }
        }).show();
    }

    /**
     * New mode only. With a parcelable selected account, it looks up the account whose parent is
     * that fund id, marks it displayed, and makes it this record's fund; an empty result shows a
     * read-failure toast. Otherwise it looks up the string account id, where a missing account
     * becomes NoDataException and is only logged.
     */
    private void loadSelectedFund() {
        String userId = JZApp.getCurrentUserId();
        FundAccount selectedAccount = getIntent().getParcelableExtra("PARAM_SELECTED_ACCOUNT");
        if (selectedAccount != null) {
            addSubscription(fundService.findAccountByParentId(this, userId, selectedAccount.getFundId())
                    .compose(JZApp.<Optional<FundAccount>>workerSThreadChange())
                    .subscribe(new Consumer<Optional<FundAccount>>() {
                        @Override
                        public void accept(Optional<FundAccount> opFundAccount) {
                            if (opFundAccount.isPresent()) {
                                FundAccount account = opFundAccount.get();
                                showFundAccount(account);
                                loanOwed.setThisFund(account);
                            } else {
                                showToast("读取失败！");
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) {
                            logger.d("get fundAccount failed->", throwable);
                        }
                    }));
        } else {
            String accountId = getIntent().getStringExtra("PARAM_FUND_ACCOUNT_ID");
            if (!TextUtils.isEmpty(accountId)) {
                // The map turns an empty Optional into an error, so the success consumer always
                // gets a real account.
                addSubscription(fundService.findAccount(this, userId, accountId).map(new Function<Optional<FundAccount>, FundAccount>() {
                    @Override
                    public FundAccount apply(Optional<FundAccount> fundAccountOptional) throws Exception {
                        if (fundAccountOptional.isPresent()) {
                            return fundAccountOptional.get();
                        } else {
                            throw new NoDataException();
                        }
                    }
                }).compose(JZApp.<FundAccount>workerSThreadChange())
                        .subscribe(new Consumer<FundAccount>() {
                            @Override
                            public void accept(FundAccount fundAccount) {
                                loanOwed.setThisFund(fundAccount);
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) {
                                logger.d("get fundAccount failed->", throwable);
                            }
                        }));
            }
        }
    }

    /**
     * Marks the account as displayed and saves it without waiting for the result.
     */
    private void showFundAccount(FundAccount account) {
        account.setIsDisplay(1);
        fundService.saveAccount(this, account, true).compose(JZApp.workerSThreadChange()).subscribe();
    }

    /**
     * Starts from DateUtils.getTodayStart and replaces only year, month and day, so the time
     * fields come from that helper. The month is 0-based, as Calendar expects.
     */
    @Override
    public void onDateSelected(int year, int month, int day) {
        Calendar c = DateUtils.getTodayStart();
        c.set(year, month, day);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        if (datePickTarget == 0) {
            Date end = loanOwed.getRecoverOrRePayDate();
            // A start date later than an existing due date is rejected with a toast and nothing
            // changes.
            if (end != null && c.getTime().after(end)) {
                showToast(isLoan() ? "还款日须晚于借款日哦" : "还款日须晚于欠款日哦");
                return;
            }

            // When editing, the latest related charge is fetched. If the new start date falls
            // after that charge's day, a toast explains the conflict, with wording that depends on
            // the loan type and on whether the charge's bill id is "7", and the conflict flag is
            // set.
            if (isEdit) {
                addSubscription(loanService.findLoanCharge(this, loanOwed)
                        .subscribe(new Consumer<Optional<UserCharge>>() {
                            @Override
                            public void accept(Optional<UserCharge> op) {
                                if (op.isPresent()) {
                                    UserCharge charge = op.get();
                                    Date chargeDate = charge.getDate();
                                    Calendar chargeCal = DateUtils.getTodayStart();
                                    chargeCal.setTime(chargeDate);
                                    if (c.getTime().after(chargeCal.getTime())) {
                                        String id = charge.getBillId();
                                        String msg = isLoan() ? (id.equals("7") ? "借出款日期不能晚于最后追加借出的日期" : "借出款日期不能晚于最后收款日期") :
                                                id.equals("7") ? "欠款日期不能晚于最后还款流水日期" : "欠款日期不能晚于最后追加欠款日期";
                                        showToast(msg);
                                        latestChargeConflict = true;
                                    }
                                } else latestChargeConflict = false;
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) {
                                logger.d("getLatestLOCharge failed->", throwable);
                            }
                        }));
                // Returns without applying the start date while the conflict flag is set.
                if (latestChargeConflict) return;
            }

            // Applies the start date to both the label and the record.
            TextView dateStart = findCachedView(containerView, R.id.date_start);
            dateStart.setText(dateFormat.format(c.getTime()));
            loanOwed.setLoanOwedDate(c.getTime());
        }
        if (datePickTarget == 1) {
            Date end = loanOwed.getLoanOwedDate();
            // A due date earlier than the start is rejected, and an equal date is accepted.
            if (c.getTime().getTime() < end.getTime()) {
                showToast(isLoan() ? "还款日须晚于借款日哦" : "还款日须晚于欠款日哦");
                return;
            }
            // The old due date is captured before it is overwritten, so edit mode can tell whether
            // it really changed.
            Date oldDate = loanOwed.getRecoverOrRePayDate();
            TextView dateEnd = findCachedView(containerView, R.id.date_end);
            dateEnd.setText(dateFormat.format(c.getTime()));
            loanOwed.setRecoverOrRePayDate(c.getTime());
            if (isEdit) {
                Date newDate = c.getTime();
                // Offers to update the reminder only when the date changed and a reminder exists.
                if (!newDate.equals(oldDate) && loanOwed.getRemind() != null) {
                    showRemindChangeDialog();
                }
            }
        }
        // Both branches end by refreshing the interest preview, and the early returns skip it.
        updateInterest();

    }

    /**
     * The negative button just closes the dialog, and the positive button opens the reminder
     * editor before closing.
     */
    private void showRemindChangeDialog() {
        new TwoButtonDialog(this)
                .setMessage("还款期限日已更改，是否需要更改提醒？")
                .setNegativeButton("暂不更改", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setPositiveButton("立即更改", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openRemindEditor();
                dialog.dismiss();
            }
        }).show();
    }

    /**
     * Copies the loaded record into the views. A null record shows a data-error toast and finishes
     * the screen.
     */
    private void populateFields() {
        if (loanOwed == null) {
            showToast("数据异常");
            finish();
        } else {

            //populate text fields
            personEdit.setText(loanOwed.getLenderOrBorrower());
            personEdit.setSelection(personEdit.length());
            personEdit.requestFocus();
            moneyEdit.setText(AppUtils.formatMoney(loanOwed.getLoanOwedMoney()));
            memoEdit.setText(loanOwed.getMemo());
            FundAccount fundAccount = loanOwed.getTargetFund();
            // A deleted target account is cleared from the record before it reaches the dialog,
            // which then falls back to the first visible account.
            if (fundAccount != null && fundAccount.isDeleted()) {
                loanOwed.setTargetFund(fundAccount = null);
            }
            loadAccountDialog(fundAccount);

            TextView dateStart = findCachedView(containerView, R.id.date_start);
            TextView dateEnd = findCachedView(containerView, R.id.date_end);
            dateStart.setText(DateUtils.formatDate(loanOwed.getLoanOwedDate()));
            Date recoverDate = loanOwed.getRecoverOrRePayDate();
            dateEnd.setText(recoverDate == null ? "选填" : DateUtils.formatDate(recoverDate));

            // The interest switch and rate row follow the stored isInterest flag, where 1 means
            // interest is charged.
            Switch interestSwitch = findCachedView(containerView, R.id.switch_interest);
            if (loanOwed.getIsInterest() == 1) {
                interestSwitch.setChecked(true);
                // The rate is stored as a fraction and shown as a percent with one or two decimal
                // places: 0.055 is shown as 5.5.
                rateEdit.setText(new DecimalFormat("0.0#").format(loanOwed.getRate() * 100));
                findCachedView(containerView, R.id.rate_layout).setVisibility(View.VISIBLE);
            } else {
                interestSwitch.setChecked(false);
                findCachedView(containerView, R.id.rate_layout).setVisibility(View.GONE);
            }
            Switch remindSwitch = findCachedView(containerView, R.id.switch_remind);
            TextView remindDate = findCachedView(containerView, R.id.remind_date);
            Remind remind = loanOwed.getRemind();
            // A reminder marked deleted is dropped from the record, so the switch and date show as
            // unset.
            if (remind != null && remind.isDeleted()) {
                loanOwed.setRemind(remind = null);
            }
            if (remind != null) {
                // Reminder state 1 shows the switch as on, and the switch handler writes 1 when
                // checked.
                remindSwitch.setChecked(remind.getState() == 1);
                remindDate.setText(DateUtils.formatDate(remind.getStartDate()));
            } else {
                remindSwitch.setChecked(false);
                remindDate.setText(null);
            }

            // Charges load first, and their subscriber refreshes the interest line. Photos then
            // load for the same loan id.
            loadCharges();
            loadPhotos();
        }
    }

    /**
     * Lists the charges linked to this record and refreshes the interest preview once they arrive.
     */
    private void loadCharges() {
        addSubscription(loanService.listLoanCharges(this, loanOwed)
                .compose(JZApp.<List<UserCharge>>workerSThreadChange())
                .subscribe(new Consumer<List<UserCharge>>() {
                    @Override
                    public void accept(List<UserCharge> charges) {

                        for (UserCharge charge : charges) {
                            String id = charge.getBillId();
                            if (isLoan()) {
                                if (id.equals("8")) {
                                    charge.getMoney();
                                }
                            } else {
                                if (id.equals("7")) {
                                    charge.getMoney();
                                }
                            }
                        }
                        updateInterest();
                    }
                }));
    }

    /**
     * Appends the images stored under this loan id and redraws the slots. An empty result leaves
     * the slots as they are.
     */
    private void loadPhotos() {
        addSubscription(DaoManager2.getInstance()
                .getUserImagesDao()
                .queryImagesByUser(this, loanOwed.getLoanId())
                .compose(JZApp.<List<UserImages>>workerSThreadChange())
                .subscribe(new Consumer<List<UserImages>>() {
                    @Override
                    public void accept(List<UserImages> userImageses) throws Exception {
                        if (userImageses.size() > 0) {
                            images.addAll(userImageses);
                            refreshPhotoViews();
                        }
                    }
                })
        );
    }


    /**
     * Validates in order and stops at the first failure with a toast: the person must not be
     * empty, the amount must not be empty or zero, and a rate is required when interest is on. The
     * person and amount are already written to the record before any later check fails.
     */
    private void saveLoanOwed() {
        String person = personEdit.getText().toString();
        if (TextUtils.isEmpty(person)) {
            showToast(type == 0 ? "借款人不能为空哦" : "欠款人不能为空哦");
            return;
        }
        loanOwed.setLenderOrBorrower(person);
        String money = moneyEdit.getText().toString();
        if (TextUtils.isEmpty(money)) {
            showToast("请输入有效金额");
            return;
        }
        double amount = Double.valueOf(money);
        if (amount == 0) {
            showToast("金额不能为0哦");
            return;
        }
        // The delta is taken before the stored amount is overwritten. Editing 1000 to 1500 gives
        // +500, and new records always pass 0.
        double deltaAmount = isEdit ? amount - loanOwed.getLoanOwedMoney() : 0;
        loanOwed.setLoanOwedMoney(amount);

        if (loanOwed.getIsInterest() == 1) {
            String rate = rateEdit.getText().toString();
            if (TextUtils.isEmpty(rate)) {
                showToast("请输入有效利率");
                return;
            }
            // The percent entered is stored as a fraction: "5.5" becomes 0.055, matching the ×100
            // used when fields are filled.
            if (rate.length() > 0) loanOwed.setRate(Double.valueOf(rate) / 100);
        }
        String memo = memoEdit.getText().toString().trim();
        loanOwed.setMemo(memo);

        if (!isEdit) {
            addLoanOwed();
        } else {
            modifyLoanOwed(deltaAmount);
        }
    }

    /**
     * Sends the record, the amount change and the current photo list to the DAO. A positive count
     * finishes; an error shows a toast and logs.
     */
    private void modifyLoanOwed(double deltaAmount) {
        addSubscription(loanService.modifyLoan(this, loanOwed, deltaAmount, images)
                .compose(JZApp.<Integer>workerSThreadChange())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) {
                        if (integer > 0) {
                            finishAfterSave();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        showToast("修改失败");
                        logger.d("modifyLoanOwed failed ->", throwable);
                    }
                }));
    }

    /**
     * Adds the new record together with its photos. A positive count finishes; an error shows a
     * toast and logs.
     */
    private void addLoanOwed() {
        addSubscription(loanService.addLoan(this, loanOwed, images)
                .compose(JZApp.<Integer>workerSThreadChange())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) {
                        if (integer > 0) {
                            finishAfterSave();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        showToast("添加失败！");
                        logger.d("addOrModify failed ->", throwable);
                    }
                }));
    }

    /**
     * Posts LoanOwedEvent code 1 after an edit or 0 after an add. An add also opens the success
     * screen with the loan id and whether it is a loan. Both paths request a delayed sync and
     * close.
     */
    private void finishAfterSave() {
        if (isEdit) {
            showToast("修改成功");
            JZApp.getEBus().post(new LoanOwedEvent(1, loanOwed));
        } else {
            showToast("添加成功");
            JZApp.getEBus().post(new LoanOwedEvent(0, loanOwed));
            startActivity(LoanOwedAddSuccessActivity.newIntent(this, loanOwed.getLoanId(), type == 0));
        }
        JZApp.doDelaySync();
        finish();
    }

    /**
     * The interest switch stores 1 or 0, shows or hides the rate row, and when on restyles the
     * unit buttons and refreshes the preview. The remind switch toggles an existing reminder's
     * state, or opens the editor when turned on without one. Each switch change also logs an
     * analytics event.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        switch (compoundButton.getId()) {
            case R.id.switch_interest:
                loanOwed.setIsInterest(checked ? 1 : 0);
                findCachedView(containerView, R.id.rate_layout).setVisibility(checked ? View.VISIBLE : View.GONE);
                if (checked) {
                    setRateUnit(loanOwed.getRateType());
                    updateInterest();
                }
                if (type == 0) {
                    EventTracker.logEvent(JZApp.getAppContext(), "loan_interest", "借出款计息");
                } else {
                    EventTracker.logEvent(JZApp.getAppContext(), "owed_interest", "欠款计息");
                }
                break;
            case R.id.switch_remind:
                Remind remind = loanOwed.getRemind();
                if (remind != null) {
                    // A checked switch writes state 1 and an unchecked one writes 0, the same
                    // mapping used when the fields are filled.
                    remind.setState(checked ? 1 : 0);
                } else if (checked) {
                    openRemindEditor();
                }
                if (type == 0) {
                    EventTracker.logEvent(JZApp.getAppContext(), "loan_remind", "借出款提醒");
                } else {
                    EventTracker.logEvent(JZApp.getAppContext(), "owed_remind", "欠款计息");
                }
                break;
        }
    }

    /**
     * Reuses the record's reminder, or builds one with type 3 for a loan or 4 for owed money and
     * cycle 7. Its name includes the person and amount when both are filled, and a generic label
     * otherwise. It starts on the due date, or one month after the loan date when there is none; a
     * loan on the 5th gives the 5th of the next month.
     */
    private void openRemindEditor() {
        Remind remind = loanOwed.getRemind();
        String title = type == 0 ? "借出款提醒" : "欠款提醒";
        if (remind == null) {
            remind = new Remind(UUID.randomUUID().toString());
            remind.setType(type == 0 ? 3 : 4);
            String person = personEdit.getText().toString();
            String money = moneyEdit.getText().toString();
            String name;
            if (!TextUtils.isEmpty(person) && !TextUtils.isEmpty(money)) {
                name = type == 0 ? "被" + person + "借" + money + "元" : "欠" + person + "钱款" + money + "元";
            } else {
                name = type == 0 ? "借出款" : "欠款";
            }
            remind.setName(name);
            remind.setCycle(7);
            Date end = loanOwed.getRecoverOrRePayDate();
            Calendar cal = Calendar.getInstance();
            if (end == null) {
                cal.setTime(loanOwed.getLoanOwedDate());
                cal.add(Calendar.MONTH, 1);
            } else {
                cal.setTime(end);
            }
            //好了，先把时间设定为20：00
            cal.set(Calendar.HOUR_OF_DAY, 20);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            remind.setStartDate(cal.getTime());
        }
        // Passes the reminder, title, loan date in milliseconds and this class name. The result
        // returns under REMIND_REQUEST_CODE.
        Intent intent = AddRemindActivity.createIntent(this, remind, false, title,
                loanOwed.getLoanOwedDate().getTime(), AddLoanOwedActivity.class.getName());
        startActivityForResult(intent, REMIND_REQUEST_CODE);
    }

    /**
     * For reminders, OK with a reminder turns the switch on, shows its date and stores it. OK
     * without one turns the switch off and clears the record's reminder. Any other result only
     * turns the switch off and clears the date label. Camera and picker results lead to an upload.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REMIND_REQUEST_CODE) {
            Switch remindSwitch = findCachedView(containerView, R.id.switch_remind);
            TextView remindDate = findCachedView(containerView, R.id.remind_date);
            if (resultCode == RESULT_OK) {
                Remind remind = data.getParcelableExtra("PARAM_REMIND");
                if (remind != null) {
                    remindSwitch.setChecked(true, false);
                    remindDate.setText(DateUtils.formatDate(remind.getStartDate()));
                } else {
                    remindSwitch.setChecked(false, false);
                    remindDate.setText(null);
                }
                loanOwed.setRemind(remind);
            } else {
                remindSwitch.setChecked(false, false);
                remindDate.setText(null);
            }
        } else if (requestCode == ImageUtil.REQUEST_CAMERA) {
            if (resultCode == RESULT_OK) {
                //得到返回的照片地址
                uploadSelectedImage(ImageUtil.handleActivityResult(asContext(), requestCode, resultCode, data));
            }
        } else if (requestCode == REQUEST_PICK_IMAGES) {
            if (resultCode == RESULT_OK) {
                uploadImages(data.getStringArrayListExtra("selector_results"));
            }
        }
    }

    /**
     * Nothing happens without a record or a camera result. Otherwise it blocks on the first
     * emitted value and uploads that single path if it is not empty.
     */
    private void uploadSelectedImage(@Nullable Observable<Optional<String>> option) {
        if (loanOwed == null || option == null) {
            return;
        }
        String uri = option.blockingFirst().orNull();
        if (!TextUtils.isEmpty(uri)) {
            uploadImages(Collections.singletonList(uri));
        }
    }

    /**
     * Shows a non-cancellable progress dialog and uploads the paths in order, blocking on each
     * upload inside the map. The counter starts at the current photo count, so with two photos
     * attached the new ids are loanId_3 and loanId_4.
     */
    private void uploadImages(List<String> paths) {
        showToast("存储图片中，请稍后...");
        showProgressDialog();
        setProgressCancelable(false);
        final AtomicInteger counter = new AtomicInteger(images.size());
        final ImageUploadDao uploadDao = DaoManager2.getInstance().getImageUploadDao();
        addSubscription(Observable.fromIterable(paths)
                .map(new Function<String, UserImages>() {
                    @Override
                    public UserImages apply(String path) throws Exception {
                        String imageUrl = uploadDao.addImageUpload(asContext(), path, null, false, 0).blockingGet();
                        UserImages img = new UserImages(loanOwed.getLoanId() + "_" + counter.incrementAndGet(), loanOwed.getUserId());
                        img.setPid(loanOwed.getLoanId());
                        img.setImageType(2);
                        img.setOpetatorType(1);
                        // The stored url carries a ".webp" suffix appended to whatever
                        // addImageUpload returned. Display code resolves this full string through
                        // ImageUtil.getImageUri.
                        img.setImageUrl(imageUrl + ".webp");
                        return img;
                    }
                })
                .compose(JZApp.<UserImages>workerIOThreadChange())
                .subscribe(new Consumer<UserImages>() {
                    @Override
                    public void accept(UserImages img) throws Exception {
                        // Each finished image is appended and shown as it arrives, and the
                        // progress dialog is dismissed at that point. An error also dismisses the
                        // dialog and logs.
                        images.add(img);
                        refreshPhotoViews();
                        dismissProgressDialog();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        dismissProgressDialog();
                        logger.d("addImages failed!", throwable);
                    }
                }));
    }

    /**
     * Fills the dialog with the user's visible accounts, preferring defaultAccount. If the dialog
     * still has no selection, it picks the first account when no default was given and the list is
     * not empty; otherwise it selects null.
     */
    private void loadAccountDialog(final FundAccount defaultAccount) {
        if (accountDialog == null) {
            accountDialog = new FundAccountDialog(AddLoanOwedActivity.this, AddLoanOwedActivity.this);
        }

        addSubscription(fundService.listVisibleAccounts(asContext(), JZApp.getCurrentUserId())
                .compose(JZApp.<List<FundAccount>>workerSThreadChange())
                .subscribe(new Consumer<List<FundAccount>>() {
                    @Override
                    public void accept(List<FundAccount> fundAccounts) {

                        accountDialog.setAccounts(fundAccounts, defaultAccount);
                        if (accountDialog.getSelectedAccount() == null) {
                            FundAccount selectedAccount = null;
                            if (defaultAccount == null && !fundAccounts.isEmpty()) {
                                selectedAccount = fundAccounts.get(0);
                            }
                            accountDialog.selectAccount(selectedAccount);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        logger.d("load FundAccount failed ->", throwable);
                        showToast("读取数据失败！");
                    }
                }));
    }

    /**
     * A null selection falls back to the first row when the dialog has any. A real account updates
     * the name and icon, tinted when a skin is applied, and is written to the record as both
     * target fund and ETargetFund.
     */
    @Override
    public void onAccountSelected(FundAccount account) {
        if (account == null) {
            if (accountDialog.getCount() > 0) {
                accountDialog.selectPosition(0);
            }
        } else {
            TextView accountType = findCachedView(containerView, R.id.account_type_name);
            accountType.setText(account.getAccountName());
            JZImageView accountIcon = findCachedView(containerView, R.id.account_type_icon);
            if (SkinManager.getInstance().isSkinApplied()) {
                accountIcon.setImageState(new JZImageView.ImageStateBuilder().imageName(account.getIcon()).color(AppUtils.getThemeColor(this, R.color.text_second)));
            } else {
                accountIcon.setImageName(account.getIcon());
            }
            loanOwed.setTargetFund(account);
            loanOwed.setETargetFund(account);
        }
    }

    /**
     * True only when a record exists and its type is 0. A missing record counts as not a loan.
     */
    private boolean isLoan() {
        return loanOwed != null && loanOwed.getType() == 0;
    }


}
