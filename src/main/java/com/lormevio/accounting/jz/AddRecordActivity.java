/*
 * Screen for entering a new bookkeeping record or editing an existing one, built around the single
 * UserCharge in the charge field that most handlers read and update. onCreate builds the charge
 * from launch extras, restores it from saved state, or loads it by id. refreshViews then starts
 * asynchronous loads of bill types, fund accounts, members and account books, whose results fill
 * the type grid and the picker dialogs. Taps, dialog callbacks and app bus events change the
 * charge and call refreshCharge to redraw the summary labels. Saving runs validateCharge, an
 * optional offer to set up automatic recurring records, then saveChargeRecord, which either
 * returns the charge and closes or resets the form for the next entry.
 */
package com.lormevio.accounting.jz;

import android.Manifest;
import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.SingleSource;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import cn.dreamtobe.kpswitch.util.KeyboardUtil;
import cn.dreamtobe.kpswitch.widget.KPSwitchPanelRelativeLayout;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.AccountBookTitleAdapter;
import com.lormevio.accounting.adapter.BillTypeAdapter4;
import com.lormevio.accounting.adapter.ViewCache;
import com.lormevio.accounting.dialog.BottomDialog;
import com.lormevio.accounting.dialog.DateTimePickerDialog;
import com.lormevio.accounting.dialog.FundAccountDialog;
import com.lormevio.accounting.dialog.MemberPickDialog;
import com.lormevio.accounting.dialog.TwoButtonDialog;
import com.lormevio.accounting.db.AccountBook;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.FundBillType;
import com.lormevio.accounting.db.Member;
import com.lormevio.accounting.db.MemberCharge;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserBillType;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.event.BillListRefreshEvent;
import com.lormevio.accounting.event.BillTypeBox;
import com.lormevio.accounting.event.BillTypeParam;
import com.lormevio.accounting.event.FundParam;
import com.lormevio.accounting.event.FundSetupEvent;
import com.lormevio.accounting.event.MemberParam;
import com.lormevio.accounting.event.PosParam;
import com.lormevio.accounting.event.ShareBookEvent;
import com.lormevio.accounting.event.UserChargeParam;
import com.lormevio.accounting.event.UserUpdateParam;
import com.lormevio.accounting.jz.autoAccount.AddAutoAccountActivity;
import com.lormevio.accounting.net.ApiResponse;
import com.lormevio.accounting.net.data.SignInData;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.service.FundBillTypeDao;
import com.lormevio.accounting.ui.NumEquationView;
import com.lormevio.accounting.ui.NumInputView;
import com.lormevio.accounting.ui.NumKeyboardView;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.DateUtils;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.util.ColorAnimator;
import com.lormevio.accounting.util.ImageUtil;
import com.lormevio.accounting.util.Logger2;
import com.lormevio.accounting.util.Optional;
import com.lormevio.accounting.util.PrefUtils;
import com.tbruyelle.rxpermissions2.Permission;
import com.g.a.SkinManager;
import com.zfdang.multiple_images_selector.ImagesSelectorActivity;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

/**
 * The activity is the listener for the date picker, fund account and member dialogs it creates.
 * Their selections arrive through onDateTimeSelected, onAccountSelected and onSelected, and each
 * writes straight into charge.
 */
public class AddRecordActivity extends BaseActivity implements OnClickListener, DateTimePickerDialog.DateTimeSelectListener, FundAccountDialog.FundAccountSelectListener, MemberPickDialog.MemberSelectionListener {

    /**
     * Extra read in onCreate: VALUE_INCOME stores 0 and VALUE_EXPENSE stores 1 as the remembered
     * bill kind before the views are filled. Any other value leaves the remembered kind unchanged.
     */
    public static final String ParamInOut = "PARAM_IN_OUT";
    /**
     * fromWidget only becomes true when this extra's value equals the key string itself.
     */
    public static final String ParamWidget = "PARAM_WIDGET";
    public static final String VALUE_INCOME = "0";
    public static final String VALUE_EXPENSE = "1";
    /**
     * Key under which the saved UserCharge is returned in the result intent. It is used both after
     * a final save and on back after a save-and-continue.
     */
    public static final String ResultAddRecord = "RESULT_ADD_RECORD";

    /**
     * NEW builds a fresh charge with a random UUID. EDIT loads an existing charge by id and sets
     * modifyCharge.
     */
    private static final int SHOW_TYPE_NEW = 0;
    private static final int SHOW_TYPE_EDIT = 1;
    private static final String ParamShowType = "PARAM_SHOW_TYPE";
    private static final String ParamChargeId = "PARAM_CHARGE_ID";
    private static final String ParamChargeDate = "PARAM_CHARGE_DATE";
    private static final String ParamBillDate = "billdate";
    private static final String ParamFund = "PARAM_FUND";
    private static final String ParamAutoConfigHasFundAccount = "PARAM_AUTO_CONFIG_HAS_FUND_ACCOUNT";
    private static final String SevenDaysKey = "seven_days";
    private static final String ActivityIdKey = "activityId";
    /**
     * Request codes matched in onActivityResult. ImageUtil.REQUEST_CAMERA is matched there as
     * well, so none of these may share its value.
     */
    private static final int REQUEST_ALBUM = 294;
    public static final int REQUEST_BILL_TYPE = 53;
    private static final int REQUEST_BIG_IMAGE = 51;
    private static final int REQUEST_LOCATION = 295;
    private static final int REQUEST_AUTO_ACCOUNT = 17;

    /**
     * Source-retained marker placed on currentShowType. It declares no members and has no effect
     * at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    @interface RecordMarker {
    }

    /**
     * A null or empty chargeId opens in NEW mode and logs the tracking event. Any other id opens
     * in EDIT mode, and onCreate then loads that charge.
     */
    public static Intent intentForCharge(Context context, String chargeId) {
        if (TextUtils.isEmpty(chargeId)) {
            EventTracker.onEvent(context, "ab_accounting", "记一笔账");
        }
        Intent intent = new Intent(context, AddRecordActivity.class);
        intent.putExtra(ParamShowType, TextUtils.isEmpty(chargeId) ? SHOW_TYPE_NEW : SHOW_TYPE_EDIT);
        intent.putExtra(ParamChargeId, chargeId);
        return intent;
    }

    /**
     * No show-type extra is added, so onCreate falls back to SHOW_TYPE_NEW. The fund account given
     * here sets hasPresetFund, which stops later bill type choices from replacing the account.
     */
    public static Intent intentForFund(Context context, FundAccount fundAccount) {
        EventTracker.onEvent(context, "ab_accounting", "记一笔账");
        Intent intent = new Intent(context, AddRecordActivity.class);
        intent.putExtra(ParamFund, fundAccount);
        return intent;
    }

    /**
     * date is epoch milliseconds. onCreate uses it as the charge date but takes the hour and
     * minute from the current clock.
     */
    public static Intent intentForDate(Context context, long date) {
        EventTracker.onEvent(context, "ab_accounting", "记一笔账");
        Intent intent = new Intent(context, AddRecordActivity.class);
        intent.putExtra(ParamShowType, SHOW_TYPE_NEW);
        intent.putExtra(ParamChargeDate, date);
        return intent;
    }

    private Logger2 defaultTagLogger = new Logger2();

    private View rootView;

    private PopupWindow booksPopup;

    private AccountBookTitleAdapter booksAdapter;

    /**
     * HH:mm captured each time the calendar dialog opens. saveCharge compares it with the final
     * detail time to log whether the user picked a different time.
     */
    private String initialDetailTime;

    private DateTimePickerDialog calendarDialog;
    private FundAccountDialog fundDialog;
    private BottomDialog pictureDialog;
    private MemberPickDialog memberDialog;
    private BillTypeAdapter4 chargeTypeAdapter;

    /**
     * The record being edited. It stays null until an EDIT load succeeds, and most handlers return
     * early while it is null.
     */
    private UserCharge charge;

    private BottomSheetBehavior bottomSheet;

    /**
     * Clone of the last charge stored by save-and-continue. onBackPressed returns it as the
     * activity result.
     */
    private UserCharge savedCharge;
    /**
     * Kept so that a running color transition can be cancelled before the next one starts.
     */
    ColorAnimator highlightAnimator;

    private boolean fromWidget;
    /**是否从七天签到任务来的*/
    private boolean fromSevenDays;
    private @RecordMarker
    int currentShowType = SHOW_TYPE_NEW;
    /**
     * True from the start of saveImage until its success or error callback. While set, both
     * keyboard save actions refuse to save, so a record is not stored before its image name is
     * known.
     */
    private boolean imageSaving = false;

    /**
     * True when editing an existing record. It locks the book selector in shared books, keeps the
     * stored type and type id at save, and keeps members with another state selectable if they are
     * already attached.
     */
    private boolean modifyCharge = false;
    /**
     * Set when the launch intent carries a fund account. Bill type selection then no longer picks
     * a default fund account.
     */
    private boolean hasPresetFund = false;

