/*
 * Shows the user's fund accounts in a RecyclerView under a collapsing header that carries the
 * balance totals, and lets the user filter, hide amounts and switch the list style. Two adapters
 * hold the same account list, and refreshAccountList swaps between them by the stored style code:
 * code 2 uses the classical adapter with item spacing, and codes 0 and 1 use the list adapter,
 * with group mode on for 1. Accounts are reloaded off the event bus through loadFundAccounts,
 * which feeds both adapters, then enriches credit-type accounts through loadCreditBills and
 * buildCreditPeriod, then repaints the header through refreshHeader. Amount visibility, selected
 * fund ids and list style are written to the current user's UserExtra, and parts of the UI update
 * only after the database reports a successful insert.
 */
package com.lormevio.accounting.jz;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorCompat;
import android.support.v4.view.ViewPropertyAnimatorListener;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.CycleInterpolator;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.FlowableOnSubscribe;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.FundAccountAdapter;
import com.lormevio.accounting.adapter.FundAccountListAdapter;
import com.lormevio.accounting.adapter.SelectableFundAccountAdapter;
import com.lormevio.accounting.adapter.ViewCache;
import com.lormevio.accounting.event.LoanOwedEvent;
import com.lormevio.accounting.event.AccountChangedEvent;
import com.lormevio.accounting.event.UserChargeParam;
import com.lormevio.accounting.event.UserUpdateParam;
import com.lormevio.accounting.event.TransferChangedEvent;
import com.lormevio.accounting.event.IdParam;
import com.lormevio.accounting.event.ProjectParam;
import com.lormevio.accounting.event.KeyTextParam;
import com.lormevio.accounting.event.FundParam;
import com.lormevio.accounting.event.AccountChangedEvent2;
import com.lormevio.accounting.data.CreditItem;
import com.lormevio.accounting.data.account.AccountItem;
import com.lormevio.accounting.db.CreditExtra;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserExtra;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.util.Logger2;
import com.lormevio.accounting.util.PrefUtils;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.DateUtils;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.util.Optional;
import com.lormevio.accounting.jz.fundAccount.FundAccountTypeActivity;
import com.lormevio.accounting.jz.fundAccount.FundAnalyseActivity;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.ui.JZLinearLayoutManager;
import com.lormevio.accounting.ui.TooltipPopup;
import com.lormevio.accounting.ui.ShadowBubbleDrawable;
import com.g.a.SkinResources;
import com.g.a.SkinManager;

