/*
 * Provides the screen that creates or edits a recurring bookkeeping rule, an AutoConfig record
 * holding amount, memo, in/out category, cycle code, fund account, start and end dates, members
 * and an optional photo. onCreate chooses edit mode when the intent carries an AutoConfig;
 * otherwise it builds a new record for the current user's book with expense type, a daily cycle
 * and today's start date. Pickers, dialogs and child activities write their choices into the
 * shared autoConfig field and the matching labels, while bill types, fund accounts and members
 * load asynchronously to fill those pickers. save validates the form and hands the record to the
 * AutoConfig service, and delete removes it. Both post an AutoConfigEvent whose code is 0 for a
 * new rule, 1 for an edited one and 2 for a deleted one.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.data.DataManager;
import com.lormevio.accounting.event.AutoConfigEvent;
import com.lormevio.accounting.event.FundAccountChangeEvent;
import com.lormevio.accounting.event.MembersChangedEvent;
import com.lormevio.accounting.dialog.AccountPickerDialog;
import com.lormevio.accounting.dialog.CycleDialog;
import com.lormevio.accounting.dialog.DatePickerDialog;
import com.lormevio.accounting.dialog.ConfirmDialog2;
import com.lormevio.accounting.dialog.InOutTypeDialog;
import com.lormevio.accounting.dialog.MemberPickerDialog;
import com.lormevio.accounting.dialog.PictureChooserDialog;
import com.lormevio.accounting.db.AutoConfig;
import com.lormevio.accounting.db.BillType;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.Member;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserBill;
import com.lormevio.accounting.utils.CalendarUtils;
import com.lormevio.accounting.utils.ImageFileUtils;
import com.lormevio.accounting.utils.ImageTransforms;
import com.lormevio.accounting.utils.Logger;
import com.lormevio.accounting.sync.SyncService;
import com.lormevio.accounting.ui.JZImageView;
import com.squareup.picasso.Picasso;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

/**
 * The activity is the listener for every picker dialog it opens, so each callback below updates
 * both autoConfig and the visible row for that field.
 */
