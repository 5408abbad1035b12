/*
 * Screen for creating or editing a recurring bookkeeping entry, held in one AutoConfig that every
 * picker and dialog writes into. onCreate either takes an existing config from the intent (edit
 * mode) or builds a new one, optionally pre-filled from a UserCharge. It then binds the config to
 * the views and starts background loads of bill categories, fund accounts and members. Each load
 * result comes back through an RxJava subscription that updates the views and the shared fields.
 * Saving validates the form, writes the config through the DAO, posts change events on the app bus
 * and finishes; deleting does the same with a different event code. Photos come from the album or
 * camera, are stored through an image-upload DAO, and their stored name is kept on the config.
 */
package com.lormevio.accounting.jz.autoAccount;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ViewCache;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.dialog.AutoAccountTypeDialog;
import com.lormevio.accounting.dialog.AutoCycleDialog;
import com.lormevio.accounting.dialog.BookTypeDialog;
import com.lormevio.accounting.dialog.BottomDialog;
import com.lormevio.accounting.dialog.DatePickerDialog;
import com.lormevio.accounting.dialog.FundAccountDialog;
import com.lormevio.accounting.dialog.MemberPickDialog;
import com.lormevio.accounting.dialog.TwoButtonDialog;
import com.lormevio.accounting.event.AutoConfigChangeEvent;
import com.lormevio.accounting.event.FundParam;
import com.lormevio.accounting.event.MemberParam;
import com.lormevio.accounting.event.UserUpdateParam;
import com.lormevio.accounting.db.AutoConfig;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.Member;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserBillType;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.DateUtils;
import com.lormevio.accounting.util.ImageUtil;
import com.lormevio.accounting.util.Logger2;
import com.lormevio.accounting.util.Optional;
import com.lormevio.accounting.util.PicassoTransforms;
import com.lormevio.accounting.jz.AccountBigImageActivity;
import com.lormevio.accounting.jz.AddUserBillTypeActivity;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.ChargeCategoryActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.ui.JZImageView;
import com.g.a.SkinManager;
import com.squareup.picasso.Picasso;
import com.zfdang.multiple_images_selector.ImagesSelectorActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

/**
 * Acts as the listener for every dialog it opens. Each callback writes the chosen value into
 * autoConfig and refreshes the matching label, so the config and the screen stay in step.
 */