import org.reactivestreams.Publisher;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class FundFragment extends BaseStateFragment implements View.OnClickListener {

    /**
     * Logs failures from the credit-bill stream and from UserExtra saves.
     */
    private final Logger2 logger = new Logger2("FundFragment");
    private View rootView;
    /**
     * Sum over the visible accounts, set in refreshHeader only while amounts are shown; the
     * app-bar offset listener adds it to the collapsed title.
     */
    private double totalBalance;
    /**
     * Whether amounts are shown. It is read from UserExtra at inflation and flipped by the
     * money_on_off button.
     */
    private boolean fundEyeOpen;
    private RecyclerView accountList;
    private FundAccountAdapter classicalAdapter;
    private FundAccountListAdapter expendAdapter;
    /**
     * Header label built in refreshHeader; the offset listener shows it alone, or followed by the
     * balance when the bar is fully collapsed.
     */
    private String accountCountText;
    /**
     * Built on first use in showStyleDialog and reused afterward, so its views and listeners are
     * set up only once.
     */
    private Dialog styleDialog;
    /**
     * Starts at -1 so the first refreshAccountList call always installs an adapter, because the
     * style codes used here are 0, 1 and 2.
     */
    private int lastFundExpend = -1;
    /**
     * Fund id taken from a FundParam event; the next finished loadFundAccounts scrolls to it and
     * then clears it.
     */
    private String pendingFundId;
    /**
     * Built once and kept so removeItemDecoration can remove the same instance when leaving the
     * classical style.
     */
    private RecyclerView.ItemDecoration itemDecoration;
    private AppBarLayout appBarLayout;

    @Override
    int getContentLayoutId() {
        return R.layout.fragment_fund;
    }

    /**
     * Adapters are created before refreshAccountList, which needs them, and fundEyeOpen is read
     * before loadFundAccounts so the first header render respects the stored choice.
     */
    @Override
    void onContentInflated(View contentView, @Nullable Bundle savedInstanceState) {
        rootView = contentView;
        appBarLayout = (AppBarLayout) ViewCache.findCachedView(rootView, R.id.app_bar);
        final TextView fundType = (TextView) ViewCache.findCachedView(rootView, R.id.tv_fund_type);
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // Runs only while amounts are shown. When the bar is fully collapsed (absolute
                // offset at least the total scroll range, e.g. offset -300 with range 300), the
                // title gets the count label plus the balance; otherwise the plain label is
                // restored only when the text still holds a colon after its first character, so
                // the text isn't reset on every scroll frame.
                if (fundEyeOpen) {
                    if (Math.abs(verticalOffset) >= appBarLayout.getTotalScrollRange()) {
                        fundType.setText(accountCountText + ": " + AppUtils.formatMoneyWithSeparator(totalBalance));
                    } else if (fundType.getText().toString().indexOf(":") > 0) {
                        fundType.setText(accountCountText);
                    }
                }
            }
        });
        ViewCache.findCachedView(rootView, R.id.btn_transform).setOnClickListener(this);
        ViewCache.findCachedView(rootView, R.id.money_on_off).setOnClickListener(this);
        ViewCache.findCachedView(rootView, R.id.add_account).setOnClickListener(this);
        ViewCache.findCachedView(rootView, R.id.btn_fund_state).setOnClickListener(this);
        ViewCache.findCachedView(rootView, R.id.ic_arrow).setOnClickListener(this);
        ViewCache.findCachedView(rootView, R.id.head_money).setOnClickListener(this);

        ViewCache.findCachedView(rootView, R.id.fund_form).setOnClickListener(this);

        // The list is looked up directly rather than through ViewCache.
        accountList = (RecyclerView) rootView.findViewById(R.id.account_list);
        accountList.setLayoutManager(new JZLinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        classicalAdapter = new FundAccountAdapter(accountList);
        expendAdapter = new FundAccountListAdapter(accountList);

        refreshAccountList();
        accountList.setHasFixedSize(true);

        applyToolbarPadding();

        // This flag is set to true when the style button is first tapped (see onClick); until then
        // the dot beside the style button stays visible.
        boolean pref = PrefUtils.getBoolean(getActivity(), "", false);
        ViewCache.findCachedView(rootView, R.id.fund_style_dot).setVisibility(pref ? View.GONE : View.VISIBLE);

        fundEyeOpen = JZApp.getCurrentUser().getUserExtra().isFundEyeOpen();

        expendAdapter.setShowAmount(fundEyeOpen);
        classicalAdapter.setAmountVisible(fundEyeOpen);
        loadFundAccounts();
        subscribeEvents();
    }

    /**
     * Swaps the RecyclerView between the two adapters, but only when the stored style differs from
     * lastFundExpend, so repeated calls with the same style do nothing. The outgoing adapter's
     * accounts are copied into the incoming one so the list isn't blank until the next load.
     */
    private void refreshAccountList() {
        if (accountList == null) {
            return;
        }
        UserExtra userExtra = JZApp.getCurrentUser().getUserExtra();
        int fundExpend = userExtra.getFundExpend();

        if (lastFundExpend != fundExpend) {
            if (fundExpend == 2) {
                // The incoming adapter is attached and the outgoing one detached before
                // setAdapter, so only one adapter is bound to the list at a time.
                classicalAdapter.attachToRecyclerView(accountList);
                expendAdapter.detachFromRecyclerView();
                accountList.setAdapter(classicalAdapter);

                List<AccountItem> currentList = expendAdapter.getAccounts();

                // An empty or null list is not copied; the next loadFundAccounts fills the adapter
                // instead.
                if (currentList != null && currentList.size() > 0) {
                    classicalAdapter.setAccounts(currentList, false);
                    String ids = userExtra.getFundIds();
                    // "all" means no filter and is passed as a null array; any other value is a
                    // comma-separated id list, e.g. "a,b" becomes ["a", "b"].
                    if ("all".equals(ids)) {
                        classicalAdapter.filterAccounts((String[]) null, false);
                    } else {
                        classicalAdapter.filterAccounts(ids.split(","), false);
                    }
                }

                // Adds an 8dp gap below every item and nothing on the other sides.
                if (itemDecoration == null) {
                    final int offset = AppUtils.dpToPx(getContext(), 8);
                    itemDecoration = new RecyclerView.ItemDecoration() {

                        @Override
                        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                            outRect.left = 0;
                            outRect.top = 0;
                            outRect.right = 0;
                            outRect.bottom = offset;
                        }

                    };
                }

                // This branch runs only when the style changes to 2, and the other branch removes
                // the decoration, so the decoration is never added twice in a row.
                accountList.addItemDecoration(itemDecoration);
            } else {
                expendAdapter.attachToRecyclerView(accountList);
                classicalAdapter.detachFromRecyclerView();
                accountList.setAdapter(expendAdapter);
                if (itemDecoration != null) {
                    accountList.removeItemDecoration(itemDecoration);
                }
                List<AccountItem> currentList = classicalAdapter.getAccounts();

                if (currentList != null && currentList.size() > 0) {
                    expendAdapter.updateAccounts(currentList, false);
                }

                // Group mode is on for style 1 and off for style 0.
                expendAdapter.applyGroupMode(fundExpend == 1);
            }
        }

        // Recorded even when nothing changed, so the next call compares against the current style.
        lastFundExpend = fundExpend;
    }

    /**
     * Gives the toolbar a top padding equal to the status bar height when the host activity tints
     * the status bar, and zero otherwise. The padding is posted to the toolbar's queue so it is
     * applied after the current pass. The cast assumes the host is a BaseActivity.
     */
    private void applyToolbarPadding() {
        if (rootView == null) {
            return;
        }
        final View toolbar = ViewCache.findCachedView(rootView, R.id.toolbar);
        if (((BaseActivity) getActivity()).isStatusBarTintEnabled()) {
            toolbar.post(new Runnable() {

                @Override
                public void run() {
                    toolbar.setPadding(0, AppUtils.getStatusBarHeight(getContext()), 0, 0);
                }

            });
        } else {
            toolbar.post(new Runnable() {

                @Override
                public void run() {
                    toolbar.setPadding(0, 0, 0, 0);
                }

            });
        }

    }

    /**
     * Listens on the app event bus; the subscription is registered through addDisposable. Every
     * handled event type triggers a full loadFundAccounts, except AccountChangedEvent2, which is
     * consumed without any action.
     */
    private void subscribeEvents() {
        addDisposable(JZApp.getEBus().toObservable().subscribe(new Consumer<Object>() {

            @Override
            public void accept(Object o) {
                // Events that arrive while no view is inflated are dropped.
                if (rootView == null) {
                    return;
                }
                if (o instanceof FundParam) {
                    FundParam fundParam = (FundParam) o;
                    // For a position 0 event, the fund id is remembered for scrolling and appended
                    // to the user's selected ids; the user record is saved only when appendFundId
                    // reports a change.
                    if (fundParam.position == 0) {
                        pendingFundId = fundParam.fundAccount.getFundId();
                        UserExtra userExtra = JZApp.getCurrentUser().getUserExtra();
                        if (userExtra.appendFundId(pendingFundId)) {
                            saveUserExtra(userExtra);
                        }
                    }
                    loadFundAccounts();
                } else if (o instanceof UserChargeParam || o instanceof TransferChangedEvent) {
                    loadFundAccounts();
                } else if (o instanceof UserUpdateParam) {
                    // Only updates for the current user reload the list.
                    if (((UserUpdateParam) o).currentUser) {
                        loadFundAccounts();
                    }
                } else if (o instanceof LoanOwedEvent) {
                    loadFundAccounts();
                } else if (o instanceof IdParam) {
                    loadFundAccounts();
                } else if (o instanceof AccountChangedEvent2) {

                } else if (o instanceof AccountChangedEvent) {
                    loadFundAccounts();
                } else if (o instanceof KeyTextParam) {
                    loadFundAccounts();
                } else if (o instanceof ProjectParam) {
                    loadFundAccounts();
                }

            }
        }));
    }

    /**
     * Reapplies the toolbar padding, then recolours the header amount and arrow. The skin lookup
     * returns -1 when the skin lacks the colour, and the bundled colour resource is used instead.
     * The primary text colour marks an unfiltered view and the third text colour a filtered one.
     */
    @Override
    protected void init() {
        super.init();
        applyToolbarPadding();
        if (rootView == null) {
            return;
        }
        final TextView headMoney = (TextView) rootView.findViewById(R.id.head_money);
        final JZImageView arrowView = (JZImageView) ViewCache.findCachedView(rootView, R.id.ic_arrow);

        SkinResources resources = SkinManager.getInstance().getResources();
        int skinColor = 0;
        if (classicalAdapter.isUnfiltered()) {
            skinColor = resources.getColor("skin_color_text_primary");
            if (skinColor == -1) {
                skinColor = ContextCompat.getColor(getActivity(), R.color.skin_color_text_primary);
            }
        } else {
            skinColor = resources.getColor("skin_color_text_third");
            if (skinColor == -1) {
                skinColor = ContextCompat.getColor(getActivity(), R.color.skin_color_text_third);
            }
        }

        headMoney.setTextColor(skinColor);
        arrowView.setImageColor(skinColor);
    }

    /**
     * Queries the current user's accounts and, in the subscriber, updates the style icon, feeds
     * the same items to both adapters so either can be swapped in, applies the stored filter,
     * starts the credit-bill lookups, repaints the header and, if a fund id is pending, scrolls to
     * it.
     */
    private void loadFundAccounts() {
        final User user = JZApp.getCurrentUser();
        addDisposable(DaoManager2.getInstance().getReportQueryDao().loadCategories(getContext().getApplicationContext(), user.getUserId())
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<List<AccountItem>>() {
                    @Override
                    public void accept(List<AccountItem> items) throws Exception {
                        UserExtra userExtra = JZApp.getCurrentUser().getUserExtra();
                        int fundExpend = userExtra.getFundExpend();
                        JZImageView stateView = (JZImageView) ViewCache.findCachedView(rootView, R.id.btn_fund_state);
                        int expend = userExtra.getFundExpend();
                        // Icon by style code: 0 collapsed, 1 expanded, any other value classical.
                        stateView.setImageResource(expend == 0 ? R.drawable.ic_fund_collaspse : expend == 1 ?
                                R.drawable.ic_fund_expend : R.drawable.ic_fund_classical);
                        expendAdapter.setGroupMode(fundExpend == 1);

                        String fundIds = userExtra.getFundIds();

                        // Selected ids are set before the accounts so the list adapter can use
                        // them when it rebuilds its rows.
                        expendAdapter.setSelectedFundIds(fundIds);
                        expendAdapter.updateAccounts(items, false);

                        classicalAdapter.setAccounts(items, false);
                        if ("all".equals(fundIds)) {
                            classicalAdapter.filterAccounts((String[]) null, false);
                        } else {
                            classicalAdapter.filterAccounts(fundIds.split(","), false);
                        }

                        loadCreditBills(items);

                        // Runs after the classical adapter is filtered, because the header totals
                        // come from that adapter's visible accounts whatever style is on screen.
                        refreshHeader();

                        // Account names are matched against the pending fund id. If none matches,
                        // index ends equal to items.size(), e.g. 3 items with no match scrolls to
                        // position 3.
                        if (!TextUtils.isEmpty(pendingFundId)) {
                            int index = 0;
                            final int size = items.size();
                            while (index < size) {
                                AccountItem accountItem = items.get(index);
                                if (pendingFundId.equals(accountItem.getName())) {
                                    break;
                                }
                                index++;
                            }
                            // Cleared before scrolling, so only the first reload after the event
                            // scrolls.
                            pendingFundId = null;
                            accountList.getLayoutManager().scrollToPosition(index);
                        }
                    }


                }));

    }

    /**
     * Streams the credit-type accounts, loads each one's CreditExtra with a blocking call inside
     * flatMap, builds its billing cycle and pushes each resulting CreditItem into both adapters.
     * Accounts with no CreditExtra emit nothing, because buildCreditPeriod returns an empty
     * Flowable for null. In RxJava, an error ends the whole stream, so it is only logged and the
     * remaining accounts get no update.
     */
    private void loadCreditBills(List<AccountItem> accountItems) {
        if (accountItems == null) {
            return;
        }
        final Context appCtx = getContext().getApplicationContext();
        addDisposable(Flowable.fromIterable(accountItems)
                .filter(new Predicate<AccountItem>() {
                    @Override
                    public boolean test(AccountItem item) throws Exception {
                        return FundAccount.isCreditTypeAccount(item.getTypeCode());
                    }
                })
                .flatMap(new Function<AccountItem, Publisher<Optional<CreditExtra>>>() {
                    @Override
                    public Publisher<Optional<CreditExtra>> apply(AccountItem item) throws Exception {
                        CreditExtra creditExtra = DaoManager2.getInstance().getCreditExtraDao().queryCreditExtraById(appCtx, item.getName()).blockingGet().orNull();
                        if (creditExtra != null) {
                            final String type = item.getTypeCode();
                            // Type codes "3", "16" and "23" map to CreditExtra types 0, 1 and 2,
                            // and other codes leave the stored type as it is. Type 2 switches on
                            // the bill-day-plus-9 due-day rule in buildCreditPeriod.
                            if ("3".equals(type)) {
                                creditExtra.setType(0);
                            } else if ("16".equals(type)) {
                                creditExtra.setType(1);
                            } else if ("23".equals(type)) {
                                creditExtra.setType(2);
                            }
                        }
                        // Wrapped in Optional because RxJava 2 streams cannot emit null.
                        return Flowable.just(Optional.ofNullable(creditExtra));
                    }
                })
                .flatMap(new Function<Optional<CreditExtra>, Publisher<CreditItem>>() {
                    @Override
                    public Publisher<CreditItem> apply(Optional<CreditExtra> creditExtraOptional) throws Exception {
                        final CreditExtra creditExtra = creditExtraOptional.orNull();
                        return buildCreditPeriod(appCtx, creditExtra, true);
                    }
                })
                .compose(JZApp.workerFThreadChange())
                .subscribe(new Consumer<CreditItem>() {
                    @Override
                    public void accept(CreditItem creditItem) throws Exception {
                        expendAdapter.updateCreditInfo(creditItem);
                        classicalAdapter.updateCreditItem(creditItem);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.d("loadCreditBills failed->", throwable);
                    }
                }));
    }

    /**
     * Returns a lazy Flowable that, on subscription, emits exactly one CreditItem for the card's
     * current cycle, worked out from the bill day and due day relative to the start of today, and
     * then completes. A null extra gives an empty Flowable. When needCalculateBalance is true and
     * the cycle counts as finished, it also runs a blocking query for the amounts booked inside
     * the cycle, on the subscribing thread.
     */
    public static Flowable<CreditItem> buildCreditPeriod(Context context, final CreditExtra creditExtra, final boolean needCalculateBalance) {
        if (creditExtra == null) {
            return Flowable.empty();
        }
        final Context appCtx = context.getApplicationContext();
        return Flowable.create(new FlowableOnSubscribe<CreditItem>() {
            @Override
            public void subscribe(FlowableEmitter<CreditItem> e) throws Exception {
                CreditItem item = new CreditItem(creditExtra);
                // now is moved month by month in the branches below, while today stays fixed at
                // the start of the current day.
                final Calendar now = DateUtils.getTodayStart();
                final Date today = now.getTime();
                final int currentDay = now.get(Calendar.DAY_OF_MONTH);
                final int billDay = creditExtra.getBillDate();
                int dueDay = creditExtra.getPaymentDueDate();

                //类型2：还款日为账单日后第9天
                if (creditExtra.getType() == 2) {
                    Calendar dueCal = DateUtils.getTodayStart();
                    dueCal.set(Calendar.DAY_OF_MONTH, billDay);
                    dueCal.add(Calendar.DATE, 9);
                    dueDay = dueCal.get(Calendar.DAY_OF_MONTH);
                    if (dueDay < billDay) {
                        Calendar lastMonthCal = DateUtils.getTodayStart();
                        lastMonthCal.set(Calendar.DAY_OF_MONTH, billDay);
                        lastMonthCal.add(Calendar.MONTH, -1);
                        lastMonthCal.add(Calendar.DATE, 9);
                        dueDay = lastMonthCal.get(Calendar.DAY_OF_MONTH);
                    }
                }

                int month;
                Date dueDate;
                Date billDate;
                boolean isFinish;
                // The due day comes before the bill day, so each bill is paid in the following
                // month.
                if (dueDay < billDay) {//账单日在还款日的后面,记为case1
                    // Today is before this month's due day. month is last month, and the due and
                    // bill dates are this month's, clamped to its length, with the cycle finished.
                    // Example: bill 20, due 5, today 3 gives due the 5th and bill the 20th of this
                    // month.
                    if (currentDay < dueDay) {//小于还款日,取上个月
                        now.add(Calendar.MONTH, -1);
                        month = now.get(Calendar.MONTH);
                        now.add(Calendar.MONTH, 1);
                        int actualMaximum = now.getActualMaximum(Calendar.DAY_OF_MONTH);
                        now.set(Calendar.DAY_OF_MONTH, Math.min(actualMaximum, dueDay));
                        dueDate = now.getTime();
                        now.set(Calendar.DAY_OF_MONTH, Math.min(actualMaximum, billDay));
                        billDate = now.getTime();
                        isFinish = true;
                    } else if (currentDay < billDay) {
                        month = now.get(Calendar.MONTH);
                        int actualMaximum = now.getActualMaximum(Calendar.DAY_OF_MONTH);
                        now.set(Calendar.DAY_OF_MONTH, Math.min(actualMaximum, billDay));
                        billDate = now.getTime();
                        now.add(Calendar.MONTH, 1);
                        actualMaximum = now.getActualMaximum(Calendar.DAY_OF_MONTH);
                        now.set(Calendar.DAY_OF_MONTH, Math.min(actualMaximum, dueDay));
                        dueDate = now.getTime();
                        isFinish = false;
                    } else {
                        month = now.get(Calendar.MONTH);
                        now.add(Calendar.MONTH, 1);
                        int actualMaximum = now.getActualMaximum(Calendar.DAY_OF_MONTH);
                        now.set(Calendar.DAY_OF_MONTH, Math.min(actualMaximum, dueDay));
                        dueDate = now.getTime();
                        int actualBillDay = Math.min(actualMaximum, billDay);
                        now.set(Calendar.DAY_OF_MONTH, actualBillDay);
                        billDate = now.getTime();
                        isFinish = true;
                    }
                } else {//账单日在还款日前面,记为case2
                    // Today falls between the bill day and the due day, inclusive. The due date is
                    // this month's and the bill date moves to next month. Calendar.add pins the
                    // day to the new month's last day if it would overflow. Example: bill 5, due
                    // 25, today 10 gives due the 25th of this month and bill the 5th of next
                    // month.
                    if (currentDay >= billDay && currentDay <= dueDay) {
                        int actualMaximum = now.getActualMaximum(Calendar.DAY_OF_MONTH);
                        month = now.get(Calendar.MONTH);
                        now.set(Calendar.DAY_OF_MONTH, Math.min(actualMaximum, dueDay));
                        dueDate = now.getTime();
                        now.set(Calendar.DAY_OF_MONTH, Math.min(actualMaximum, billDay));
                        now.add(Calendar.MONTH, 1);
                        billDate = now.getTime();
                        isFinish = true;
                    } else if (currentDay < billDay) {
                        int actualMaximum = now.getActualMaximum(Calendar.DAY_OF_MONTH);
                        month = now.get(Calendar.MONTH);
                        now.set(Calendar.DAY_OF_MONTH, Math.min(actualMaximum, dueDay));
                        dueDate = now.getTime();
                        now.set(Calendar.DAY_OF_MONTH, Math.min(actualMaximum, billDay));
                        billDate = now.getTime();
                        isFinish = false;
                    } else {//已过还款日,取下个月
                        now.add(Calendar.MONTH, 1);
                        int actualMaximum = now.getActualMaximum(Calendar.DAY_OF_MONTH);
                        now.set(Calendar.DAY_OF_MONTH, Math.min(actualMaximum, dueDay));
                        month = now.get(Calendar.MONTH);
                        dueDate = now.getTime();
                        now.set(Calendar.DAY_OF_MONTH, Math.min(actualMaximum, billDay));
                        billDate = now.getTime();
                        isFinish = false;
                    }
                }


                // Calendar.MONTH is 0-based, so January is stored as 1.
                item.setRemainingPeriods(month + 1);
                item.setPaidPeriods(DateUtils.daysBetween(dueDate, today));
                item.setTotalPeriods(DateUtils.daysBetween(billDate, today));
                item.setPaid(isFinish);
                // Amounts are loaded only for finished cycles, and only when the caller asks for
                // them.
                if (needCalculateBalance && isFinish) {
                    // Uses the current time, not the start of the day, but only its month and year
                    // are used below.
                    Calendar cal = Calendar.getInstance();
                    //先置为1号,避免切换月份时日期溢出到下个月
                    cal.set(Calendar.DAY_OF_MONTH, 1);
                    // A month index above the current one means the cycle began last year, e.g. in
                    // January (0) with month 11, the year steps back to December of the previous
                    // year.
                    if (month > cal.get(Calendar.MONTH)) {
                        cal.add(Calendar.YEAR, -1);
                    }
                    cal.set(Calendar.MONTH, month);
                    int maxDay = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
                    // The cycle starts on the bill day in month, clamped to that month's length.
                    cal.set(Calendar.DATE, Math.min(maxDay, creditExtra.getBillDate()));
                    Date periodStart = cal.getTime();
                    // The cycle ends on the due day, moved one month later when the due day comes
                    // before the bill day. Example: month March, bill 20, due 5 gives Mar 20 to
                    // Apr 5.
                    cal.set(Calendar.DATE, Math.min(maxDay, dueDay));
                    if (dueDay < billDay) {
                        cal.add(Calendar.MONTH, 1);
                    }
                    Date periodEnd = cal.getTime();
                    // The returned array holds the principal at index 0 and the interest at index
                    // 1.
                    double[] result = DaoManager2.getInstance().getReportQueryDao().loadAmountsInRange(appCtx,
                            creditExtra.getFundAccount().getFundId(), periodStart, periodEnd).blockingGet();
                    item.setPrincipal(result[0]);
                    item.setInterest(result[1]);
                }
                e.onNext(item);
                e.onComplete();
            }
        }, BackpressureStrategy.BUFFER);
    }

    /**
     * Handles clicks for both the fragment's views and the style dialog's buttons, because
     * showStyleDialog registers this fragment as their listener. The dialog buttons map to style
     * codes: close -1 (no change), collapse 0, expand 1, classical 2.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.add_account:
                startActivity(new Intent(getContext(), FundAccountTypeActivity.class));
                EventTracker.onEvent(JZApp.getAppContext(), "add_fund_account", "添加账户");
                break;
            case R.id.btn_transform:
                EventTracker.onEvent(getContext(), "fund_transform", "资金-转账");
                startActivity(new Intent(getContext(), AddFundTransferActivity.class));
                break;
            case R.id.money_on_off:
                // The in-memory flag and adapters switch at once; the header amounts are repainted
                // only after saveUserExtra sees a successful insert.
                fundEyeOpen = !fundEyeOpen;
                UserExtra userExtra = JZApp.getCurrentUser().getUserExtra();
                userExtra.setFundEyeOpen(fundEyeOpen);
                saveUserExtra(userExtra);

                expendAdapter.setShowAmount(fundEyeOpen);
                classicalAdapter.setAmountVisible(fundEyeOpen);
                break;
            case R.id.head_money:
            case R.id.ic_arrow:
                showAccountFilter();
                break;
            case R.id.btn_fund_state: {
                // Stored so the dot beside the style button stays hidden on later inflations.
                PrefUtils.put(getActivity(), "", true);
                ViewCache.findCachedView(rootView, R.id.fund_style_dot).setVisibility(View.GONE);
                showStyleDialog();
                break;
            }
            case R.id.close: {
                closeStyleDialog(-1);
                break;
            }
            case R.id.btn_collspse: {
                closeStyleDialog(0);
                break;
            }
            case R.id.btn_expend: {
                closeStyleDialog(1);
                break;
            }
            case R.id.btn_classical: {
                closeStyleDialog(2);
                break;
            }
            // Last case, so the missing break doesn't change behaviour.
            case R.id.fund_form: {
                EventTracker.onEvent(getContext(), "fund_analyse", "点击资金分析图");
                startActivity(new Intent(getContext(), FundAnalyseActivity.class));
            }

        }
    }

    /**
     * Writes the new style into the shared UserExtra right away, but switches the icon and adapter
     * only after the insert reports a positive row count.
     */
    private void saveFundExpend(int expend) {
        final UserExtra userExtra = JZApp.getCurrentUser().getUserExtra();
        userExtra.setFundExpend(expend);
        addDisposable(DaoManager2.getInstance().getUserExtraDao().insertUserExtra(getContext(), userExtra)
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer ret) throws Exception {
                        if (ret > 0) {
                            JZImageView stateView = (JZImageView) ViewCache.findCachedView(rootView, R.id.btn_fund_state);
                            int expend = userExtra.getFundExpend();
                            stateView.setImageResource(expend == 0 ? R.drawable.ic_fund_collaspse : expend == 1 ?
                                    R.drawable.ic_fund_expend : R.drawable.ic_fund_classical);
                            refreshAccountList();
                        }
                    }
                }));
    }

    /**
     * Sets the host window's alpha; showAccountFilter dims it to 0.4 while the popup is open and
     * restores 1.0 on dismiss.
     */
    public void setWindowAlpha(float viewAlpha) {
        Window window = getActivity().getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.alpha = viewAlpha;
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setAttributes(lp);
    }

    /**
     * Shows a drop-down list of accounts with check marks below the header arrow. On dismiss, the
     * selection is saved as "all" or as comma-joined account names, and the classical adapter's
     * filter is reapplied.
     */
    private void showAccountFilter() {
        EventTracker.onEvent(getContext(), "fund_statistics", "资金-统计资金");
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final View selWindow = inflater.inflate(R.layout.view_fund_sel_window, null);
        ListView fundList = (ListView) selWindow.findViewById(R.id.fund_list);
        final LinearLayout selAll = (LinearLayout) selWindow.findViewById(R.id.sel_all);
        final ImageView selAllIcon = (ImageView) selWindow.findViewById(R.id.ic_sel_all);

        ShadowBubbleDrawable bubbleDrawable = new ShadowBubbleDrawable(getContext(), 0xffffffff,
                AppUtils.dpToPx(getContext(), 10), true);
        selWindow.setBackgroundDrawable(bubbleDrawable);

        final PopupWindow pop = new PopupWindow(selWindow);
        pop.setWidth(AppUtils.dpToPx(getContext(), 260));
        pop.setHeight(AppUtils.dpToPx(getContext(), 295));
        pop.setFocusable(true);
        pop.setOutsideTouchable(true);
        pop.setBackgroundDrawable(new ColorDrawable(0x00));

        final JZImageView arrowView = (JZImageView) ViewCache.findCachedView(rootView, R.id.ic_arrow);

        pop.showAsDropDown(arrowView);
        setWindowAlpha(0.4F);

        arrowView.setImageResource(R.drawable.ic_triangle_up);

        final SelectableFundAccountAdapter selectAdapter =
                new SelectableFundAccountAdapter(getContext());
        fundList.setAdapter(selectAdapter);
        final int fundExpend = JZApp.getCurrentUser().getUserExtra().getFundExpend();
        // The classical style offers every account the classical adapter holds; the other styles
        // offer the list adapter's visible accounts.
        if (fundExpend == 2) {
            selectAdapter.addItems(classicalAdapter.getAccounts(), false);
        } else {
            selectAdapter.addItems(expendAdapter.getVisibleAccounts(), false);
        }
        // Selection state is synced before isAllSelected is read for the select-all icon.
        selectAdapter.syncSelection();

        if (selectAdapter.isAllSelected()) {
            selAllIcon.setImageResource(R.drawable.ic_book_edit_sel);
        } else {
            selAllIcon.setImageResource(R.drawable.ic_book_edit_nol);
        }

        selAll.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (selectAdapter.isAllSelected()) {
                    selectAdapter.deselectAll();
                    selAllIcon.setImageResource(R.drawable.ic_book_edit_nol);
                } else {
                    selectAdapter.selectAll();
                    selAllIcon.setImageResource(R.drawable.ic_book_edit_sel);
                }
            }

        });
        fundList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Toggles the tapped row, then resyncs the select-all icon so it always matches
                // the rows.
                AccountItem accountItem = selectAdapter.getItems().get(position);
                if (accountItem.isSelected()) {
                    selectAdapter.deselect(accountItem);
                } else {
                    selectAdapter.select(accountItem);
                }
                if (selectAdapter.isAllSelected()) {
                    selAllIcon.setImageResource(R.drawable.ic_book_edit_sel);
                } else {
                    selAllIcon.setImageResource(R.drawable.ic_book_edit_nol);
                }
            }
        });

        pop.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                // Collapses the app bar with animation when the popup closes.
                appBarLayout.setExpanded(false, true);
                expendAdapter.saveVisibleFundIds();
                UserExtra userExtra = JZApp.getCurrentUser().getUserExtra();

                String fundIds = null;
                if (selectAdapter.isAllSelected()) {
                    classicalAdapter.filterAccounts((String[]) null, false);
                    fundIds = "all";
                } else {
                    StringBuilder sb = new StringBuilder();
                    List<AccountItem> selectedList = selectAdapter.getSelectedList();
                    int index = 0;
                    final int size = selectedList.size();
                    // Joins the names with commas and no trailing comma, e.g. a, b, c gives
                    // "a,b,c".
                    while (index < size) {
                        AccountItem item = selectedList.get(index);
                        sb.append(item.getName());
                        if (index != size - 1) {
                            sb.append(",");
                        }
                        index++;
                    }
                    fundIds = sb.toString();
                    classicalAdapter.filterAccounts(fundIds.split(","), true);
                }

                // Saved only when the stored value differs; TextUtils.equals treats two nulls as
                // equal.
                if (!TextUtils.equals(fundIds, userExtra.getFundIds())) {
                    userExtra.setFundIds(fundIds);
                    saveUserExtra(userExtra);
                }

                setWindowAlpha(1.0F);
                arrowView.setImageResource(R.drawable.ic_triangle_down);
            }
        });

    }

    /**
     * Persists the shared UserExtra and repaints the header only when the insert reports a
     * positive row count; failures are only logged.
     */
    private void saveUserExtra(final UserExtra userExtra) {
        addDisposable(DaoManager2.getInstance().getUserExtraDao().insertUserExtra(getContext(), userExtra)
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        if (integer > 0) {
                            refreshHeader();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.d("updateUserExtra failed->", throwable);
                    }
                }));
    }

    /**
     * Repaints the header from the classical adapter's visible accounts, whichever adapter is on
     * screen. Countable accounts add to the assets figure and the rest to the debt figure, which
     * is shown as an absolute value. Example: 1000 countable and -300 not countable give a total
     * of 700, assets 1000 and debt 300.
     */
    private void refreshHeader() {
        ImageView arrow = (ImageView) ViewCache.findCachedView(rootView, R.id.money_on_off);
        TextView headMoney = (TextView) rootView.findViewById(R.id.head_money);
        JZImageView arrowView = (JZImageView) ViewCache.findCachedView(rootView, R.id.ic_arrow);
        TextView meansMoney = (TextView) rootView.findViewById(R.id.tv_means_money);
        TextView debtMoney = (TextView) rootView.findViewById(R.id.tv_debt_money);
        TextView fundType = (TextView) ViewCache.findCachedView(rootView, R.id.tv_fund_type);

        SkinResources resources = SkinManager.getInstance().getResources();
        boolean unfiltered = classicalAdapter.isUnfiltered();
        int skinColor = 0;
        if (unfiltered) {
            skinColor = resources.getColor("skin_color_text_primary");
            if (skinColor == -1) {
                skinColor = ContextCompat.getColor(getActivity(), R.color.skin_color_text_primary);
            }
        } else {
            skinColor = resources.getColor("skin_color_text_third");
            if (skinColor == -1) {
                skinColor = ContextCompat.getColor(getActivity(), R.color.skin_color_text_third);
            }
        }

        headMoney.setTextColor(skinColor);
        arrowView.setImageColor(skinColor);

        if (fundEyeOpen) {
            double total = 0;
            double incomeTotal = 0;
            double debtTotal = 0;
            for (AccountItem item : classicalAdapter.getVisibleAccounts()) {
                if (item != null) {
                    total += item.getAmount();
                    if (item.isCountable()) {
                        incomeTotal += item.getAmount();
                    } else {
                        debtTotal += item.getAmount();
                    }
                }
            }
            // Updated only while amounts are shown, which is also the only time the offset
            // listener reads it.
            totalBalance = total;
            headMoney.setText(AppUtils.formatMoneyWithSeparator(total));
            meansMoney.setText(AppUtils.formatMoneyWithSeparator(incomeTotal));
            debtMoney.setText(AppUtils.formatMoneyWithSeparator(Math.abs(debtTotal)));
            arrow.setImageResource(R.drawable.ic_eye_open);
        } else {
            arrow.setImageResource(R.drawable.ic_eye_close);
            headMoney.setText("******");
            meansMoney.setText("******");
            debtMoney.setText("******");
        }

        // The unfiltered label puts the count in parentheses after its text, and the filtered
        // label puts the count first.
        int size = classicalAdapter.getVisibleAccounts().size();
        if (unfiltered) {
            accountCountText = "全部账户" + "(" + size + ")";
        } else {
            accountCountText = size + "个账户";
        }
        fundType.setText(accountCountText);

    }

    /**
     * Shows the full-screen guide once, only for unregistered users while the first-in flag is
     * set, and clears the flag as soon as the guide appears. The analysis tooltip is queued on
     * every call.
     */
    public void showGuides() {
        boolean firstIn = !JZApp.getCurrentUser().isUserRegistered() && PrefUtils.getFlag(getActivity(), "mIsFirstIn_1.3");
        if (firstIn) {
            final Dialog guideDialog = new Dialog(getActivity(), R.style.dialog_fullscreen);
            guideDialog.setContentView(R.layout.guide_fund);
            guideDialog.setCanceledOnTouchOutside(true);
            guideDialog.show();
            PrefUtils.put(getActivity(), "mIsFirstIn_1.3", false);

            guideDialog.findViewById(R.id.fund_guide).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    guideDialog.dismiss();
                }
            });
        }

        // Posted so the tooltip anchors to a laid-out button.
        rootView.post(new Runnable() {
            @Override
            public void run() {
                showIntroTip();
            }
        });
    }

    /**
     * Shows only while the intro flag is true. The flag is cleared when the tooltip is dismissed,
     * so the tooltip returns on each focus until the user dismisses it.
     */
    private void showIntroTip() {
        if (!PrefUtils.getFlag(getActivity(), "intro_fund_analyse")) {
            return;
        }

        final View analyseBtn = ViewCache.findCachedView(rootView, R.id.fund_form);
        new TooltipPopup(getContext(), "资产分析走势图在这里哦", 0)
                .showAt(analyseBtn, -AppUtils.dpToPx(getContext(), 2), 0, 5)
                .setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        PrefUtils.put(getActivity(), "intro_fund_analyse", false);
                    }
                });
    }

    /**
     * Builds the full-screen style picker once. Each show runs, after a 150ms delay, an animation
     * that rotates the content to 0 about a pivot 30dp inside its bottom-right corner, fades in
     * the close button and bobs the three icons.
     */
    private void showStyleDialog() {
        if (styleDialog == null) {
            styleDialog = new Dialog(getActivity(), R.style.dialog_fullscreen_transparent);
            styleDialog.setContentView(R.layout.dialog_fund_style);
            Window window = styleDialog.getWindow();
            WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.width = WindowManager.LayoutParams.MATCH_PARENT;
            attributes.height = WindowManager.LayoutParams.MATCH_PARENT;
            window.setAttributes(attributes);
            // Touching outside doesn't close it; it closes only through closeStyleDialog.
            styleDialog.setCanceledOnTouchOutside(false);
            final View rlContent = styleDialog.findViewById(R.id.rl_content);
            final View closeView = styleDialog.findViewById(R.id.close);
            final View iv1 = styleDialog.findViewById(R.id.iv1);
            final View iv2 = styleDialog.findViewById(R.id.iv2);
            final View iv3 = styleDialog.findViewById(R.id.iv3);
            styleDialog.findViewById(R.id.btn_classical).setOnClickListener(this);
            styleDialog.findViewById(R.id.btn_expend).setOnClickListener(this);
            styleDialog.findViewById(R.id.btn_collspse).setOnClickListener(this);
            closeView.setOnClickListener(this);
            styleDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    JZApp.getDefaultUIHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            rlContent.setVisibility(View.VISIBLE);
                            int offset = AppUtils.dpToPx(getActivity(), 30);
                            rlContent.setPivotX(rlContent.getWidth() - offset);
                            rlContent.setPivotY(rlContent.getHeight() - offset);
                            ViewCompat.animate(rlContent).rotation(0.0F).setInterpolator(new AccelerateDecelerateInterpolator()).setDuration(500L).start();
                            ViewCompat.animate(closeView).alpha(1.0F).setInterpolator(new AccelerateInterpolator()).setDuration(800L).start();
                            // CycleInterpolator(1.5) moves each icon back and forth by 4px for one
                            // and a half cycles.
                            ViewCompat.animate(iv1).translationYBy(4.0F).setInterpolator(new CycleInterpolator(1.5F)).setDuration(600L).setStartDelay(300L).start();
                            ViewCompat.animate(iv2).translationYBy(4.0F).setInterpolator(new CycleInterpolator(1.5F)).setDuration(600L).setStartDelay(300L).start();
                            ViewCompat.animate(iv3).translationYBy(4.0F).setInterpolator(new CycleInterpolator(1.5F)).setDuration(600L).setStartDelay(300L).start();
                        }
                    }, 150);
                }
            });
        } else {
            // On reuse, the starting pose the show animation works from is restored: content
            // hidden and turned 135 degrees, close button transparent.
            View rlContent = styleDialog.findViewById(R.id.rl_content);
            View closeView = styleDialog.findViewById(R.id.close);
            rlContent.setVisibility(View.GONE);
            rlContent.setRotation(135);
            closeView.setAlpha(0);
        }

        styleDialog.show();
    }

    /**
     * Spins the content to -225 degrees and fades the close button over 600ms, then dismisses and,
     * for a code other than -1, saves the style in the fade's end callback, so the save waits
     * until the animation finishes.
     */
    private void closeStyleDialog(final int expendStyle) {
        if (styleDialog != null && styleDialog.isShowing()) {
            final View rlContent = styleDialog.findViewById(R.id.rl_content);
            final View closeView = styleDialog.findViewById(R.id.close);
            ViewCompat.animate(rlContent).rotation(-225.0F).setInterpolator(new AccelerateDecelerateInterpolator()).setDuration(600L).start();
            final ViewPropertyAnimatorCompat animator = ViewCompat.animate(closeView).alpha(0.0F).setInterpolator(new AccelerateInterpolator()).setDuration(600L);
            animator.setListener(new ViewPropertyAnimatorListener() {
                @Override
                public void onAnimationStart(View view) {

                }

                @Override
                public void onAnimationEnd(View view) {
                    // ViewCompat.animate returns the same animator for a view, and its listener
                    // stays attached, so it is cleared first; otherwise the close button's fade-in
                    // on the next show would dismiss the dialog again.
                    animator.setListener(null);
                    if (styleDialog != null) {
                        styleDialog.dismiss();
                    }
                    if (expendStyle != -1) {
                        saveFundExpend(expendStyle);
                    }
                }

                @Override
                public void onAnimationCancel(View view) {

                }
            });
            animator.start();
        }
    }

    /**
     * Runs the guide and tooltip checks each time the fragment gains focus.
     */
    @Override
    public void onFocusChanged(boolean focused) {
        super.onFocusChanged(focused);
        if (focused) {
            showGuides();
        }
    }

}
