/*
 * Shows this month's budgets for the current user's book, each with the amount spent against it,
 * and offers a popup for adding a total or a per-category budget. loadBudgets fetches the budgets
 * and moves the "all" budgets to the front of their type group. It then computes spending per
 * budget and collects the results in budgetOutDataList. Once every budget has a result,
 * loadBillTypes looks up category names and colours for the classified budgets. When all of those
 * have arrived, it pushes names, colours and data to the adapter and item decoration, and scrolls
 * to any focused budget. Bus events for budget focus or book changes rerun the whole chain.
 */
package com.lormevio.accounting.jz;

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

import com.lormevio.accounting.R;
import com.lormevio.accounting.a.ViewFinder;
import com.lormevio.accounting.a.BudgetListAdapter;
import com.lormevio.accounting.b.DataManager;
import com.lormevio.accounting.c.BudgetFocusEvent;
import com.lormevio.accounting.c.BookChangeEvent;
import com.lormevio.accounting.data.BudgetOutData;
import com.lormevio.accounting.db.BillType;
import com.lormevio.accounting.db.Budget;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.g.Analytics;
import com.lormevio.accounting.g.CalendarUtils;
import com.lormevio.accounting.ui.BudgetItemDecoration;

import e.Observable;
import e.Subscriber;
import e.d.Action1;
import e.d.Func1;
import e.d.Func2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 预算
 */