public class AddAutoAccountActivity extends BaseActivity implements View.OnClickListener, AutoAccountTypeDialog.OnTypeSelectedListener,
        AutoCycleDialog.OnItemSelectedListener, DatePickerDialog.DateSetListener, FundAccountDialog.FundAccountSelectListener, MemberPickDialog.MemberSelectionListener {

    /**
     * Request code for the category screens opened from rl_category. onActivityResult reads the
     * chosen bill type from the "USER_BILL" extra, or from "RESULT_USER_BILL" when the first is
     * absent.
     */
    public static final int REQUEST_CATEGORY = 19;

    /**
     * Holds a comma-separated list of member ids; onCreate splits it on "," when loading members.
     */
    private static final String EXTRA_MEMBER_IDS = "PARAM_MEMBER_IDS";
    private static final String EXTRA_USER_CHARGE = "PARAM_USER_CHARGE";
    /**
     * If this extra is present, onCreate treats the screen as editing an existing config; if it is
     * absent, a new config is built.
     */
    public static final String EXTRA_AUTO_ACCOUNT = "PARAM_AUTO_ACCOUNT";
    /**
     * REQUEST_ALBUM and REQUEST_PHOTO are matched in onActivityResult to route the album picker's
     * result and the enlarged-photo screen's result.
     */
    private static final int REQUEST_ALBUM = 4707;
    private static final int REQUEST_PHOTO = 35;


    private TextView booksNameText;

    private View rootView;


    private DatePickerDialog datePickerDialog;

    /**
     * Tells the shared date picker which date to change: 0 is the start date and 1 is the end
     * date. It is set in onClick before showDatePicker and read again in onDateSelected.
     */
    private int dateTarget;

    private FundAccountDialog fundAccountDialog;

    private MemberPickDialog memberPickDialog;

    private BottomDialog bottomDialog;

    /**
     * Fixed in onCreate from the presence of EXTRA_AUTO_ACCOUNT. It controls the title, the delete
     * button, the save event code and the past-date rule in saveAutoAccount.
     */
    private boolean isEdit;

    /**
     * The one working record. Every selection is written here, and saveAutoAccount persists the
     * whole object at once.
     */
    private AutoConfig autoConfig;

    private AutoAccountTypeDialog typeDialog;

    /**
     * Decides which group of categories is reloaded after a book switch. It changes only in
     * onTypeSelected and starts as expense.
     */
    private boolean isExpense = true;

    private AutoCycleDialog cycleDialog;

    /**
     * A TreeSet, so ordering and duplicate detection follow Member's natural ordering. loadMembers
     * rebuilds it from the stored ids, and onSelected replaces it with the user's pick.
     */
    private Set<Member> selectedMembers = new TreeSet<>();

    private EditText moneyEdit;

    private EditText memoEdit;

    private BookTypeDialog bookTypeDialog;

    private static final int REQUEST_PERMISSION = 34;
    /**
     * Set only in edit mode. saveAutoAccount uses it so an existing config may keep a start date
     * that is now in the past.
     */
    private Date originalStartDate;
    /**
     * The category currently shown. It can differ from autoConfig's bill type when a reload finds
     * no categories, because in that case only this field is cleared.
     */
    private UserBillType selectedBillType;

    /**
     * Intent for a new config seeded from an existing charge. memdbIds is expected as
     * comma-separated member ids.
     */
    public static Intent createIntent(Context context, UserCharge userCharge, String memdbIds) {
        Intent intent = new Intent(context, AddAutoAccountActivity.class);
        intent.putExtra(EXTRA_USER_CHARGE, userCharge);
        intent.putExtra(EXTRA_MEMBER_IDS, memdbIds);
        return intent;
    }

    /**
     * Intent for editing an existing config. Passing it switches the activity into edit mode.
     */
    public static Intent createIntent(Context context, AutoConfig autoConfig) {
        Intent intent = new Intent(context, AddAutoAccountActivity.class);
        intent.putExtra(EXTRA_AUTO_ACCOUNT, autoConfig);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_auto_account);

        // getParcelableExtra gives null when the extra is missing, and that null is what makes
        // this a create rather than an edit.
        autoConfig = getIntent().getParcelableExtra(EXTRA_AUTO_ACCOUNT);
        isEdit = autoConfig != null;

        initViews();
        if (!isEdit) {
            User currentUser = JZApp.getCurrentUser();

            // A new config goes into the current user's default account book until the book picker
            // changes it.
            String defBooksId = currentUser.getUserExtra().getAccountBook().getBooksId();
            UserCharge userCharge = getIntent().getParcelableExtra(EXTRA_USER_CHARGE);
            String memberIds = getIntent().getStringExtra(EXTRA_MEMBER_IDS);

            // A new config gets a random UUID as its id, so saving inserts a fresh record.
            autoConfig = new AutoConfig(UUID.randomUUID().toString());
            if (!TextUtils.isEmpty(memberIds)) {
                autoConfig.setMemberIds(memberIds);
            }

            autoConfig.setUserId(currentUser.getUserId());
            autoConfig.setBooksId(defBooksId);
            autoConfig.setState(1);
            autoConfig.setOperationType(0);

            // bindAutoConfig formats the start date and shows the cycle, so the defaults must be
            // set before a charge is copied in and bound.
            setDefaultCycle();
            setDefaultDate();

            if (userCharge != null) {
                autoConfig.setMoney(userCharge.getMoney());
                autoConfig.setBillId(userCharge.getBillId());
                autoConfig.setFundAccount(userCharge.getFundAccount());
                autoConfig.setUserBillType(userCharge.getUserBillType());
                autoConfig.setMemo(userCharge.getMemo());
                autoConfig.setImageUrl(userCharge.getImgUrl());
                // The charge's own date replaces the default of today. saveAutoAccount later
                // rejects that date if it is before today.
                autoConfig.setDate(userCharge.getDate());
                bindAutoConfig();
            }

            // Category group 1 is expense and 0 is income. A config with no bill type yet starts
            // on expense.
            int type = autoConfig.getUserBillType() == null ? 1 : autoConfig.getUserBillType().getType();
            // isReset is true only when there is no source charge, so the first category is
            // picked. A copied charge keeps its own category selected when the list is not empty.
            loadUserBillTypes(type, currentUser.getUserId(), defBooksId, userCharge == null);
        } else {
            // Editing needs a bill type to choose the category group and fill the labels, so the
            // screen closes with an error toast instead.
            if (autoConfig.getUserBillType() == null) {
                showToast("数据读取失败！");
                finish();
                return;
            }
            // Kept before binding so that the past-date check in saveAutoAccount can recognise an
            // unchanged start date.
            originalStartDate = autoConfig.getDate();
            bindAutoConfig();
            loadUserBillTypes(autoConfig.getUserBillType().getType(), autoConfig.getUserId(), autoConfig.getBooksId(), false);
        }
        // Passes the config's current account so the dialog can mark it as selected once the list
        // arrives.
        loadFundAccounts(autoConfig.getFundAccount());
        // A null member id string gives a null array, which loadMembers treats as "nothing
        // selected".
        String[] memberIds = autoConfig.getMemberIds() == null ? null : autoConfig.getMemberIds().split(",");
        loadMembers(memberIds);
        // Reloads data changed elsewhere in the app. FundParam refreshes the accounts but keeps
        // the current choice; MemberParam reloads the members using the ids selected here, so the
        // user's picks are not lost.
        addSubscription(JZApp.getEBus().toObservable().subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) {
                if (o instanceof FundParam) {
                    loadFundAccounts(autoConfig.getFundAccount());
                } else if (o instanceof MemberParam) {
                    // The array is sized to the set, so each selected member fills exactly one
                    // slot before the ids are passed to loadMembers.
                    String[] ids = new String[selectedMembers.size()];
                    int index = 0;
                    for (Iterator<Member> iterator = selectedMembers.iterator(); iterator.hasNext(); ) {
                        ids[index++] = iterator.next().getMemberId();
                    }
                    loadMembers(ids);
                }
            }
        }));
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels pending Picasso loads tagged with this class; updatePhotoView uses the same tag.
        Picasso.with(this).cancelTag(getClass());
    }

    @Override
    public boolean isStatusBarTintEnabled() {
        // Tinting is turned on only above KitKat, and only if the base class also allows it.
        return super.isStatusBarTintEnabled() && Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT;
    }

    private void initViews() {
        rootView = findViewById(R.id.container);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // With a tinted status bar the toolbar draws under it, so it is padded down by the status
        // bar height.
        if (isStatusBarTintEnabled()) {
            int statusBarHeight = AppUtils.getStatusBarHeight(this);
            toolbar.setPadding(0, statusBarHeight, 0, 0);
        }
        setSupportActionBar(toolbar);
        // The delete button appears only in edit mode, because a new config has nothing stored to
        // delete.
        if (!isEdit) {
            setTitle("添加周期记账");
            ViewCache.findCachedView(rootView, R.id.delete_auto_config).setVisibility(View.GONE);
        } else {
            setTitle("编辑周期记账");
            ViewCache.findCachedView(rootView, R.id.delete_auto_config).setVisibility(View.VISIBLE);
        }
        booksNameText = ViewCache.findCachedView(rootView, R.id.tv_books_name);
        // Shows the current user's book at first. bindAutoConfig later replaces this with the
        // config's own book once that book has loaded.
        booksNameText.setText(JZApp.getCurrentUser().getBooksType().getName());
        // Created here because loadFundAccounts and onAccountSelected use it without a null check.
        fundAccountDialog = new FundAccountDialog(this, this);

        moneyEdit = ViewCache.findCachedView(rootView, R.id.et_money);
        memoEdit = ViewCache.findCachedView(rootView, R.id.et_memo);
        // Sets up the money field through AppUtils.setupMoneyEdit, then opens the soft keyboard on
        // the memo field.
        AppUtils.setupMoneyEdit(moneyEdit);
        AppUtils.showSoftInput(this, memoEdit);

        ViewCache.findCachedView(rootView, R.id.rl_in_out_type).setOnClickListener(this);
        ViewCache.findCachedView(rootView, R.id.rl_category).setOnClickListener(this);
        ViewCache.findCachedView(rootView, R.id.rl_cycle).setOnClickListener(this);
        ViewCache.findCachedView(rootView, R.id.rl_account).setOnClickListener(this);
        ViewCache.findCachedView(rootView, R.id.rl_start_date).setOnClickListener(this);
        ViewCache.findCachedView(rootView, R.id.rl_end_date).setOnClickListener(this);
        ViewCache.findCachedView(rootView, R.id.photo).setOnClickListener(this);
        ViewCache.findCachedView(rootView, R.id.take_photo_layout).setOnClickListener(this);
        ViewCache.findCachedView(rootView, R.id.delete_photo).setOnClickListener(this);
        ViewCache.findCachedView(rootView, R.id.save_auto_account).setOnClickListener(this);
        ViewCache.findCachedView(rootView, R.id.rl_member).setOnClickListener(this);
        ViewCache.findCachedView(rootView, R.id.delete_auto_config).setOnClickListener(this);
        ViewCache.findCachedView(rootView, R.id.books_type).setOnClickListener(this);
    }

    /**
     * Copies every part of the config into the views. It closes the screen if the config or its
     * bill type is missing. It reads the fund account name and the start date directly, so both
     * must be set before it is called.
     */
    private void bindAutoConfig() {
        if (autoConfig == null) {
            logger.error("the autoConfig is null");
            finish();
            return;
        }

        if (autoConfig.getUserBillType() == null) {
            logger.error("the user bill type is null!");
            finish();
            return;
        }
        selectedBillType = autoConfig.getUserBillType();

        // The book name is loaded asynchronously by id. If no book is found, the label keeps its
        // earlier text.
        addSubscription(DaoManager2.getInstance().getBooksTypeDao().queryBooksTypeById(this, autoConfig.getBooksId())
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        onBookTypeLoaded((Optional<BooksType>) o);
                    }

                    public void onBookTypeLoaded(Optional<BooksType> result) throws Exception {
                        if (result.isPresent()) {
                            booksNameText.setText(result.get().getName());
                        }
                    }
                }));
        TextView inTypeText = ViewCache.findCachedView(rootView, R.id.tv_in_out_type);
        TextView categoryText = ViewCache.findCachedView(rootView, R.id.tv_category);
        JZImageView categoryIcon = ViewCache.findCachedView(rootView, R.id.iv_category);

        // Bill type 0 is shown as income; any other type is shown as expense.
        inTypeText.setText(autoConfig.getUserBillType().getType() == 0 ? "收入" : "支出");
        categoryText.setText(autoConfig.getUserBillType().getName());
        categoryIcon.setImageName(autoConfig.getUserBillType().getIcon());
        TextView moneyText = ViewCache.findCachedView(rootView, R.id.et_money);
        TextView memoText = ViewCache.findCachedView(rootView, R.id.et_memo);

        // A money value of 0 leaves the field empty, so a new config without an amount shows a
        // blank field rather than "0".
        if (autoConfig.getMoney() != 0) {
            moneyText.setText(AppUtils.formatMoney(autoConfig.getMoney()));
            moneyText.requestFocus();
        }
        memoText.setText(autoConfig.getMemo());
        TextView tvCycle = ViewCache.findCachedView(rootView, R.id.tv_cycle);
        // Turns the stored cycle code into its label: 0 daily, 1 working days, 2 weekends, 3
        // weekly, 4 monthly, 5 last day of the month, 6 yearly. Any other code leaves the label
        // unchanged.
        switch (autoConfig.getCycle()) {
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
            default:
                break;
        }
        TextView tvAccount = ViewCache.findCachedView(rootView, R.id.tv_account);
        TextView tvStartDate = ViewCache.findCachedView(rootView, R.id.tv_start_date);
        TextView tvEndDate = ViewCache.findCachedView(rootView, R.id.tv_end_date);

        tvAccount.setText(autoConfig.getFundAccount().getAccountName());
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy年MM月dd日", Locale.CHINA);
        tvStartDate.setText(formatter.format(autoConfig.getDate()));
        // A missing end date shows a placeholder, because the end date is optional.
        tvEndDate.setText((autoConfig.getEndDate() == null) ? "可选" : formatter.format(autoConfig.getEndDate()));

        updatePhotoView();
    }


    @Override
    public void onClick(View v) {
        // One handler serves both the form rows and the buttons inside the photo bottom sheet
        // (from_album, take_picture, cancel), because showPhotoPicker registers this activity on
        // them too.
        switch (v.getId()) {
            case R.id.delete_auto_config:
                showDeleteConfirm();
                break;
            case R.id.books_type:
                showBooksTypeDialog();
                break;
            case R.id.rl_in_out_type:
                if (typeDialog == null) {
                    typeDialog = new AutoAccountTypeDialog(this, this);
                }
                // The type dialog opens on the group of the current category, or on expense when
                // no category is chosen.
                typeDialog.setType(selectedBillType != null ? selectedBillType.getType() : 1);
                typeDialog.show();
                break;
            case R.id.rl_category:
                // With no category chosen, for example when the book has none in this group, this
                // opens the screen for adding a new category; otherwise it opens the category
                // list.
                if (selectedBillType == null) {
                    startActivityForResult(AddUserBillTypeActivity.createIntent(this, 1), REQUEST_CATEGORY);
                } else {
                    startActivityForResult(ChargeCategoryActivity.newIntent(this, selectedBillType), REQUEST_CATEGORY);
                }
                break;
            case R.id.rl_account:
                fundAccountDialog.show();
                break;
            case R.id.rl_cycle:
                // The starting cycle is passed only when the dialog is first created. After that,
                // the dialog keeps its own selection, and onItemSelected keeps the config in step
                // with it.
                if (cycleDialog == null) {
                    cycleDialog = new AutoCycleDialog(this, this);
                    cycleDialog.setTitle("循环周期");
                    cycleDialog.setSelectedValue(autoConfig.getCycle());
                }
                cycleDialog.show();
                break;
            case R.id.rl_start_date:
                // Both date rows share one picker; dateTarget records which date the next
                // onDateSelected call changes.
                dateTarget = 0;
                showDatePicker();
                break;
            case R.id.rl_end_date:
                dateTarget = 1;
                showDatePicker();
                break;
            case R.id.rl_member:
                if (memberPickDialog == null) {
                    // If loadMembers has already run, the dialog already exists (single or multi
                    // mode by member count), and this branch is skipped.
                    memberPickDialog = new MemberPickDialog(this, this, "TYPE_SINGLE_MEMBER");
                }
                memberPickDialog.show();
                break;
            case R.id.take_photo_layout:
                // Only one photo is allowed, so the picker opens only while no image is attached.
                if (TextUtils.isEmpty(autoConfig.getImageUrl())) {
                    showPhotoPicker();
                }
                break;
            case R.id.photo:
                // The enlarged view may replace or remove the image. Its result comes back as
                // REQUEST_PHOTO with the new image name.
                startActivityForResult(AccountBigImageActivity.createAutoAccountIntent(this, autoConfig.getConfigId(),
                        autoConfig.getImageUrl()), REQUEST_PHOTO);
                break;
            case R.id.delete_photo:
                // Removing the image only clears the name on the config; the view is then
                // refreshed to its empty state.
                if (TextUtils.isEmpty(autoConfig.getImageUrl())) {
                    break;
                }
                autoConfig.setImageUrl(null);
                updatePhotoView();
                break;
            case R.id.save_auto_account:
                saveAutoAccount();
                break;
            // Starts the multi-image selector limited to one image, with its camera option turned
            // off and nothing selected beforehand. The bottom sheet is hidden once it starts.
            case R.id.from_album:
                Intent intent = new Intent(this, ImagesSelectorActivity.class);
                ArrayList<String> selected = null;
                intent.putExtra("selector_max_image_number", 1);
                intent.putExtra("selector_min_image_size", 10 * 1000);
                intent.putExtra("selector_show_camera", false);
                intent.putStringArrayListExtra("selector_initial_selected_list", selected);
                startActivityForResult(intent, REQUEST_ALBUM);
                hideBottomDialog();
                break;
            case R.id.take_picture:
                // The camera result comes back with ImageUtil.REQUEST_CAMERA, which
                // onActivityResult passes to ImageUtil.handleActivityResult.
                ImageUtil.captureImage(this);
                hideBottomDialog();
                break;
            case R.id.cancel:
                hideBottomDialog();
                break;
        }
    }

    /**
     * Before Android M, runtime permission is treated as granted. From M on, a missing read
     * permission leads either to a rationale dialog that requests it, or straight to a request.
     * When the permission is held, the system image picker opens and the bottom sheet is hidden.
     */
    private void checkStoragePermissionAndPick() {
        boolean isGranted = Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !isGranted) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                TwoButtonDialog dialog = new TwoButtonDialog(this);
                dialog.setMessage("请授予读取存储卡权限，不然无法读取相册图片")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                ActivityCompat.requestPermissions(AddAutoAccountActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSION);
                            }
                        }).show();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSION);
            }
        } else {
            ImageUtil.pickImage(this);
            hideBottomDialog();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_PERMISSION) {
            // Only the first result, READ_EXTERNAL_STORAGE, decides. On denial the check runs
            // again only when the system asks for a rationale, which shows the rationale dialog.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                //用户给了权限，可以用来读取存储卡内容了
                ImageUtil.pickImage(this);
                hideBottomDialog();
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                checkStoragePermissionAndPick();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * The book dialog is built once, after the user's books load. It is created only when there is
     * more than one book. Later calls reuse it and re-mark the config's current book.
     */
    private void showBooksTypeDialog() {
        if (bookTypeDialog == null) {
            addSubscription(DaoManager2.getInstance().getBooksTypeDao().queryBooksTypesForUser(this, JZApp.getCurrentUser().getUserId())
                    .compose(JZApp.workerSThreadChange())
                    .subscribe(new Consumer() {
                        @Override
                        public void accept(Object o) throws Exception {
                            handleBookTypes((List<BooksType>) o);
                        }

                        public void handleBookTypes(List<BooksType> booksTypes) {
                            // A null or single-item list means there is nothing to switch to, so
                            // no dialog is created. The next tap queries again.
                            if (booksTypes != null && booksTypes.size() > 1) {
                                bookTypeDialog = new BookTypeDialog(asContext(), booksTypes, autoConfig.getBooksId(), new BookTypeDialog.OnBookTypeSelectListener() {
                                    @Override
                                    public void onBookTypeSelected(BooksType booksType) {
                                        booksNameText.setText(booksType.getName());
                                        autoConfig.setBooksId(booksType.getBooksId());
                                        // Categories belong to a book, so switching books reloads
                                        // them for the current income or expense group. isReset
                                        // forces the first category of the new book to be chosen.
                                        loadUserBillTypes(isExpense ? 1 : 0, autoConfig.getUserId(), booksType.getBooksId(),
                                                true);
                                        bookTypeDialog.dismiss();
                                    }
                                });
                                bookTypeDialog.setTitle("选择账本");
                                bookTypeDialog.show();
                            } else {
                                showToast("只有一个账本");
                            }
                        }
                    }, new Consumer() {
                        @Override
                        public void accept(Object o) throws Exception {
                            handleError((Throwable) o);
                        }

                        public void handleError(Throwable throwable) {
                            logger.error("load bookstype failed ", throwable);
                            showToast("获取账本失败");
                        }
                    }));
        } else {
            bookTypeDialog.setSelectedId(autoConfig.getBooksId());
            bookTypeDialog.show();
        }
    }

    /**
     * The picker is shared. Its title and buttons are set for the target each time: the start date
     * can be closed but not cleared, while the end date can be cleared.
     */
    private void showDatePicker() {
        if (datePickerDialog == null) {
            datePickerDialog = new DatePickerDialog(this, this);
        }
        if (dateTarget == 0) {
            datePickerDialog.setTitle("起始日期");
            datePickerDialog.findViewById(R.id.close).setVisibility(View.VISIBLE);
            datePickerDialog.findViewById(R.id.clear).setVisibility(View.GONE);
        }
        if (dateTarget == 1) {
            datePickerDialog.setTitle("结束日期");
            datePickerDialog.findViewById(R.id.close).setVisibility(View.GONE);
            TextView clear = (TextView) datePickerDialog.findViewById(R.id.clear);
            clear.setVisibility(View.VISIBLE);
            // Clearing removes the optional end date, which later lets any start date pass the
            // order check in onDateSelected.
            clear.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    autoConfig.setEndDate(null);
                    TextView tvEndDate = ViewCache.findCachedView(rootView, R.id.tv_end_date);
                    tvEndDate.setText("选择结束日期");
                    datePickerDialog.dismiss();
                }
            });
        }
        datePickerDialog.show();
    }

    private void hideBottomDialog() {
        if (bottomDialog != null && bottomDialog.isShowing()) {
            bottomDialog.dismiss();
        }
    }

    /**
     * The bottom sheet is built once, and its three buttons send their clicks back to onClick.
     */
    private void showPhotoPicker() {
        if (bottomDialog == null) {
            BottomDialog dialog = new BottomDialog(this);
            dialog.setContentView(R.layout.view_account_picture_taker);
            dialog.findViewById(R.id.from_album).setOnClickListener(this);
            dialog.findViewById(R.id.take_picture).setOnClickListener(this);
            dialog.findViewById(R.id.cancel).setOnClickListener(this);
            bottomDialog = dialog;
        }
        // The isShowing check stops a repeated tap from calling show again while the sheet is
        // already open.
        if (!bottomDialog.isShowing()) {
            bottomDialog.show();
        }
    }

    private void showDeleteConfirm() {
        TwoButtonDialog dialog = new TwoButtonDialog(this);
        // The dialog cannot be dismissed by tapping outside it, so the user must pick one of the
        // two buttons.
        dialog.setCancelable(false);
        dialog.setMessage("您确定要删除此条周期记账吗")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteAutoAccount();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    private void setDefaultCycle() {
        TextView cycle = ViewCache.findCachedView(rootView, R.id.tv_cycle);
        cycle.setText("每天");
        autoConfig.setCycle(0);
    }

    /**
     * Sets the start date to the beginning of today and shows it. The month is shown plus one
     * because Calendar months start at 0.
     */
    private void setDefaultDate() {
        Calendar now = Calendar.getInstance();
        DateUtils.truncateToDay(now);
        autoConfig.setDate(now.getTime());

        TextView date = ViewCache.findCachedView(rootView, R.id.tv_start_date);
        date.setText(now.get(Calendar.YEAR) + "年" + (now.get(Calendar.MONTH) + 1) + "月" + now.get(Calendar.DAY_OF_MONTH) + "日");
    }

    @Override
    public void onTypeSelected(int id) {
        switch (id) {
            case R.id.ll_type_out:
                loadUserBillTypes(1, autoConfig.getUserId(), autoConfig.getBooksId(), true);
                isExpense = true;
                if (typeDialog != null) {
                    typeDialog.setType(1);
                }
                break;
            case R.id.ll_type_in:
                loadUserBillTypes(0, autoConfig.getUserId(), autoConfig.getBooksId(), true);
                isExpense = false;
                if (typeDialog != null) {
                    typeDialog.setType(0);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemSelected(int value, String displayName) {
        TextView tvCycle = ViewCache.findCachedView(rootView, R.id.tv_cycle);
        tvCycle.setText(displayName);
        autoConfig.setCycle(value);
    }

    @Override
    public void onAccountSelected(FundAccount account) {
        if (account == null) {
            if (fundAccountDialog.getCount() > 0) {
                fundAccountDialog.selectPosition(0);
            }
        } else {
            TextView tvAccount = ViewCache.findCachedView(rootView, R.id.tv_account);
            tvAccount.setText(account.getAccountName());

            JZImageView imageView = ViewCache.findCachedView(rootView, R.id.iv_account);
            String accountIcon = account.getIcon();
            // When a skin is active, the account icon is tinted with the skin's secondary text
            // colour; otherwise it is drawn plain.
            if (SkinManager.getInstance().isSkinApplied()) {
                imageView.setImageState(new JZImageView.ImageStateBuilder().
                        imageName(accountIcon).tintColor(AppUtils.getThemeColor(this, R.color.skin_color_text_second)));

            } else {
                imageView.setImageName(accountIcon);
            }

            autoConfig.setFundAccount(account);
        }
    }

    @Override
    public void onDateSelected(int year, int month, int date) {
        Calendar calendar = Calendar.getInstance();
        DateUtils.truncateToDay(calendar);
        // month uses Calendar's 0-based months. Only year, month and day change here, so the
        // zeroed time of day set by truncateToDay stays in place.
        calendar.set(year, month, date);
        if (dateTarget == 0) {
            Date endDate = autoConfig.getEndDate();
            // An equal date is allowed. The check rejects only a start date strictly after the end
            // date, and the end-date branch likewise rejects only an end date strictly before the
            // start date.
            if (endDate != null && (calendar.getTime().getTime() > endDate.getTime())) {
                showToast("开始日期须不晚于结束日期");
                return;
            }
            TextView tvStartDate = ViewCache.findCachedView(rootView, R.id.tv_start_date);
            tvStartDate.setText(year + "年" + (month + 1) + "月" + date + "日");
            autoConfig.setDate(calendar.getTime());
        }
        if (dateTarget == 1) {
            Date startDate = autoConfig.getDate();
            if (startDate != null && (calendar.getTime().getTime() < startDate.getTime())) {
                showToast("结束日期须不早于开始日期");
                return;
            }
            TextView tvEndDate = ViewCache.findCachedView(rootView, R.id.tv_end_date);
            tvEndDate.setText(year + "年" + (month + 1) + "月" + date + "日");
            autoConfig.setEndDate(calendar.getTime());
        }
    }

    /**
     * Loads the visible accounts, gives them to the dialog with the first caller's chosen account,
     * then asks the dialog to select the config's current account.
     */
    private void loadFundAccounts(final FundAccount selectedAccount) {
        addSubscription(DaoManager2.getInstance().getFundAccountDao().listVisibleAccounts(getApplicationContext(), JZApp.getCurrentUser().getUserId())
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        handleFundAccounts((List<FundAccount>) o);
                    }

                    public void handleFundAccounts(List<FundAccount> fundAccounts) {
                        // selectAccount runs with the config's account as it stands when the list
                        // arrives, which may have changed since the request was made.
                        fundAccountDialog.setAccounts(fundAccounts, selectedAccount);
                        fundAccountDialog.selectAccount(autoConfig.getFundAccount());
                    }
                }, new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        handleError((Throwable) o);
                    }

                    public void handleError(Throwable throwable) {
                        new Logger2().error("loadFundAccount failed ->", throwable);
                        showToast("读取数据失败！");
                    }
                }));
    }

    /**
     * Validation runs in order and stops at the first failure, each with its own toast: a non-zero
     * amount, then an account, then a start date, then the rule against past dates. Only then are
     * the member ids built and the config written.
     */
    private void saveAutoAccount() {
        String money = moneyEdit.getText().toString();
        if (money.length() > 0) {
            // An empty field, or a value such as "0" or "0.00", is rejected. Any other parsed
            // value becomes the amount.
            if (Double.valueOf(money) != 0) {
                autoConfig.setMoney(Double.valueOf(money));
            } else {
                showToast("请输入有效金额");
                return;
            }
        } else {
            showToast("请输入有效金额");
            return;
        }

        String memo = memoEdit.getText().toString();
        // An empty memo is stored as null rather than an empty string.
        if (!TextUtils.isEmpty(memo)) {
            autoConfig.setMemo(memo);
        } else {
            autoConfig.setMemo(null);
        }

        if (autoConfig.getFundAccount() == null) {
            showToast("请选择账户");
            return;
        }
        if (autoConfig.getDate() == null) {
            showToast("请选择起始日期");
            return;
        }

        // Today is truncated to midnight, so a start date of today compares as equal and is
        // accepted.
        Calendar calendar = Calendar.getInstance();
        DateUtils.truncateToDay(calendar);
        Date today = calendar.getTime();
        // A start date before today is rejected for a new config. When editing, it is accepted
        // only if it still equals originalStartDate to the millisecond; so an old config can be
        // re-saved, but cannot be moved to another past day.
        Date startDate = autoConfig.getDate();
        //起始日期早于今天时，只允许编辑时保留原起始日期
        if (startDate.compareTo(today) == -1 && (!isEdit || isEdit && originalStartDate.getTime() !=
                startDate.getTime())) {
            showToast("不支持历史日期的周期账");
            return;
        }
        // With no member chosen, the config is saved for a single member whose id is the user id
        // followed by "-0"; for user "u1" that is "u1-0".
        if (selectedMembers.size() == 0) {
            selectedMembers.add(new Member(JZApp.getCurrentUser().getUserId() + "-0"));
        }
        // The ids are joined with a trailing comma that is removed below. For members "a" and "b",
        // this builds "a,b," and stores "a,b".
        StringBuilder memberIdsBuilder = new StringBuilder();
        for (Member member : selectedMembers) {
            memberIdsBuilder.append(member.getMemberId()).append(",");
        }
        //去掉最后一个逗号
        if (memberIdsBuilder.length() > 1) {
            memberIdsBuilder.deleteCharAt(memberIdsBuilder.length() - 1);
        }
        autoConfig.setMemberIds(memberIdsBuilder.toString());

        // insertAutoConfig is used for both new and edited configs; an edited one keeps its config
        // id.
        addSubscription(DaoManager2.getInstance().getAutoConfigDao().insertAutoConfig(getApplicationContext(), autoConfig)
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        onSaveSuccess((Integer) o);
                    }

                    public void onSaveSuccess(Integer integer) throws Exception {
                        // The change event carries code 1 for an edit and 0 for a new config, so
                        // listeners can tell the two apart.
                        if (isEdit) {
                            JZApp.getEBus().post(new AutoConfigChangeEvent(autoConfig, 1));
                        } else {
                            JZApp.getEBus().post(new AutoConfigChangeEvent(autoConfig, 0));
                            logger.info("save autoConfig succeed ->", integer);
                        }
                        JZApp.getEBus().post(new UserUpdateParam(JZApp.getCurrentUser()));
                        // A delayed sync is requested only for a registered user. RESULT_OK then
                        // tells the caller that the config was saved.
                        if (JZApp.getCurrentUser().isUserRegistered()) {
                            JZApp.doDelaySync();
                        }
                        setResult(RESULT_OK);
                        finish();
                    }
                }, new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        onSaveError((Throwable) o);
                    }

                    public void onSaveError(Throwable throwable) throws Exception {
                        showToast("保存失败");
                    }
                }));
    }

    /**
     * Reloads one category group (1 expense, 0 income) for a user and book, and refreshes the type
     * label, the category label and the icon. isReset chooses the first category even when one is
     * already selected.
     */
    private void loadUserBillTypes(final int type, String userId, String booksId, final boolean isReset) {
        addSubscription(DaoManager2.getInstance().getUserBillTypeDao().loadBillTypesByGroup(getApplicationContext(), userId, booksId,
                type).compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        handleUserBillTypes((List<UserBillType>) o);
                    }

                    public void handleUserBillTypes(List<UserBillType> userBillTypes) {
                        TextView typeText = ViewCache.findCachedView(rootView, R.id.tv_in_out_type);
                        TextView categoryText = ViewCache.findCachedView(rootView, R.id.tv_category);
                        JZImageView iconImg = ViewCache.findCachedView(rootView, R.id.iv_category);
                        typeText.setText(type == 1 ? "支出" : "收入");
                        // An empty group clears the selection and shows a prompt to choose a
                        // category. autoConfig keeps its earlier bill type in this case.
                        if (userBillTypes.isEmpty()) {
                            selectedBillType = null;
                            categoryText.setText(String.format("选择%s类别", type == 1 ? "支出" : "收入"));
                            iconImg.setImageResource(0);
                        } else {
                            // Without isReset, an existing selection is kept; this lets a bill
                            // type that came from the intent survive the first load.
                            if (isReset || (selectedBillType == null)) {
                                selectedBillType = userBillTypes.get(0);
                            }
                            categoryText.setText(selectedBillType.getName());
                            iconImg.setImageState((new JZImageView.ImageStateBuilder().
                                    imageName(selectedBillType.getIcon()).color(selectedBillType.getColor())));
                            // The chosen category is written back to the config only when the
                            // group has categories.
                            autoConfig.setUserBillType(selectedBillType);
                        }
                    }
                }, new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        handleError((Throwable) o);
                    }

                    public void handleError(Throwable throwable) {
                        logger.error("loadUserBill failed!", throwable);
                        showToast("读取类型失败！");
                    }
                }));
    }

    /**
     * A simple linear search of the stored ids; a null array means no member is selected.
     */
    private boolean isMemberSelected(@NonNull Member member, String[] selectdIds) {
        if (selectdIds == null) {
            return false;
        }
        for (String selectedId : selectdIds) {
            if (selectedId.equals(member.getMemberId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Loads the user's members, keeps those with state 1 plus any already selected, and rebuilds
     * selectedMembers from the given ids. It then fills the member dialog, creating the dialog if
     * it does not exist yet.
     */
    private void loadMembers(@Nullable final String[] selectedIds) {
        addSubscription(DaoManager2.getInstance().getMemberDao().listMembers(this, JZApp.getCurrentUser().getUserId())
                .map(new Function() {
                    @Override
                    public Object apply(Object o) throws Exception {
                        return filterMembers((List<Member>) o);
                    }

                    public List<Member> filterMembers(List<Member> members) {
                        //所有可用的成员
                        List<Member> activeList = new ArrayList<>(members.size());
                        //所选的成员要留在列表里
                        Set<Member> targetSet = new TreeSet<>();
                        // For members A (state 1), B (state 0, id in selectedIds) and C (state 0),
                        // the list becomes [A, B] and selectedMembers becomes {B}. A selected
                        // member stays visible even if it is no longer active.
                        for (Member member : members) {
                            boolean isSelected = isMemberSelected(member, selectedIds);
                            if (isSelected) {
                                targetSet.add(member);
                            }
                            if ((member.getState() == 1) || (isSelected)) {
                                activeList.add(member);
                            }
                        }
                        // selectedMembers is replaced with the matches only, so any selected id
                        // that is not among the loaded members is dropped.
                        selectedMembers.clear();
                        selectedMembers.addAll(targetSet);
                        return activeList;
                    }
                }).compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        handleMembers((List<Member>) o);
                    }

                    public void handleMembers(List<Member> members) throws Exception {
                        // Multi-select mode is used only when more than one member is listed. The
                        // dialog is created once, so its mode is set by the first load.
                        if (memberPickDialog == null) {
                            memberPickDialog = new MemberPickDialog(AddAutoAccountActivity.this, AddAutoAccountActivity.this, members.size() > 1
                                    ? "TYPE_MULTI_MEMBER" : "TYPE_SINGLE_MEMBER");
                        }
                        memberPickDialog.setSelectedMembers(selectedMembers);
                        memberPickDialog.setMembers(members);
                    }
                }));

    }

    @Override
    public void onSelected(Set<Member> members) {
        selectedMembers.clear();
        selectedMembers.addAll(members);
        TextView memberText = ViewCache.findCachedView(rootView, R.id.tv_members);
        // The label reads "我" when nothing is selected, the member's name when one is selected,
        // and the count followed by "人" otherwise; three members show "3人".
        memberText.setText(selectedMembers == null || selectedMembers.size() == 0 ? "我" :
                (selectedMembers.size() == 1 ? selectedMembers.iterator().next().getName()
                        : selectedMembers.size() + "人"));
    }

    /**
     * Deletes the config and, once the DAO call succeeds, posts a change event with code 2, asks
     * for a delayed sync and closes. Unlike saving, the sync here does not check whether the user
     * is registered.
     */
    private void deleteAutoAccount() {
        addSubscription(DaoManager2.getInstance().getAutoConfigDao().deleteAutoConfig(this, autoConfig)
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        onDeleteSuccess((Integer) o);
                    }

                    public void onDeleteSuccess(Integer integer) throws Exception {
                        if (integer > 0) {
                            logger.info("integer ->", integer);
                        }
                        JZApp.getEBus().post(new AutoConfigChangeEvent(autoConfig, 2));
                        JZApp.doDelaySync();
                        finish();

                    }
                }));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == REQUEST_CATEGORY) {
            // The category screens may return their pick under either key, so the second key is
            // read only when the first one is missing.
            selectedBillType = data.getParcelableExtra("USER_BILL");
            if (selectedBillType == null) {
                selectedBillType = data.getParcelableExtra("RESULT_USER_BILL");
            }
            autoConfig.setUserBillType(selectedBillType);
            TextView category = ViewCache.findCachedView(rootView, R.id.tv_category);
            category.setText(selectedBillType.getName());

            JZImageView imageView = ViewCache.findCachedView(rootView, R.id.iv_category);
            imageView.setImageState(new JZImageView.ImageStateBuilder().imageName(selectedBillType.getIcon())
                    .color(selectedBillType.getColor()));
        } else if (requestCode == REQUEST_PHOTO) {
            // An empty image name from the enlarged view means the photo was removed there, so it
            // is cleared here as well.
            String url = data.getStringExtra("RESULT_IMAGE_NAME");
            if (TextUtils.isEmpty(url)) {
                autoConfig.setImageUrl(null);
            } else {
                autoConfig.setImageUrl(url);
            }
            updatePhotoView();
        } else if (requestCode == REQUEST_ALBUM) {
            ArrayList<String> images = data.getStringArrayListExtra("selector_results");
            // A null result list is wrapped as an empty Optional. saveImage then fails it and
            // shows the error toast; only the first selected image is used.
            saveImage(Observable.just(Optional.ofNullable(images != null ? images.get(0) : null)));
        } else if (requestCode == ImageUtil.REQUEST_CAMERA) {
            // ImageUtil.handleActivityResult handles the camera's result and supplies the path
            // observable.
            saveImage(ImageUtil.handleActivityResult(getApplicationContext(), requestCode, resultCode, data));
        }
    }

    /**
     * Shows either the empty "add photo" state or a thumbnail with its delete button, based only
     * on whether the config has an image name.
     */
    private void updatePhotoView() {
        ImageView photo = ViewCache.findCachedView(rootView, R.id.photo);
        TextView picNum = ViewCache.findCachedView(rootView, R.id.tv_photo_num);
        ImageView deletePhoto = ViewCache.findCachedView(rootView, R.id.delete_photo);
        if (TextUtils.isEmpty(autoConfig.getImageUrl())) {
            photo.setVisibility(View.GONE);
            deletePhoto.setVisibility(View.GONE);
            picNum.setText("添加照片");
        } else {
            photo.setVisibility(View.VISIBLE);
            deletePhoto.setVisibility(View.VISIBLE);
            // The thumbnail is resized to 55dp square and tagged with this class, which lets
            // onDestroy cancel the load.
            int size = AppUtils.dpToPx(this, 55);
            Picasso.with(getApplicationContext()).load(ImageUtil.getImageUri(this, autoConfig.getImageUrl()))
                    .resize(size, size)
                    .tag(getClass())
                    .transform(new PicassoTransforms.SquareTransformation()).centerCrop().into(photo);
            picNum.setText("1/1");
        }
    }

    /**
     * Stores the picked image and records its name on the config. A null observable does nothing;
     * otherwise a progress dialog is shown while the file is handed to the image-upload DAO.
     */
    private void saveImage(@Nullable Observable<Optional<String>> pathObb) {
        if (pathObb == null) {
            return;
        }

        showToast("存储图片中，请稍后...");
        showProgressDialog();
        // The progress dialog cannot be cancelled, and both the success and the error callback
        // dismiss it.
        setProgressCancelable(false);
        addSubscription(pathObb.flatMap(new Function() {
            @Override
            public Object apply(Object o) throws Exception {
                return uploadImage((Optional<String>) o);
            }

            public ObservableSource<String> uploadImage(Optional<String> optional) throws Exception {
                // An empty path is turned into an error, so it reaches the error consumer instead
                // of the upload DAO.
                if (!optional.isPresent()) {
                    throw new RuntimeException();
                }
                String targetPath = optional.get();
                return DaoManager2.getInstance().getImageUploadDao()
                        .addImageUpload(asContext(), targetPath, autoConfig.getImageUrl(), true, 0).toObservable();
            }
        }).compose(JZApp.workerIOThreadChange())
                .subscribe(new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        onImageSaved((String) o);
                    }

                    public void onImageSaved(String imagePath) throws Exception {
                        // The DAO returns a name without an extension, and ".webp" is added to it.
                        // A returned "abc" is stored as "abc.webp".
                        String name = imagePath + ".webp";
                        autoConfig.setImageUrl(name);
                        updatePhotoView();
                        dismissProgressDialog();
                    }
                }, new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        onImageSaveError((Throwable) o);
                    }

                    public void onImageSaveError(Throwable throwable) throws Exception {
                        // The progress dialog is dismissed before the toast, so a failed store
                        // leaves the form usable with its earlier image unchanged.
                        dismissProgressDialog();
                        showToast("获取图片失败！");
                        logger.error("获取图片失败！", throwable);
                    }
                }));

    }
}