    /**
     * Views are wired before any charge exists, so the listeners are ready when asynchronous loads
     * later call refreshViews. Without saved state the charge comes from the intent; with saved
     * state it is rebuilt from the bundle written by onSaveInstanceState.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_record);
        initViews();
        if (savedInstanceState == null) {
            fromWidget = ParamWidget.equals(getIntent().getStringExtra(ParamWidget));
            if (fromWidget) {
                EventTracker.onEvent(this, "widget_account", "小插件记一笔");
            }
            fromSevenDays = SevenDaysKey.equals(getIntent().getStringExtra(SevenDaysKey));
            // The widget's income or expense choice is written to the same preference that
            // updateData reads, so the matching tab opens first.
            String inOutValue = getIntent().getStringExtra(ParamInOut);
            if (VALUE_INCOME.equals(inOutValue)) {
                EventTracker.onEvent(this, "widget_account_in", "小插件-记收入");
                PrefUtils.putInt(this, "SP_CUR_BT" + JZApp.getCurrentUser().getUserId(), 0);
            } else if (VALUE_EXPENSE.equals(inOutValue)) {
                EventTracker.onEvent(this, "widget_account_out", "小插件-记支出");
                PrefUtils.putInt(this, "SP_CUR_BT" + JZApp.getCurrentUser().getUserId(), 1);
            }
            // An intent without this extra, such as one from intentForFund, is treated as a new
            // record.
            currentShowType = getIntent().getIntExtra(ParamShowType, SHOW_TYPE_NEW);
            if (currentShowType == SHOW_TYPE_EDIT) {
                String chargeId = getIntent().getStringExtra(ParamChargeId);
                modifyCharge = true;
                loadModifyCharge(chargeId);
            } else {
                // A new charge gets a random UUID and the current user's id and book before its
                // date is chosen.
                charge = new UserCharge(UUID.randomUUID().toString());
                charge.setUserId(JZApp.getCurrentUser().getUserId());
                charge.setBooksId(JZApp.getCurrentUser().getBooksType().getBooksId());

                // Three date sources are tried in order: the millisecond extra, then a text date
                // under billdate, then now. With either extra, the day comes from the extra while
                // HH:mm is the current time. For example, opening on an earlier day at 14:07
                // records that day with detail time 14:07.
                long dateTime = getIntent().getLongExtra(ParamChargeDate, -1);
                String dateStr = getIntent().getStringExtra(ParamBillDate);
                if (dateTime != -1) {
                    charge.setDate(new Date(dateTime));
                    charge.setDetailTime(DateUtils.formatDateWithPattern(new Date(), "HH:mm"));
                } else if (!TextUtils.isEmpty(dateStr)) {
                    try {
                        charge.setDate(DateUtils.getDateFormat().parse(dateStr));
                    } catch (ParseException e) {
                        charge.setDate(new Date(dateTime));
                    }
                    charge.setDetailTime(DateUtils.formatDateWithPattern(new Date(), "HH:mm"));
                } else {
                    Date now = new Date();
                    charge.setDate(now);
                    charge.setDetailTime(DateUtils.formatDateWithPattern(now, "HH:mm"));
                }

                // A preset fund account is shown at once. Without one, checkFundPrompt first
                // decides asynchronously whether the fund dialog auto-selects the last account,
                // and only then fills the views.
                FundAccount fundAccount = getIntent().getParcelableExtra(ParamFund);
                if (fundAccount != null) {
                    hasPresetFund = true;
                    charge.setFundAccount(fundAccount);
                    refreshViews();
                } else {
                    checkFundPrompt();
                }
            }
        } else {
            // Member charges were saved as a separate Parcelable array. They are copied element by
            // element into a MemberCharge array, because a Parcelable[] cannot be cast to
            // MemberCharge[], and then wrapped in an ArrayList.
            charge = savedInstanceState.getParcelable("mCharge");
            modifyCharge = savedInstanceState.getBoolean("isModifyCharge");
            currentShowType = savedInstanceState.getInt("mCurrentShowType");
            Parcelable[] savedMemberCharges = savedInstanceState.getParcelableArray("mCharge.memberCharges");
            if (savedMemberCharges != null) {
                MemberCharge[] memberCharges = new MemberCharge[savedMemberCharges.length];
                System.arraycopy(savedMemberCharges, 0, memberCharges, 0, savedMemberCharges.length);
                charge.setMemberCharges(new ArrayList<>(Arrays.asList(memberCharges)));
            }
            refreshViews();
        }
        // Both run on every creation, including after a restore, so the unregistered hint and the
        // bus subscription are set up again for the new instance.
        checkRegistration();
        subscribeEvents();
    }

    /**
     * When editing in a shared book, the book selector is disabled without any query. Otherwise
     * the user's books are queried, and the selector stays active only when there is more than one
     * book.
     */
    private void loadBooks() {
        boolean shareBook = JZApp.getCurrentUser().getUserExtra().isShareBook();
        if (modifyCharge && shareBook) {
            findViewById(R.id.books_type).setClickable(false);
            findViewById(R.id.show_book_type).setVisibility(View.GONE);
        } else {
            addSubscription(DaoManager2.getInstance().getBooksTypeDao().queryAccountBooks(this, JZApp.getCurrentUser().getUserId()).compose(JZApp.workerSThreadChange()).subscribe(new Consumer<Object>() {
                @Override
                public void accept(Object o) {
                    updateBooks((List<AccountBook>) o);
                }

                // Finds the position of the selected book by id: the charge's own book when
                // editing, else the user's current book. The matching name is shown and the
                // position is passed to booksAdapter. If nothing matches, the charge's book id is
                // cleared and the search repeats, and because the first branch needs a non-null
                // charge book id, the repeat uses the user's current book.
                public void updateBooks(List<AccountBook> books) {
                    if (books != null && books.size() > 1) {
                        int selPos = -1;
                        do {
                            String booksId;
                            if (modifyCharge && charge.getBooksId() != null) {
                                booksId = charge.getBooksId();
                            } else {
                                booksId = JZApp.getCurrentUser().getUserExtra().getAccountBook().getBooksId();
                            }
                            TextView tv = ViewCache.findCachedView(rootView, R.id.books_type);
                            for (int i = 0; i < books.size(); i++) {
                                if (booksId.equals(books.get(i).getBooksId())) {
                                    tv.setText(books.get(i).getName());
                                    selPos = i;
                                    break;
                                }
                            }
                            if (selPos == -1) {
                                charge.setBooksId(null);
                            }
                        } while (selPos == -1);
                        booksAdapter.setBooks(books, selPos);

                    } else {
                        findViewById(R.id.books_type).setClickable(false);
                        findViewById(R.id.show_book_type).setVisibility(View.GONE);
                    }
                }
            }));
        }
    }