public class AddAutoAccountActivity extends BaseActivity implements View.OnClickListener, InOutTypeDialog.InOutTypeListener,
        CycleDialog.CycleListener, DatePickerDialog.DateSetListener,
        AccountPickerDialog.FundAccountSelectListener, MemberPickerDialog.MemberSelectListener {
    /**
     * 需要修改的自动记账对象
     */
    public static final String EXTRA_AUTO_ACCOUNT = "PARAM_AUTO_ACCOUNT";
    /**
     * 传给分类选择页的账单类型
     */
    public static final String EXTRA_BILL_TYPE = "PARAM_BILL_TYPE";
    //选择账单分类
    public static final int REQUEST_CODE_CATEGORY = 19;
    private final static int REQUEST_CODE_PHOTO = 35;//查看大图
    /**
     * Root of the form; every view lookup in this class goes through ViewFinder.find(container,
     * id).
     */
    private View container;//全局view
    /**
     * Fixed once in onCreate. It controls the title, the delete button, the event code sent after
     * saving and the past-date check in save.
     */
    private boolean editMode;//true为编辑模式
    /**
     * 0 means start date and 1 means end date. onClick sets it before the picker opens, and
     * onDateSet reads it again because both dates share one dialog and one callback.
     */
    private int dateTarget;//记录是设置开始日期还是结束日期
    /**
     * Category last loaded or picked. It stays null until loadBillTypes delivers, and until then
     * taps on the category row do nothing.
     */
    private BillType billType;
    /**
     * Record being built or edited. After onCreate it is never null, and all dialogs and async
     * callbacks write into this one instance.
     */
    private AutoConfig autoConfig;


    private EditText moneyEdit;//金额输入框
    private EditText memoEdit;//备注输入框

    private AccountPickerDialog accountDialog;
    private MemberPickerDialog memberDialog;//成员选择对话框
    private InOutTypeDialog inOutTypeDialog;
    private CycleDialog cycleDialog;
    private DatePickerDialog dateDialog;
    private PictureChooserDialog pictureDialog;//照片选取对话框
    /**
     * Only set in edit mode. save compares the current start date with it so that an existing rule
     * whose start date is already past can still be saved if that date was left unchanged.
     */
    private Date originalDate;//原始起始日期
    //记录已选中的成员
    private Set<Member> selectedMembers = new TreeSet<>();

    /**
     * A null autoConfig yields an add-mode screen, because onCreate treats a missing extra as a
     * new rule.
     */
    public static Intent newIntent(Context context, AutoConfig autoConfig) {
        Intent intent = new Intent(context, AddAutoAccountActivity.class);
        intent.putExtra(EXTRA_AUTO_ACCOUNT, autoConfig);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_auto_account);
        // getParcelableExtra returns null when the extra is absent, and that null is what selects
        // add mode.
        autoConfig = getIntent().getParcelableExtra(EXTRA_AUTO_ACCOUNT);
        editMode = autoConfig != null;
        // initViews reads editMode, so editMode must be set first. initViews must also finish
        // before the branch below, because setDefaultCycle, setDefaultDate and fillForm write into
        // the views it finds.
        initViews();
        if (!editMode) {
            // A new rule gets a random UUID as its config id. Its state and operation type are set
            // to the fixed values 1 and 0.
            autoConfig = new AutoConfig(UUID.randomUUID().toString());
            autoConfig.setUser(JZApp.getCurrentUser());
            autoConfig.setBooksId(JZApp.getCurrentUser().getUserExtra().getAccountBook().getBooksId());
            autoConfig.setState(1);
            autoConfig.setOperationType(0);
            // New rules start as expenses (type 1), and loadBillTypes fills in the first category
            // of that type.
            loadBillTypes(1);
            setDefaultCycle();
            setDefaultDate();
        } else {
            // Captured before any date can be changed, for the past-date rule in save.
            originalDate = autoConfig.getDate();
            fillForm();
            // In edit mode the category list is only loaded for its type; the saved bill type is
            // kept because loadBillTypes overwrites it in edit mode only for the other type.
            loadBillTypes(autoConfig.getBillType().getType());
        }
        // Passes the current account so it can be preselected once the list arrives. In add mode
        // it is null at this point.
        loadFundAccounts(autoConfig.getFundAccount());
        // Member ids are stored joined by commas, as save builds them. A null field means no
        // member is preselected.
        String[] memberIds = autoConfig.getMemberIds() == null ? null : autoConfig.getMemberIds().split(",");
        loadMembers(memberIds);
        // Keeps the pickers current while the screen is open. An account change reloads accounts
        // and keeps the selected one, and a member change reloads members and keeps the current
        // picks.
        addSubscription(JZApp.getEBus().toObservable().g(new Action1<Object>() {
            @Override
            public void call(Object o) {
                if (o instanceof FundAccountChangeEvent) {
                    loadFundAccounts(autoConfig.getFundAccount());
                } else if (o instanceof MembersChangedEvent) {
                    // Rebuilds the id array from the live selection, because loadMembers replaces
                    // selectedMembers with whatever matches these ids.
                    String[] memberIds = new String[selectedMembers.size()];
                    int i = 0;
                    for (Member member : selectedMembers) {
                        memberIds[i] = member.getMemberId();
                        i++;
                    }
                    loadMembers(memberIds);
                }
            }
        }));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Uses the class as the tag, the same tag refreshPhoto attaches to every photo load.
        Picasso.with(this).a(getClass());
    }

    /**
     * Sets the title and delete-button visibility by editMode, creates the account dialog,
     * installs the amount filter and routes every form row to onClick.
     */
    private void initViews() {
        container = findViewById(R.id.container);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (!editMode) {
            setTitle("添加周期记账");
            ViewFinder.find(container, R.id.delete_auto_config).setVisibility(View.GONE);
        } else {
            setTitle("编辑周期记账");
            ViewFinder.find(container, R.id.delete_auto_config).setVisibility(View.VISIBLE);
        }

        TextView tvBookName = ViewFinder.find(container, R.id.tv_books_name);
        User user = JZApp.getCurrentUser();
        tvBookName.setText(user.getBooksType().getName());
        // Created here rather than on first tap, because the loadFundAccounts callback and
        // onFundAccountSelected call it directly.
        accountDialog = new AccountPickerDialog(this, this);
        moneyEdit = (EditText) ViewFinder.find(container, R.id.et_money);
        memoEdit = (EditText) ViewFinder.find(container, R.id.et_memo);
        // Keeps the amount to at most one decimal point and two decimal places, and strips
        // redundant leading zeros. Each setText here fires onTextChanged again on the shortened
        // text.
        moneyEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A second point cuts the text just after the first one, so "1.2." becomes "1.".
                // Too many decimals are cut to two, so "12.345" has 6 − 1 − 2 = 3 > 2 digits after
                // the point and becomes "12.34".
                if (s.toString().contains(".")) {
                    int index = 0;
                    for (int i = 0; i < s.length(); i++) {
                        if (s.charAt(i) == '.') {
                            index++;
                        }
                        if (index > 1) {
                            s = s.subSequence(0, s.toString().indexOf(46) + 1);
                            moneyEdit.setText(s);
                            moneyEdit.setSelection(s.length());
                            break;
                        }
                    }
                    if (s.length() - 1 - s.toString().indexOf(".") > 2) {
                        s = s.toString()
                                .subSequence(0, s.toString().indexOf(".") + 3);
                        moneyEdit.setText(s);
                        moneyEdit.setSelection(s.length());
                        return;
                    }
                }
                // A leading point gets a zero in front, so ".5" becomes "0.5", with the cursor
                // placed after the two characters "0.".
                if (s.toString().startsWith(".")) {
                    if (s.toString().trim().substring(1).equals(".")) {
                        return;
                    }
                    s = "0" + s;
                    moneyEdit.setText(s);
                    moneyEdit.setSelection(2);
                }
                // "00" collapses to "0", and "05" becomes "5". "0.5" is left alone because its
                // second character is the point.
                if (s.toString().startsWith("0")
                        && s.toString().trim().length() > 1) {
                    if (s.toString().substring(1, 2).equals("0")) {
                        moneyEdit.setText(s.subSequence(0, 1));
                        moneyEdit.setSelection(1);
                        return;
                    }
                    if (s.toString().substring(1, 2).matches("[1-9]")) {
                        moneyEdit.setText(s.subSequence(1, 2));
                        moneyEdit.setSelection(1);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        ViewFinder.find(container, R.id.rl_in_out_type).setOnClickListener(this);
        ViewFinder.find(container, R.id.rl_category).setOnClickListener(this);
        ViewFinder.find(container, R.id.rl_cycle).setOnClickListener(this);
        ViewFinder.find(container, R.id.rl_account).setOnClickListener(this);
        ViewFinder.find(container, R.id.rl_start_date).setOnClickListener(this);
        ViewFinder.find(container, R.id.rl_end_date).setOnClickListener(this);
        ViewFinder.find(container, R.id.rl_take_photo).setOnClickListener(this);
        ViewFinder.find(container, R.id.save_auto_account).setOnClickListener(this);
        ViewFinder.find(container, R.id.rl_member).setOnClickListener(this);
        ViewFinder.find(container, R.id.delete_auto_config).setOnClickListener(this);
    }

    /**
     * Copies a saved rule into the form. It runs only in edit mode, before the bill types,
     * accounts and members have been reloaded.
     */
    private void fillForm() {
        if (autoConfig == null) {
            logger.error("the autoConfig is null");
            finish();
            return;
        }
        TextView tvBookName = ViewFinder.find(container, R.id.tv_books_name);
        User user = JZApp.getCurrentUser();
        tvBookName.setText(user.getBooksType().getName());
        TextView tvType = ViewFinder.find(container, R.id.tv_in_out_type);
        TextView tvCategory = ViewFinder.find(container, R.id.tv_category);
        JZImageView ivCategory = ViewFinder.find(container, R.id.iv_category);

        // Type 0 is income and any other type is expense, the same coding loadBillTypes and
        // onInOutTypeSelected use.
        tvType.setText(autoConfig.getBillType().getType() == 0 ? "收入" : "支出");
        tvCategory.setText(autoConfig.getBillType().getName());
        ivCategory.setImageName(autoConfig.getBillType().getIcon());

        TextView tvMoney = ViewFinder.find(container, R.id.et_money);
        TextView tvMemo = ViewFinder.find(container, R.id.et_memo);
        DecimalFormat df = new DecimalFormat("0.00");
        //加载金额
        Double money = autoConfig.getMoney();
        // A zero amount leaves the amount field empty instead of showing "0.00".
        if (money != 0) {
            tvMoney.setText(df.format(money));
            tvMoney.requestFocus();
        }
        tvMemo.setText(autoConfig.getMemo());

        TextView tvCycle = ViewFinder.find(container, R.id.tv_cycle);
        // Cycle codes 0 to 6 come from setDefaultCycle and CycleDialog. Any other code leaves the
        // label as it is in the layout.
        switch (autoConfig.getType()) {
            case 0:
                tvCycle.setText("每天");
                break;
            case 1:
                tvCycle.setText("每个工作日");
                break;
            case 2:
                tvCycle.setText("每个周末（周六、周日）");
                break;
            case 3:
                tvCycle.setText("每周");
                break;
            case 4:
                tvCycle.setText("每月");
                break;
            case 5:
                tvCycle.setText("每月最后一天");
                break;
            case 6:
                tvCycle.setText("每年");
                break;
        }

        TextView tvAccount = ViewFinder.find(container, R.id.tv_account);
        TextView tvStartDate = ViewFinder.find(container, R.id.tv_start_date);
        TextView tvEndDate = ViewFinder.find(container, R.id.tv_end_date);

        // In edit mode the saved rule is expected to have a fund account, because save refuses to
        // store one without it.
        tvAccount.setText(autoConfig.getFundAccount().getAccountName());
        // This pattern pads month and day to two digits, unlike the labels built in setDefaultDate
        // and onDateSet, which do not.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日", Locale.CHINA);
        tvStartDate.setText(sdf.format(autoConfig.getDate()));
        tvEndDate.setText(autoConfig.getEndDate() == null ? "选择结束时间" : sdf.format(autoConfig.getEndDate()));

        refreshPhoto();
    }

    @Override
    public void onClick(View v) {
        // Also handles the album, camera and cancel buttons inside the picture dialog, because
        // showPictureDialog registers this activity as their listener.
        switch (v.getId()) {
            case R.id.delete_auto_config:
                confirmDelete();
                break;
            case R.id.rl_in_out_type:
                if (inOutTypeDialog == null) {
                    inOutTypeDialog = new InOutTypeDialog(this, this);
                }
                inOutTypeDialog.show();
                break;
            case R.id.rl_category:
                // billType is null while bill types are still loading, so the tap is ignored until
                // the first load finishes.
                if (billType != null) {
                    Intent intent = new Intent(this, ChargeCategoryActivity.class);
                    intent.putExtra(EXTRA_BILL_TYPE, billType);
                    startActivityForResult(intent, REQUEST_CODE_CATEGORY);
                }
                break;
            case R.id.rl_take_photo:
                // With no photo the chooser opens. With a photo the full-size viewer opens, and
                // its result comes back under REQUEST_CODE_PHOTO.
                if (TextUtils.isEmpty(autoConfig.getImageUrl())) {
                    showPictureDialog();
                } else {
                    startActivityForResult(AccountBigImageActivity.getStartIntent(this, autoConfig.getConfigId(), autoConfig.getImageUrl()), REQUEST_CODE_PHOTO);
                }
                break;
            case R.id.rl_member:
                if (memberDialog == null) {
                    memberDialog = new MemberPickerDialog(this, this);
                }
                memberDialog.show();
                break;
            case R.id.rl_cycle:
                // The in/out type is passed to the dialog only when it is created, and the same
                // instance is reused afterwards.
                if (cycleDialog == null) {
                    cycleDialog = new CycleDialog(this, this);
                    // Falls back to expense (1) when no category has been set yet.
                    int inOutType = autoConfig.getBillType() != null ? autoConfig.getBillType().getType() : 1;
                    cycleDialog.setInOutType(inOutType);
                }
                cycleDialog.show();
                break;
            case R.id.rl_account://资金账户选择器
                accountDialog.show();
                break;
            case R.id.rl_start_date://设置开始日期
                dateTarget = 0;
                showDatePicker();
                break;
            case R.id.rl_end_date://设置结束日期
                dateTarget = 1;
                showDatePicker();
                break;
            case R.id.save_auto_account:
                save();
                break;
            case R.id.from_album:
                // The camera and album results return through onActivityResult and are handed to
                // savePhoto.
                ImageFileUtils.openAlbum(this);
                dismissPictureDialog();
                break;
            case R.id.take_picture:
                ImageFileUtils.openCamera(this);
                dismissPictureDialog();
                break;
            case R.id.cancel:
                dismissPictureDialog();
                break;
        }
    }

    /**
     * One dialog serves both dates. The start date shows the close button, and the end date shows
     * a clear button instead, because only the end date is optional.
     */
    private void showDatePicker() {
        if (dateDialog == null) {
            dateDialog = new DatePickerDialog(this, this);
        }
        if (dateTarget == 0) {//设置开始日期
            dateDialog.setTitle("起始日期");
            dateDialog.findViewById(R.id.close).setVisibility(View.VISIBLE);
            dateDialog.findViewById(R.id.clear).setVisibility(View.GONE);
        }

        if (dateTarget == 1) {//设置结束日期
            dateDialog.setTitle("结束日期");
            dateDialog.findViewById(R.id.close).setVisibility(View.GONE);
            TextView clear = (TextView) dateDialog.findViewById(R.id.clear);
            clear.setVisibility(View.VISIBLE);
            // A listener is attached each time the end-date picker opens. Clearing sets the end
            // date to null, which fillForm and onDateSet treat as no end date.
            clear.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    autoConfig.setEndDate(null);
                    ((TextView) ViewFinder.find(container, R.id.tv_end_date)).setText("选择结束日期");
                    dateDialog.dismiss();
                }
            });
        }
        dateDialog.show();
    }

    private void dismissPictureDialog() {
        // Does nothing when the dialog has not been created yet or is already hidden.
        if (pictureDialog != null && pictureDialog.isShowing()) {
            pictureDialog.dismiss();
        }
    }

    //照片对话框
    private void showPictureDialog() {
        // Built on first use and then reused. Its three buttons are routed back to onClick.
        if (pictureDialog == null) {
            pictureDialog = new PictureChooserDialog(this);
            pictureDialog.setContentView(R.layout.view_account_picture_taker);
            pictureDialog.findViewById(R.id.from_album).setOnClickListener(this);
            pictureDialog.findViewById(R.id.take_picture).setOnClickListener(this);
            pictureDialog.findViewById(R.id.cancel).setOnClickListener(this);
        }
        if (!pictureDialog.isShowing()) {
            pictureDialog.show();
        }
    }

    //确认删除弹窗
    private void confirmDelete() {
        // Deletion requires confirmation. setCancelable(false) means the dialog can only be closed
        // through one of its two buttons.
        ConfirmDialog2 dialog = new ConfirmDialog2(this);
        dialog.setCancelable(false);
        dialog.setMessage("您确定要删除此条周期记账吗");
        dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                delete();
                dialog.dismiss();
            }
        });
        dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void setDefaultCycle() {
        ((TextView) ViewFinder.find(container, R.id.tv_cycle)).setText("每天");
        // Cycle code 0 is the daily cycle, matching the first case in fillForm.
        autoConfig.setType(0);
    }

    private void setDefaultDate() {
        Calendar calendar = Calendar.getInstance();
        // Uses the same CalendarUtils.clearTime step as onDateSet and save, so all three compare
        // dates built the same way.
        CalendarUtils.clearTime(calendar);
        autoConfig.setDate(calendar.getTime());
        TextView tvStartDate = ViewFinder.find(container, R.id.tv_start_date);
        // Calendar months are zero-based, hence the +1 in the label.
        tvStartDate.setText(calendar.get(Calendar.YEAR) + "年" + (calendar.get(Calendar.MONTH) + 1) + "月" + calendar.get(Calendar.DAY_OF_MONTH) + "日");
    }

    @Override
    public void onInOutTypeSelected(int viewId) {
        // Each choice reloads the categories and replaces the current one with the first category
        // of the chosen type.
        switch (viewId) {
            case R.id.ll_type_in://收入
                loadBillTypes(0);
                break;
            case R.id.ll_type_out://支出
                loadBillTypes(1);
                break;
        }
    }

    @Override
    public void onCycleSelected(int cycle, String txt) {
        ((TextView) ViewFinder.find(container, R.id.tv_cycle)).setText(txt);
        // The cycle code is stored as the rule's type and later read back by fillForm.
        autoConfig.setType(cycle);
    }

    @Override
    public void onFundAccountSelected(FundAccount account) {
        // A null selection only asks the dialog to select its first account, when it has any. The
        // form and autoConfig are left unchanged here.
        if (account == null) {
            if (accountDialog.getAccountCount() > 0) {
                accountDialog.setSelection(0);
            }
        } else {
            TextView tvAccount = ViewFinder.find(container, R.id.tv_account);
            JZImageView ivAccount = ViewFinder.find(container, R.id.iv_account);
            String accountName = account.getAccountName();
            tvAccount.setText(accountName);
            ivAccount.setImageName(account.getIcon());
            autoConfig.setFundAccount(account);
        }
    }

    @Override
    public void onDateSet(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        CalendarUtils.clearTime(calendar);
        // month arrives zero-based, as Calendar.set expects, so only the label adds 1. Because
        // clearTime runs first, the time stays cleared after set.
        calendar.set(year, month, day);
        if (dateTarget == 0) {//设置开始日期
            Date endDate = autoConfig.getEndDate();
            // A start date later than the end date is rejected and nothing is stored. The same day
            // is accepted, since only a strictly later date fails.
            if (endDate != null && calendar.getTime().getTime() > endDate.getTime()) {
                showToast("开始日期须不晚于结束日期");
                return;
            }
            ((TextView) ViewFinder.find(container, R.id.tv_start_date)).setText(year + "年" + (month + 1) + "月" + day + "日");
            autoConfig.setDate(calendar.getTime());
        }
        if (dateTarget == 1) {//设置结束日期
            Date startDate = autoConfig.getDate();
            // The mirror rule for the end date: an end date strictly before the start date is
            // rejected, and the same day is accepted.
            if (startDate != null && calendar.getTime().getTime() < startDate.getTime()) {
                showToast("结束日期须不早于开始日期");
                return;
            }
            ((TextView) ViewFinder.find(container, R.id.tv_end_date)).setText(year + "年" + (month + 1) + "月" + day + "日");
            autoConfig.setEndDate(calendar.getTime());
        }
    }

    /**
     * Loads the user's fund accounts and passes the given account as the preselection.
     */
    private void loadFundAccounts(final FundAccount fundAccount) {
        addSubscription(DataManager.getInstance().getFundAccountService().getFundAccounts(getApplicationContext(), JZApp.getCurrentUser()).a(JZApp.workerThreadChange()).b(new Action1<List<FundAccount>>() {
            @Override
            public void call(List<FundAccount> fundAccounts) {
                accountDialog.setAccounts(fundAccounts, fundAccount);
                // Reads autoConfig again inside the callback, so a selection made while the query
                // was running takes precedence.
                accountDialog.setSelectedAccount(autoConfig.getFundAccount());
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                new Logger().error("loadFundAccount failed ->", throwable);
                showToast("读取数据失败！");
            }
        }));
    }

    //保存自动记账信息
    private void save() {
        String txtMoney = moneyEdit.getText().toString();
        if (txtMoney.length() > 0) {
            Double money = Double.valueOf(txtMoney);
            // A zero amount such as "0.00" is rejected, just like an empty field.
            if (money != 0) {
                autoConfig.setMoney(money);
            } else {
                showToast("请输入有效金额");
                return;
            }
        } else {
            showToast("请输入有效金额");
            return;
        }
        String txtMemo = memoEdit.getText().toString();
        // An empty memo is stored as null instead of an empty string.
        if (!TextUtils.isEmpty(txtMemo)) {
            autoConfig.setMemo(txtMemo);
        } else {
            autoConfig.setMemo(null);
        }
        if (autoConfig.getFundAccount() == null) {
            showToast("请选择资金账户");
            return;
        }
        if (autoConfig.getDate() == null) {
            showToast("请选择起始日期");
            return;
        }
        Calendar calendar = Calendar.getInstance();
        CalendarUtils.clearTime(calendar);
        Date now = calendar.getTime();
        Date startDate = autoConfig.getDate();
        // A start date before today is rejected for new rules. In edit mode it is rejected only
        // when the date differs from originalDate, so an untouched past start date still saves.
        if (startDate.compareTo(now) == -1 && (!editMode || editMode && originalDate.getTime() != startDate.getTime())) {
            showToast("不支持历史日期的周期账");
            return;
        }

        if (selectedMembers.size() == 0) {
            // With no member chosen, a member built from the user id plus "-0" is added. It goes
            // into selectedMembers itself, so it also stays selected if saving fails.
            selectedMembers.add(new Member(JZApp.getCurrentUser().getUserId() + "-0"));
        }
        // Ids are joined with commas, so ids a and b become "a,b". The trailing comma is removed,
        // matching split(",") in onCreate.
        StringBuilder builder = new StringBuilder();
        for (Member member : selectedMembers) {
            builder.append(member.getMemberId()).append(",");
        }
        if (builder.length() > 1) {
            builder.deleteCharAt(builder.length() - 1);
        }
        autoConfig.setMemberIds(builder.toString());
        // On success the rule is broadcast with code 1 for an edit or 0 for a new rule, and the
        // screen closes. Completion starts a sync chosen by isUserRegistered, and an error only
        // shows a toast, leaving the form open.
        addSubscription(DataManager.getInstance().getAutoConfigService().saveAutoConfig(getApplicationContext(), autoConfig).a(JZApp.workerThreadChange()).b(new Subscriber<Integer>() {
            @Override
            public void onCompleted() {
                if (!JZApp.getCurrentUser().isUserRegistered()) {
                    SyncService.startSync(JZApp.getAppContext(), false, JZApp.getCurrentUser().getUserId());
                } else {
                    JZApp.doDelaySync();
                }
            }

            @Override
            public void onError(Throwable e) {
                showToast("保存失败");
            }

            @Override
            public void onNext(Integer count) {
                if (editMode) {
                    JZApp.getEBus().post(new AutoConfigEvent(autoConfig, 1));
                } else {
                    JZApp.getEBus().post(new AutoConfigEvent(autoConfig, 0));
                    logger.info("save autoConfig succeed ->", count);
                }
                finish();
            }
        }));
    }

    //加载收入支出类型
    private void loadBillTypes(final int type) {
        final User user = JZApp.getCurrentUser();
        addSubscription(DataManager.getInstance().getUserBillService().getUserBills(getApplicationContext(), user, type, user.getUserExtra().getAccountBook().getBooksId()).a(JZApp.workerThreadChange()).b(new Action1<List<UserBill>>() {
            @Override
            public void call(List<UserBill> userBills) {
                TextView tvInOutType = ViewFinder.find(container, R.id.tv_in_out_type);
                TextView tvCategory = ViewFinder.find(container, R.id.tv_category);
                JZImageView ivCategory = ViewFinder.find(container, R.id.iv_category);
                if (type == 1) {
                    tvInOutType.setText("支出");
                } else {
                    tvInOutType.setText("收入");
                }
                // Expects the query to return at least one bill for the type.
                UserBill firstBill = userBills.get(0);
                billType = firstBill.getBillType();
                // In edit mode the saved category stays on screen and in autoConfig while the type
                // is still its own; a switch to the other type takes that type's first category.
                if (!editMode || type != autoConfig.getBillType().getType()) {
                    tvCategory.setText(billType.getName());
                    ivCategory.setImageState(new JZImageView.ImageStateBuilder().imageName(billType.getIcon()).color(billType.getColor()));
                    autoConfig.setBillType(billType);
                }
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                showToast("读取类型失败！");
            }
        }));
    }

    /**
     * A plain linear scan of the id array. Null ids always give false.
     */
    private boolean isMemberSelected(@NonNull Member member, String[] memberIds) {
        if (memberIds != null) {
            for (String id : memberIds) {
                if (id.equals(member.getMemberId())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Reloads members and rebuilds selectedMembers from the given ids. Members with state 1 are
     * listed, and so is any selected member whatever its state, so an earlier pick remains
     * visible.
     */
    private void loadMembers(@Nullable final String[] memberIds) {
        addSubscription(DataManager.getInstance().getMemberService().getMembers(this, JZApp.getCurrentUser())
                .t(new Func1<List<Member>, List<Member>>() {
                    @Override
                    public List<Member> call(List<Member> members) {
                        List<Member> memberList = new ArrayList<>(members.size());
                        Set<Member> mSelectedMembers = new TreeSet<>();
                        for (Member member : members) {
                            boolean isChecked = isMemberSelected(member, memberIds);
                            if (isChecked) {
                                mSelectedMembers.add(member);
                            }
                            if (member.getState() == 1 || isChecked) {
                                memberList.add(member);
                            }
                        }
                        // The selection is swapped as a whole, so ids that match no loaded member
                        // drop out.
                        selectedMembers.clear();
                        selectedMembers.addAll(mSelectedMembers);
                        return memberList;
                    }
                })
                .a(JZApp.workerThreadChange()).b(new Subscriber<List<Member>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(List<Member> members) {
                        // May create the dialog before the user opens it. onClick then reuses this
                        // same instance.
                        if (memberDialog == null) {
                            memberDialog = new MemberPickerDialog(AddAutoAccountActivity.this, AddAutoAccountActivity.this);
                        }
                        memberDialog.setSelectedMembers(selectedMembers);
                        memberDialog.setMembers(members);
                    }
                }));
    }

    @Override
    public void onMembersSelected(Set<Member> members) {
        selectedMembers.clear();
        selectedMembers.addAll(members);
        TextView mTvMembers = ViewFinder.find(container, R.id.tv_members);
        mTvMembers.setText(selectedMembers == null || selectedMembers.size() == 0 ? "我" : selectedMembers.size() == 1 ? selectedMembers.iterator().next().getName() : (selectedMembers.size() + "人"));
    }

    /**
     * Deletes the rule, then posts code 2, schedules a delayed sync and closes the screen. Errors
     * are ignored and the screen stays open.
     */
    private void delete() {
        DataManager.getInstance().getAutoConfigService().deleteAutoConfig(this, autoConfig).a(JZApp.workerThreadChange()).b(new Subscriber<Integer>() {
            @Override
            public void onCompleted() {
                JZApp.getEBus().post(new AutoConfigEvent(autoConfig, 2));
                JZApp.doDelaySync();
                finish();
            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onNext(Integer integer) {
                if (integer > 0) {
                    logger.info("integer ->", integer);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Three results arrive here: a picked category, the outcome of the full-size photo viewer,
        // and images from the album or camera.
        if (requestCode == REQUEST_CODE_CATEGORY && resultCode == RESULT_OK) {//选择账单类型onActivityResult
            // The category picker returns a UserBill under "USER_BILL", and its bill type replaces
            // the current category in both the form and autoConfig.
            UserBill userBill = data.getParcelableExtra("USER_BILL");
            billType = userBill.getBillType();
            autoConfig.setBillType(billType);
            ((TextView) ViewFinder.find(container, R.id.tv_category)).setText(billType.getName());
            ((JZImageView) ViewFinder.find(container, R.id.iv_category)).setImageState(new JZImageView.ImageStateBuilder().imageName(billType.getIcon()).color(billType.getColor()));
        } else if (requestCode == REQUEST_CODE_PHOTO && resultCode == RESULT_OK) {
            String imgName = data.getStringExtra("RESULT_IMAGE_NAME");
            // An empty name from the viewer clears the rule's photo.
            if (TextUtils.isEmpty(imgName)) {
                autoConfig.setImageUrl(null);
            } else {
                // The extension is dropped and the name is rebuilt with
                // ImageFileUtils.IMAGE_FORMAT. For example "abc.x" is passed on as "abc".
                imgName = imgName.substring(0, imgName.lastIndexOf("."));
                Bitmap.CompressFormat format = ImageFileUtils.IMAGE_FORMAT;
                imgName = ImageFileUtils.getImageName(imgName, format, false);
                autoConfig.setImageUrl(imgName);
            }
            refreshPhoto();
        } else if ((requestCode == 529 || requestCode == 528) && resultCode == RESULT_OK) {
            //相册或拍照返回的图片
            savePhoto(ImageFileUtils.getImageResult(getApplicationContext(), requestCode, resultCode, data));
        }
    }

    /**
     * Shows the placeholder drawable when there is no photo, and otherwise loads the stored file
     * path. Every load is tagged with the class for onDestroy.
     */
    private void refreshPhoto() {
        ImageView ivPhoto = ViewFinder.find(container, R.id.iv_photo);
        if (TextUtils.isEmpty(autoConfig.getImageUrl())) {
            Picasso.with(getApplicationContext()).load(R.drawable.ic_paizhao).tag(getClass()).into(ivPhoto);
        } else {
            String imgPath = ImageFileUtils.getImagePath(this, autoConfig.getImageUrl());
            Picasso.with(getApplicationContext()).load(imgPath).tag(getClass()).a(R.drawable.ic_paizhao).a(new ImageTransforms.ImageTransform()).b().into(ivPhoto);
        }
    }

    /**
     * A null observable means no image came back, and nothing happens. Otherwise the image is
     * written into the image directory under a fresh UUID, with a progress indicator shown until
     * it completes or fails.
     */
    private void savePhoto(@Nullable Observable<String> observable) {
        if (observable != null) {
            showToast("存储图片中，请稍后...");
            showProgress();
            // Held as final so the save step and onNext both use the same id.
            final String photoId = UUID.randomUUID().toString();
            final File dir = ImageFileUtils.getImageDir(getApplicationContext());

            observable.t(new Func1<String, String>() {
                @Override
                public String call(String s) {
                    return ImageFileUtils.saveImage(s, dir, photoId);
                }
            }).d(Schedulers.e()).a(AndroidSchedulers.mainThread()).b(new Subscriber<String>() {
                @Override
                public void onCompleted() {
                    hideProgress();
                }

                @Override
                public void onError(Throwable e) {
                    hideProgress();
                    showToast("获取图片失败！");
                    new Logger().error("获取图片失败！", e);
                }

                @Override
                public void onNext(String s) {
                    Bitmap.CompressFormat format = ImageFileUtils.IMAGE_FORMAT;
                    // The stored name is built from photoId rather than from the string the save
                    // step returns.
                    String imgUrl = ImageFileUtils.getImageName(photoId, format, false);
                    autoConfig.setImageUrl(imgUrl);
                    refreshPhoto();
                }
            });
        }
    }
}
