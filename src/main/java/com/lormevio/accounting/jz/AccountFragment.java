/*
 * Shows the home ledger screen: a paged list of charge records, the month's income and spending
 * totals, a budget or shared-book member label, and floating buttons that expand while the list is
 * scrolled. DAO queries are subscribed through RxJava, and their results fill the adapter and the
 * header views, which are looked up through ViewCache on rootView. An event bus subscription set
 * up in onCreateView triggers reloads and the loading overlay when records, books or budgets
 * change elsewhere. Adding or editing a record goes through startActivityForResult, and the result
 * is held in pendingResult so the reloaded list can page forward until that record is found and
 * highlighted. The budget_msg view has three writers: the budget summary, the month balance shown
 * while scrolled down, and the shared-book member count.
 */
package com.lormevio.accounting.jz;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.pm.ShortcutInfoCompat;
import android.support.v4.content.pm.ShortcutManagerCompat;
import android.support.v4.graphics.drawable.IconCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatDelegate;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewStub;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.AccountMainListAdapter;
import com.lormevio.accounting.adapter.ViewCache;
import com.lormevio.accounting.data.BudgetOutData;
import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.data.ChargeItemHolder;
import com.lormevio.accounting.data.ChargeListItem;
import com.lormevio.accounting.db.Budget;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.db.UserExtra;
import com.lormevio.accounting.dialog.BudgetRemindDialog;
import com.lormevio.accounting.dialog.NotificationDialog;
import com.lormevio.accounting.dialog.TwoButtonDialog;
import com.lormevio.accounting.event.AccountBooksEvent;
import com.lormevio.accounting.event.BudgetSelectEvent;
import com.lormevio.accounting.event.EmptyMarker;
import com.lormevio.accounting.event.ShareBookEvent;
import com.lormevio.accounting.event.TextTypeParam;
import com.lormevio.accounting.event.UserChargeParam;
import com.lormevio.accounting.event.UserParam;
import com.lormevio.accounting.event.UserUpdateParam;
import com.lormevio.accounting.jz.budget.AddBudgetActivity;
import com.lormevio.accounting.jz.budget.BudgetActivity;
import com.lormevio.accounting.jz.shareBook.ShareBooksMbListActivity;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.ui.LoadingDrawable;
import com.lormevio.accounting.ui.MainPullView;
import com.lormevio.accounting.ui.TooltipPopup;
import com.lormevio.accounting.util.AppConstants;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.DateUtils;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.util.LoadMoreController;
import com.lormevio.accounting.util.Logger2;
import com.lormevio.accounting.util.NotificationChecker;
import com.lormevio.accounting.util.PrefUtils;
import com.lormevio.accounting.util.ToastCompat;
import com.g.a.SkinManager;
import com.g.a.SkinResources;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * Acts as the click listener for the header, floating-button and record-button views and is handed
 * to the adapter through setListener, and it is the adapter's load-more callback, so onClick and
 * loadMore are entered from views rather than called here.
 */
