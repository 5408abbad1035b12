/*
 * Shows the current user's budgets for the current date in the current books type, each with an
 * amount summed over its date range and bill types. loadBudgets runs a pipeline: it queries the
 * budgets, reorders them so that budgets covering all bill types lead their group, sums each one
 * and collects the results in budgetOutList. When every budget has a result, loadBillTypes
 * resolves names and colors for the budgets tied to specific types. Only after the last of those
 * arrives are the adapter, the divider and the scroll position updated. Both loads share budgets,
 * budgetOutList, classifiedCount and the name and color maps. A budget-selection event or a charge
 * event restarts the whole chain, and the add button opens a popup for choosing a total budget or
 * a per-type budget.
 */
package com.lormevio.accounting.jz.budget;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import io.reactivex.Flowable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.BudgetAdapter;
import com.lormevio.accounting.adapter.ViewCache;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.event.UserChargeParam;
import com.lormevio.accounting.event.BudgetSelectEvent;
import com.lormevio.accounting.data.BudgetOutData;
import com.lormevio.accounting.db.Budget;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserBillType;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.ui.BillDividerDecoration;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class BudgetActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Marks a budget that covers every bill type; loadBillTypes also uses it as the bill id of a
     * placeholder entry.
     */
    public static final String ALL_BILL_TYPE_ID = "all";
    private BudgetAdapter budgetAdapter;
    RecyclerView recyclerView;
    /**
     * Filled with one entry per budget by loadBudgets, and passed as this same list to both the
     * adapter and the divider.
     */
    List<BudgetOutData> budgetOutList = new ArrayList<>();
    Map<String, String> billTypeNames = new HashMap<>();
    Map<String, String> billTypeColors = new HashMap<>();
    private int classifiedCount;//用于标识是否所有分类预算配置项已经加载完成
    private User currentUser;
    /**
     * Set from a BudgetSelectEvent before a reload; once the list is shown, scrollToSelectedBudget
     * scrolls to the budget with this id.
     */
    private String selectedBudgetId;
    private View rootView;
    private BillDividerDecoration dividerDecoration;
    private PopupWindow popupWindow;
    /**
     * Holds the reordered list emitted by the current load; the completion checks in both loads
     * measure against it.
     */
    private List<Budget> budgets;
    /**
     * Tracks whether the popup is open; the dismiss listener resets it, so closing by an outside
     * tap keeps it correct.
     */
    private boolean popupShowing = false;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_budget);

        currentUser = JZApp.getCurrentUser();
        initViews();

        loadBudgets();

        addSubscription(JZApp.getEBus().toObservable().subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object event) {
                if (event instanceof BudgetSelectEvent) {
                    BudgetSelectEvent selectEvent = (BudgetSelectEvent) event;
                    // The id is stored before the reload so that the scroll at the end of the
                    // chain can find it.
                    selectedBudgetId = selectEvent.budgetId;
                    loadBudgets();
                } else if (event instanceof UserChargeParam) {
                    loadBudgets();
                }
            }
        }));
    }

    private void initViews() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        rootView = findViewById(R.id.ll_budget);
        recyclerView = (RecyclerView) ViewCache.findCachedView(rootView, R.id.budget_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        dividerDecoration = new BillDividerDecoration(this);
        recyclerView.addItemDecoration(dividerDecoration);
        budgetAdapter = new BudgetAdapter(this);
        recyclerView.setAdapter(budgetAdapter);
        ViewCache.findCachedView(rootView, R.id.add_new_budget).setOnClickListener(this);

        //创建PopWindow
        View view = LayoutInflater.from(this).inflate(R.layout.pop_buget_classify, null, false);
        view.findViewById(R.id.tv_budget_total).setOnClickListener(this);
        view.findViewById(R.id.tv_budget_classify).setOnClickListener(this);
        // The last argument makes the popup focusable; together with outside-touchable and a
        // background drawable, this lets a tap outside dismiss it.
        popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setTouchable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable((Bitmap) null));
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Runs on every dismissal, including outside taps and the two menu items, so it is
                // what restores the add button's rotation.
                ViewCache.findCachedView(rootView, R.id.add_new_budget).animate().rotation(0).start();
                popupShowing = false;
            }
        });
    }

    /**
     * 从数据库读取当前日期的预算记录
     * 然后查询每个预算起止日期内该预算分类的金额
     */
    private synchronized void loadBudgets() {

        // Resets the shared state so the counters in the subscribers below start from zero for
        // this load.
        if (budgets != null) {
            budgets.clear();
        }
        if (budgetOutList != null) {
            budgetOutList.clear();
        }
        if (classifiedCount > 0) {
            classifiedCount = 0;
        }

        // Budgets are selected by user id, current books type and the current date; the flatMap
        // then reorders them in memory.
        Single<List<Budget>> single = DaoManager2.getInstance().getBudgetDao().queryBudgetsByTypeAndDate(this, currentUser.getUserId(), currentUser.getUserExtra().getCurBooksType(), new Date())
                .flatMap(new Function<List<Budget>, Single<List<Budget>>>() {
                    @Override
                    public Single<List<Budget>> apply(@NonNull List<Budget> budgets) throws Exception {
                        //按类型计数，全部分类的预算移到已计数类型之后的位置
                        List<Budget> budgetList = new LinkedList<>();
                        int classifyCount = 0;
                        int normalCount = 0;

                        // Example, with the digit as the type: input [A0 specific, B0 all, C1
                        // specific, D1 all]. B0 moves to index 0, giving [B0, A0]. C1 is appended.
                        // D1 then moves to index classifyCount = 2, giving [B0, A0, D1, C1].
                        // All-type budgets of any other type go after both counted groups.
                        for (Budget budget : budgets) {
                            budgetList.add(budget);
                            Budget lastAdded = budgetList.get(budgetList.size() - 1);
                            if (lastAdded.getType() == 0) {
                                classifyCount++;
                                if (isAllBillType(lastAdded)) {
                                    budgetList.remove(lastAdded);
                                    budgetList.add(0, lastAdded);
                                }
                            } else if (lastAdded.getType() == 1) {
                                normalCount++;
                                if (isAllBillType(lastAdded)) {
                                    budgetList.remove(lastAdded);
                                    budgetList.add(classifyCount, lastAdded);
                                }
                            } else {
                                if (isAllBillType(lastAdded)) {
                                    budgetList.remove(lastAdded);
                                    budgetList.add(classifyCount + normalCount, lastAdded);
                                }
                            }
                        }
                        return Single.just(budgetList);
                    }
                });
        Disposable subscription = single.toFlowable()
                .flatMap(new Function<List<Budget>, Flowable<Budget>>() {
                    @Override
                    public Flowable<Budget> apply(@NonNull List<Budget> budgets) throws Exception {
                        // Keeps the reordered list in the field so the subscriber can tell when
                        // every budget has its result.
                        BudgetActivity.this.budgets = budgets;
                        return Flowable.fromIterable(budgets);
                    }
                }).flatMap(new Function<Budget, Flowable<BudgetOutData>>() {
                    @Override
                    public Flowable<BudgetOutData> apply(@NonNull Budget budget) throws Exception {
                        // Pairs each budget with the sum for its bill type between its start and
                        // end dates, giving one BudgetOutData per budget.
                        return Flowable.just(budget).zipWith(DaoManager2.getInstance().getReportQueryDao().sumByBooksType(BudgetActivity.this.getContext(), currentUser.getUserId(), currentUser.getUserExtra().getCurBooksType(), budget.getStartDate(), budget.getEndDate(), budget.getBillType()).toFlowable(), new BiFunction<Budget, Double, BudgetOutData>() {
                            @Override
                            public BudgetOutData apply(Budget budget, Double aDouble) {
                                return new BudgetOutData(budget, aDouble);
                            }
                        });
                    }
                }).subscribeOn(JZApp.workerScheduler())
                .observeOn(AndroidSchedulers.mainThread())
                .unsubscribeOn(JZApp.workerScheduler())
                .doOnComplete(new Action() {
                    @Override
                    public void run() throws Exception {
                        // The adapter ignores an empty list, so an empty one replaces it.
                        if (budgets != null && budgets.isEmpty()) {
                            budgetAdapter = new BudgetAdapter(BudgetActivity.this);
                            recyclerView.setAdapter(budgetAdapter);
                            dividerDecoration.setBudgets(budgetOutList);
                        }
                    }
                })
                .subscribe(new Consumer<BudgetOutData>() {
                    @Override
                    public void accept(BudgetOutData budgetOutData) throws Exception {
                        if (budgetOutData != null) {
                            budgetOutList.add(budgetOutData);
                        }
                        // Once every budget has its sum, the bill type lookup starts with the full
                        // list.
                        if (budgets.size() == budgetOutList.size()) {
                            loadBillTypes(budgets);
                        }
                    }
                });
        addSubscription(subscription);
    }

    /**
     * 从预算中读取账单分类
     */
    private void loadBillTypes(final List<Budget> budgets) {
        final User user = JZApp.getCurrentUser();
        final String booksId = user.getBooksType().getBooksId();
        Disposable subscription = Flowable.fromIterable(budgets)
                .flatMap(new Function<Budget, Flowable<List<UserBillType>>>() {
                    @Override
                    public Flowable<List<UserBillType>> apply(@NonNull Budget budget) throws Exception {
                        //非指定分类时默认传该字段
                        if (isAllBillType(budget)) {
                            List<UserBillType> billTypes = new ArrayList<>(1);
                            billTypes.add(new UserBillType(ALL_BILL_TYPE_ID, user.getUserId(), booksId));
                            return Flowable.just(billTypes);
                        }
                        String budgetType = budget.getBillType();
                        // A budget's bill type holds one or more ids separated by commas, each
                        // looked up for the same user and books.
                        String[] splits = budgetType.split(",");
                        return DaoManager2.getInstance().getUserBillTypeDao()
                                .loadBillTypesByKeys(BudgetActivity.this, user.getUserId(), booksId, splits)
                                .toFlowable();
                    }
                })
                .subscribeOn(JZApp.workerScheduler())
                .observeOn(AndroidSchedulers.mainThread())
                .unsubscribeOn(JZApp.workerScheduler())
                .subscribe(new Consumer<List<UserBillType>>() {
                    @Override
                    public void accept(List<UserBillType> userBillTypes) throws Exception {
                            /*非全部分类预算条目分类名称获取*/
                        if (!userBillTypes.get(0).getBillId().equals(ALL_BILL_TYPE_ID)) {//预算有指定支出分类，才读取
                            classifiedCount++;
                            // A single type stores both its name and its color under its id.
                            // Several types store only a joined name under the joined ids, so ids
                            // x,y map to names Food,Rent.
                            if (userBillTypes.size() == 1) {
                                billTypeColors.put(userBillTypes.get(0).getBillId(), userBillTypes.get(0).getColor());
                                billTypeNames.put(userBillTypes.get(0).getBillId(), userBillTypes.get(0).getName());
                            } else {
                                StringBuilder allIds = new StringBuilder();
                                StringBuilder allNames = new StringBuilder();
                                for (int i = 0; i < userBillTypes.size(); i++) {
                                    allIds.append(userBillTypes.get(i).getBillId());
                                    allNames.append(userBillTypes.get(i).getName());
                                    if (i < userBillTypes.size() - 1) {
                                        allIds.append(",");
                                        allNames.append(",");
                                    }
                                }
                                String[] split = allNames.toString().split(",");
                                // Long lists are cut to four names plus a suffix: five names
                                // a,b,c,d,e become a,b,c,d followed by 等.
                                if (split.length > 4) {
                                    allNames.delete(0, allNames.length());
                                    allNames.append(split[0] + "," + split[1] + "," + split[2] + "," + split[3] + "等");
                                }

                                billTypeNames.put(allIds.toString(), allNames.toString());
                            }
                        }
                        // classifiedCount counts only specific-type lists, so this fires when the
                        // last of them arrives, and again on any later all-type emission. With
                        // only all-type budgets, both sides are zero and the first emission
                        // applies the data.
                        if (classifiedCount == countNonAllBudgets(budgets)) {
                            budgetAdapter.setBillTypeNames(billTypeNames);
                            budgetAdapter.setBudgetColors(billTypeColors);
                            budgetAdapter.setBudgets(budgetOutList);
                            dividerDecoration.setBudgets(budgetOutList);
                            // Scrolls after setBudgets, so the adapter already holds the list that
                            // the position indexes.
                            scrollToSelectedBudget(budgetOutList);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.d("readBillTypeFromBudget failed ->", throwable);
                        showToast("读取类型失败");
                    }
                });
        addSubscription(subscription);
    }

    /**
     * 查找到指定预算让列表自动滑动到它的位置
     */
    private void scrollToSelectedBudget(List<BudgetOutData> budget) {
        // Without a selected id, the list keeps its current position.
        if (!TextUtils.isEmpty(selectedBudgetId)) {
            Iterator<BudgetOutData> iterator = budget.iterator();
            while (iterator.hasNext()) {
                BudgetOutData data = iterator.next();
                String id = data.budget.getBudgetId();
                if (selectedBudgetId.equals(id)) {
                    // Positions in budgetOutList match adapter positions, because this same list
                    // was just given to setBudgets.
                    int pos = budget.indexOf(data);
                    recyclerView.scrollToPosition(pos);
                    break;
                }
            }
        }
    }

    /**
     * 得到非全部分类预算条目数
     *
     * @param budgets 预算列表
     * @return 非全部分类预算条目数
     */
    private int countNonAllBudgets(List<Budget> budgets) {
        int nonAllCount = 0;
        for (Budget budget : budgets) {
            if (!isAllBillType(budget)) {
                nonAllCount++;
            }
        }
        return nonAllCount;
    }


    private boolean isAllBillType(Budget budget) {
        // The whole bill type string must equal the sentinel; a budget whose comma list merely
        // contains it does not count as all types.
        return budget.getBillType().equals(ALL_BILL_TYPE_ID);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.add_new_budget: //显示下拉菜单
                // Toggles the menu, rotating the add button 45 degrees while the menu is open.
                if (popupShowing) {
                    v.animate().rotation(0).start();
                    popupWindow.dismiss();
                } else {
                    v.animate().rotation(45).start();
                    // The negative dp offsets shift the popup left and up from its drop-down spot
                    // under the anchor.
                    popupWindow.showAsDropDown(v, AppUtils.dpToPx(this, -76), AppUtils.dpToPx(this, -9));
                    popupShowing = true;
                }
                break;
            case R.id.tv_budget_total: //总预算
                EventTracker.trackEvent(this,"budget_total","添加预算-总预算");
                // Here v is the menu item, not the add button; the dismiss listener resets the add
                // button's rotation.
                v.animate().rotation(0).start();
                popupWindow.dismiss();
                // Opens AddBudgetActivity with null passed as the budget.
                Intent intent = AddBudgetActivity.newEditIntent(this, null);
                startActivity(intent);
                break;
            case R.id.tv_budget_classify://分类预算
                EventTracker.trackEvent(this,"budget_classify","添加预算-分类预算");
                v.animate().rotation(0).start();
                popupWindow.dismiss();
                // A per-type budget starts by choosing bill types in SelectBillTypeActivity, which
                // gets an empty string and false.
                Intent selectTypeIntent = SelectBillTypeActivity.createIntent(this, "", false);
                startActivity(selectTypeIntent);
                break;
        }
    }
}
