/*
 * Shows one of the two expense lists, chosen by a done flag fixed through the fragment arguments:
 * project items followed by charge items, with running totals at the top. loadExpenseFlow chains a
 * project query into a charge query. It gathers both lists' items and adds up their summary totals
 * into per-call collections, then hands them to showSummary on the main thread. Any ProjectParam
 * event on the app bus triggers a full reload. A failed load shows the empty state.
 */
package com.lormevio.accounting.jz.expense;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.reactivex.SingleSource;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ExpenseAdapter;
import com.lormevio.accounting.event.ProjectParam;
import com.lormevio.accounting.data.expense.ExpenseFlowSummary;
import com.lormevio.accounting.data.expense.ExpenseItem;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.Logger2;
import com.lormevio.accounting.jz.BaseFragment;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.service.DaoManager2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BaseExpenseFragment extends BaseFragment {

    /**
     * Argument key written by newInstance and read by readArguments.
     */
    private final static String PARAM_DONE_KEY = "param_done";

    Logger2 logger = new Logger2();
    protected View contentView;
    /**
     * Chooses which set the DAOs query and how showSummary labels the total.
     */
    private boolean isDone;

    public static BaseExpenseFragment newInstance(boolean done) {
        BaseExpenseFragment sicFragment = new BaseExpenseFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean(PARAM_DONE_KEY, done);
        sicFragment.setArguments(bundle);
        return sicFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readArguments();
    }

    /**
     * Without arguments isDone keeps its default of false.
     */
    private void readArguments() {
        Bundle extra = getArguments();
        if (extra != null) {
            isDone = extra.getBoolean(PARAM_DONE_KEY);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.view_expense_list, container, false);
        // Every bus event reaches this consumer, but only ProjectParam triggers a reload.
        // AddProjectActivity posts one after a successful save.
        addDisposable(JZApp.getEBus().toObservable().subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object event) throws Exception {
                if (event instanceof ProjectParam) {
                    loadExpenseFlow(isDone);
                }
            }
        }));
        loadExpenseFlow(isDone);
        return contentView;
    }

    public void loadExpenseFlow(final boolean isDone) {
        final DaoManager2 daoManager = DaoManager2.getInstance();
        // Fresh collections on each call keep a reload from appending to an earlier result. Both
        // stages of the chain write into them.
        final List<ExpenseItem> items = new ArrayList<>();
        final Map<String, Double> summary = new HashMap<>();
        final String userId = JZApp.getCurrentUser().getUserId();
        // The project query runs first, and flatMap then switches to the charge query, so the
        // subscriber receives only the charge list. The project items reach it through the shared
        // items list.
        addDisposable(daoManager.getExpenseProjectDao().queryExpenseProjectItems(getContext(), userId, isDone).flatMap(new Function<List<ExpenseItem>, SingleSource<? extends List<ExpenseItem>>>() {
            @Override
            public SingleSource<? extends List<ExpenseItem>> apply(List<ExpenseItem> projectItems) throws Exception {
                return loadCharges(projectItems);
            }

            public SingleSource<? extends List<ExpenseItem>> loadCharges(List<ExpenseItem> projectItems) throws Exception {
                // Totals come only from a first element that is an ExpenseFlowSummary, with key
                // "0" holding the expense total and "1" the extra total.
                if (projectItems != null && projectItems.size() > 0 && projectItems.get(0) instanceof ExpenseFlowSummary) {
                    summary.put("0", ((ExpenseFlowSummary) projectItems.get(0)).expenseTotal);
                    summary.put("1", ((ExpenseFlowSummary) projectItems.get(0)).extraTotal);
                }
                // Adding project items before the charge query runs puts them ahead of the charges
                // in the final list.
                items.addAll(projectItems);
                return daoManager.getExpenseChargeDao().queryExpenseCharges(getContext(), userId, isDone);
            }
        }).compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<List<ExpenseItem>>() {
                    @Override
                    public void accept(List<ExpenseItem> chargeItems) throws Exception {
                        onFlowLoaded(chargeItems);
                    }

                    public void onFlowLoaded(List<ExpenseItem> chargeItems) throws Exception {
                        // Charge totals are added to the project totals, with a missing project
                        // total taken as 0. For example, project expense 100 plus charge expense
                        // 50 stores 150 under "0".
                        if (chargeItems != null && chargeItems.size() > 0 && chargeItems.get(0) instanceof ExpenseFlowSummary) {
                            Double totalExpense = summary.get("0");
                            Double totalExtra = summary.get("1");
                            double previousExpense = totalExpense == null ? 0 : totalExpense;
                            double previousExtra = totalExtra == null ? 0 : totalExtra;
                            summary.put("0", previousExpense + ((ExpenseFlowSummary) chargeItems.get(0)).expenseTotal);
                            summary.put("1", previousExtra + ((ExpenseFlowSummary) chargeItems.get(0)).extraTotal);
                        }
                        items.addAll(chargeItems);
                        showSummary(isDone, summary, items);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        onLoadError(throwable);
                    }

                    // On failure the null list sends showSummary straight to the empty state.
                    public void onLoadError(Throwable e) throws Exception {
                        logger.d("load expense flow failed !", e);
                        showSummary(isDone, null, null);
                    }
                }));
    }

    /**
     * Rebuilds the whole panel each time, hiding the helper text first so a reload never leaves it
     * showing.
     */
    private void showSummary(boolean isDone, Map<String, Double> summary, List<ExpenseItem> items) {
        final View helperText = contentView.findViewById(R.id.helper_text);
        helperText.setVisibility(View.GONE);
        // Null or empty items show the empty placeholder and skip the totals entirely.
        if (items == null || items.size() <= 0) {
            contentView.findViewById(R.id.ll_list).setVisibility(View.GONE);
            contentView.findViewById(R.id.empty_list).setVisibility(View.VISIBLE);
        } else {
            contentView.findViewById(R.id.ll_list).setVisibility(View.VISIBLE);
            contentView.findViewById(R.id.empty_list).setVisibility(View.GONE);
            TextView tvExpense = (TextView) contentView.findViewById(R.id.tv_expense);
            TextView tvExtra = (TextView) contentView.findViewById(R.id.tv_extra);
            Double extra = summary.get("1");
            // The done list folds the extra total into the headline, e.g. expense 200 and extra
            // -15 shows 185. The pending list shows the expense total alone.
            if (isDone) {
                tvExpense.setText("累计领款: " + AppUtils.formatMoneyWithSeparator(summary.get("0") + extra));
            } else {
                tvExpense.setText("累计待报销款: " + AppUtils.formatMoneyWithSeparator(summary.get("0")));
            }
            // A zero extra hides both its label and the help icon, and its text is only set when
            // non-zero.
            tvExtra.setVisibility(extra == 0 ? View.GONE : View.VISIBLE);
            View iconHelp = contentView.findViewById(R.id.iv_shuoming);
            iconHelp.setVisibility(extra == 0 ? View.GONE : View.VISIBLE);
            iconHelp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the icon shows the helper text, and a UI-handler callback hides it
                    // again after 3000 ms. Tapping while it is visible hides it at once.
                    if (helperText.getVisibility() == View.GONE) {
                        helperText.setVisibility(View.VISIBLE);
                        JZApp.getDefaultUIHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                helperText.setVisibility(View.GONE);
                            }
                        }, 3000);
                    } else {
                        helperText.setVisibility(View.GONE);
                    }
                }
            });
            if (extra != 0) {
                tvExtra.setText("报销损益: " + AppUtils.formatMoneyWithSeparatorAndSign(extra, true, false));
            }
            // A new layout manager and adapter are attached on every load, replacing the previous
            // ones.
            RecyclerView rvItems = (RecyclerView) contentView.findViewById(R.id.rv_expense);
            rvItems.setLayoutManager(new LinearLayoutManager(getContext()));
            ExpenseAdapter adapter = new ExpenseAdapter(getContext(), items, true);
            rvItems.setAdapter(adapter);
        }
    }
}