public class AccountFragment extends BaseFragment implements View.OnClickListener,
        LoadMoreController.LoadMoreCallback {

    /**
     * Passed as the page-size argument of the date-based charge query on the first load and on
     * every load-more page.
     */
    private static final int PAGE_SIZE = 7;
    /**
     * Request codes that onActivityResult tells apart: the add code yields result type 0 and the
     * edit code type 1, which picks the left or right highlight in scrollToAddedRecord.
     */
    private static final int REQUEST_ADD_RECORD = 273;
    private static final int REQUEST_EDIT_RECORD = 274;
    private static final String SHORT_CUT_ACTION = "ACTION_SHORT_CUT";

    /**
     * Floating date header that follows the list; its tag caches the last Date shown, so
     * handleScroll only reformats when the day changes.
     */
    TextView dateText;
    /**
     * Whether scrollUpFab is visible is the expanded or collapsed state of these three buttons,
     * read by onClick, updateFabTint and animateFloatButtons.
     */
    FloatingActionButton moreFab;
    FloatingActionButton searchFab;
    FloatingActionButton scrollUpFab;

    private AccountMainListAdapter chargeAdapter;
    private ViewStub endSummaryStub;
    private View rootView;
    /**
     * Vertical distance from the pull container's top to the date header's top, measured after the
     * first layout; handleScroll adds it so the date matches the row under the header rather than
     * the row at the top of the list.
     */
    private float headerOffset;

    /**
     * Subscription of the latest monthly-totals query, kept outside addDisposable so
     * loadSummaryTotals can cancel an older request before starting a new one; onDestroyView
     * disposes it too.
     */
    private Disposable loadDisposable;
    /**
     * Built lazily and reused for every animation; init sets both back to null so they are rebuilt
     * with the skin colours current at that time.
     */
    private Animator.AnimatorListener floatHideListener;
    private Animator.AnimatorListener floatShowListener;
    /**
     * Row height in pixels from the charge_flow_item_height dimension; handleScroll treats every
     * row as this tall to turn the first visible position into a pixel offset.
     */
    private float itemHeight;

    private final int animDuration = 200;
    /**
     * Extra pixels added to the empty-state image height while the list has the taller top
     * padding; closeEndSummary sets it back to 0.
     */
    private int extraTopPadding = 0;
    /**
     * True while the add or edit record screen is open; onRecordEvent then skips its own list
     * reload because onActivityResult reloads with scroll-to-record. It is saved across recreation
     * in onSaveInstanceState.
     */
    private boolean toAddRecord = false;
    /**
     * Last record returned by the add or edit screen, with its kind; set in onActivityResult and
     * read by scrollToAddedRecord after each reload.
     */
    private PendingRecordResult pendingResult = null;
    private Logger2 logger = new Logger2("AccountFragment");

    /**
     * Pairs the record returned by the add or edit screen with its request kind, so the list can
     * find and highlight that record after reloading.
     */
    private static class PendingRecordResult {
        final UserCharge charge;
        final int type;

        /**
         * @param type 0: 新建， 1：编辑
         */
        PendingRecordResult(UserCharge charge, int type) {
            this.charge = charge;
            this.type = type;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable
            Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_account, container, false);
        // The views are wired first, and the three loads below run asynchronously; their results
        // fill the label, the list and the totals.
        initViews();

        if (savedInstanceState != null) {
            // Restoring the flag keeps onRecordEvent from reloading over a pending add or edit
            // result after the fragment is recreated.
            toAddRecord = savedInstanceState.getBoolean("mIsToAddRecord");
        }

        // Initial load: budgets or member count for the label, the first page of records from the
        // top (a null start date), and the current month's totals without touching the label.
        refreshShareOrBudget();
        loadChargeItems(null, false, false);
        loadSummaryTotals(new Date(), false);

        // Every bus object passes through this one consumer and is routed by its runtime type;
        // types not listed are ignored. addDisposable holds the subscription.
        addDisposable(JZApp.getEBus().toObservable().subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) {
                if (o instanceof UserChargeParam) {
                    onRecordEvent((UserChargeParam) o);
                } else if (o instanceof ChargeItemHolder) {
                    onEditRecordEvent((ChargeItemHolder) o);
                } else if (o instanceof BudgetSelectEvent) {
                    onListRefreshEvent((BudgetSelectEvent) o);
                } else if (o instanceof UserUpdateParam) {
                    onBookRefreshEvent((UserUpdateParam) o);
                } else if (o instanceof ShareBookEvent) {
                    onShareBookEvent((ShareBookEvent) o);
                } else if (o instanceof EmptyMarker) {//要求显示加载中
                    showDataLoading();
                } else if (o instanceof UserParam) //要求结束加载中
                {
                    hideDataLoading();
                } else if (o instanceof TextTypeParam) {
                    // A TextTypeParam reloads only the record list, from the top.
                    loadChargeItems(null, false, false);
                }
            }
        }));

        return rootView;
    }

    /**
     * Shows the loading row in place of the divider, with a new spinner drawable that is started
     * at once; hideDataLoading reverses this.
     */
    final void showDataLoading() {
        ViewCache.findCachedView(rootView, R.id.iv_divider).setVisibility(View.GONE);
        ViewCache.findCachedView(rootView, R.id.ll_loading).setVisibility(View.VISIBLE);
        ImageView ivLoading = (ImageView)ViewCache.findCachedView(rootView, R.id.iv_dataloading);
        int loadingColor = SkinManager.getInstance().getResources().getColor("skin_color_data_loading");
        // A colour of -1 from the skin lookup is treated as absent here and in the other skin
        // colour checks, so light grey is used instead.
        if(loadingColor == -1){
            loadingColor = Color.LTGRAY;
        }
        LoadingDrawable loadingDrawable = new LoadingDrawable(loadingColor);
        ivLoading.setImageDrawable(loadingDrawable);
        loadingDrawable.start();
    }

    /**
     * Both branches write into the budget_msg view: a personal book shows its budget summary, and
     * a shared book shows how many members it has.
     */
    private void refreshShareOrBudget(){
        if (!JZApp.getCurrentUser().getUserExtra().isShareBook()) {
            loadBudgets();
        } else {
            loadShareMemberCount();
        }
    }

    /**
     * 加载当前共享账本的成员数量
     */
    private void loadShareMemberCount(){
        // Only meaningful for a shared book; for a personal book it logs and does nothing.
        if(!JZApp.getCurrentUser().getUserExtra().isShareBook()){
            logger.error("loadShareMemberCount at not shareBook!!!");
            return;
        }
        String bookId = JZApp.getCurrentUser().getUserExtra().getAccountBook().getBooksId();
        // The count arrives untyped and is cast to Integer before display.
        addDisposable(DaoManager2.getInstance().getShareBooksMemberDao().countShareMembers(getContext(),bookId).compose(JZApp.workerSThreadChange()).subscribe(new Consumer() {
            @Override
            public void accept(Object o) throws Exception {
                showMemberCount((Integer) o);
            }

            public void showMemberCount(Integer count) {
                TextView budgetMsg = (TextView) ViewCache.findCachedView(rootView, R.id.budget_msg);
                SkinResources res = SkinManager.getInstance().getResources();
                // Uses the secondary text colour, where updateBudgetMessage uses the primary one,
                // and sets text such as "3人" for three members.
                int color = res.getColor("skin_color_text_second");
                Drawable drawable = res.getDrawable("skin_btn_budget_corner");
                if(color != -1) {
                    budgetMsg.setTextColor(color);
                }

                if(drawable != null)
                {
                    budgetMsg.setBackgroundDrawable(drawable);
                }
                budgetMsg.setText(String.format(Locale.getDefault(), "%d人", count));
            }
        }));
    }



    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("mIsToAddRecord", toAddRecord);
        super.onSaveInstanceState(outState);
    }

    /**
     * Only loadDisposable needs disposing here; the other subscriptions go through addDisposable.
     * Pending Picasso requests tagged "AccountMainListAdapter" are cancelled so images stop
     * loading into views that are being torn down.
     */
    @Override
    public void onDestroyView() {
        if (loadDisposable != null && !loadDisposable.isDisposed()) {
            loadDisposable.dispose();
        }
        Picasso.with(getContext()).cancelTag("AccountMainListAdapter");
        super.onDestroyView();
    }

    /**
     * Reapplies skin-dependent visuals: it clears the cached floating-button listeners so they
     * capture new colours, recolours a spinner that is showing, and reapplies the button tints.
     */
    @Override
    protected void init() {
        super.init();

        floatHideListener = null;
        floatShowListener = null;

        ImageView ivLoading = (ImageView)ViewCache.findCachedView(rootView, R.id.iv_dataloading);
        LoadingDrawable loadingDrawable = (LoadingDrawable) ivLoading.getDrawable();
        // Only recolours a visible spinner that still has its drawable, since hideDataLoading sets
        // the drawable to null when the spinner is hidden.
        if(ivLoading.getVisibility() == View.VISIBLE && loadingDrawable != null)
        {
            int loadingColor = SkinManager.getInstance().getResources().getColor("skin_color_data_loading");
            if(loadingColor != -1) {
                loadingDrawable.setColor(loadingColor);
            }
        }

        updateFabTint();
    }

    private void initViews() {
        ListView accountList = (ListView) ViewCache.findCachedView(rootView, R.id
                .account_list);
        // A ViewStub loses its parent once it is inflated or replaced, so the taller 126dp list
        // padding and the 80dp empty-image extra apply only when the end-summary stub has been
        // replaced; closeEndSummary later drops the padding to 46dp.
        if (endSummaryStub != null && endSummaryStub.getParent() == null) {//如果endSummaryStub被抛舍弃的情况下才将列表padding设置为126dp
            accountList.setPadding(0, AppUtils.dpToPx(getContext(), 126), 0, 0);
            extraTopPadding = AppUtils.dpToPx(getContext(), 80);
        }

        ImageView record = (ImageView) ViewCache.findCachedView(rootView, R.id.take_account);//首页的记1笔按钮
        // The record button's image is a spinner drawable that the pull callbacks below start and
        // stop, so it spins during a pull.
        final LoadingDrawable loadingDrawable = new LoadingDrawable();
        record.setImageDrawable(loadingDrawable);

        ((TextView) ViewCache.findCachedView(rootView, R.id
                .budget_msg)).setOnClickListener(this);
        ViewCache.findCachedView(rootView, R.id.account_books).setOnClickListener(this);
        ViewCache.findCachedView(rootView, R.id.btn_float_search).setOnClickListener(this);
        ViewCache.findCachedView(rootView, R.id.btn_float_scroll_up).setOnClickListener(this);
        ViewCache.findCachedView(rootView, R.id.btn_float_more).setOnClickListener(this);
        ViewCache.findCachedView(rootView, R.id.month_in).setOnClickListener(this);
        ViewCache.findCachedView(rootView, R.id.month_out).setOnClickListener(this);

        dateText = (TextView) rootView.findViewById(R.id.btn_date_time);
        moreFab = (FloatingActionButton) rootView.findViewById(R.id.btn_float_more);
        searchFab = (FloatingActionButton) rootView.findViewById(R.id.btn_float_search);
        scrollUpFab = (FloatingActionButton) rootView.findViewById(R.id.btn_float_scroll_up);

        Resources res = getResources();
        itemHeight = res.getDimension(R.dimen.charge_flow_item_height);
        record.setOnClickListener(this);
        rootView.findViewById(R.id.calendar_container).setOnClickListener
                (this);//首页的日历按钮
        chargeAdapter = new AccountMainListAdapter(getContext());
        chargeAdapter.setListener(this);
        accountList.setAdapter(chargeAdapter);

        // Writes today's day of month into the calendar button.
        updateCalendarDay();


        // Scroll events drive the floating date header and row deselection, and scroll-state
        // changes drive the label and the totals.
        accountList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                handleScrollStateChanged(absListView);
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int
                    visibleItemCount, int totalItemCount) {
                handleScroll(absListView, firstVisibleItem);
            }
        });
        updateEmptyImageHeight();

        final ImageView emptyListView = (ImageView) ViewCache.findCachedView(rootView, R.id
                .empty_list_main);
        final MainPullView contentView = (MainPullView) ViewCache.findCachedView(rootView, R.id
                .account_content);
        // Pulling the content view stretches the empty-state image while the list is empty and
        // spins the record button, and a completed pull acts as a tap on the record button.
        contentView.setPullListener(new MainPullView.PullListener() {
            @Override
            public void onPullStart() {
                // Resets the empty image to its base height before any stretching.
                updateStubHeight(0);
                loadingDrawable.start();
            }

            @Override
            public void onPullProgress(float progress) {
                // Only the empty-state image stretches; while records are showing, the list takes
                // the pull instead.
                if(emptyListView.getVisibility() == View.VISIBLE) {
                    updateStubHeight((int) progress);
                }
            }

            @Override
            public void onPullRelease(boolean pullDone) {
                updateStubHeight(0);
                loadingDrawable.stop();
                if (pullDone) {
                    EventTracker.trackEvent(JZApp.getAppContext(), "pull_add_record", "下拉记一笔");
                    // callOnClick exists from API 15 and only runs the listener; older devices use
                    // performClick, which also plays the click sound and sends an accessibility
                    // event.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                        ViewCache.findCachedView(rootView, R.id.take_account).callOnClick();
                    } else {
                        ViewCache.findCachedView(rootView, R.id.take_account).performClick();
                    }
                }
            }

            // Sets the empty image to its stored base height plus the pull distance, so a base of
            // 661 and a pull of 120 give 781. With no base stored yet, it measures one instead.
            void updateStubHeight(int pullDis) {
                if (emptyListView.getTag() != null) {
                    int height = (Integer) emptyListView.getTag();
                    ViewGroup.LayoutParams params = emptyListView.getLayoutParams();
                    params.height = height + pullDis;
                    emptyListView.setLayoutParams(params);
                } else {
                    updateEmptyImageHeight();
                }
            }
        });

        updateBookIcon();

        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        // Posted so it runs after layout, when getTop returns real positions rather than 0.
        accountList.post(new Runnable() {
            @Override
            public void run() {
                headerOffset = dateText.getTop() - contentView.getTop();
            }
        });

        updateFabTint();
    }

    /**
     * When expanded (scrollUpFab visible), moreFab gets the secondary tint, and when collapsed the
     * primary one; skin colours are used when the skin's primary colour resolves, otherwise the
     * app's own colour resources.
     */
    private void updateFabTint() {
        ColorStateList primaryColor = SkinManager.getInstance().getResources().getColorStateList
                ("skin_color_float_btn_primary");
        ColorStateList secondColor = SkinManager.getInstance().getResources().getColorStateList
                ("skin_color_float_btn_second");
        ColorStateList primaryDefaultColor = ContextCompat.getColorStateList(getContext(),
                R.color.skin_color_float_btn_primary);
        ColorStateList secondDefaultColor = ContextCompat.getColorStateList(getContext(),
                R.color.skin_color_float_btn_second);

        if (primaryColor != null) {
            moreFab.setBackgroundTintList(scrollUpFab.getVisibility() != View
                    .VISIBLE ? primaryColor : secondColor);
            searchFab.setBackgroundTintList(primaryColor);
            scrollUpFab.setBackgroundTintList(primaryColor);
        } else {
            moreFab.setBackgroundTintList(scrollUpFab.getVisibility() != View
                    .VISIBLE ? primaryDefaultColor : secondDefaultColor);
            searchFab.setBackgroundTintList(primaryDefaultColor);
            scrollUpFab.setBackgroundTintList(primaryDefaultColor);
        }
    }

    /**
     * -1 means no offset recorded yet, so the first real offset counts as a change.
     */
    private float lastListOffset = -1;
    /**
     * Date whose month the totals currently show; openMonthCharges opens that month, or the
     * current one while this is null.
     */
    private Date currentDate = null;

    /**
     * Estimates the list's pixel scroll as firstVisibleItem whole rows plus how far the first
     * child sits above the top. For example, itemHeight 60, first visible 3 and child top -20 give
     * 180 + 20 = 200.
     */
    private void handleScroll(AbsListView view, int firstVisibleItem) {
        View child = view.getChildAt(0);
        // With no child the list is empty, so the header is hidden.
        if (child == null) {
            setDateHeaderVisible(false);
            return;
        }
        float top = child.getTop();
        float offset = itemHeight * (float) firstVisibleItem - top;
        // Truncated to whole pixels so sub-pixel jitter does not count as movement.
        offset = (int) offset;

        // Any movement clears the adapter's selected row.
        if (lastListOffset != offset) {
            chargeAdapter.selectPosition(-1);
            lastListOffset = offset;
        }

        // At position 0, a child within 10px of the top padding counts as at the top and hides the
        // header. Otherwise the header is shown only while moreFab is not yet visible, so the show
        // animation runs once per appearance and not on every scroll callback.
        if (firstVisibleItem == 0 && child.getTop() <= view.getPaddingTop() + 10) {
            setDateHeaderVisible(false);
        } else if (ViewCache.findCachedView(rootView, R.id.btn_float_more).getVisibility() != View.VISIBLE) {
            setDateHeaderVisible(true);
        }

        // Finds the row under the header's vertical centre: (offset + headerOffset + (header
        // height - itemHeight) / 2) / itemHeight. With offset 200, headerOffset 40, a 40px header
        // and 60px rows this is (200 + 40 - 10) / 60 = 3, after truncation.
        int offsetItem = (int) ((offset + headerOffset + (dateText.getHeight() - itemHeight) / 2) / itemHeight);
        List<ChargeListItem> items = chargeAdapter.getItems();
        if (offsetItem < 0 || offsetItem >= items.size()) {
            return;
        }

        Date date;
        // A type-0 row takes the date of the row after it; other rows carry their own date.
        if (items.get(offsetItem).type == 0) {
            date = items.get(offsetItem + 1).item.getDate();
        } else {
            date = items.get(offsetItem).item.getDate();
        }

        Date prevDate = (Date) dateText.getTag();
        // Reformats only when the day differs from the Date cached in the tag.
        if (prevDate == null || date.getTime() != prevDate.getTime()) {
            dateText.setText(new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format
                    (date));
            dateText.setTag(date);
        }
    }

    /**
     * Acts on scroll-state changes for personal books only. At the top it reloads budgets so the
     * label shows the budget again. Elsewhere it loads totals for the first visible row's month
     * and lets them replace the label with that month's balance.
     */
    private void handleScrollStateChanged(AbsListView absListView) {
        if(JZApp.getCurrentUser().getUserExtra().isShareBook()){
            return;
        }
        int firstPos = absListView.getFirstVisiblePosition();
        boolean atTop = firstPos == 0;
        if (atTop) {
            loadBudgets();
        }

        List<ChargeListItem> items = chargeAdapter.getItems();
        if (firstPos >= 0 && firstPos < items.size()) {
            // Same type-0 rule as in handleScroll: the row after it supplies the date.
            int itemPos = items.get(firstPos).type == 0 ? firstPos + 1 : firstPos;
            ChargeItemData item = items.get(itemPos).item;
            if (item != null && item.getDate() != currentDate) {
                loadSummaryTotals(item.getDate(), !atTop);
            }
        }
    }

    private void updateCalendarDay() {
        TextView calendarText = (TextView) ViewCache.findCachedView(rootView, R.id.calendar);
        Calendar now = Calendar.getInstance();
        // Zero-pads days 1 to 9, so 7 becomes "07".
        calendarText.setText((now.get(Calendar.DAY_OF_MONTH) <= 9 ? "0" : "") + now.get
                (Calendar.DAY_OF_MONTH));
    }

    /**
     * Shows the label for one budget, or the add-budget prompt for null; onClick reads this same
     * text back to decide where a tap goes.
     */
    private void updateBudgetMessage(BudgetOutData budget) {
        TextView budgetMsg = (TextView) ViewCache.findCachedView(rootView, R.id.budget_msg);

        SkinResources res = SkinManager.getInstance().getResources();
        int color = res.getColor("skin_color_text_primary");
        Drawable drawable = res.getDrawable("skin_btn_budget_corner");
        if(color != -1) {
            budgetMsg.setTextColor(color);
        }

        if(drawable != null)
        {
            budgetMsg.setBackgroundDrawable(drawable);
        }

        if (budget == null) {
            budgetMsg.setText("添加预算");
        } else {
            double money = budget.budget.getBudgetMoney();
            // Remaining money is the budget minus what was spent, so 1000 with 1200 spent gives
            // -200, shown as an overspend of 200 because only the absolute value is formatted.
            double surplus = money - budget.spentMoney;
            budgetMsg.setText(surplus >= 0 ? "剩余 " + AppUtils.formatMoneyWithSeparator(Math.abs(surplus)) : "超支 " + AppUtils.formatMoneyWithSeparator
                    (Math.abs
                    (surplus)));
        }
    }

    /**
     * Requests the page after the adapter's last loaded date and always reports that loading
     * started; an empty page later turns load-more off in loadChargeItems.
     */
    @Override
    public boolean loadMore() {
        loadChargeItems(chargeAdapter.getLastDate(), true, false);
        return true;
    }

    private void onRecordEvent(UserChargeParam userCharge) {
        // While the add or edit screen is open, onActivityResult does the reload with
        // scroll-to-record, so this reload is skipped unless position is 2.
        if (!toAddRecord || userCharge.position == 2) {
            loadChargeItems(null, false, false);
        }
        if (!JZApp.getCurrentUser().getUserExtra().isShareBook()) {
            loadBudgets();
        }
        loadSummaryTotals(new Date(), false);
    }

    /**
     * A null from loads from the top. append adds the page to the adapter instead of replacing its
     * rows, and findAdded makes showChargeList look for pendingResult afterwards.
     * ChargeListItem.buildItems turns the raw rows into list items on the way.
     */
    private void loadChargeItems(Date from, final boolean append, final boolean findAdded) {
        User user = JZApp.getCurrentUser();
        String booksId = user.getUserExtra().getAccountBook().getBooksId();
        addDisposable(DaoManager2.getInstance().getReportQueryDao().loadChargeItemsByDate(getContext(),
                user.getUserId(), from, PAGE_SIZE, booksId).map(new Function<List<ChargeItemData>, List<ChargeListItem>>() {
            @Override
            public List<ChargeListItem> apply(List<ChargeItemData> data) {
                return ChargeListItem.buildItems(data);
            }
        }).compose(JZApp.workerSThreadChange()).subscribe(new Consumer<List<ChargeListItem>>() {
            @Override
            public void accept(List<ChargeListItem> data) throws Exception {
                handleItems(data);
            }

            public void handleItems(List<ChargeListItem> data) {
                // A first page with no rows shows the empty state; an appended page with no rows
                // ends paging by stopping the spinner and disabling load-more.
                if (data != null && data.size() != 0) {
                    showChargeList(data, append, findAdded);
                } else {//结束加载更多
                    if (!append) {
                        showChargeList(null, false, findAdded);
                    } else {
                        chargeAdapter.updateLoadingMore(false);
                        chargeAdapter.setLoadMoreEnabled(false);
                    }
                }
            }
        }));
    }

    /**
     * Sizes the empty-state image to the view's width at the drawable's aspect ratio, plus
     * extraTopPadding, half the record button's height and 1. For example, a drawable 300 wide and
     * 200 tall in a 900px view with a 120px button gives 600 + 0 + 60 + 1 = 661. It is posted so
     * the widths are measured, and nothing changes when the view has no drawable.
     */
    private void updateEmptyImageHeight() {
        final ImageView recordView = (ImageView) ViewCache.findCachedView(rootView, R.id.take_account);
        final ImageView emptyView = (ImageView) ViewCache.findCachedView(rootView, R.id.empty_list_main);
        emptyView.post(new Runnable() {
            @Override
            public void run() {
                Drawable drawable = emptyView.getDrawable();
                if (drawable == null) {
                    return;
                }
                int imageHeight = (int) ((float) drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth()
                        * emptyView.getWidth()) + extraTopPadding;
                ViewGroup.LayoutParams params = emptyView.getLayoutParams();
                params.height = imageHeight + recordView.getHeight() / 2 + 1;
                emptyView.setLayoutParams(params);
                // The tag keeps this base height for updateStubHeight to add the pull distance to.
                emptyView.setTag(params.height);
            }
        });
    }

    /**
     * Non-empty items show the list and go into the adapter; null or empty items show the empty
     * state and clear the adapter. The load-more spinner stops either way.
     */
    private void showChargeList(List<ChargeListItem> items, boolean append, boolean findAdded) {
        ImageView emptyView = (ImageView) ViewCache.findCachedView(rootView, R.id.empty_list_main);
        ListView accountList = (ListView) ViewCache.findCachedView(rootView, R.id.account_list);
        chargeAdapter.updateLoadingMore(false);
        if (items != null && items.size() != 0) {
            emptyView.setVisibility(View.GONE);
            accountList.setVisibility(View.VISIBLE);
            chargeAdapter.setLoadMoreEnabled(true);
            chargeAdapter.addItems(items, append);
            // A fresh first page starts scrolled to the top.
            if (!append) {
                accountList.setSelection(0);
            }
            // Posted so the adapter's new rows are laid out before positions are read; then either
            // the saved record is looked for or the date header is synced to the new first row.
            if (findAdded) {
                rootView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollToAddedRecord();
                    }
                });
            } else {
                rootView.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshDateHeader();
                    }
                });
            }
            return;
        }
        chargeAdapter.setLoadMoreEnabled(false);
        emptyView.setVisibility(View.VISIBLE);
        accountList.setVisibility(View.GONE);
        updateEmptyImageHeight();
        chargeAdapter.clearItems();
        // Hides the floating date header because the list is going away.
        if (dateText.getVisibility() == View.VISIBLE) {
            setDateHeaderVisible(false);
        }
    }

    /**
     * 定位到刚新建或编辑的记录，未加载到时继续加载下一页
     */
    private void scrollToAddedRecord() {
        if (pendingResult == null) {
            return;
        }
        final PendingRecordResult result = pendingResult;
        final int position = chargeAdapter.findChargePosition(result.charge);
        // When the record is not loaded yet, the next page is appended with findAdded set, so this
        // method runs again once that page lands; an empty page ends paging without coming back
        // here.
        if (position < 0) {
            loadChargeItems(chargeAdapter.getLastDate(), true, true);
            return;
        }
        ListView accountList = (ListView) ViewCache.findCachedView(rootView, R.id.account_list);
        // Selecting two rows above the record leaves some context above it, clamped at 0.
        accountList.setSelection(Math.max(0, position - 2));
        // The highlight is posted so it applies after the selection settles: new records get the
        // left mark and edited ones the right.
        accountList.post(new Runnable() {
            @Override
            public void run() {
                if (result.type == 0) {
                    chargeAdapter.setLeftPosition(position);
                } else {
                    chargeAdapter.setRightPosition(position);
                }
            }
        });
    }

    /**
     * Runs handleScroll on the current first row to refresh the header date after a reload.
     */
    private void refreshDateHeader() {
        ListView accountList = (ListView) ViewCache.findCachedView(rootView, R.id.account_list);
        handleScroll(accountList, accountList.getFirstVisiblePosition());
    }

    /**
     * A bill type of "all" marks a budget that covers every category.
     */
    private boolean isAllBudget(Budget budget) {
        return budget.getBillType().equals("all");
    }

    /**
     * Allows at most one budget reminder dialog per fragment instance. refreshOnResume is set by
     * onShareBookEvent while the date header is showing, so onResume hides the header.
     */
    private boolean budgetDialogShown = false;
    private boolean refreshOnResume = false;

    /**
     * Loads the current budgets for the book type, orders them, sums each one's spending over its
     * own dates and bill type, then updates the label and may show a reminder. It returns at once
     * when there is no context or the book is shared.
     */
    private void loadBudgets() {
        if (getContext() == null) {
            return;
        }

        final User user = JZApp.getCurrentUser();
        if (user.getUserExtra().isShareBook()) {
            return;
        }
        addDisposable(DaoManager2.getInstance().getBudgetDao().queryBudgetsByTypeAndDate(getContext(), user.getUserId(),
                user.getUserExtra().getCurBooksType(), new Date()).toFlowable().flatMap(new Function<List<Budget>, Flowable<List<Budget>>>() {
            @Override
            public Flowable<List<Budget>> apply(List<Budget> budgets) {
                // 每种类型中账单类型为 "all" 的预算排到该类型的最前面
                List<Budget> sorted = new LinkedList<>();
                if (budgets.size() > 0) {
                    int firstTypeCount = 0;
                    int secondTypeCount = 0;
                    // Each budget is appended, then an "all" budget moves to the front of its type
                    // group: index 0 for type 0, after the type-0 count for type 1, and after both
                    // counts for other types. For example, [A0, B0 all, C1, D1 all, E2 all]
                    // becomes [B, A, D, C, E]. The counts mark group starts only when the input
                    // comes grouped as type 0, then 1, then the rest.
                    for (Budget budget : budgets) {
                        sorted.add(budget);
                        Budget last = sorted.get(sorted.size() - 1);
                        if (last.getType() == 0) {
                            firstTypeCount++;
                            if (isAllBudget(last)) {
                                sorted.remove(last);
                                sorted.add(0, last);
                            }
                            continue;
                        }
                        if (last.getType() == 1) {
                            secondTypeCount++;
                            if (isAllBudget(last)) {
                                sorted.remove(last);
                                sorted.add(firstTypeCount, last);
                            }
                            continue;
                        }
                        if (isAllBudget(last)) {
                            sorted.remove(last);
                            sorted.add(firstTypeCount + secondTypeCount, last);
                        }
                    }
                }
                return Flowable.just(sorted);
            }
        }).flatMap(new Function<List<Budget>, Flowable<Budget>>() {
            @Override
            public Flowable<Budget> apply(List<Budget> budgets) {
                return Flowable.fromIterable(budgets);
            }
        }).map(new Function<Budget, BudgetOutData>() {
            @Override
            public BudgetOutData apply(Budget budget) throws Exception {
                // Runs one blocking sum query per budget inside the chain, which is subscribed on
                // the worker scheduler.
                double spent = (Double) DaoManager2.getInstance().getReportQueryDao()
                        .sumByBooksType(getContext(), user.getUserId(), user.getUserExtra().getCurBooksType(),
                        budget.getStartDate(), budget.getEndDate(), budget.getBillType()).blockingGet();
                return new BudgetOutData(budget, spent);
            }
        }).toList().subscribeOn(JZApp.workerScheduler()).observeOn(AndroidSchedulers.mainThread()).subscribeOn(JZApp.workerScheduler()).subscribe(new Consumer<List<BudgetOutData>>() {
            @Override
            public void accept(List<BudgetOutData> data) throws Exception {
                // The label is updated first, then the same list is checked for a reminder.
                showBudgetSummary(data);
                checkBudgetRemind(data);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                logger.error("getBudgetWithDate failed->", throwable);
                ToastCompat.makeText(getContext(), "读取预算支出数据失败", Toast.LENGTH_SHORT).show();
            }
        }));
    }

    /**
     * Reminds for the first budget whose remaining money has dropped to its remind amount and
     * whose hasRemind is 0. For example, a budget of 1000 with 850 spent and a remind amount of
     * 200 gives 1000 - 850 - 200 = -50, so it fires. If none match, null is passed and nothing is
     * shown.
     */
    private void checkBudgetRemind(List<BudgetOutData> list) {
        for (BudgetOutData data : list) {
            if (data.budget.getBudgetMoney() - data.spentMoney - data.budget.getRemindMoney() <= 0.0
                    && data.budget.getHasRemind() == 0) {
                showBudgetRemindDialog(data);
                return;
            }
        }
        showBudgetRemindDialog(null);
    }

    /**
     * Prefers the first overspent budget, otherwise the first in sorted order; an empty list
     * passes null, so the label offers to add a budget.
     */
    private void showBudgetSummary(List<BudgetOutData> list) {
        BudgetOutData shown = null;
        if (list.size() > 0) {
            for (BudgetOutData data : list) {
                if (data.budget.getBudgetMoney() < data.spentMoney) {
                    shown = data;
                    break;
                }
            }
            if (shown == null) {
                shown = list.get(0);
            }
        }
        updateBudgetMessage(shown);
    }

    /**
     * Loads income and spending for the month of date, through the shared-book query or the
     * personal one by user. It cancels any earlier load so only the newest result reaches the
     * views. With updateBudgetMsg set, the label becomes that month's balance.
     */
    private void loadSummaryTotals(final Date date, final boolean updateBudgetMsg) {
        if (getContext() == null) {
            return;
        }

        // Stored before the query, so scroll handling and openMonthCharges see the requested month
        // at once.
        currentDate = date;
        User user = JZApp.getCurrentUser();
        String booksId = user.getUserExtra().getAccountBook().getBooksId();
        if (loadDisposable != null && !loadDisposable.isDisposed()) {
            loadDisposable.dispose();
        }

        loadDisposable = (JZApp.getCurrentUser().getUserExtra().isShareBook()
                ? DaoManager2.getInstance().getReportQueryDao().loadAmountsOnDate(getContext(), booksId, date)
                : DaoManager2.getInstance().getReportQueryDao().loadAmountsArray
                    (getContext(), user.getUserId(), booksId, date)).compose(JZApp
                .workerSThreadChange()).subscribe(new Consumer<double[]>() {
            @Override
            public void accept(double[] totals) throws Exception {
                showSummary(totals);
            }

            public void showSummary(double[] totals) {
                // The fragment may be detached by the time the result arrives.
                Context ctx = getContext();
                if (ctx == null) {
                    return;
                }

                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                // Calendar months count from 0, so adding 1 gives the displayed month number.
                String inLabel = calendar.get(Calendar.MONTH) + 1 + "月收入";
                String outLabel = calendar.get(Calendar.MONTH) + 1 + "月支出";
                ((TextView) ViewCache.findCachedView(rootView, R.id.month_income)).setText
                        (inLabel);
                ((TextView) ViewCache.findCachedView(rootView, R.id.month_spend)).setText
                        (outLabel);
                ((TextView) ViewCache.findCachedView(rootView, R.id.income_money)).setText
                        (AppUtils.formatMoneyWithSeparator(totals[0]));
                ((TextView) ViewCache.findCachedView(rootView, R.id.spend_money)).setText
                        (AppUtils.formatMoneyWithSeparator(totals[1]));
                // totals[0] fills income and totals[1] spending, and the balance is their
                // difference, so 5000 and 3200 give 1800. When spending exceeds income, the other
                // colour set is used. This label contains "结余", which onClick treats as not
                // navigable.
                if (updateBudgetMsg) {
                    TextView budgetMsg = (TextView) ViewCache.findCachedView(rootView, R.id
                            .budget_msg);
                    budgetMsg.setText(calendar.get(Calendar.MONTH) + 1 + "月结余:" +
                            AppUtils.formatMoneyWithSeparator(totals[0] - totals[1]));
                    if (totals[0] < totals[1]) {
                        budgetMsg.setTextColor(ContextCompat.getColor(ctx, R.color.jieyu));
                        budgetMsg.setBackgroundResource(R.drawable.btn_full_round_corner_jieyu);
                    } else {
                        budgetMsg.setTextColor(ContextCompat.getColor(ctx, R.color.yusuan));
                        budgetMsg.setBackgroundResource(R.drawable.btn_full_round_corner_yusuan);
                    }
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                showError(throwable);
            }

            public void showError(Throwable throwable) {
                ToastCompat.makeText(JZApp.getAppContext(), "读取收入支出数据失败", Toast
                        .LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Saves the budget on the worker scheduler and only logs the returned value or the error.
     */
    private void updateBudget(Budget budget) {
        addDisposable(DaoManager2.getInstance().getBudgetDao().updateBudget(getContext(),
                budget)
                .subscribeOn(JZApp.workerScheduler()).subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        logUpdate(integer);
                    }

                    public void logUpdate(Integer integer) {
                        new Logger2().debug("integer ->" + integer);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logError(throwable);
                    }

                    public void logError(Throwable throwable) {
                        new Logger2().error("updateBudget failed ->", throwable);
                    }
                }));
    }

    /**
     * Does nothing for null. On dismiss, the budget's hasRemind becomes 1 and it is saved, which
     * the hasRemind == 0 test in checkBudgetRemind then rules out. The dialog is built each time
     * but shown only while no reminder has been shown from this fragment.
     */
    private void showBudgetRemindDialog(final BudgetOutData budgetOutData) {
        if (budgetOutData == null) {
            return;
        }

        BudgetRemindDialog remindDialog = new BudgetRemindDialog(getActivity());
        remindDialog.showRemind(budgetOutData);
        remindDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                Budget budget = budgetOutData.budget;
                budget.setHasRemind(1);
                updateBudget(budget);
            }
        });

        if (!remindDialog.isShowing() && !budgetDialogShown) {
            remindDialog.show();
            budgetDialogShown = true;
        }
    }

    /**
     * Most branches record a tracking event before acting; the month totals and the close button
     * do not.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.take_account: {
                EventTracker.trackEvent(getContext(), "main_add_record", "首页-记一笔");
                startActivityForResult(new Intent(getContext(), AddRecordActivity.class),
                        REQUEST_ADD_RECORD);
                getActivity().overridePendingTransition(R.anim.bottom_in, R.anim.fade_out);
                // Set after launching so onRecordEvent defers its reload to onActivityResult.
                toAddRecord = true;
                break;
            }
            case R.id.calendar_container: {
                EventTracker.trackEvent(getContext(), "main_calendar", "首页-日历");
                Intent intent = new Intent(getContext(), DayChargeActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.account_books: {
                EventTracker.trackEvent(getContext(), "open_account_books", "首页-打开账本");
                JZApp.getEBus().post(new AccountBooksEvent());
                break;
            }
            case R.id.btn_close: {
                closeEndSummary();
                break;
            }
            // Shared books open the member list. For personal books the label's own text decides:
            // the add-budget prompt opens a new budget, month-balance text does nothing, and
            // remaining or overspent text opens the budget list.
            case R.id.budget_msg: {
                if (JZApp.getCurrentUser().getUserExtra().isShareBook()) {
                    EventTracker.trackEvent(JZApp.getAppContext(), "sb_home_member_count", "共享记账-首页-共享账本人数");
                    Intent intent = ShareBooksMbListActivity.newIntent(getContext());
                    startActivity(intent);
                } else {
                    EventTracker.trackEvent(getContext(), "tab_budget", "首页-预算");

                    TextView budgetMsg = (TextView) ViewCache.findCachedView(rootView, R.id.budget_msg);
                    String msg = budgetMsg.getText().toString();
                    if ("添加预算".equals(msg)) {
                        Intent intent = AddBudgetActivity.newEditIntent(getContext(), null);
                        startActivity(intent);
                    } else if (!msg.contains("结余")) {
                        startActivity(new Intent(getContext(), BudgetActivity.class));
                    }
                }
                break;
            }
            case R.id.month_in:
                openMonthCharges(true);
                break;
            case R.id.month_out:
                openMonthCharges(false);
                break;
            case R.id.btn_float_search: {
                EventTracker.trackEvent(getContext(), "main_search", "首页-搜索");
                startActivity(new Intent(getContext(), SearchActivity.class));
                break;
            }
            case R.id.btn_float_scroll_up: {
                EventTracker.trackEvent(getContext(), "main_to_top", "首页-回到顶部");
                ListView list = (ListView) ViewCache.findCachedView(rootView, R.id.account_list);
                list.smoothScrollToPosition(0);
                break;
            }
            case R.id.btn_float_more: {
                if (scrollUpFab == null) {
                    logger.error("???? vScrollTop is null!");
                    return;
                }
                // Expands when scrollUpFab is hidden and collapses when it is showing.
                boolean showMore = scrollUpFab.getVisibility() != View.VISIBLE;
                if (showMore) {
                    EventTracker.trackEvent(getContext(), "main_float_expand", "首页-按键展开");
                } else {
                    EventTracker.trackEvent(getContext(), "main_float_collapsed", "首页-按键收起");
                }
                animateFloatButtons(showMore);
                break;
            }
            // Registered users open the web bill page; other users get the login dialog, which
            // needs the host activity to be MainActivity.
            case R.id.tv_end_summary: {
                if (JZApp.getCurrentUser().isUserRegistered()) {
                    startActivity(EndSummaryActivity.tryCreateView(getContext(), AppConstants.getDomain() +
                            "/app/bill/index.html", "2017年账单"));
                } else {
                    ((MainActivity) getActivity()).showLoginDialog("亲爱的用户，请登录后再查看2017年账单吧！");
                }
                break;
            }
        }
    }

    /**
     * Shown totals of "0.00" mean there is nothing to list, so a toast replaces navigation.
     * Otherwise it opens the charge list for currentDate's month, passing 0 for income and 1 for
     * spending.
     */
    private void openMonthCharges(boolean in) {
        if (in) {
            if (((TextView) ViewCache.findCachedView(rootView, R.id.income_money))
                    .getText().toString().equals("0.00")) {
                ToastCompat.makeText(getContext(), "该月暂无收入哦", Toast.LENGTH_SHORT)
                        .show();
                return;
            }
        } else if (((TextView) ViewCache.findCachedView(rootView, R.id.spend_money))
                .getText().toString().equals("0.00")) {
            ToastCompat.makeText(getContext(), "该月暂无支出哦", Toast.LENGTH_SHORT)
                    .show();
            return;
        }

        Calendar calendar = Calendar.getInstance();
        if (currentDate != null) {
            calendar.setTime(currentDate);
        }
        DateUtils.truncateToDay(calendar);
        // Setting day 1 after truncating to the day gives the start of the month, which is passed
        // as the month argument.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        Date month = calendar.getTime();
        User user = JZApp.getCurrentUser();
        final Intent intent;
        intent = Form2BookMonthChargesActivity.newIntent(getContext(), user.getUserId(), user
                .getBooksType(), month, in ? 0 : 1);

        startActivity(intent);
    }

    /**
     * Hides the summary stub, shrinks the list padding to 46dp, removes the extra empty-image
     * height and remeasures it, and stores a per-user preference flag.
     */
    private void closeEndSummary() {
        if (endSummaryStub != null) {
            endSummaryStub.setVisibility(View.GONE);
            ViewCache.findCachedView(rootView, R.id.account_list).setPadding(0, AppUtils
                    .dpToPx(getContext(), 46), 0, 0);
            extraTopPadding = 0;
            updateEmptyImageHeight();
            PrefUtils.put(getContext(), "endSummaryClosed2018" + JZApp.getCurrentUser()
                    .getUserId(), true);
        }
    }

    /**
     * Slides the two small buttons between moreFab's position and their own, then swaps moreFab's
     * animated icon and starts it. Running animations are stopped first, so a quick toggle starts
     * from a known state.
     */
    private void animateFloatButtons(final boolean show) {
        final Animatable plusAnim = (Animatable) moreFab.getDrawable();
        if (plusAnim.isRunning()) {
            plusAnim.stop();
        }
        scrollUpFab.animate().cancel();
        searchFab.animate().cancel();

        // Offsets that place each small button over moreFab, so a moreFab top of 800 and a
        // searchFab top of 600 give 200.
        int searchOffset = moreFab.getTop() - searchFab.getTop();
        int scrollTopOffset = moreFab.getTop() - scrollUpFab.getTop();
        try {
            if (show) {
                moreFab.setImageResource(R.drawable.ic_close_to_plus_ad);
                searchFab.setVisibility(View.VISIBLE);
                scrollUpFab.setVisibility(View.VISIBLE);
                // Showing starts both buttons stacked on moreFab and slides them up to their
                // places; the show listener switches moreFab to the secondary tint when the
                // animation starts.
                searchFab.setTranslationY(searchOffset);
                scrollUpFab.setTranslationY(scrollTopOffset);

                searchFab.animate().translationY(0).setDuration(200).start();
                scrollUpFab.animate().translationY(0).setDuration(200).setListener
                        (getFloatShowListener()).start();
            } else {
                moreFab.setImageResource(R.drawable.ic_plus_to_close_ad);
                // Hiding slides both buttons down onto moreFab; the hide listener makes them
                // invisible and restores the primary tint at the end.
                searchFab.setTranslationY(0);
                scrollUpFab.setTranslationY(0);

                searchFab.animate().translationY(searchOffset).setDuration(200).start();
                scrollUpFab.animate().translationY(scrollTopOffset).setDuration(200).setListener
                        (getFloatHideListener()).start();
            }
        } catch (Throwable e) {
            // If setting the vector icon throws, the log records whether vector-from-resources
            // support is on, and the icon animation is skipped.
            logger.error("animFloatBtnPlusClose failed! Vector support=" + AppCompatDelegate
                    .isCompatVectorFromResourcesEnabled(), e);
            return;
        }
        plusAnim.start();
    }

    /**
     * Fades the date header and moreFab's background in or out together, and expands or collapses
     * the small buttons with them. Fades already running are cancelled first.
     */
    private void setDateHeaderVisible(boolean visible) {
        dateText.animate().cancel();
        moreFab.animate().cancel();

        if (visible) {
            animateFloatButtons(true);
            dateText.setAlpha(0);
            moreFab.getContentBackground().setAlpha(0);
            dateText.setVisibility(View.VISIBLE);
            moreFab.setVisibility(View.VISIBLE);
            // Animates the background drawable's alpha property from 0 to 255 over animDuration,
            // which is 200 ms.
            ObjectAnimator.ofInt(moreFab.getContentBackground(), "alpha", 0, 255).setDuration(animDuration).start();
            dateText.animate().alpha(1).setDuration(animDuration).setListener(null).start();
        } else {
            animateFloatButtons(false);
            dateText.setAlpha(1);
            moreFab.getContentBackground().setAlpha(1);
            ObjectAnimator.ofInt(moreFab.getContentBackground(), "alpha", 255, 0).setDuration(animDuration).start();
            // The header and moreFab become invisible only after the fade; AnimatorEventAdapter
            // routes cancel to this end callback, so a cancelled fade hides them too.
            dateText.animate().alpha(0).setDuration(animDuration).setListener(new
                    AnimatorEventAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    moreFab.setVisibility(View.INVISIBLE);
                    dateText.setVisibility(View.INVISIBLE);
                }
            }).start();
        }
    }

    /**
     * Clears toAddRecord for either request. On success the returned record becomes pendingResult,
     * the list reloads from the top with findAdded, the totals refresh, and the notification or
     * shortcut prompt may appear.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_ADD_RECORD || requestCode == REQUEST_EDIT_RECORD) {
            toAddRecord = false;
            if (resultCode == Activity.RESULT_OK) {
                int type = requestCode == REQUEST_ADD_RECORD ? 0 : 1;
                UserCharge userCharge = data.getParcelableExtra("RESULT_ADD_RECORD");
                pendingResult = new PendingRecordResult(userCharge, type);
                loadChargeItems(null, false, true);
                loadSummaryTotals(new Date(), false);
                showNotificationHint();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Opens the edit screen for the tapped record; setting toAddRecord first holds back
     * onRecordEvent's plain reload.
     */
    private void onEditRecordEvent(ChargeItemHolder item) {
        toAddRecord = true;
        startActivityForResult(AddRecordActivity.intentForCharge(getContext(), item.chargeItem
                .getChargeId()), REQUEST_EDIT_RECORD);
    }

    /**
     * Budgets only exist for personal books, so shared books ignore this event.
     */
    private void onListRefreshEvent(BudgetSelectEvent event) {
        if (!JZApp.getCurrentUser().getUserExtra().isShareBook()) {
            loadBudgets();
        }
    }

    /**
     * Reloads everything for a book switch, but only when the event concerns the current user.
     */
    private void onBookRefreshEvent(UserUpdateParam event) {
        if (event.currentUser) {
            hideDataLoading();//可能存在加载中的情况
            updateCalendarDay();
            loadChargeItems(null, false, false);
            refreshShareOrBudget();
            loadSummaryTotals(new Date(), false);
            updateBookIcon();
        }
    }

    /**
     * With notifications on, it goes straight to the shortcut offer. Otherwise, the first time it
     * shows a dialog that links to the app's system settings page and records that; later times go
     * to the shortcut offer.
     */
    private void showNotificationHint() {
        if (NotificationChecker.areNotificationsEnabled()) {
            createShortcut();
        } else {
            if (PrefUtils.getBoolean(getContext(), "SP_CREATE_NOTIFICATION", false)) {
                createShortcut();
                return;
            }
            PrefUtils.put(getContext(), "SP_CREATE_NOTIFICATION", true);
            final NotificationDialog dialog = new NotificationDialog(getContext());
            dialog.findViewById(R.id.tv_notification).setOnClickListener(new View.OnClickListener
                    () {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.fromParts("package", JZApp.getAppContext()
                            .getPackageName(), null));
                    getContext().startActivity(intent);
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
    }

    /**
     * Offers a pinned shortcut once, tracked by a preference flag stored before the dialog, so
     * declining is final. The shortcut opens StartActivity with SHORT_CUT_ACTION and a jump URI to
     * the add-record screen, and is requested only where pinning is supported.
     */
    private void createShortcut() {
        Context context = getContext();
        if (PrefUtils.getBoolean(context, "SP_CREATE_SHORT_CUT", false)) {
            return;
        }
        PrefUtils.put(context, "SP_CREATE_SHORT_CUT", true);
        TwoButtonDialog dialog = new TwoButtonDialog(context);
        dialog.setMessage("创建桌面快捷图标，可实现2秒记账，是否创建？")
                .setPositiveButton("创建", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (ShortcutManagerCompat.isRequestPinShortcutSupported(getContext())) {
                            Intent intent = new Intent(getContext(), StartActivity.class);
                            intent.setAction(SHORT_CUT_ACTION);
                            intent.setData(AppUtils.buildJumpUri(AddRecordActivity.class, null));
                            ShortcutInfoCompat shortcutInfo = new ShortcutInfoCompat.Builder(getContext(), "lormevio only id")
                                    .setIcon(IconCompat.createWithResource(getContext(), R.mipmap.ic_launcher))
                                    .setShortLabel("记一笔").setIntent(intent).build();
                            ShortcutManagerCompat.requestPinShortcut(getContext(), shortcutInfo, null);
                        }
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Does nothing unless the loading row is showing. It restores the divider, stops and drops the
     * spinner drawable, hides the row, then starts adding default charge members for the current
     * user without observing the result.
     */
    final void hideDataLoading() {
        if (ViewCache.findCachedView(rootView, R.id.ll_loading).getVisibility() == View.VISIBLE) {
            ViewCache.findCachedView(rootView, R.id.iv_divider).setVisibility(View.VISIBLE);
            ImageView ivLoading = (ImageView)ViewCache.findCachedView(rootView, R.id.iv_dataloading);
            LoadingDrawable loadingDrawable = (LoadingDrawable) ivLoading.getDrawable();
            if(loadingDrawable != null) {
                loadingDrawable.stop();
                ivLoading.setImageDrawable(null);
            }

            ViewCache.findCachedView(rootView, R.id.ll_loading).setVisibility(View.GONE);

            String userId = JZApp.getCurrentUser().getUserId();
            DaoManager2.getInstance().getUserChargeDao().addDefaultChargeMembers(getContext(), userId).subscribe();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears any row left selected when returning to this screen.
        if (chargeAdapter.getSelectedPosition() >= 0) {
            chargeAdapter.clearSelection();
        }

        // Hides a date header flagged by onShareBookEvent.
        if (refreshOnResume) {
            setDateHeaderVisible(false);
            refreshOnResume = false;
        }
    }

    /**
     * Listener base whose cancel calls onAnimationEnd and whose repeat calls onAnimationStart, so
     * a subclass overriding one also covers the other case.
     */
    class AnimatorEventAdapter implements Animator.AnimatorListener {
        @Override
        public void onAnimationStart(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            onAnimationEnd(animation);
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
            onAnimationStart(animation);
        }
    }

    /**
     * Built once with the primary tint resolved at that moment, from the skin first and then the
     * app resource.
     */
    private Animator.AnimatorListener getFloatHideListener() {
        if (floatHideListener == null) {

            ColorStateList primaryColor = SkinManager.getInstance().getResources().getColorStateList
                    ("skin_color_float_btn_primary");
            if(primaryColor == null){
                primaryColor = ContextCompat.getColorStateList(getContext(),
                        R.color.skin_color_float_btn_primary);
            }
            final ColorStateList finalPrimaryColor = primaryColor;

            floatHideListener = new AnimatorEventAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    searchFab.setVisibility(View.INVISIBLE);
                    scrollUpFab.setVisibility(View.INVISIBLE);
                    moreFab.setBackgroundTintList(finalPrimaryColor);
                }
            };
        }
        return floatHideListener;
    }

    /**
     * Built once in the same way with the secondary tint, which is applied when the show animation
     * starts.
     */
    private Animator.AnimatorListener getFloatShowListener() {
        if (floatShowListener == null) {

            ColorStateList secondColor = SkinManager.getInstance().getResources().getColorStateList
                    ("skin_color_float_btn_second");
            if(secondColor == null){
                secondColor = ContextCompat.getColorStateList(getContext(),
                        R.color.skin_color_float_btn_second);
            }
            final ColorStateList finalSecondColor = secondColor;

            floatShowListener = new AnimatorEventAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    moreFab.setBackgroundTintList(finalSecondColor);
                }
            };
        }
        return floatShowListener;
    }

    /**
     * Only type 2 acts: it refreshes the icon and label, flags the header to hide on resume, and
     * may show the add-member tooltip.
     */
    private void onShareBookEvent(ShareBookEvent e){
        if(e.type == 2){
            if(dateText.getVisibility() == View.VISIBLE) {
                refreshOnResume = true;
            }
            updateBookIcon();
            refreshShareOrBudget();
            if(e.showMemberHint) {
                showAddMemberHint();
            }
        }
    }

    /**
     * Posted so it runs after layout, and only while the fragment is resumed and the hint has not
     * been dismissed before. It closes the enclosing drawer so the tooltip over the label can be
     * seen, and marks the hint as shown when dismissed.
     */
    private void showAddMemberHint(){
        rootView.post(new Runnable() {
            @Override
            public void run() {
                if(!isResumed()){
                    return;
                }
                if(PrefUtils.getBoolean(getContext(), "SP_ADD_SHARE_MEMBER_HINT", false)){
                    return;
                }
                View view = rootView;
                ViewParent parent = (ViewParent) view;
                // Walks up from rootView to the root and stops at the first DrawerLayout with the
                // drawer_layout id.
                while ((parent = parent.getParent()) != null){
                    if(parent instanceof View && ((View) parent).getId() == R.id.drawer_layout && parent instanceof DrawerLayout){
                        ((DrawerLayout) parent).closeDrawers();
                        break;
                    }
                }

                TextView budgetMsg = (TextView) ViewCache.findCachedView(rootView, R.id.budget_msg);
                TooltipPopup popup = new TooltipPopup(getContext(), "点击添加账本成员", 0);
                popup.showAt(budgetMsg, 0, 0, Gravity.CENTER)
                        .setOnDismissListener(new PopupWindow.OnDismissListener() {
                            @Override
                            public void onDismiss() {
                                PrefUtils.put(getContext(), "SP_ADD_SHARE_MEMBER_HINT", true);
                            }
                        });
            }
        });
    }

    /**
     * Picks the icon name by the book's parent type, using index 0 for out-of-range types, and the
     * colour from the book's colour string; a comma-separated string uses its first entry, so
     * "#FF0000,#00FF00" uses "#FF0000". An empty colour leaves the icon unchanged, and
     * Color.parseColor throws on an unparseable value.
     */
    private void updateBookIcon(){
        JZImageView account_books = (JZImageView) ViewCache.findCachedView(rootView, R.id.account_books);
        UserExtra userExtra = JZApp.getCurrentUser().getUserExtra();

        int parentType = userExtra.getAccountBook().getParentType();
        String[] supportedIcons = getResources().getStringArray(R.array.bookParentIcon);
        if(parentType < 0 || parentType >= supportedIcons.length)
        {
            parentType = 0;
        }
        String accountBookIcon = supportedIcons[parentType];
        String color = userExtra.getAccountBook().getColor();
        if(TextUtils.isEmpty(color)){
            return;
        }
        int colorRes = color.contains(",") ? Color.parseColor(color.split(",")[0]) : Color.parseColor(color);
        JZImageView.ImageStateBuilder builder = new JZImageView.ImageStateBuilder();
        account_books.setImageState(builder.setIconName(accountBookIcon).setColor(colorRes));
    }
}