    /**
     * One app bus subscription dispatches each event to a handler by its class. Events of any
     * other class are ignored.
     */
    private void subscribeEvents() {
        addSubscription(JZApp.getEBus().toObservable().subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) {
                if (o instanceof BillTypeBox) {
                    onBillTypeEvent((BillTypeBox) o);
                } else if (o instanceof FundParam) {
                    onFundEvent((FundParam) o);
                } else if (o instanceof BillTypeParam) {
                    onBillTypeUpdate((BillTypeParam) o);
                } else if (o instanceof UserUpdateParam) {
                    onBooksChanged((UserUpdateParam) o);
                } else if (o instanceof BillListRefreshEvent) {
                    toggleEditMode((BillListRefreshEvent) o);
                } else if (o instanceof MemberParam) {
                    // For position 0 the event's member is added with a share of 0.0: appended in
                    // multi-member mode, or replacing the selection in single-member mode.
                    // validateCharge recomputes the share at save. Other positions only redraw the
                    // labels.
                    if (charge == null) return;
                    MemberParam param = (MemberParam) o;
                    if (param.position == 0) {
                        if (memberDialog.getSelectionType().equals("TYPE_MULTI_MEMBER")) {
                            charge.getMemberCharges().add(new MemberCharge(null, param.member, 0.0));
                        } else {
                            charge.getMemberCharges().clear();
                            charge.getMemberCharges().add(new MemberCharge(null, param.member, 0.0));
                        }
                    }
                    refreshCharge();
                } else if (o instanceof ShareBookEvent) {
                    onBooksSelected((ShareBookEvent) o);
                } else if (o instanceof FundSetupEvent) {
                    onFundBillTypeEvent((FundSetupEvent) o);
                }
            }
        }));
    }

    @Override
    public void onDateTimeSelected(Date date, int hour, int minute) {
        if (charge == null) return;
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        DateUtils.truncateToDay(c);
        charge.setDate(c.getTime());
        String detailTime = (hour < 10 ? "0" + hour : hour + "") + ":" + (minute < 10 ? "0" + minute : minute + "");
        charge.setDetailTime(detailTime);
        refreshCharge();
    }

    /**
     * Skipped for registered users. Otherwise the user DAO is asked, and a true answer shows a
     * snackbar whose action opens the phone login screen.
     */
    private void checkRegistration() {
        if (JZApp.getCurrentUser().isUserRegistered()) {
            return;
        }
        addSubscription(DaoManager2.getInstance().getUserDao().hasUser(this).compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        showUnregisteredHint((Boolean) o);
                    }

                    public void showUnregisteredHint(Boolean unregisterd) {
                        if (unregisterd) {
                            // Duration 0 is Snackbar.LENGTH_LONG.
                            Snackbar.make(rootView, "未登录数据会无法保存到账号哦", 0)
                                    .setAction("登录", new OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Intent intent = LoginsActivity.createPhoneIntent(AddRecordActivity.this, null, 0);
                                            startActivity(intent);
                                        }
                                    }).show();
                        }
                    }
                }));
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelable("mCharge", charge);
        outState.putBoolean("isModifyCharge", modifyCharge);
        outState.putInt("mCurrentShowType", currentShowType);
        Collection<MemberCharge> memberCharges = charge == null ? null : charge.getMemberCharges();
        if (memberCharges != null) {
            outState.putParcelableArray("mCharge.memberCharges", memberCharges.toArray(new MemberCharge[memberCharges.size()]));
        } else {
            outState.putParcelableArray("mCharge.memberCharges", null);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Loads the charge for EDIT mode. An absent result shows a toast and leaves charge null; a
     * load error is logged and the screen closes.
     */
    private void loadModifyCharge(String chargeId) {
        addSubscription(DaoManager2.getInstance().getUserChargeDao().queryChargeById(this, chargeId)
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        onChargeLoaded((Optional) o);
                    }

                    public void onChargeLoaded(Optional<UserCharge> data) {
                        if (!data.isPresent()) {
                            showToast("读取失败！");
                            return;
                        }
                        UserCharge charge = data.get();
                        // A shared-book charge, which validateCharge marks with type 6, that
                        // belongs to another user throws here instead of being assigned to the
                        // screen.
                        if (charge.getType() == 6 && !charge.getUserId().equals(JZApp.getCurrentUser().getUserId())) {
                            throw new RuntimeException("Modify other people charge!!!");
                        }
                        AddRecordActivity.this.charge = charge;
                        refreshViews();
                    }
                }, new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        onLoadError((Throwable) o);
                    }

                    public void onLoadError(Throwable error) {
                        defaultTagLogger.d("initModify failed!", error);
                        finish();
                    }
                }));
    }


    /**
     * Whether the user already has charges decides if the fund dialog auto-selects the last used
     * account. On the NEW path without a preset fund, the views are filled only after this answer
     * arrives.
     */
    private void checkFundPrompt() {
        addSubscription(DaoManager2.getInstance().getUserChargeDao().hasCharges(this, JZApp.getCurrentUser().getUserId())
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer() {

                    @Override
                    public void accept(Object o) throws Exception {
                        handleFundPrompt((Boolean) o);
                    }

                    public void handleFundPrompt(Boolean hasData) {
                        initFundDialog(hasData);
                        refreshViews();
                    }
                }));
    }

    /**
     * Creates the dialog on the first call only. Later calls just update its auto-select flag.
     */
    private void initFundDialog(boolean autoSelect) {
        if (fundDialog == null) {
            fundDialog = new FundAccountDialog(this, this);
            fundDialog.setSetupVisible(true);
        }
        fundDialog.setAutoSelectLast(autoSelect);
    }

    /**
     * Copies charge into the inputs and then triggers every data load. A null charge closes the
     * screen instead.
     */
    private void refreshViews() {
        if (charge == null) {
            finish();
            return;
        }
        NumInputView viewMoney = ViewCache.findCachedView(rootView, R.id.account_money);
        // A zero amount leaves the input empty for a new record. A stored amount is shown through
        // formatTwoDecimals and marked so that the next key press replaces it instead of appending
        // to it.
        if (charge.getMoney() != 0d) {
            viewMoney.setText(AppUtils.formatTwoDecimals(charge.getMoney()));
            viewMoney.setClearTextOnNextChange();
            viewMoney.refreshCursor();
        }
        EditText memo = ViewCache.findCachedView(rootView, R.id.account_memo);
        memo.setText(charge.getMemo());
        TextView booksType = ViewCache.findCachedView(rootView, R.id.books_type);
        // The label starts with the user's current book; loadBooks later replaces it with the
        // charge's own book when editing.
        booksType.setText(JZApp.getCurrentUser().getUserExtra().getAccountBook().getName());
        boolean shareBook = JZApp.getCurrentUser().getUserExtra().isShareBook();
        if (modifyCharge && shareBook) {
            ViewCache.findCachedView(rootView, R.id.layout_books_select).setClickable(false);
            ViewCache.findCachedView(rootView, R.id.show_book_type).setVisibility(View.GONE);
        }
        updateData();
        refreshCharge();
    }

    /**
     * Picks the bill kind to show: the remembered SP_CUR_BT value for this user, defaulting to 1,
     * unless the charge already has a bill, whose type then wins. Switching the kind loads bill
     * types, and loads of fund accounts, members and books are started alongside.
     */
    private void updateData() {
        if (charge == null) {
            defaultTagLogger.d("update data with null Charge!");
            return;
        }
        int defaultType = PrefUtils.getInt(this, "SP_CUR_BT" + JZApp.getCurrentUser().getUserId(), 1);
        if (charge.getBillId() != null) {
            if (charge.getUserBillType() == null) {
                defaultTagLogger.d("updateData get null userBillType value!");
            } else {
                defaultType = charge.getUserBillType().getType();
            }
        }
        switchRecordType(defaultType);
        loadFundAccounts();
        loadMembers();
        loadBooks();
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initViews() {
        rootView = this.findViewById(R.id.rootView);
        Toolbar toolbar = this.findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        setTitle(null);

        booksAdapter = new AccountBookTitleAdapter(this);
        // Clicks on these views all go to onClick, which switches on the view id.
        ViewCache.findCachedView(rootView, R.id.account_type_layout).setOnClickListener(this);
        ViewCache.findCachedView(rootView, R.id.account_camera_layout).setOnClickListener(this);
        ViewCache.findCachedView(rootView, R.id.account_date_layout).setOnClickListener(this);
        ViewCache.findCachedView(rootView, R.id.account_member_layout).setOnClickListener(this);
        ViewCache.findCachedView(rootView, R.id.account_location_layout).setOnClickListener(this);
        ViewCache.findCachedView(rootView, R.id.account_edit_finish).setOnClickListener(this);
        ViewCache.findCachedView(rootView, R.id.recordType_in).setOnClickListener(this);
        ViewCache.findCachedView(rootView, R.id.recordType_out).setOnClickListener(this);
        ViewCache.findCachedView(rootView, R.id.layout_books_select).setOnClickListener(this);
        ViewCache.findCachedView(rootView, R.id.account_memo_ok).setOnClickListener(this);

        final RecyclerView chargeTypes = ViewCache.findCachedView(rootView, R.id.charge_types);
        final View bottomSheetView = ViewCache.findCachedView(rootView, R.id.bottom_sheet);
        ((CoordinatorLayout.LayoutParams) bottomSheetView.getLayoutParams()).setBehavior(new BottomSheetBehavior());
        chargeTypes.setLayoutManager(new GridLayoutManager(this, 5));
        // Posted so that both heights are measured first. The grid's bottom padding becomes the
        // smaller of the grid and sheet heights; for example, 600 px and 420 px give 420.
        // toggleEditMode later stores this value in the view tag and restores it.
        chargeTypes.post(new Runnable() {
            @Override
            public void run() {
                chargeTypes.setPadding(chargeTypes.getPaddingLeft(), chargeTypes.getPaddingTop(), chargeTypes.getPaddingRight(),
                        Math.min(chargeTypes.getHeight(), bottomSheetView.getHeight()));
            }
        });
        chargeTypes.setHasFixedSize(true);
        chargeTypeAdapter = new BillTypeAdapter4(chargeTypes);
        chargeTypes.setAdapter(chargeTypeAdapter);

        // Acts only on the first move of each drag, and never in edit mode 1. A finger moving down
        // while the grid can still scroll down, or moving up while it can scroll back up,
        // collapses the sheet; any other case toggles it. scrolling resets on down, up and cancel,
        // and returning false lets the grid scroll normally.
        chargeTypes.setOnTouchListener(new View.OnTouchListener() {
            float lastY;
            boolean scrolling = false;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_MOVE:
                        if (!scrolling && chargeTypeAdapter.getEditMode() != 1) {
                            final boolean toScrollUp = event.getY() - lastY > 0;
                            lastY = event.getY();
                            final boolean up = v.canScrollVertically(1);
                            final boolean down = v.canScrollVertically(-1);
                            if ((up || down) && ((toScrollUp && up) || (!toScrollUp && down))) {
                                bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
                            } else {
                                toggleBottomSheet();
                            }
                            scrolling = true;
                        }
                        break;
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        scrolling = false;
                }
                return false;
            }
        });

        final EditText memoInput = ViewCache.findCachedView(rootView, R.id.account_memo);
        final NumInputView moneyInput = ViewCache.findCachedView(rootView, R.id.account_money);
        final NumEquationView equationView = ViewCache.findCachedView(rootView, R.id.money_equation);
        final NumKeyboardView numKeyboard = ViewCache.findCachedView(rootView, R.id.numKeyboard);

        // The keyboard writes into the amount input and the equation view. Its save action maps to
        // a full save that closes the screen, and save-and-continue maps to a save that resets the
        // form.
        numKeyboard.setInputView(moneyInput, equationView);
        moneyInput.refreshCursor();
        numKeyboard.setKeyboardListener(new NumKeyboardView.KeyboardListener() {

            @Override
            public void onSave() {
                onSaveClick();
            }

            @Override
            public void onSaveAndContinue() {
                onEquationDone();
            }

        });

        bottomSheet = BottomSheetBehavior.from(ViewCache.findCachedView(rootView, R.id.bottom_sheet));
        bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);

        // When the memo loses focus, the number keyboard is restored. In edit type 1, the amount
        // selection read at that moment is applied again on the next frame.
        memoInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    EventTracker.onEvent(JZApp.getAppContext(), "addRecord_memo", "记一笔-备注");
                } else {
                    numKeyboard.restore();
                    if (numKeyboard.getEditType() == 1) {
                        final int start = moneyInput.getSelectionStart();
                        final int end = moneyInput.getSelectionEnd();
                        moneyInput.post(new Runnable() {
                            @Override
                            public void run() {
                                moneyInput.setSelection(start, end);
                            }
                        });
                    }
                }
            }
        });
        // Caps the memo at 500 characters by cutting off the excess after each change; for
        // example, pasting 520 characters keeps the first 500 and shows a toast. The deletion
        // fires this watcher once more, but the length is then within the cap.
        memoInput.addTextChangedListener(new TextWatcher() {
            private final int maxLength = 500;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > maxLength) {
                    showToast("最多支持输入" + maxLength + "个字哦...");
                    s.delete(maxLength, s.length());
                }
            }
        });
        // From the first move of a touch on the memo, parents are asked not to intercept, so the
        // drag stays with the memo instead of moving the sheet. Up or cancel hands interception
        // back to the parents.
        memoInput.setOnTouchListener(new View.OnTouchListener() {
            boolean disallowed;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_MOVE:
                        if (!disallowed) {
                            v.getParent().requestDisallowInterceptTouchEvent(true);
                            disallowed = true;
                        }
                        break;
                    case MotionEvent.ACTION_DOWN:
                        disallowed = false;
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                }
                return false;
            }
        });

        // Shared by the amount input and the equation view. On focus, the system keyboard is
        // hidden and the number keyboard shown on the next frame. On losing focus, the amount
        // input is re-enabled only when neither of the two holds focus.
        final View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View view, boolean hasFocus) {
                if (hasFocus) {
                    moneyInput.post(new Runnable() {
                        @Override
                        public void run() {
                            AppUtils.hideKeyboard(view);
                            showKeyboard();
                        }
                    });
                } else {
                    if (!moneyInput.hasFocus() && !equationView.hasFocus()) {
                        moneyInput.setEnabled(true);
                    }
                }
            }
        };
        moneyInput.setOnFocusChangeListener(focusChangeListener);
        equationView.setOnFocusChangeListener(focusChangeListener);
        // Tapping the amount re-expands the sheet if it was collapsed.
        moneyInput.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bottomSheet.getState() != BottomSheetBehavior.STATE_EXPANDED) {
                    bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            }
        });

        // Any new state other than settling or expanded, such as dragging or hidden, hides the
        // system keyboard and forces the sheet to collapsed. lastState stops the same state from
        // being handled twice in a row.
        bottomSheet.setHideable(false);
        bottomSheet.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {

            private int lastState;

            @Override
            public void onStateChanged(@NonNull View bottomSheetView, int newState) {
                if (newState != lastState) {
                    if (!(newState == BottomSheetBehavior.STATE_SETTLING || newState == BottomSheetBehavior.STATE_EXPANDED)) {
                        AppUtils.hideKeyboard(rootView);
                        bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
                    }
                    lastState = newState;
                }
                if (newState == BottomSheetBehavior.STATE_EXPANDED) bottomSheetView.requestLayout();
            }

            @Override
            public void onSlide(@NonNull View bottomSheetView, float slideOffset) {

            }
        });

        // KeyboardUtil ties the panel container to the system keyboard. While the system keyboard
        // shows, the memo confirm button fades in and the money fields drop the system keyboard;
        // once it hides, the number keyboard comes back.
        KPSwitchPanelRelativeLayout numKeyboardContainer = ViewCache.findCachedView(rootView, R.id.numKeyboard_container);
        numKeyboardContainer.setIgnoreRecommendHeight(true);
        KeyboardUtil.attach(this, numKeyboardContainer,
                new KeyboardUtil.OnKeyboardShowingListener() {
                    @Override
                    public void onKeyboardShowing(boolean isKeyboardShowing) {
                        if (isKeyboardShowing) {
                            showConfirmButton();
                            if (moneyInput.hasFocus() || equationView.hasFocus()) {
                                AppUtils.hideKeyboard(moneyInput);
                            }
                        } else {
                            showKeyboard();
                        }
                    }
                });
    }

    /**
     * Expanding also fades out the memo confirm button.
     */
    private void toggleBottomSheet() {
        if (bottomSheet.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
        } else {
            animateConfirmButton(false);
            bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }

    /**
     * Shows the number keyboard panel, expands the sheet and hides the confirm button. Focus then
     * moves to the field matching the keyboard's edit type: the amount input for type 1, the
     * equation view otherwise.
     */
    private void showKeyboard() {
        ViewCache.findCachedView(rootView, R.id.numKeyboard_container).setVisibility(View.VISIBLE);
        bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
        NumKeyboardView numKeyboard = ViewCache.findCachedView(rootView, R.id.numKeyboard);
        animateConfirmButton(false);
        if (numKeyboard.getEditType() == 1) {
            ViewCache.<View>findCachedView(rootView, R.id.account_money).requestFocus();
        } else {
            ViewCache.<View>findCachedView(rootView, R.id.money_equation).requestFocus();
        }
    }

    private void showConfirmButton() {
        animateConfirmButton(true);
    }

    /**
     * The button is made visible before either animation so that it can fade. A fade-out sets it
     * to GONE when it ends or is cancelled. A fade-in clears that listener, so a leftover end
     * callback cannot hide the button again.
     */
    private void animateConfirmButton(final boolean show) {
        final View btnMemoOk = ViewCache.findCachedView(rootView, R.id.account_memo_ok);
        btnMemoOk.setVisibility(View.VISIBLE);
        if (show) {
            btnMemoOk.animate().alpha(1).setListener(null).start();
        } else {
            btnMemoOk.animate().alpha(0f).setListener(new Animator.AnimatorListener() {

                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    btnMemoOk.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    onAnimationEnd(animation);
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            }).start();
        }
    }

    /**
     * In edit mode 1, save only leaves edit mode. While an image is being stored, it refuses with
     * a toast. Otherwise it runs the full validate, auto-config and save path.
     */
    private void onSaveClick() {
        if (chargeTypeAdapter.getEditMode() == 1) {
            chargeTypeAdapter.setEditMode(0);
        } else if (imageSaving) {
            showToast("图片保存中，请稍后...");
        } else {
            EventTracker.onEvent(this, "addRecord_save", "记一笔-保存");
            saveCharge();
        }
    }

    /**
     * Has the same guards as onSaveClick, but it validates and saves with continuously set to true
     * and skips the auto-config check, so the form resets and stays open.
     */
    private void onEquationDone() {
        if (chargeTypeAdapter.getEditMode() == 1) {
            chargeTypeAdapter.setEditMode(0);
        } else if (imageSaving) {
            showToast("图片保存中，请稍后...");
        } else if (validateCharge()) {
            saveChargeRecord(true);
        }
    }

    /**
     * Redraws the summary labels from charge alone, with no loading, so any field change can call
     * it cheaply.
     */
    private void refreshCharge() {
        if (charge == null) return;
        final TextView viewAccount = ViewCache.findCachedView(rootView, R.id.account_type);
        // An account with operation type 2 is labelled the same as no account.
        viewAccount.setText(charge.getFundAccount() != null && charge.getFundAccount().getOperationType() != 2 ? charge.getFundAccount().getAccountName() : "选择账户");
        // The current year is read before setTime. A date in this year shows as zero-padded month
        // and day; a date in another year shows year, month and day without padding.
        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        c.setTime(charge.getDate());
        TextView viewDate = ViewCache.findCachedView(rootView, R.id.account_date);
        if (c.get(Calendar.YEAR) != year) {
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy.M.d", Locale.CHINA);
            viewDate.setText(fmt.format(c.getTime()));
        } else {
            SimpleDateFormat fmt = new SimpleDateFormat("MM.dd", Locale.CHINA);
            viewDate.setText(fmt.format(c.getTime()));
        }

        // Shared books always show the self label. Otherwise no members shows the self label, one
        // member shows that member's name, and several show the count followed by a people suffix,
        // for example 3人.
        TextView viewMember = ViewCache.findCachedView(rootView, R.id.account_member);
        if (JZApp.getCurrentUser().getUserExtra().isShareBook()) {
            viewMember.setText("我");
        } else {
            viewMember.setVisibility(View.VISIBLE);
            Collection<MemberCharge> memberCharges = charge.getMemberCharges();
            if (memberCharges == null || memberCharges.size() == 0) {
                viewMember.setText("我");
            } else if (memberCharges.size() == 1) {
                viewMember.setText(memberCharges.iterator().next().getMember().getName());
            } else {
                viewMember.setText(memberCharges.size() + "人");
            }
        }
        // The camera and location labels switch to the primary text color once an image or
        // coordinates are set, and use the secondary color otherwise.
        TextView viewCamera = ViewCache.findCachedView(rootView, R.id.account_camera);
        viewCamera.setTextColor(charge.getImgUrl() == null ? AppUtils.getThemeColor(this, R.color.skin_color_text_second) : AppUtils.getThemeColor(this, R.color.skin_color_text_primary));
        TextView viewLocation = ViewCache.findCachedView(rootView, R.id.account_location);
        viewLocation.setTextColor(charge.getLngLat() == null ? AppUtils.getThemeColor(this, R.color.skin_color_text_second) : AppUtils.getThemeColor(this, R.color.skin_color_text_primary));
    }

    /**
     * Any running transition on the amount panel is cancelled first, so two animators never drive
     * its background at once.
     */
    private void showHighlight(int startColor, int endColor) {
        View target = ViewCache.findCachedView(rootView, R.id.charge_type_money);
        if (highlightAnimator != null) {
            highlightAnimator.cancel();
        }
        highlightAnimator = new ColorAnimator(target, startColor, endColor).start();
    }

    /**
     * Every close remembers the current bill kind under SP_CUR_BT plus the user id, so updateData
     * opens the next new record on the same income or expense tab.
     */
    @Override
    public void finish() {
        if (charge != null && charge.getUserBillType() != null) {
            int type = charge.getUserBillType().getType();
            PrefUtils.putInt(this, "SP_CUR_BT" + JZApp.getCurrentUser().getUserId(), type);
        }
        super.finish();
        overridePendingTransition(R.anim.hold, R.anim.bottom_out);
    }

    @Override
    public void onSelected(Set<Member> members) {
        if (charge == null) return;
        List<MemberCharge> memberCharges = new ArrayList<>(members.size());
        double money = 0D;
        for (Member m : members) {
            memberCharges.add(new MemberCharge(null, m, money));
        }
        charge.setMemberCharges(memberCharges);
        refreshCharge();
    }

    @Override
    public void onBackPressed() {
        if (chargeTypeAdapter.getEditMode() == 1) {
            ViewCache.<View>findCachedView(rootView, R.id.account_edit_finish).performClick();
        } else {
            if (savedCharge != null) {
                Intent intent = new Intent();
                intent.putExtra(ResultAddRecord, savedCharge);
                setResult(RESULT_OK, intent);
            }
            if (fromWidget) {
                finishEveryActivity();
            }
            super.onBackPressed();
        }
    }

    @Override
    public void onAccountSelected(FundAccount fundAccount) {
        if (charge == null) return;
        TextView viewAccount = ViewCache.findCachedView(rootView, R.id.account_type);
        if (fundAccount == null) {
            charge.setFundAccount(null);
            if (fundDialog == null || fundDialog.getCount() == 0) {
                viewAccount.setText("选择账户");
            } else {
                fundDialog.selectPosition(0);
            }
        } else {
            viewAccount.setText(fundAccount.getAccountName());
            charge.setFundAccount(fundAccount);
        }
    }

    /**
     * Loads the user's accounts through listArchivedAccounts and hands them to the fund dialog. A
     * load error only shows a toast.
     */
    private void loadFundAccounts() {
        addSubscription(DaoManager2.getInstance().getFundAccountDao().listArchivedAccounts(getApplicationContext(), JZApp.getCurrentUser().getUserId())
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        onAccountsLoaded((List<FundAccount>) o);
                    }

                    public void onAccountsLoaded(List<FundAccount> accounts) {
                        updateFundList(accounts);
                    }
                }, new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        onLoadError((Throwable) o);
                    }

                    public void onLoadError(Throwable error) {
                        showToast("读取账户失败");
                    }
                }));
    }

    /**
     * Keeps members with state 1. When editing, it also keeps members already attached to the
     * charge even if their state differs, so an existing record still lists its own members.
     */
    private void loadMembers() {
        if (charge == null) return;
        addSubscription(DaoManager2.getInstance().getMemberDao().listMembers(this, JZApp.getCurrentUser().getUserId())
                .map(new Function() {
                    @Override
                    public Object apply(Object o) throws Exception {
                        return filterMembers((List<Member>) o);
                    }

                    public List<Member> filterMembers(List<Member> members) {
                        Collection<MemberCharge> memberCharges = charge.getMemberCharges();
                        Set<Member> selected;
                        if (memberCharges != null) {
                            selected = new HashSet<>(memberCharges.size());
                            for (MemberCharge mc : memberCharges) {
                                selected.add(mc.getMember());
                            }
                        } else {
                            selected = null;
                        }
                        List<Member> results = new ArrayList<>(members.size());
                        for (Member m : members) {
                            if (m.getState() == 1 || (modifyCharge && selected != null && selected.contains(m))) {
                                results.add(m);
                            }
                        }
                        return results;
                    }
                }).compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        onMembersLoaded((List<Member>) o);
                    }

                    public void onMembersLoaded(List<Member> members) {
                        updateMemberList(members);
                    }
                }));
    }

    /**
     * Creates the dialog on the first load and marks the charge's current members as selected,
     * skipping entries without a member, before passing the full list.
     */
    private void updateMemberList(List<Member> members) {
        if (charge == null) return;
        if (memberDialog == null) {
            memberDialog = createMemberDialog();
        }
        Collection<MemberCharge> memberCharges = charge.getMemberCharges();
        if (memberCharges != null) {
            Set<Member> selected = new HashSet<>(memberCharges.size());
            for (MemberCharge mc : memberCharges) {
                if (mc.getMember() != null)
                    selected.add(mc.getMember());
            }
            memberDialog.setSelectedMembers(selected);
        }
        memberDialog.setMembers(members);
    }

    /**
     * A charge account with operation type 2 is offered to the dialog as no selection.
     */
    private void updateFundList(List<FundAccount> accounts) {
        if (charge == null) return;
        if (fundDialog == null) {
            fundDialog = new FundAccountDialog(this, this);
            fundDialog.setSetupVisible(true);
        }
        FundAccount fundAccount = charge.getFundAccount();
        if (fundAccount != null && fundAccount.getOperationType() == 2) {
            fundDialog.setAccounts(accounts, null);
        } else {
            fundDialog.setAccounts(accounts, fundAccount);
        }
        fundDialog.setAccounts(accounts, fundAccount);

        // When the intent carries ParamAutoConfigHasFundAccount as false, the fund dialog opens
        // once. The extra is removed first, so later reloads do not open it again.
        if (!getIntent().getBooleanExtra(ParamAutoConfigHasFundAccount, true)) {
            getIntent().removeExtra(ParamAutoConfigHasFundAccount);
            showFundDialog();
        }
    }

    /**
     * Single click dispatcher for the screen's controls and for the picture dialog rows, switching
     * on the view id.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The popup opens only when there is more than one book, and the arrow turns 180
            // degrees. Opening it also leaves bill-type edit mode.
            case R.id.layout_books_select:
                initBooksPopup();
                if (!booksPopup.isShowing()) {
                    EventTracker.onEvent(this,"addRecord_changeBooks","记一笔-切换账本");
                    if (booksAdapter.getItemCount() > 1) {
                        booksPopup.showAsDropDown(v, 0, AppUtils.dpToPx(asContext(), -10));
                        ViewCache.findCachedView(rootView, R.id.show_book_type).animate().rotation(180).start();
                    }
                    if (chargeTypeAdapter.getEditMode() == 1) {
                        chargeTypeAdapter.setEditMode(0);
                        toggleEditMode(null);
                    }
                }
                break;
            // Flips the adapter between edit modes 0 and 1, then updates the sheet, button label
            // and grid padding to match.
            case R.id.account_edit_finish:
                if (chargeTypeAdapter.getEditMode() == 0) {
                    chargeTypeAdapter.setEditMode(1);
                } else {
                    chargeTypeAdapter.setEditMode(0);
                }
                EventTracker.onEvent(this, "addRecord_manage", "记一笔-管理");
                toggleEditMode(null);
                break;
            // Both tabs expand the sheet and reload bill types for their kind: 1 for expense, 0
            // for income.
            case R.id.recordType_out: {
                EventTracker.onEvent(this, "addRecord_type_out", "记一笔-支出");
                bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
                switchRecordType(1);
                break;
            }
            case R.id.recordType_in: {
                EventTracker.onEvent(this, "addRecord_type_in", "记一笔-收入");
                bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
                switchRecordType(0);
                break;
            }
            case R.id.account_date_layout:
                EventTracker.onEvent(this, "addRecord_calendar", "记一笔-日历");
                bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
                showCalendar();
                break;
            // The memo confirm button first gives focus back to the amount and lets the keyboard
            // commit any pending equation, then saves as the main save does.
            case R.id.account_memo_ok:
                ViewCache.<View>findCachedView(rootView, R.id.account_money).requestFocus();
                NumKeyboardView numKeyboard = ViewCache.findCachedView(rootView, R.id.numKeyboard);
                numKeyboard.confirm();
                saveCharge();
                break;
            case R.id.account_type_layout:
                EventTracker.onEvent(this, "addRecord_fund", "记一笔-资金");
                bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
                showFundDialog();
                break;
            // Shared books block member selection with a toast.
            case R.id.account_member_layout:
                if (JZApp.getCurrentUser().getBooksType().isShareBook()) {
                    showToast("共享账本不能选择成员");
                    break;
                }
                EventTracker.onEvent(this, "addRecord_member", "记一笔-成员");
                showMemberDialog();
                break;
            // With no image, the picture dialog opens. With one, the large image screen opens, and
            // its result may clear or replace the image.
            case R.id.account_camera_layout:
                if (charge == null) return;
                EventTracker.onEvent(this, "addRecord_photo", "记一笔-相机");
                bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
                if (TextUtils.isEmpty(charge.getImgUrl())) {
                    showPictureDialog();
                } else {
                    startActivityForResult(AccountBigImageActivity.tryCreateView(this, charge.getChargeId(), charge.getImgUrl()), REQUEST_BIG_IMAGE);
                }
                break;
            case R.id.account_location_layout:
                openLocation();
                break;
            // Asks the selector for a single image, with no camera tile and nothing preselected;
            // the minimum size 10000 is passed on unchanged.
            case R.id.from_album: {
                EventTracker.onEvent(this, "addRecord_album", "记一笔-相册");
                Intent intent = new Intent(AddRecordActivity.this, ImagesSelectorActivity.class);
                // 最大图片选择数量
                int maxNum = 1;
                intent.putExtra("selector_max_image_number", maxNum);
                // 最小图片大小
                int minNum = 10000;
                intent.putExtra("selector_min_image_size", minNum);
                // 是否显示相机
                intent.putExtra("selector_show_camera", false);
                // 默认选择图片,回传过来的路径集合
                ArrayList<String> selected = null;
                intent.putStringArrayListExtra("selector_initial_selected_list", selected);
                // 开启图片选择页面
                startActivityForResult(intent, REQUEST_ALBUM);
                dismissPictureDialog();
                break;
            }
            case R.id.take_picture: {
                EventTracker.onEvent(this, "addRecord_camera", "记一笔-拍照");
                ImageUtil.captureImage(this);
                dismissPictureDialog();
                break;
            }
            case R.id.cancel:
                EventTracker.onEvent(this, "addRecord_photo_cancel", "记一笔-拍照取消");
                dismissPictureDialog();
                break;
        }
    }

    /**
     * With location permission, the picker opens on the charge's current coordinates and address.
     * Without it, a dialog asks first, and only its positive button starts the system request.
     */
    private void openLocation() {
        if (hasPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION})) {
            EventTracker.onEvent(this,"addRecord_location","记一笔地理位置");
            Intent intent = AddRecordLocationActivity.tryCreateView(asContext(), charge.getLngLat(), charge.getAddress());
            startActivityForResult(intent, REQUEST_LOCATION);
        } else {
            String appname = getString(R.string.app_name);
            new TwoButtonDialog(asContext()).setMessage("允许\"" + appname + "\"在您使用该应用时访问您的位置吗？").setPositiveButton("允许", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    requestLocationPermission();
                }
            }).setNegativeButton("不允许", null).show();
        }
    }

    /**
     * A grant opens the picker. A denial with no rationale to show, which the system reports once
     * the user has chosen not to be asked again, offers a dialog leading to app settings. A plain
     * denial does nothing.
     */
    private void requestLocationPermission() {
        addSubscription(permissionHelper.requestEach(Manifest.permission.ACCESS_FINE_LOCATION)
                .subscribe(new Consumer() {
                    @Override
                    public void accept(Object permission) throws Exception {
                        onPermissionResult((Permission) permission);
                    }

                    public void onPermissionResult(Permission permission) throws Exception {
                        if (permission.granted) {
                            Intent intent = AddRecordLocationActivity.tryCreateView(asContext(), charge.getLngLat(),charge.getAddress());
                            startActivityForResult(intent, REQUEST_LOCATION);
                        } else if (!permission.shouldShowRequestPermissionRationale) {
                            new TwoButtonDialog(asContext()).setMessage("开启定位服务才能正常使用位置功能哦").setPositiveButton("去开启", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    openAppSettings();
                                }
                            }).setNegativeButton("取消", null)
                                    .show();
                        }
                    }
                }));
    }

    /**
     * Creates the dialog lazily if member loading has not already done so.
     */
    private void showMemberDialog() {
        if (memberDialog == null) {
            memberDialog = createMemberDialog();
        } else {
            memberDialog.setSelectionType(memberDialog.getSelectionType());
        }
        memberDialog.show();
    }

    /**
     * Only an edited charge with more than one member opens in multi-member mode; new charges
     * always start in single-member mode.
     */
    private MemberPickDialog createMemberDialog() {
        String type = modifyCharge ? charge.getMemberCharges().size() > 1 ? "TYPE_MULTI_MEMBER" : "TYPE_SINGLE_MEMBER"
                : "TYPE_SINGLE_MEMBER";
        return new MemberPickDialog(this, this, type);
    }

    /**
     * Built once, on the first click, from the item count at that moment. More than 6 books fix
     * the height at 255dp; fewer wrap their content; the width is always 166dp. A non-null
     * background is set so that touches outside dismiss the popup.
     */
    private void initBooksPopup() {
        if (booksPopup != null) return;

        View view = LayoutInflater.from(this).inflate(R.layout.pop_books_type_select, null);
        RecyclerView rvBooks = view.findViewById(R.id.rv_account_books_list);
        rvBooks.setLayoutManager(new LinearLayoutManager(this));
        rvBooks.setAdapter(booksAdapter);
        if (booksAdapter.getItemCount() > 6) {
            booksPopup = new PopupWindow(view, AppUtils.dpToPx(asContext(), 166), AppUtils.dpToPx(asContext(), 255), true);
        } else {
            booksPopup = new PopupWindow(view, AppUtils.dpToPx(asContext(), 166), ViewGroup.LayoutParams.WRAP_CONTENT, true);
        }
        booksPopup.setTouchable(true);
        booksPopup.setOutsideTouchable(true);
        booksPopup.setBackgroundDrawable(new BitmapDrawable((Bitmap) null));
        booksPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // The arrow turns back 100 ms after the popup closes.
                JZApp.getDefaultUIHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ViewCache.findCachedView(rootView, R.id.show_book_type).animate().rotation(0).start();
                    }
                }, 100);
            }
        });
    }

    /**
     * Checks and completes charge before any save, returning false after a toast at the first
     * problem. The problems are: no account, which also opens the fund dialog; no bill; no members
     * outside shared books; or an amount that is zero, negative or unparsable. On success it fills
     * in memo, default time, book id, type, member shares and add date.
     */
    private boolean validateCharge() {
        if (charge == null) return false;
        if (charge.getFundAccount() == null) {
            showFundDialog();
            showToast("请选择账户");
            return false;
        }
        if (charge.getBillId() == null) {
            showToast("请选择收支类型");
            return false;
        }

        AccountBook accountBook = JZApp.getCurrentUser().getUserExtra().getAccountBook();
        if (accountBook.isShareBook()) {
            // Shared books drop members entirely.
            charge.setMemberCharges(null);
        } else {
            if (charge.getMemberCharges() == null || charge.getMemberCharges().size() == 0) {
                showToast("请选择成员");
                return false;
            }
        }
        NumInputView moneyInput = ViewCache.findCachedView(rootView, R.id.account_money);
        try {
            // Text that Double.valueOf cannot parse throws and is reported the same way as a zero
            // amount.
            double money = Double.valueOf(moneyInput.getText().toString());
            if (money > 0) {
                charge.setMoney(money);
            } else if (money == 0) {
                showToast("请输入有效金额");
                return false;
            } else {
                showToast("金额不能为负数哦");
                return false;
            }
        } catch (Exception e) {
            showToast("请输入有效金额");
            return false;
        }
        EditText memoInput = ViewCache.findCachedView(rootView, R.id.account_memo);
        charge.setMemo(memoInput.getText().toString());
        if (charge.getUserId() == null) {
            charge.setUserId(JZApp.getCurrentUser().getUserId());
        }
        if (TextUtils.isEmpty(charge.getDetailTime())) {
            charge.setDetailTime(DateUtils.formatDateWithPattern(new Date(), "HH:mm"));
        }
        // The charge always moves to the user's current book at save. Outside shared books, a new
        // charge gets type 0 and no type id while an edited one keeps its stored values. Shared
        // books get type 6 with the book id as type id, which loadUserBillTypes reads back.
        charge.setBooksId(accountBook.getBooksId());
        if (!accountBook.isShareBook()) {
            if (!modifyCharge) {
                charge.setType(0);
                charge.setTypeId(null);
            }
        } else {
            charge.setType(6);
            charge.setTypeId(accountBook.getBooksId());
        }
        // The amount is split evenly over the members; for example, 90 across 3 members stores 30
        // on each. Each share is also linked back to the charge, and the earlier member check
        // keeps the divisor above zero.
        if (!accountBook.isShareBook()) {
            double money = charge.getMoney() / charge.getMemberCharges().size();
            for (MemberCharge c : charge.getMemberCharges()) {
                c.setUserCharge(charge);
                c.setMoney(money);
            }
        }
        // Only new records get a client add date; edited ones keep their original date.
        if (!modifyCharge) {
            charge.setClientAddDate(new Date());
        }
        return true;
    }

    /**
     * A valid charge continues to checkAutoConfig. The time-change event is logged whether or not
     * validation passed.
     */
    private void saveCharge() {
        if (validateCharge()) {
            checkAutoConfig();
        }
        if (charge != null && !TextUtils.equals(charge.getDetailTime(), initialDetailTime)) {
            EventTracker.onEvent(this, "add_record_time_select", "记一笔日历-选时分");
        }
    }

    /**
     * Without a bill type, nothing is saved here. Shared books save directly. Otherwise the
     * same-flow check runs only when the bill's name is in the SP_AUTOCONFIG_KEY set, and every
     * other case saves directly.
     */
    private void checkAutoConfig() {
        if (charge.getUserBillType() == null) return;

        User currentUser = JZApp.getCurrentUser();
        boolean shareBook = currentUser.getUserExtra().isShareBook();
        if (shareBook) {
            saveChargeRecord(false);
        } else {
            final Set<String> autoConfigKey = PrefUtils.getStringSet(this, "SP_AUTOCONFIG_KEY");
            if (autoConfigKey == null || !autoConfigKey.contains(charge.getUserBillType().getName())) {
                saveChargeRecord(false);
                return;
            }
            checkSameFlow(autoConfigKey);
        }
    }

    /**
     * If the DAO counts at least 2 matching charges, the auto-config offer is shown and the bill
     * name is removed from the set, so that name does not prompt again unless it is added back. A
     * smaller count or a query error saves at once.
     */
    private void checkSameFlow(final Set<String> keys) {
        addSubscription(DaoManager2.getInstance().getUserChargeDao().countSameFlowCharges(this, charge)
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        onSameFlowCount((Integer) o);
                    }

                    public void onSameFlowCount(Integer count) {
                        if (count >= 2) {
                            showAutoConfigDialog();
                            keys.remove(charge.getUserBillType().getName());
                            PrefUtils.putStringSet(asContext(), "SP_AUTOCONFIG_KEY", keys);
                        } else {
                            saveChargeRecord(false);
                        }
                    }
                }, new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        onSameFlowError((Throwable) o);
                    }

                    public void onSameFlowError(Throwable error) {
                        saveChargeRecord(false);
                        defaultTagLogger.d("query same flow failed..", error);
                    }
                }));
    }

    /**
     * Close saves the charge normally. Next passes the charge and its member ids, joined with
     * commas with the trailing comma dropped; for example, ids a and b give a,b. The outcome
     * returns under REQUEST_AUTO_ACCOUNT, where OK closes this screen and any other result saves
     * the charge.
     */
    private void showAutoConfigDialog() {
        final Dialog dialog = new Dialog(this, R.style.dialog2);
        dialog.setContentView(R.layout.dialog_open_auto_config);
        TextView tvTitle = (TextView) dialog.findViewById(R.id.tv_title);
        tvTitle.setText("是否将【" + charge.getUserBillType().getName() + "】添加为自动周期记账?");
        dialog.findViewById(R.id.close).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                saveChargeRecord(false);
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.next).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<MemberCharge> memberCharges = (ArrayList<MemberCharge>) charge.getMemberCharges();
                StringBuilder memberIds = new StringBuilder();
                if (memberCharges != null && memberCharges.size() > 0) {
                    for (MemberCharge memberCharge : memberCharges) {
                        memberIds.append(memberCharge.getMember().getMemberId()).append(",");
                    }
                }
                Intent intent = AddAutoAccountActivity.createIntent(asContext(), charge, memberIds.substring(0, memberIds.length() - 1));
                startActivityForResult(intent, REQUEST_AUTO_ACCOUNT);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Inserts charge through insertChargeWithFlag, where a result of 0 or less counts as a
     * failure. A final save posts the event, schedules a sync and leaves by one of three routes:
     * widget launches close everything, seven-day launches call punchClock first, and others
     * return the charge. A continuous save posts the event, resets the form for the next entry and
     * shows a brief success dialog.
     */
    private void saveChargeRecord(boolean continuously) {
        addSubscription(DaoManager2.getInstance().getUserChargeDao().insertChargeWithFlag(getApplicationContext(), charge, true)
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        onSaveResult((Integer) o);
                    }

                    public void onSaveResult(Integer result) {
                        if (result <= 0) {
                            showToast("保存失败");
                        } else {
                            if (!continuously) {
                                postChargeEvent();
                                JZApp.doDelaySync();
                                if (fromWidget) {
                                    showToast("记账成功");
                                    finishEveryActivity();
                                } else if (fromSevenDays) {
                                    punchClock();
                                } else {
                                    Intent intent = new Intent();
                                    intent.putExtra(ResultAddRecord, charge);
                                    setResult(RESULT_OK, intent);
                                    finish();
                                }
                            } else {
                                postChargeEvent();
                                resetForm();
                                showSuccessDialog();
                                JZApp.doDelaySync();
                            }
                        }
                    }
                }, new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        onSaveError((Throwable) o);
                    }

                    public void onSaveError(Throwable error) {
                        showToast("保存失败");
                        defaultTagLogger.d("保存失败", error);
                    }
                }));
    }

    /**
     * Calls the clock-in API with the activity id from the intent. On success it looks up a
     * drawable named punch_day plus the marked-day count, for example punch_day3 for 3 days, and
     * opens the comment screen with it. Success, an unsuccessful response and an error all return
     * the charge and close.
     */
    private void punchClock() {
        final String activityId = getIntent().getStringExtra(ActivityIdKey);
        JZApp.getJzNetApi().clockAccount(activityId)
                .compose(JZApp.workerSIOThreadChange())
                .subscribe(new SingleObserver() {

                    @Override
                    public void onSuccess(Object o) {
                        onPunchResponse((ApiResponse<SignInData>) o);
                    }

                    @Override
                    public void onSubscribe(Disposable c) {
                        // subscribe with a SingleObserver returns nothing, so the disposable is
                        // registered here as soon as the request starts.
                        addSubscription(c);
                    }

                    public void onPunchResponse(ApiResponse<SignInData> response) {
                        if (response.isSuccess()) {
                            JZApp.getEBus().post(new PosParam(-1));
                            int markedDays = response.getResult().getMarkedDays();
                            int imgId = getResources().getIdentifier("punch_day" + markedDays, "drawable", getPackageName());
                            ArrayList<Uri> imgIds = new ArrayList<>(1);
                            imgIds.add(AppUtils.getDrawableUri(asContext(), imgId));
                            startActivity(PublishCommentActivity.getStartIntent(asContext(), activityId, imgIds, true));
                        }
                        Intent intent = new Intent();
                        intent.putExtra(ResultAddRecord, charge);
                        setResult(RESULT_OK, intent);
                        finish();
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        defaultTagLogger.d("punchTheClock failed ", throwable);
                        Intent intent = new Intent();
                        intent.putExtra(ResultAddRecord, charge);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                });
    }

    /**
     * Flag 0 marks a newly added charge and 1 an edited one, taken from currentShowType.
     */
    private void postChargeEvent() {
        JZApp.getEBus().post(new UserChargeParam(charge, currentShowType != SHOW_TYPE_EDIT ? 0 : 1));
    }

    /**
     * Keeps a clone as the back result, then reuses the same charge object under a new UUID so
     * that the next save does not carry the previous id. Amount, image, memo and time are cleared;
     * bill type, account, date, members and book stay, and validateCharge later fills the time
     * with now.
     */
    private void resetForm() {
        savedCharge = charge.clone();
        charge.setChargeId(UUID.randomUUID().toString());
        charge.setImgUrl(null);
        charge.setImgThumbUrl(null);
        charge.setMemo(null);
        charge.setDetailTime(null);
        NumKeyboardView numKeyboard = ViewCache.findCachedView(rootView, R.id.numKeyboard);
        numKeyboard.reset();
        EditText memoInput = ViewCache.findCachedView(rootView, R.id.account_memo);
        memoInput.getText().clear();
        refreshCharge();
    }

    /**
     * The confirmation dismisses itself after 1000 ms.
     */
    private void showSuccessDialog() {
        final Dialog dialog = new Dialog(this, R.style.dialog3);
        dialog.setContentView(R.layout.view_add_record_success_dialog);
        dialog.show();
        JZApp.getDefaultUIHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
            }
        }, 1000L);
    }

    /**
     * Leaves edit mode first, then restyles the two tabs with theme colors and drawables: 0
     * highlights income and any other value highlights expense. Finally it loads that kind's bill
     * types.
     */
    private void switchRecordType(final int type) {
        final TextView btnIn = ViewCache.findCachedView(rootView, R.id.recordType_in);
        final TextView btnOut = ViewCache.findCachedView(rootView, R.id.recordType_out);

        if (chargeTypeAdapter.getEditMode() == 1) {
            chargeTypeAdapter.setEditMode(0);
            toggleEditMode(null);
        }
        final int green = AppUtils.getThemeColor(this, R.color.skin_color_text_third);
        final int gray = AppUtils.getThemeColor(this, R.color.skin_color_text_second);
        final Drawable leftNor = AppUtils.getThemeDrawable(this, R.drawable.skin_bg_title_tab_left_nor);
        final Drawable leftSel = AppUtils.getThemeDrawable(this, R.drawable.skin_bg_title_tab_left_sel);
        final Drawable rightNor = AppUtils.getThemeDrawable(this, R.drawable.skin_bg_title_tab_right_nor);
        final Drawable rightSel = AppUtils.getThemeDrawable(this, R.drawable.skin_bg_title_tab_right_sel);
        if (type == 0) {
            btnIn.setTextColor(green);
            btnOut.setTextColor(gray);
            btnOut.setBackgroundDrawable(leftNor);
            btnIn.setBackgroundDrawable(rightSel);
        } else {
            btnIn.setTextColor(gray);
            btnOut.setTextColor(green);
            btnOut.setBackgroundDrawable(leftSel);
            btnIn.setBackgroundDrawable(rightNor);
        }
        loadUserBillTypes(type);
    }

    /**
     * After a skin change, all charge data is reloaded so that theme colors and drawables are
     * fetched again.
     */
    @Override
    public void applySkinChange(boolean windowChanged) {
        super.applySkinChange(windowChanged);
        if (charge == null) return;
        updateData();
    }

    /**
     * Bill types come from the charge's book: the type id for a shared-book charge of type 6,
     * otherwise its book id, or the user's current book when there is no charge. A loading
     * indicator shows until the result or error arrives.
     */
    private void loadUserBillTypes(final int type) {
        ViewCache.findCachedView(rootView, R.id.charge_loading).setVisibility(View.VISIBLE);
        User currentUser = JZApp.getCurrentUser();
        String booksId;
        if (charge != null) {
            if (charge.getType() == 6) {
                booksId = charge.getTypeId();
            } else {
                booksId = charge.getBooksId();
            }
        } else {
            booksId = currentUser.getUserExtra().getAccountBook().getBooksId();
        }
        addSubscription(DaoManager2.getInstance().getUserBillTypeDao().loadBillTypesByGroup(this, currentUser.getUserId(), booksId, type).compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        onBillTypesLoaded((List<UserBillType>) o);
                    }

                    public void onBillTypesLoaded(final List<UserBillType> types) {
                        ViewCache.findCachedView(rootView, R.id.charge_loading).setVisibility(View.GONE);
                        ViewCache.findCachedView(rootView, R.id.charge_types).setVisibility(View.VISIBLE);
                        // The adapter update is posted to the root view, so it runs after the grid
                        // has been made visible.
                        rootView.post(new Runnable() {
                            @Override
                            public void run() {
                                updateBillTypes(types, type);
                            }
                        });
                    }
                }, new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        onBillTypesError((Throwable) o);
                    }

                    public void onBillTypesError(Throwable error) {
                        ViewCache.findCachedView(rootView, R.id.charge_loading).setVisibility(View.GONE);
                        showToast("读取类型失败！");
                        defaultTagLogger.d("loadUserBill failed!", error);
                    }
                }));
    }

    /**
     * Replaces the adapter items and keeps the charge's type when it exists, is not operation type
     * 2 and matches this kind. Otherwise the first item is selected when the list holds more than
     * one entry, the charge takes the first item or null, and onBillTypeEvent receives an empty
     * box. If the adapter cannot select a kept type, that type is applied through onBillTypeEvent
     * instead.
     */
    private void updateBillTypes(List<UserBillType> types, int type) {
        if (charge == null) return;
        chargeTypeAdapter.addItems(types, false);
        chargeTypeAdapter.setBillKind(type);
        UserBillType userBillType = charge.getUserBillType();
        if (userBillType == null || userBillType.getOperationType() == 2 || userBillType.getType() != type) {
            chargeTypeAdapter.setSelectedPosition(chargeTypeAdapter.getItemCount() > 1 ? 0 : -1);
            if (chargeTypeAdapter.getItems().size() > 0) {
                charge.setUserBillType(chargeTypeAdapter.getItems().get(0));
            } else {
                charge.setUserBillType(null);
            }
            onBillTypeEvent(new BillTypeBox(null));
        } else {
            if (!chargeTypeAdapter.selectBill(userBillType)) {
                onBillTypeEvent(new BillTypeBox(userBillType));
            }
        }
        // Only new records without a preset account let the selected bill type pick the default
        // fund account.
        if (!hasPresetFund && !modifyCharge) {
            syncFundAccount(chargeTypeAdapter.getSelectedItem());
        }
        refreshCharge();
    }

    /**
     * Open dialogs and the books popup are dismissed before the window goes away.
     */
    @Override
    protected void onDestroy() {
        dismissDialogs();
        super.onDestroy();
    }

    @Override
    protected boolean shouldBlurBackground() {
        return false;
    }

    private void showFundDialog() {
        if (fundDialog == null) {
            fundDialog = new FundAccountDialog(this, this);
            fundDialog.setSetupVisible(true);
        }
        fundDialog.show();
    }

    private void dismissDialogs() {
        if (fundDialog != null && fundDialog.isShowing()) {
            fundDialog.dismiss();
        }
        if (calendarDialog != null && calendarDialog.isShowing()) {
            calendarDialog.dismiss();
        }
        if (pictureDialog != null && pictureDialog.isShowing()) {
            pictureDialog.dismiss();
        }
        if (booksPopup != null && booksPopup.isShowing()) {
            booksPopup.dismiss();
        }
    }

    /**
     * The dialog is created once. Editing always uses the detail-time picker; a new record uses
     * the type saved under SP_SEL_CALENDAR_TYPE, defaulting to TYPE_CALENDAR. Each opening records
     * the starting HH:mm in initialDetailTime; for example, 08:30 splits into hour 8 and minute 30
     * for the picker.
     */
    private void showCalendar() {
        if (charge == null) return;
        if (calendarDialog == null) {
            String timePickType;
            if (modifyCharge) {
                timePickType = "TYPE_DETAIL_TIME";
            } else {
                timePickType = PrefUtils.getString(this, "SP_SEL_CALENDAR_TYPE");
                if (TextUtils.isEmpty(timePickType)) {
                    timePickType = "TYPE_CALENDAR";
                }
            }
            calendarDialog = new DateTimePickerDialog(this, this, timePickType);
        }
        if (charge.getDate() != null && charge.getDetailTime() != null) {
            final String[] timeParts = charge.getDetailTime().split(":");
            initialDetailTime = timeParts[0] + ":" + timeParts[1];
            calendarDialog.setDateTime(charge.getDate(), Integer.valueOf(timeParts[0]), Integer.valueOf(timeParts[1]));
        } else {
            initialDetailTime = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date());
        }
        calendarDialog.show();
    }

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

    private void dismissPictureDialog() {
        if (pictureDialog != null && pictureDialog.isShowing()) {
            pictureDialog.dismiss();
        }
    }

    /**
     * Keeps the color's red, green and blue and sets alpha to 127, about half opacity, when the
     * applied skin names itself skinSky, or to 255 otherwise. For example, opaque red becomes
     * half-transparent red on that skin.
     */
    public int skinColor(int color) {
        final SkinManager skinManager = SkinManager.getInstance();
        return Color.argb(skinManager.isSkinApplied() && "skinSky".equals(skinManager.getResources().getString("app_name")) ? 127 : 255,
                Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Only RESULT_OK results are handled, except that a cancelled auto-account screen still saves
     * the charge.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_ALBUM) {
                // Only the first selected path is used. A missing list becomes an empty Optional,
                // which saveImage turns into its error path.
                List<String> pathList = data.getStringArrayListExtra("selector_results");
                Optional<String> path = Optional.ofNullable(pathList != null ? pathList.get(0) : null);
                saveImage(Observable.just(path));
            } else if (requestCode == ImageUtil.REQUEST_CAMERA) {
                Observable<Optional<String>> observable = ImageUtil.handleActivityResult(getApplicationContext(), requestCode, resultCode, data);
                saveImage(observable);
            } else if (requestCode == REQUEST_BIG_IMAGE) {
                if (charge == null) return;
                // An empty name removes the image. Otherwise the thumbnail name is derived from
                // it; for example, abc.webp gives abc-thumb.webp.
                String imgName = data.getStringExtra("RESULT_IMAGE_NAME");
                if (TextUtils.isEmpty(imgName)) {
                    charge.setImgThumbUrl(null);
                    charge.setImgUrl(null);
                } else {
                    charge.setImgUrl(imgName);
                    charge.setImgThumbUrl(imgName.replace(".webp", "-thumb.webp"));
                }
                refreshCharge();
            } else if (requestCode == REQUEST_BILL_TYPE) {
                // The edited bill type replaces its entry in the grid.
                UserBillType userBillType = data.getParcelableExtra("RESULT_USER_BILL");
                chargeTypeAdapter.updateItem(userBillType);
            } else if (requestCode == REQUEST_AUTO_ACCOUNT) {
                //从自动记账出来关闭本页
                finish();
            } else if (requestCode == REQUEST_LOCATION) {
                // The picker returns coordinates and address as strings, and refreshCharge then
                // recolors the location label.
                charge.setLngLat(data.getStringExtra("PARAM_LNG_LAT"));
                charge.setAddress(data.getStringExtra("PARAM_ADDRESS"));
                refreshCharge();
            }
        } else {
            if (requestCode == REQUEST_AUTO_ACCOUNT) {
                saveChargeRecord(false);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Shows the chosen type's name and paints the amount panel in its skin-adjusted color. The
     * color is animated from the previously selected color when the label is attached, laid out
     * and shown, and set directly otherwise. A null type clears the label and uses card_1. The
     * type is then stored in charge, may pick a matching fund account, and the grid scrolls to the
     * selected item.
     */
    private void onBillTypeEvent(BillTypeBox event) {
        UserBillType userBillType = event.getBillType();
        final TextView viewTypeName = ViewCache.findCachedView(rootView, R.id.type_name);
        if (userBillType != null) {
            if (viewTypeName.getWindowToken() != null && ViewCompat.isLaidOut(viewTypeName) && viewTypeName.isShown()) {
                String selColor = chargeTypeAdapter.getSelectedColor();
                // With no selected color, the animation starts from card_1.
                int startColor = TextUtils.isEmpty(selColor) ? ContextCompat.getColor(getApplicationContext(), R.color.card_1) : AppUtils.parseColor(selColor);
                viewTypeName.setText(userBillType.getName());
                showHighlight(startColor, skinColor(AppUtils.parseColor(userBillType.getColor())));
            } else {
                viewTypeName.setText(userBillType.getName());
                ViewCache.findCachedView(rootView, R.id.charge_type_money).setBackgroundColor(skinColor(AppUtils.parseColor(userBillType.getColor())));
            }
            // Outside edit mode, choosing a type brings up the number keyboard.
            if (chargeTypeAdapter.getEditMode() != 1) {
                showKeyboard();
            }
        } else {
            viewTypeName.setText("");
            ViewCache.findCachedView(rootView, R.id.charge_type_money).setBackgroundColor(skinColor(ContextCompat.getColor(getApplicationContext(), R.color.card_1)));
        }
        if (charge == null) return;
        charge.setUserBillType(userBillType);
        if (!hasPresetFund && !modifyCharge) {
            syncFundAccount(userBillType);
        }
        RecyclerView chargeTypes = ViewCache.findCachedView(rootView, R.id.charge_types);
        ((LinearLayoutManager) chargeTypes.getLayoutManager()).scrollToPosition(chargeTypeAdapter.getSelectedPosition());
    }

    /**
     * Position 0 events make the event's account the charge's account, and every fund event
     * reloads the account list.
     */
    private void onFundEvent(FundParam event) {
        if (charge == null) return;
        if (event.position == 0) {
            charge.setFundAccount(event.fundAccount);
        }
        loadFundAccounts();
    }

    /**
     * Types of the other kind are ignored. Position 0 adds the single type to the adapter with the
     * true flag and selects it; other positions reload the whole kind.
     */
    private void onBillTypeUpdate(BillTypeParam event) {
        if (event.billType == null) return;
        if (event.billType.getType() != chargeTypeAdapter.getBillKind()) return;
        if (event.position == 0) {
            List<UserBillType> items = new ArrayList<>(1);
            items.add(event.billType);
            chargeTypeAdapter.addItems(items, true);
            chargeTypeAdapter.selectBill(event.billType);
        } else {
            loadUserBillTypes(chargeTypeAdapter.getBillKind());
        }
    }

    /**
     * Only changes to the current user reload the accounts, members and books.
     */
    private void onBooksChanged(UserUpdateParam event) {
        if (!event.currentUser) return;
        if (charge == null) return;
        loadFundAccounts();
        loadMembers();
        loadBooks();
    }

    /**
     * Only type 2 events act. The popup closes, the label and charge book take the user's current
     * book, and bill types reload for the current kind, or 1 when there is none. The type is
     * cleared right after the load starts, and the load finishes later, so updateBillTypes sees no
     * type and takes its reset path.
     */
    private void onBooksSelected(ShareBookEvent event) {
        User currentUser = JZApp.getCurrentUser();
        AccountBook accountBook = currentUser.getUserExtra().getAccountBook();
        if (event.type == 2) {
            if (booksPopup != null && booksPopup.isShowing()) {
                booksPopup.dismiss();
            }
            TextView booksTypeView = ViewCache.findCachedView(rootView, R.id.books_type);
            booksTypeView.setText(accountBook.getName());
            charge.setBooksId(accountBook.getBooksId());
            loadUserBillTypes(charge.getUserBillType() == null ? 1 : charge.getUserBillType().getType());
            charge.setUserBillType(null);
        }
    }

    /**
     * Operation 0 opens fund bill type setup for this charge. Operations 1 and 2 look up the
     * changed fund bill type: the allin and allout defaults pass through unchanged, any other is
     * resolved to the user's bill type by key in the current book, and a missing one becomes
     * empty.
     */
    private void onFundBillTypeEvent(FundSetupEvent event) {
        if (event.operation == 0) {
            startActivity(SetupFundBillTypeActivity.getStartIntent(this, charge, null));
        } else if (event.operation == 1 || event.operation == 2) {
            addSubscription(DaoManager2.getInstance().getFundBillTypeDao().findBillType(this, event.fundBillTypeId)
                    .toFlowable().flatMap(new Function() {
                        @Override
                        public Object apply(Object o) throws Exception {
                            return resolveBillType((Optional<FundBillType>) o);
                        }

                        public Flowable<?> resolveBillType(Optional<FundBillType> tType) {
                            FundBillType type = tType.orNull();
                            if (type != null) {
                                //收入支出不需要查询type
                                if (type.getBillId().equals("allin") || type.getBillId().equals("allout")) {
                                    return Flowable.just(Optional.of(type));
                                } else {
                                    User currentUser = JZApp.getCurrentUser();
                                    String userId = currentUser.getUserId();
                                    String booksId = currentUser.getBooksType().getBooksId();
                                    return DaoManager2.getInstance().getUserBillTypeDao().loadBillTypeByKey(asContext(), userId, type.getBillId(), booksId).toFlowable();
                                }
                            }
                            return Flowable.just(Optional.empty());
                        }
                    }).compose(JZApp.workerFThreadChange())
                    .subscribe(new Consumer() {
                        @Override
                        public void accept(Object o) {
                            // An empty result re-syncs the fund account only when one was preset.
                            // A changed default maps allin to 0 and anything else to 1; a changed
                            // bill type becomes current. The list then reloads, switching tabs
                            // when the kind differs from the charge's type.
                            Object changedType =((Optional) o).orNull();
                            if (changedType == null) {
                                if (hasPresetFund) {
                                    syncFundAccount(charge.getUserBillType());
                                }
                            } else if (changedType instanceof FundBillType) {
                                //改的是默认，需要当前选中的类型和改过后的一样刷新类型列表
                                int type = ((FundBillType) changedType).getBillId().equals("allin") ? 0 : 1;
                                if (type == charge.getUserBillType().getType()) {
                                    charge.setUserBillType(null);
                                    loadUserBillTypes(type);
                                } else {
                                    charge.setUserBillType(null);
                                    switchRecordType(type);
                                }
                            } else {
                                UserBillType userBillType = (UserBillType) changedType;
                                //当前选中类型改了最外层收益类型，切换到编辑后类型
                                if (userBillType.getType() != charge.getUserBillType().getType()) {
                                    charge.setUserBillType(userBillType);
                                    switchRecordType(userBillType.getType());
                                } else {
                                    charge.setUserBillType(userBillType);
                                    loadUserBillTypes(userBillType.getType());
                                }
                            }
                        }
                    }));
        }
    }

    /**
     * Looks up the fund bill type for the kind's default key, allin for income and allout for
     * expense, and falls back to one keyed by this bill's own id. When found, its account is
     * selected in the fund dialog unless its operation type is 2. Nothing is selected if the
     * dialog does not exist yet.
     */
    private void syncFundAccount(UserBillType billType) {
        if (billType == null) return;
        String defaultBillId = billType.getType() == 0 ? "allin" : "allout";
        final FundBillTypeDao fundBillTypeDao = DaoManager2.getInstance().getFundBillTypeDao();
        final User currentUser = JZApp.getCurrentUser();
        final String booksId = currentUser.getBooksType().getBooksId();
        addSubscription(fundBillTypeDao.findBillTypeByKey(this, currentUser.getUserId(), booksId, defaultBillId)
                .flatMap(new Function() {
                    @Override
                    public Object apply(Object o) throws Exception {
                        return checkBillType((Optional<FundBillType>) o);
                    }

                    public SingleSource<Optional<FundBillType>> checkBillType(Optional<FundBillType> data) {
                        if (data.isPresent()) {
                            return Single.just(Optional.of(data.get()));
                        }
                        return fundBillTypeDao.findBillTypeByKey(AddRecordActivity.this, currentUser.getUserId(), booksId, billType.getBillId());
                    }
                })
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        onBillTypeChecked((Optional<FundBillType>) o);
                    }

                    public void onBillTypeChecked(Optional<FundBillType> fbt) {
                        FundBillType type = fbt.orNull();
                        if (type != null) {
                            FundAccount fundAccount = type.getFundAccount();
                            if (fundAccount.getOperationType() != 2) {
                                if (fundDialog != null) {
                                    fundDialog.selectAccount(fundAccount);
                                }
                            }
                        }
                    }
                }));
    }

    /**
     * Applies the adapter's current edit mode to the layout. Entering mode 1 collapses the sheet,
     * relabels the button and sets the grid's bottom padding to 70dp, keeping the old value in the
     * view tag. Leaving restores the tagged padding, expands the sheet and re-applies the selected
     * type, which also brings back the number keyboard.
     */
    private void toggleEditMode(BillListRefreshEvent event) {
        AppUtils.hideKeyboard(rootView);
        final TextView button = ViewCache.findCachedView(rootView, R.id.account_edit_finish);
        RecyclerView rvBillTypes = ViewCache.findCachedView(rootView, R.id.charge_types);
        if (chargeTypeAdapter.getEditMode() == 1) {
            bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
            button.setText("完成");
            rvBillTypes.setTag(rvBillTypes.getPaddingBottom());
            rvBillTypes.setPadding(rvBillTypes.getPaddingLeft(), rvBillTypes.getPaddingTop(), rvBillTypes.getPaddingRight(), AppUtils.dpToPx(this, 70));
        } else {
            bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
            button.setText("管理");
            if (rvBillTypes.getTag() != null) {
                int originalPaddingBottom = (int) rvBillTypes.getTag();
                rvBillTypes.setPadding(rvBillTypes.getPaddingLeft(), rvBillTypes.getPaddingTop(), rvBillTypes.getPaddingRight(), originalPaddingBottom);
            }
        }
        if (chargeTypeAdapter.getEditMode() == 0) {
            onBillTypeEvent(new BillTypeBox(chargeTypeAdapter.getSelectedItem()));
        }
    }

    /**
     * Sends a path to the image upload DAO together with the charge's current image url. The
     * returned name gets .webp and -thumb.webp suffixes; for example, abc becomes abc.webp and
     * abc-thumb.webp. The progress dialog and the imageSaving flag block saving until the success
     * or error handler clears them.
     */
    private void saveImage(@Nullable Observable<Optional<String>> observable) {
        if (charge == null || observable == null) return;
        showToast("存储图片中，请稍后...");
        showProgressDialog();
        setProgressCancelable(false);
        imageSaving = true;
        addSubscription(observable
                .flatMap(new Function() {

                    @Override
                    public Object apply(Object o) throws Exception {
                        return uploadImage((Optional<String>) o);
                    }

                    public ObservableSource<? extends String> uploadImage(Optional<String> pathopt) {
                        if (pathopt.isPresent()){
                            String path = pathopt.get();
                            return DaoManager2.getInstance().getImageUploadDao().addImageUpload(asContext(), path, charge.getImgUrl(), true, 0).toObservable();
                        }
                        // An absent path throws, so the error handler clears the flag, closes the
                        // progress dialog and reports the failure.
                        throw new RuntimeException();
                    }
                }).compose(JZApp.workerIOThreadChange())
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object o) {
                        charge.setImgUrl(o + ".webp");
                        charge.setImgThumbUrl(o + "-thumb.webp");
                        refreshCharge();
                        imageSaving = false;
                        dismissProgressDialog();
                    }
                }, new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        onImageError((Throwable) o);
                    }

                    public void onImageError(Throwable error) {
                        imageSaving = false;
                        dismissProgressDialog();
                        showToast("获取图片失败！");
                        new Logger2().d("获取图片失败！", error);
                    }
                }));
    }

    /**
     * Opens this app's system details page, where location access can be turned on.
     * FLAG_ACTIVITY_NEW_TASK starts that page in its own task.
     */
    private void openAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getPackageName()));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

}