public class BudgetActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Bill-type value that marks a total budget covering every category. It is also used as the id
     * of the placeholder BillType built for such budgets.
     */
    public static final String ALL_BILL_TYPE = "all";

    private View budgetContainer;
    private User currentUser;
    RecyclerView budgetList;
    /**
     * Filled one result at a time by loadBudgets and cleared at the start of each reload. The
     * adapter and decoration receive this same list.
     */
    List<BudgetOutData> budgetOutDataList = new ArrayList<>();
    /**
     * Keys are a single type id or a comma-joined id list. Entries are only added or overwritten;
     * reloads never clear the map.
     */
    Map<String, String> billTypeNames = new HashMap<>();
    /**
     * Only single-category budgets add a colour here; multi-category keys get a name but no
     * colour.
     */
    Map<String, String> billTypeColors = new HashMap<>();
    /**
     * Set from BudgetFocusEvent and kept after use, so later reloads scroll to the same budget
     * again.
     */
    private String focusBudgetId;
    private BudgetItemDecoration itemDecoration;
    private PopupWindow addMenuPopup;
    /**
     * Tracks the popup so the add button can toggle it. The dismiss listener resets it when the
     * popup closes some other way.
     */
    private boolean popupShowing = false;

    private BudgetListAdapter budgetAdapter;
    /**
     * Number of classified (non-"all") bill-type results received in the current load. It is
     * compared with countClassifiedBudgets to tell when every lookup has finished.
     */
    private int loadedClassifyCount;
    /**
     * Most recent budget list, set inside the load chain; its size tells when every spending
     * result has arrived.
     */
    private List<Budget> budgets;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_budget);
        currentUser = JZApp.getCurrentUser();
        initViews();
        loadBudgets();
        addSubscription(JZApp.getEBus().toObservable().g(new Action1<Object>() {
            @Override
            public void call(Object event) {
                if (event instanceof BudgetFocusEvent){
                    BudgetFocusEvent budgetFocusEvent = (BudgetFocusEvent) event;
                    // The focus id is stored before reloading so scrollToFocusBudget can find it
                    // once the new data lands.
                    focusBudgetId = budgetFocusEvent.budgetId;
                    loadBudgets();
                } else if (event instanceof BookChangeEvent) {
                    loadBudgets();
                }
            }
        }));
    }

    private void initViews() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        budgetContainer = findViewById(R.id.ll_budget);
        budgetList = ViewFinder.findView(budgetContainer, R.id.budget_list);
        budgetList.setLayoutManager(new LinearLayoutManager(this));
        itemDecoration = new BudgetItemDecoration(this);
        budgetList.addItemDecoration(itemDecoration);
        budgetAdapter = new BudgetListAdapter(this);
        budgetList.setAdapter(budgetAdapter);
        ViewFinder.findView(budgetContainer, R.id.add_new_budget).setOnClickListener(this);

        View popupMenu = LayoutInflater.from(this).inflate(R.layout.pop_buget_classify, null, false);
        popupMenu.findViewById(R.id.tv_budget_total).setOnClickListener(this);
        popupMenu.findViewById(R.id.tv_budget_classify).setOnClickListener(this);
        addMenuPopup = new PopupWindow(popupMenu, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        addMenuPopup.setTouchable(true);
        addMenuPopup.setOutsideTouchable(true);
        // Gives the popup an empty, non-null background, which PopupWindow needs on older Android
        // versions for outside touches to dismiss it.
        addMenuPopup.setBackgroundDrawable(new BitmapDrawable((Bitmap) null));
        addMenuPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Covers every way the popup can close, such as an outside touch or back, so the
                // add button always rotates back and popupShowing stays accurate.
                ViewFinder.findView(budgetContainer, R.id.add_new_budget).animate().rotation(0).start();
                popupShowing = false;
            }
        });
    }


    /**
     * Resets the shared state so results from an earlier run are not mixed in. The budgets list,
     * the collected results and the classified count are cleared before new data is requested for
     * the current book and date.
     */
    private synchronized void loadBudgets() {
        if (budgets != null){
            budgets.clear();
        }
        if (budgetOutDataList != null){
            budgetOutDataList.clear();
        }
        if (loadedClassifyCount > 0){
            loadedClassifyCount = 0;
        }
        final Observable<List<Budget>> budgetObservable = DataManager.getInstance().getBudgetService().getBudgets(this, currentUser,
                currentUser.getUserExtra().getCurBooksType(), new Date());
        addSubscription(budgetObservable.n(new Func1<List<Budget>, Observable<List<Budget>>>() {
            @Override
            public Observable<List<Budget>> call(List<Budget> budgets) {
                return sortBudgets(budgets);
            }

            // 将全部类别的预算移到对应类型分组的最前面
            public Observable<List<Budget>> sortBudgets(List<Budget> budgetList) {
                // Each budget is appended, then an "all" budget is moved to the start of its
                // type's group. index1 and index2 count type 0 and type 1 budgets seen so far. For
                // example, input A(type0), B(type0, all), C(type1), D(type1, all) becomes B, A, D,
                // C: B moves to index 0, and D moves to index1 = 2.
                List<Budget> tmpBudgetList = new LinkedList<Budget>();
                int index1 = 0;
                int index2 = 0;
                for (Budget budget : budgetList) {
                    tmpBudgetList.add(budget);
                    Budget budget1 = tmpBudgetList.get(tmpBudgetList.size() - 1);
                    if (budget1.getType() == 0) {
                        index1++;
                        if (isAllBillType(budget1)) {
                            tmpBudgetList.remove(budget1);
                            tmpBudgetList.add(0, budget1);
                        }
                    } else if (budget1.getType() == 1) {
                        index2++;
                        if (isAllBillType(budget1)) {
                            tmpBudgetList.remove(budget1);
                            tmpBudgetList.add(index1, budget1);
                        }
                    } else {
                        if (isAllBillType(budget1)) {
                            tmpBudgetList.remove(budget1);
                            // Budgets of any other type put their "all" entry after the type 0 and
                            // type 1 groups, at index1 + index2.
                            tmpBudgetList.add(index1 + index2, budget1);
                        }
                    }
                }
                return Observable.a(tmpBudgetList);
            }
        }).n(new Func1<List<Budget>, Observable<Budget>>() {
            @Override
            public Observable<Budget> call(List<Budget> budgets) {
                return flattenBudgets(budgets);
            }

            public Observable<Budget> flattenBudgets(List<Budget> budgets) {
                // Saves the sorted list in the field so the subscriber can compare its size with
                // the number of results collected.
                BudgetActivity.this.budgets = budgets;
                if (budgets.isEmpty()) {
                    // An empty list still emits one null, so the subscriber runs and can show an
                    // empty list instead of receiving nothing.
                    return Observable.a((Budget) null);
                }
                return Observable.d(budgets);
            }
        }).n(new Func1<Budget, Observable<BudgetOutData>>() {
            @Override
            public Observable<BudgetOutData> call(Budget budget) {
                return loadOutData(budget);
            }

            public Observable<BudgetOutData> loadOutData(Budget budget) {
                // The null marker from an empty list passes through as a null result.
                if (budget == null) {
                    return Observable.a((BudgetOutData) null);
                }
                // Spending is summed over the budget's own start and end dates and its bill type,
                // either "all" or a comma-separated id list. The Func2 then pairs it with the
                // budget in a BudgetOutData.
                Observable<Double> budgetOutDataObservable = DataManager.getInstance().getChargeService().sumBudgetOut(
                        getContext(),currentUser,currentUser.getUserExtra().getCurBooksType(), budget.getStartDate(),
                        budget.getEndDate(), budget.getBillType());
                return Observable.a(budget).b(budgetOutDataObservable, new Func2<Budget, Double, BudgetOutData>() {
                    @Override
                    public BudgetOutData call(Budget budget, Double outData) {
                        BudgetOutData budgetOutData = new BudgetOutData(budget, outData);
                        return budgetOutData;
                    }
                });
            }

        }).a(JZApp.workerThreadChange()).g(new Action1<BudgetOutData>() {
            @Override
            public void call(BudgetOutData budgetOutData) {
                onBudgetOutData(budgetOutData);
            }
            public void onBudgetOutData(BudgetOutData budgetOutData) {
                // Null results are not added, so an empty budget list pushes an empty list to the
                // adapter and decoration and stops there.
                if (budgetOutData != null) budgetOutDataList.add(budgetOutData);
                if (budgets.isEmpty()) {
                    budgetAdapter.setBudgetData(budgetOutDataList);
                    itemDecoration.setBudgetData(budgetOutDataList);
                    return;
                }
                // Bill types load only once the result count equals the budget count. For example,
                // with three budgets the third result triggers loadBillTypes.
                if (budgets.size() == budgetOutDataList.size()) {
                    loadBillTypes(budgets);
                }
            }
        }));
    }


    private void loadBillTypes(final List<Budget> budgets) {
        // Emits the budget list once, then toBudgetItems emits each budget and completes, so every
        // budget gets its own bill-type lookup.
        Observable<List<Budget>> budgetObservable = Observable.a(new Observable.OnSubscribe<List<Budget>>() {
            @Override
            public void call(Subscriber<? super List<Budget>> subscriber) {
                emitBudgets(subscriber);
            }

            public void emitBudgets(final Subscriber<? super List<Budget>> subscriber) {
                subscriber.onNext(budgets);
            }
        });
        addSubscription(budgetObservable.n(new Func1<List<Budget>, Observable<Budget>>() {
            @Override
            public Observable<Budget> call(List<Budget> budgets) {
                return toBudgetItems(budgets);
            }

            public Observable<Budget> toBudgetItems(final List<Budget> budgets) {
                return Observable.a(new Observable.OnSubscribe<Budget>() {
                    @Override
                    public void call(Subscriber<? super Budget> subscriber) {
                        emitItems(subscriber);
                    }

                    public void emitItems(Subscriber<? super Budget> subscriber) {
                        for (Budget budget : budgets) {
                            subscriber.onNext(budget);
                        }
                        subscriber.onCompleted();
                    }
                });
            }
        }).n(new Func1<Budget, Observable<List<BillType>>>() {
            @Override
            public Observable<List<BillType>> call(Budget budget) {
                return loadBillTypesFor(budget);
            }

            public Observable<List<BillType>> loadBillTypesFor(Budget budget) {
                List<String> billTypeIds;
                Observable<List<BillType>> billTypesObservable;
                // A total budget needs no lookup; it gets a one-element list holding a placeholder
                // BillType whose id is "all".
                if (isAllBillType(budget)) {
                    List<BillType> billTypes = new ArrayList<BillType>(1);
                    billTypes.add(new BillType(ALL_BILL_TYPE));
                    billTypesObservable = Observable.a(billTypes);
                } else {
                    // A classified budget stores its category ids as one comma-separated string,
                    // which is split into the id list for the query.
                    billTypeIds = Arrays.asList(budget.getBillType().split(","));
                    billTypesObservable = DataManager.getInstance().getBillTypeService().getBillTypesByIds(BudgetActivity.this,
                            billTypeIds);
                }
                return billTypesObservable;
            }
        }).a(JZApp.workerThreadChange()).b(new Action1<List<BillType>>() {
            @Override
            public void call(List<BillType> billTypes) {
                onBillTypesLoaded(billTypes);
            }
            public void onBillTypesLoaded(List<BillType> billTypes) {
                // The first element's id tells the two cases apart: "all" means a total budget,
                // which does not count toward loadedClassifyCount.
                if (!billTypes.get(0).getId().equals(ALL_BILL_TYPE)) {
                    loadedClassifyCount++;
                    if (billTypes.size() == 1) {
                        billTypeColors.put(billTypes.get(0).getId(), billTypes.get(0).getColor());
                        billTypeNames.put(billTypes.get(0).getId(), billTypes.get(0).getName());
                    } else {
                        // Several categories are stored under the comma-joined id string, matching
                        // the format of the budget's bill type, with the names joined the same
                        // way.
                        StringBuilder idBuilder = new StringBuilder();
                        StringBuilder nameBuilder = new StringBuilder();
                        for (int i = 0; i < billTypes.size(); i++) {
                            idBuilder.append(billTypes.get(i).getId());
                            nameBuilder.append(billTypes.get(i).getName());
                            if (i < billTypes.size() - 1) {
                                idBuilder.append(",");
                                nameBuilder.append(",");
                            }
                        }
                        String[] split = nameBuilder.toString().split(",");
                        // More than four names are shortened to the first four followed by "等".
                        // For example, names a,b,c,d,e become "a,b,c,d等".
                        if (split.length > 4) {
                            nameBuilder.delete(0, nameBuilder.length());
                            nameBuilder.append(split[0] + "," + split[1] + "," + split[2] + "," + split[3] + "等");
                        }
                        billTypeNames.put(idBuilder.toString(), nameBuilder.toString());
                    }
                }
                // This check runs for every result. When every budget is a total budget, the count
                // is 0, so each result's callback pushes the data. Once the counts match, later
                // total-budget results push the same data again.
                if (loadedClassifyCount == countClassifiedBudgets(budgets)) {
                    budgetAdapter.setBillTypeNames(billTypeNames);
                    budgetAdapter.setBillTypeColors(billTypeColors);
                    budgetAdapter.setBudgetData(budgetOutDataList);
                    itemDecoration.setBudgetData(budgetOutDataList);
                    scrollToFocusBudget(budgetOutDataList);
                }
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                onLoadError(throwable);
            }

            public void onLoadError(Throwable throwable) {
                log.d("readBillTypeFromBudget failed ->", throwable);
                showToast("读取类型失败");
            }
        }));
    }


    /**
     * Scrolls to the first entry whose budget id matches the focus id. Nothing happens when no id
     * is set or no entry matches.
     */
    private void scrollToFocusBudget(List<BudgetOutData> budgetOutDataList){
        if (!TextUtils.isEmpty(focusBudgetId)){
            for (BudgetOutData budgetOutData : budgetOutDataList) {
                String id = budgetOutData.budget.getBudgetId();
                if (focusBudgetId.equals(id)){
                    int targetPos = budgetOutDataList.indexOf(budgetOutData);
                    budgetList.scrollToPosition(targetPos);
                    break;
                }
            }
        }
    }

    /**
     * Counts budgets whose bill type is not "all"; loadBillTypes compares this with
     * loadedClassifyCount.
     */
    private int countClassifiedBudgets(List<Budget> budgets) {
        int count = 0;
        for (Budget budget : budgets) {
            if (!isAllBillType(budget)) {
                count++;
            }
        }
        return count;
    }

    private boolean isAllBillType(Budget budget) {
        return budget.getBillType().equals(ALL_BILL_TYPE);
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.add_new_budget:
                // The add button toggles the popup, rotating 45 degrees when it opens and back to
                // 0 when it closes.
                if(popupShowing) {
                    view.animate().rotation(0).start();
                    addMenuPopup.dismiss();
                }else {
                    view.animate().rotation(45).start();
                    // Offsets of -76 and -9 are passed through dip2px to position the menu
                    // relative to the button.
                    addMenuPopup.showAsDropDown(view, CalendarUtils.dip2px(this, -76),
                            CalendarUtils.dip2px(this, -9));
                    popupShowing = true;
                }
                break;
            case R.id.tv_budget_total:
                Analytics.onEvent(this, "budget_total", "添加预算-总预算");
                // Here view is the tapped popup item, not the add button; the button's rotation is
                // reset by the dismiss listener.
                view.animate().rotation(0).start();
                addMenuPopup.dismiss();
                startActivity(AddBudgetActivity.newIntent(this, null));
                break;
            case R.id.tv_budget_classify:
                Analytics.onEvent(this, "budget_classify", "添加预算-分类预算");
                view.animate().rotation(0).start();
                addMenuPopup.dismiss();
                // Starts category selection with an empty string and false for a new classified
                // budget.
                startActivity(SelectBillTypeActivity.newIntent(this, "", false));
                break;
        }
    }
}
