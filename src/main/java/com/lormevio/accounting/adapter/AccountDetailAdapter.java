/*
 * Feeds an expandable list with one group per month of account activity and, under each group, a
 * flat run of day-header rows and charge rows built from the lists passed to putCharges. Callers
 * set the month totals first, which also drops any loaded charges and day summaries, then load
 * charges per month key. They also merge side maps keyed by charge id that supply labels, icons,
 * loan records, fixed-product records and expense data; those side maps are only ever added to.
 * Group headers switch between a plain income/outflow layout and a credit-bill layout according to
 * creditMode, and the credit layout reads fundAccount and creditExtra to work out bill cycles and
 * due state. Child rows are found by walking a month's charge list and inserting a day row
 * whenever the timestamp changes; tapping a record opens a detail screen chosen by its item type,
 * and tapping a month header posts a BillDateEvent on the app event bus.
 */
package com.lormevio.accounting.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.data.GroupSummary;
import com.lormevio.accounting.data.MonthTotalData;
import com.lormevio.accounting.data.expense.EChargeItemData;
import com.lormevio.accounting.db.CreditExtra;
import com.lormevio.accounting.db.ExpenseProject;
import com.lormevio.accounting.db.FixedFinanceProduct;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.event.BillDateEvent;
import com.lormevio.accounting.jz.ChargeDetailActivity;
import com.lormevio.accounting.jz.FundTransferDetailActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.expense.ExpenseChargeDetailActivity;
import com.lormevio.accounting.jz.expense.ExpenseSettleActivity;
import com.lormevio.accounting.jz.fixedFINProdcut.FixedFINProductAdditionActivity;
import com.lormevio.accounting.jz.fixedFINProdcut.FixedFINProductChargeDetailActivity;
import com.lormevio.accounting.jz.fixedFINProdcut.FixedFINProductEndActivity;
import com.lormevio.accounting.jz.fixedFINProdcut.FixedFINProductRedeemActivity;
import com.lormevio.accounting.jz.fundAccount.CreditRefundActivity;
import com.lormevio.accounting.jz.fundAccount.InstallmentDetailActivity;
import com.lormevio.accounting.jz.loanOwed.AdditionalLoanOwedActivity;
import com.lormevio.accounting.jz.loanOwed.LOChangeChargeActivity;
import com.lormevio.accounting.jz.loanOwed.ReceiveRefundMoneyActivity;
import com.lormevio.accounting.jz.shareBook.ShareBookMatchChargeListActivity;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.DateUtils;
import com.lormevio.accounting.util.Optional;
import com.lormevio.accounting.util.ToastCompat;

import io.reactivex.functions.Consumer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The date formats below are built with an explicit Locale.CHINA, so weekday names and month text
 * come out in Chinese whatever the device locale.
 */
@SuppressLint("SimpleDateFormat")
public class AccountDetailAdapter extends BaseExpandableListAdapter {

    /**
     * Spacing between group ids: getGroupId gives group g the id g*ID_STRIDE and getChildId gives
     * its child c the id g*ID_STRIDE + c + 1, so group 2 child 0 is 20000001, and ids of
     * neighbouring groups stay apart while a month has fewer than ID_STRIDE - 1 children.
     */
    private final int ID_STRIDE = 10000000;
    /**
     * Child view types returned by getChildType; getChildTypeCount returns 4, so the list recycles
     * each of these layouts separately. EMPTY is the single placeholder row of a month whose
     * charges are not loaded yet.
     */
    private static final int ROW_TYPE_EMPTY = 0;
    private static final int ROW_TYPE_DATE = 1;
    /**
     * MIDDLE is a record followed by another record with the same timestamp; LAST is the final
     * record before a new day row or the end of the list, and only LAST shows the divider below
     * it.
     */
    private static final int ROW_TYPE_RECORD_MIDDLE = 2;
    private static final int ROW_TYPE_RECORD_LAST = 3;

    /**
     * Used to inflate layouts, resolve theme colours and start activities from row clicks.
     */
    private Context context;

    // Filter
    private PositionFilter positionFilter;

    /**
     * Read by the credit group header and by several click handlers; a parent fund id of "3" marks
     * a credit card, and only then is creditExtra.getBillDateInBill() consulted, so both must be
     * set before credit headers are shown or tapped.
     */
    private FundAccount fundAccount;
    private CreditExtra creditExtra;
    /**
     * Selects the credit group layout; switching it through enterCreditMode or exitCreditMode
     * clears the loaded data. Once setShowRemarks turns showRemarks on, record rows prefer the
     * charge's remark over other memo text.
     */
    private boolean creditMode;
    private boolean showRemarks = false;

    // data construction
    private List<MonthTotalData> monthTotals = new ArrayList<>();
    /**
     * Day summaries keyed by the day string in dateFormat (yyyy-MM-dd); each day row looks up the
     * summary for its charge's day here.
     */
    private Map<String, GroupSummary> dateHeaders = new HashMap<>();
    /**
     * Charges for each month keyed by MonthTotalData.getLabel(); a month with no entry renders as
     * one placeholder row. Charges with equal timestamps must be adjacent, since a new day row
     * starts whenever a charge's timestamp differs from the one before it.
     */
    private Map<String, List<ChargeItemData>> chargesByMonth = new HashMap<>();
    /**
     * Titles for item type 1 rows keyed by charge id; also the memo text for rows with bill id
     * "29".
     */
    private Map<String, String> typeLabels = new HashMap<>();

    /**
     * Four maps filled together by setPrimaryLabels for the loan item types, keyed by charge id:
     * title, extra line, icon name and icon background.
     */
    private Map<String, String> primaryTexts = new HashMap<>();
    private Map<String, String> extraTexts = new HashMap<>();
    /**
     * Loan records keyed by charge id; the click handler for loan types reads getIsEnd, getLoanId
     * and getType from the entry, so every loan row that is tapped needs one.
     */
    private Map<String, LoanOwed> loanOwedById = new HashMap<>();
    private Map<String, String> iconKeys = new HashMap<>();
    private Map<String, String> iconDescs = new HashMap<>();

    /**
     * Products keyed by charge id, looked up after the charge is reloaded when a fixed-product row
     * is tapped.
     */
    private Map<String, FixedFinanceProduct> fixedProducts = new HashMap<>();

    /**
     * Expense data keyed by charge id, used for the title, image mark and extra line of types 15
     * and 16 and for the type 15 tap target; expenseProjects supplies the project name shown under
     * type 17 rows.
     */
    private Map<String, EChargeItemData> expenseItems = new HashMap<>();
    private Map<String, ExpenseProject> expenseProjects = new HashMap<>();

    /**
     * Same four-map layout as the primary maps, filled by setOtherLabels and used for every item
     * type that no earlier branch of getChildView handles.
     */
    private Map<String, String> otherTexts = new HashMap<>();
    private Map<String, String> otherExtraTexts = new HashMap<>();
    private Map<String, String> otherIconKeys = new HashMap<>();
    private Map<String, String> otherIconDescs = new HashMap<>();

    /**
     * Titles for item type 7 rows keyed by charge id.
     */
    private Map<String, String> transferTexts = new HashMap<>();

    /**
     * Three dp in pixels, used as icon padding for plain charges and for balance-adjustment
     * income/expense rows.
     */
    private int iconPadding;

    /**
     * When true, getGroupCount reports zero so the list shows nothing while the data is kept.
     */
    private boolean groupsHidden = false;

    /**
     * dateFormat keys the day summaries and tests for today; weekdayFormat labels other days with
     * month, day and weekday; shortDateFormat prints the two ends of a bill cycle.
     */
    private java.text.SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale
            .CHINA);
    private SimpleDateFormat weekdayFormat = new SimpleDateFormat("MM月dd日 E", Locale.CHINA);
    private SimpleDateFormat shortDateFormat = new SimpleDateFormat("MM.dd", Locale.CHINA);

    /**
     * Shared scratch calendar for formatMonth and formatYear; each call overwrites its time, so a
     * value read from it is valid only within that call.
     */
    private Calendar calendar = Calendar.getInstance();

    /**
     * Both arguments are required, and a null in either raises NullPointerException; iconPadding
     * is computed from the context before that check runs.
     */
    public AccountDetailAdapter(Context context, PositionFilter positionFilter) {
        super();
        this.context = context;
        this.positionFilter = positionFilter;
        iconPadding = AppUtils.dpToPx(context, 3);
        if (context == null || this.positionFilter == null)
            throw new NullPointerException("param null !");
    }

    /**
     * Must be set before a credit-mode header is built or tapped, and before a type 7 or type 8
     * row is tapped, since those paths dereference it.
     */
    public void setFundAccount(FundAccount fundAccount) {
        this.fundAccount = fundAccount;
    }

    /**
     * Only read when the fund account's parent fund id is "3".
     */
    public void setCreditExtra(CreditExtra creditExtra) {
        this.creditExtra = creditExtra;
    }

    /**
     * True if all groups are hidden.
     *
     * @param groupsHidden True to hide groups, false otherwise
     */
    public void setGroupsHidden(boolean groupsHidden) {
        // Skips the refresh when the flag is unchanged.
        if (this.groupsHidden != groupsHidden) {
            this.groupsHidden = groupsHidden;
            notifyDataSetChanged();
        }
    }

    /**
     * Counts loaded months even while groups are hidden, unlike getGroupCount.
     */
    public int getMonthCount() {
        return monthTotals.size();
    }

    /**
     * One-way switch; nothing here turns it back off.
     */
    public void setShowRemarks() {
        showRemarks = true;
        notifyDataSetChanged();
    }

    /**
     * Acts only when credit mode is on, so a repeated call does not wipe data; enterCreditMode, by
     * contrast, clears every time.
     */
    public void exitCreditMode() {
        if (creditMode) {
            creditMode = false;
            clearData();
            notifyDataSetChanged();
        }
    }

    public void enterCreditMode() {
        creditMode = true;
        clearData();
        notifyDataSetChanged();
    }

    /**
     * The key under which that month's charges are stored and fetched.
     */
    public String getMonthKey(int groupPosition) {
        return monthTotals.get(groupPosition).getLabel();
    }

    /**
     * Drops months, day summaries and charges but keeps every label, loan, product and expense
     * map, which are only merged into across reloads.
     */
    public void clearData() {
        this.monthTotals.clear();
        this.dateHeaders.clear();
        this.chargesByMonth.clear();
    }

    /**
     * Replaces the month list; because it calls clearData, any charges loaded earlier are gone, so
     * putCharges for each month must follow. A null list leaves the adapter empty but still
     * refreshes.
     */
    public void setMonthTotals(List<MonthTotalData> monthTotals) {
        clearData();
        if (monthTotals != null) {
            this.monthTotals.addAll(monthTotals);
        }
        notifyDataSetChanged();
    }

    /**
     * Merges into the existing map; a null map is ignored without a refresh.
     */
    public void setTypeLabels(Map<String, String> typeLabels) {
        if (typeLabels != null) {
            this.typeLabels.putAll(typeLabels);
            notifyDataSetChanged();
        }
    }

    /**
     * Expects either an empty list or at least four maps, in the order title, extra line, icon
     * name, icon background; a list of one to three maps throws IndexOutOfBoundsException, and a
     * null list throws NullPointerException.
     */
    public void setPrimaryLabels(List<Map<String, String>> labels) {
        if (labels.size() > 0) {
            primaryTexts.putAll(labels.get(0));
            extraTexts.putAll(labels.get(1));
            iconKeys.putAll(labels.get(2));
            iconDescs.putAll(labels.get(3));
            notifyDataSetChanged();
        }
    }

    /**
     * Merges without refreshing, since loan records only feed the click handlers.
     */
    public void putLoanOwed(Map<String, LoanOwed> loanMap) {
        if (loanMap != null) {
            loanOwedById.putAll(loanMap);
        }
    }

    /**
     * Merges without refreshing, since products are read only when a row is tapped.
     */
    public void putFixedProducts(Map<String, FixedFinanceProduct> products) {
        if (products != null)
            fixedProducts.putAll(products);
    }

    /**
     * Merges without calling notifyDataSetChanged, so rows already drawn show the new expense data
     * only after the next refresh.
     */
    public void putExpenseItems(Map<String, EChargeItemData> items) {
        if (items != null)
            expenseItems.putAll(items);
    }

    public void putExpenseProjects(Map<String, ExpenseProject> projects) {
        if (projects != null)
            expenseProjects.putAll(projects);
    }

    /**
     * Same precondition as setPrimaryLabels: an empty list, or at least four maps in the same
     * order.
     */
    public void setOtherLabels(List<Map<String, String>> labels) {
        if (labels.size() > 0) {
            otherTexts.putAll(labels.get(0));
            otherExtraTexts.putAll(labels.get(1));
            otherIconKeys.putAll(labels.get(2));
            otherIconDescs.putAll(labels.get(3));
            notifyDataSetChanged();
        }
    }

    public void setTransferTexts(Map<String, String> transferTexts) {
        if (transferTexts != null) {
            this.transferTexts.putAll(transferTexts);
            notifyDataSetChanged();
        }
    }

    /**
     * Merges the day summaries and replaces the month's charge list; a null list leaves the month
     * unloaded, so it still shows the placeholder row. The month's MonthTotalData must give a row
     * count that matches the rows this list produces.
     */
    public void putCharges(
            String monthKey, List<ChargeItemData> charges, Map<String, GroupSummary> summaries) {
        if (summaries != null) {
            dateHeaders.putAll(summaries);
        }
        if (charges != null) {
            chargesByMonth.put(monthKey, charges);
        }
        notifyDataSetChanged();
    }

    public MonthTotalData getMonthTotal(int groupPosition) {
        return monthTotals.get(groupPosition);
    }

    /**
     * Returns the stored list itself, or null for a month that is not loaded.
     */
    public List<ChargeItemData> getCharges(String month) {
        return chargesByMonth.get(month);
    }

    @Override
    public int getGroupCount() {
        return groupsHidden ? 0 : monthTotals.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        MonthTotalData monthTotalData = monthTotals.get(groupPosition);
        String key = monthTotalData.getLabel();
        // A loaded month reports the sum of its month and year fields as its row count. getChild
        // and getChildType walk rows up to that sum, so it must equal the number of day rows plus
        // charges: charges on two distinct timestamps, two on the first and one on the second,
        // need 2 + 3 = 5.
        if (chargesByMonth.containsKey(key)) {
            return monthTotalData.month + monthTotalData.year;
        } else {
            // Unloaded month: one placeholder row.
            return 1;
        }
    }

    @Override
    public Object getGroup(int groupPosition) {
        return monthTotals.get(groupPosition);
    }

    /**
     * Returns a GroupSummary for a day row or the ChargeItemData for a record row; it returns null
     * when the month is unloaded, when its list is empty or when the position lies past the end.
     */
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        MonthTotalData monthTotalData = monthTotals.get(groupPosition);
        String key = monthTotalData.getLabel();
        if (chargesByMonth.containsKey(key)) {
            List<ChargeItemData> charges = chargesByMonth.get(key);
            // An empty list yields null, which getChildView treats as a day row with nothing to
            // draw.
            if (charges == null || charges.size() == 0)
                return null;
            //每月的第一个position 是日期行
            if (childPosition == 0) {//date
                // Child 0 is always the day row of the first charge; the loop below would reach
                // the same answer.
                return dateHeaders.get(dateFormat.format(charges.get(0).getDate()));
            }
            // Walks the rows in order, with position counting emitted rows and index pointing at
            // the charge. A day row is emitted whenever the charge's millisecond timestamp differs
            // from the previous one, so two charges on the same day at different times get
            // separate day rows. For timestamps A, A, B the rows are 0 day A, 1 charge 0, 2 charge
            // 1, 3 day B, 4 charge 2.
            int position = 0;
            int index = 0;
            long lastTime = -1;
            int count = monthTotalData.month + monthTotalData.year;
            // If count exceeds the rows the list produces, index runs past the list and get throws
            // IndexOutOfBoundsException.
            while (position < count) {
                ChargeItemData chargeItemData = charges.get(index);
                if (lastTime != chargeItemData.getDate().getTime()) {
                    lastTime = chargeItemData.getDate().getTime();
                    if (position++ == childPosition) {
                        return dateHeaders.get(dateFormat.format(chargeItemData.getDate()));// Group
                    }
                }
                if (position++ == childPosition) {
                    // The same element as chargeItemData.
                    return chargesByMonth.get(key).get(index);
                }
                index++;
            }
        }
        return null;
    }

    @Override
    public int getGroupTypeCount() {
        return 2;//差异化一下，这样getGroupView不能复用
    }

    @Override
    public int getGroupType(int groupPosition) {
        // Depends only on creditMode, so all groups share one type at any moment.
        return creditMode ? 1 : 0;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition * ID_STRIDE;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return groupPosition * ID_STRIDE + childPosition + 1;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public int getChildTypeCount() {
        // Matches the four ROW_TYPE constants.
        return 4;
    }

    /**
     * Runs the same row walk as getChild but returns the row's layout type; a record is LAST when
     * the next charge has a different timestamp or when there is no next charge. For timestamps A,
     * A, B the rows are DATE, MIDDLE, LAST, DATE, LAST.
     */
    @Override
    public int getChildType(int groupPosition, int childPosition) {
        MonthTotalData monthTotalData = monthTotals.get(groupPosition);
        String key = monthTotalData.getLabel();
        if (chargesByMonth.containsKey(key)) {
            // Row 0 is a day row even when the list is empty, which is how getChildView ends up
            // asking getChild for a summary that is not there.
            if (childPosition == 0) {
                return ROW_TYPE_DATE;
            }
            List<ChargeItemData> charges = chargesByMonth.get(key);
            int position = 0;
            int index = 0;
            long lastTime = -1;
            int count = monthTotalData.month + monthTotalData.year;
            while (position < count) {
                ChargeItemData chargeItemData = charges.get(index);
                if (lastTime != chargeItemData.getDate().getTime()) {
                    lastTime = chargeItemData.getDate().getTime();
                    if (position++ == childPosition) {
                        return ROW_TYPE_DATE;
                    }
                }
                if (position++ == childPosition) {
                    if (index + 1 < charges.size()) {
                        if (lastTime != charges.get(index + 1).getDate().getTime()) {
                            return ROW_TYPE_RECORD_LAST;
                        } else {
                            return ROW_TYPE_RECORD_MIDDLE;
                        }
                    } else {//最后一个position 设置为最后一条记录
                        return ROW_TYPE_RECORD_LAST;
                    }
                }
                index++;
            }
            // Reached only when childPosition is not below count.
            throw new IllegalStateException("child type none->groupPosition=" + groupPosition + "; " +
                    "childPosition=" + childPosition);
        } else {
            // Unloaded month.
            return ROW_TYPE_EMPTY;
        }
    }

    /**
     * group布局
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent) {
        // Dispatches on creditMode; getGroupType keeps the recycled views of the two layouts
        // apart.
        if (creditMode) {
            return buildCreditGroupView(groupPosition, isExpanded, view, parent);
        } else {
            return buildNormalGroupView(groupPosition, isExpanded, view, parent);
        }
    }

    /**
     * Fills the plain month header with month and year from the label, the signed net flow (income
     * minus expense) and the two totals; tapping the amount area posts a BillDateEvent for the
     * month's last day.
     */
    private View buildNormalGroupView(
            final int groupPosition, boolean isExpanded, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.list_normal_acc_detail_group, parent,
                    false);
        }
        final MonthTotalData monthTotal = monthTotals.get(groupPosition);

        TextView month = (TextView) ViewCache.findCachedView(view, R.id.month);
        TextView year = (TextView) ViewCache.findCachedView(view, R.id.year);
        TextView totalMoney = (TextView) ViewCache.findCachedView(view, R.id.total_money);
        TextView totalIn = (TextView) ViewCache.findCachedView(view, R.id.total_in);
        TextView totalOut = (TextView) ViewCache.findCachedView(view, R.id.total_out);
        JZImageView toggle = (JZImageView) ViewCache.findCachedView(view, R.id.toggle);

        month.setText(formatMonth(monthTotal.getLabel()));
        year.setText(formatYear(monthTotal.getLabel()));
        // Net flow of the month, e.g. income 300 and expense 1200 give -900; also carried in the
        // BillDateEvent.
        final double net = monthTotal.income - monthTotal.expense;
        final String moneyStr = AppUtils.formatMoneyWithSeparatorAndSign(net, true, false);
        totalMoney.setText(moneyStr);
        // 金额字符串较长时缩小字号
        totalMoney.setTextSize(moneyStr.length() > 10 ? 18 : 20);
        totalIn.setText("流入： ".concat(AppUtils.formatMoneyWithSeparator(monthTotal.income)));
        totalOut.setText("流出： ".concat(AppUtils.formatMoneyWithSeparator(monthTotal.expense)));
        // The arrow follows the expanded state passed in by the list.
        toggle.setImageResource(isExpanded ? R.drawable.ic_triangle_up : R.drawable.ic_triangle_down);
        // The listener is replaced on each bind, so a recycled header always posts the data of the
        // month it currently shows.
        ViewCache.findCachedView(view, R.id.edit_money_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Walks to the month's last day as first day, plus one month, minus one day; a
                // February label in a leap year ends on the 29th.
                Calendar calendar = Calendar.getInstance();
                Date temDate = DateUtils.parseDate(monthTotal.getLabel());
                calendar.setTime(temDate);
                //设置月份第一天
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                //下个月第一天
                calendar.add(Calendar.MONTH, 1);
                //下个月第一天-1即 月最后一天
                calendar.add(Calendar.DATE, -1);
                temDate = calendar.getTime();
                BillDateEvent billDateEvent = new BillDateEvent(formatMonth(monthTotal.getLabel()), net, temDate);
                // Sends the month text, net amount and end date to whatever listens on the bus
                // from JZApp.getEBus().
                JZApp.getEBus().post(billDateEvent);
            }
        });
        return view;
    }

    /**
     * Fills the credit bill header for one month: bill cycle, bill amount and a repayment status
     * whose wording depends on whether the bill date has passed, whether the month carried
     * repayments and whether an instalment plan exists. Needs fundAccount, and creditExtra for
     * credit cards, for the cycle and due checks.
     */
    private View buildCreditGroupView(
            int groupPosition, boolean isExpanded, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.list_credit_acc_detail_group, parent,
                    false);
        }
        final MonthTotalData monthTotal = monthTotals.get(groupPosition);

        TextView month = (TextView) ViewCache.findCachedView(view, R.id.month);
        TextView year = (TextView) ViewCache.findCachedView(view, R.id.year);
        TextView billCycle = (TextView) ViewCache.findCachedView(view, R.id.bill_cycle);
        TextView totalMoney = (TextView) ViewCache.findCachedView(view, R.id.total_money);
        TextView totalRepay = (TextView) ViewCache.findCachedView(view, R.id.total_repay_money);
        TextView leftRepay = (TextView) ViewCache.findCachedView(view, R.id.left_repay_money);
        TextView repayState = (TextView) ViewCache.findCachedView(view, R.id.repay_state);
        JZImageView toggle = (JZImageView) ViewCache.findCachedView(view, R.id.toggle);

        month.setText(formatMonth(monthTotal.getLabel()));
        year.setText(formatYear(monthTotal.getLabel()));
        billCycle.setText(formatBillCycle(monthTotal.getLabel()));

        // Balance of the cycle after repayments, rounded to two places: income plus carryOver
        // minus expense. With expense 800, carryOver 300 and income 0 it is -500, meaning 500
        // still owed.
        final double calcDebt = AppUtils.roundHalfUp(2,
                monthTotal.income + monthTotal.carryOver - monthTotal.expense);

        // True only when the month has some income or expense and carryOver is non-zero; with
        // carryOver 0 it is always false.
        boolean isRepayState = !((monthTotal.income == 0.0 && monthTotal.expense == 0.0) ||
                monthTotal.carryOver == 0.0);

        double debt;
        // Without an instalment record the shown amount is calcDebt minus carryOver, the rounded
        // flow before repayments; expense 800 and carryOver 300 give calcDebt -500 and debt -800.
        if (monthTotal.repayment == null) {//未分期账户

            repayState.setVisibility(View.VISIBLE);

            //计算应还款额
            debt = calcDebt - monthTotal.carryOver;
            String moneyStr = AppUtils.formatMoneyWithSeparatorAndSign(debt, true, false);
            totalMoney.setText(moneyStr);
            // 金额字符串较长时缩小字号
            totalMoney.setTextSize(totalMoney.length() > 10 ? 18 : 20);

            // Cleared bill: there was activity, carryOver is non-zero and nothing is left owing.
            if (isRepayState && calcDebt >= 0.0) {  //属于还款状态

                // isPastDue chooses between the not-yet-billed wording and the paid-off mark.
                if (!isPastDue(monthTotal.getLabel())) {//还没出账单
                    ViewCache.findCachedView(view, R.id.iv_huanqing).setVisibility(View.GONE);
                    repayState.setText("未出账单");
                    ViewCache.findCachedView(view, R.id.total_detail_msg).setVisibility(View.VISIBLE);
                    totalRepay.setText(String.format("本期已还：%s元", AppUtils.formatMoneyWithSeparator
                            (monthTotal.carryOver)));
                    leftRepay.setText("本期账单：暂未出账");
                } else {
                    ViewCache.findCachedView(view, R.id.iv_huanqing).setVisibility(View.VISIBLE);
                    ViewCache.findCachedView(view, R.id.total_detail_msg).setVisibility(View.GONE);
                    repayState.setTextColor(AppUtils.getThemeColor(context, R.color
                            .skin_color_text_primary));
                    repayState.setText("账单已还清");

                }
            } else {
                // Still owing, or no repayment recorded: the status uses the secondary colour, and
                // the paid and remaining lines appear only when carryOver is non-zero.
                repayState.setTextColor(AppUtils.getThemeColor(context, R.color
                        .skin_color_text_second));
                if (!isPastDue(monthTotal.getLabel())) {
                    ViewCache.findCachedView(view, R.id.iv_huanqing).setVisibility(View.GONE);
                    repayState.setText("未出账单");
                    if (monthTotal.carryOver == 0) {
                        ViewCache.findCachedView(view, R.id.total_detail_msg).setVisibility(View.GONE);
                    } else {
                        ViewCache.findCachedView(view, R.id.total_detail_msg).setVisibility(View.VISIBLE);
                        totalRepay.setText(String.format("本期已还：%s元", AppUtils
                                .formatMoneyWithSeparator(monthTotal.carryOver)));
                        leftRepay.setText("本期账单：暂未出账");
                    }
                } else {
                    ViewCache.findCachedView(view, R.id.iv_huanqing).setVisibility(View.GONE);
                    ViewCache.findCachedView(view, R.id.total_detail_msg).setVisibility(View.VISIBLE);
                    // Billed and still owing; the remaining line shows the absolute calcDebt, so
                    // the -500 example prints 500.
                    repayState.setText("本期账单");
                    if (monthTotal.carryOver == 0) {
                        ViewCache.findCachedView(view, R.id.total_detail_msg).setVisibility(View.GONE);
                    } else {
                        ViewCache.findCachedView(view, R.id.total_detail_msg).setVisibility(View.VISIBLE);
                        totalRepay.setText(String.format("本期已还：%s元", AppUtils
                                .formatMoneyWithSeparator(monthTotal.carryOver)));
                        leftRepay.setText(String.format("剩余应还：%s元", AppUtils
                                .formatMoneyWithSeparator(Math.abs(calcDebt))));
                    }
                }

            }
        } else if (monthTotal.getRepayment().getInstalmentCount() > 0) {//分期账户
            // Instalment case: preAllInMoney adds the instalment amount to calcDebt, and a
            // non-negative result counts as settled. With expense 1000, income 0, carryOver 0 and
            // instalment 600, calcDebt is -1000 and preAllInMoney is -400, so the bill is still
            // owing.
            ViewCache.findCachedView(view, R.id.iv_huanqing).setVisibility(View.GONE);
            ViewCache.findCachedView(view, R.id.total_detail_msg).setVisibility(View.VISIBLE);

            double tempRepaymentMoney = monthTotal.repayment.getRepaymentMoney();

            double preAllInMoney = calcDebt + tempRepaymentMoney;
            if (preAllInMoney >= 0.0) { //还款完成
                ViewCache.findCachedView(view, R.id.iv_huanqing).setVisibility(View.VISIBLE);
                repayState.setVisibility(View.VISIBLE);
                repayState.setTextColor(AppUtils.getThemeColor(context, R.color
                        .skin_color_text_primary));
                // A settled bill reads as paid off when isRepayState holds, otherwise as
                // instalment.
                repayState.setText(isRepayState ? "账单已还清" : "账单已分期");

            } else {//未还清
                ViewCache.findCachedView(view, R.id.iv_huanqing).setVisibility(View.GONE);
                repayState.setVisibility(View.VISIBLE);
                repayState.setTextColor(AppUtils.getThemeColor(context, R.color
                        .skin_color_text_primary));
                repayState.setText("账单已分期");
            }

            // The shown amount here ignores carryOver and is not rounded: income minus expense
            // plus the instalment amount, -400 in the example above.
            debt = monthTotal.income - monthTotal.expense;
            debt += tempRepaymentMoney;
            String moneyStr = AppUtils.formatMoneyWithSeparatorAndSign(debt, true,
                    false);
            totalMoney.setText(moneyStr);
            // 金额字符串较长时缩小字号
            totalMoney.setTextSize(totalMoney.length() > 10 ? 18 : 20);
            //有分期且账单未还清的情况
            if (calcDebt < 0.0) {
                // Detail lines for an owing cycle. With carryOver 0 the instalment amount and the
                // remaining debt show, 600 and 400 in the example. With carryOver 200, calcDebt is
                // -800 and preAllInMoney -200, so the partial branch shows 200 repaid and 200
                // remaining. When carryOver is non-zero and preAllInMoney is not negative, the
                // instalment amount and the carryOver repaid show.
                if (monthTotal.carryOver == 0.0 || preAllInMoney >= 0.0) {//本期未还 或者分期后已还
                    totalRepay.setText(String.format("账单分期：%s元", AppUtils
                            .formatMoneyWithSeparator
                                    (tempRepaymentMoney)));
                    if (monthTotal.carryOver == 0.0) {
                        // The remaining amount is clamped to zero once preAllInMoney is positive,
                        // then shown without a sign.
                        leftRepay.setText(String.format("剩余应还：%s元", AppUtils
                                .formatMoneyWithSeparator
                                        (Math.abs(preAllInMoney > 0.0 ? 0.0 : preAllInMoney))));

                    } else {
                        leftRepay.setText(String.format("本期已还：%s元", AppUtils
                                .formatMoneyWithSeparator(monthTotal.carryOver)));
                    }

                } else { //部分还款
                    totalRepay.setText(String.format("本期已还：%s元", AppUtils
                            .formatMoneyWithSeparator
                                    (monthTotal.carryOver)));
                    leftRepay.setText(String.format("剩余应还：%s元", AppUtils
                            .formatMoneyWithSeparator
                                    (Math.abs(preAllInMoney > 0.0 ? 0.0 : preAllInMoney))));
                }
            } else {
                // calcDebt is not negative here: either the instalment amount or the carryOver
                // repaid shows, and the remaining line uses the clamped preAllInMoney.
                if (monthTotal.carryOver == 0.0) {
                    totalRepay.setText(String.format("账单分期：%s元", AppUtils
                            .formatMoneyWithSeparator(tempRepaymentMoney)));

                } else {
                    totalRepay.setText(String.format("本期已还：%s元", AppUtils
                            .formatMoneyWithSeparator(monthTotal.carryOver)));
                }
                leftRepay.setText(String.format("剩余应还：%s元", AppUtils
                        .formatMoneyWithSeparator(Math.abs(preAllInMoney > 0.0 ? 0.0 :
                                preAllInMoney))));
            }

        } else {
            // Instalment record with no instalments: only the amount carried by the click event is
            // set, to zero, and no text is changed.
            debt = 0;
        }

        toggle.setImageResource(isExpanded ? R.drawable.ic_triangle_up : R.drawable.ic_triangle_down);

        // Copied to a final local so the listener can capture it.
        final double billDebt = debt;
        ViewCache.findCachedView(view, R.id.edit_money_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For credit cards whose bill day belongs to the bill (getBillDateInBill() == 1)
                // the event date is the label date; in every other case it is the day before.
                Date dateTemp = DateUtils.parseDate(monthTotal.getLabel());
                Calendar calendar = Calendar.getInstance();
                if (fundAccount.getParent().getFundId().equals("3")) {//信用卡
                    if (creditExtra.getBillDateInBill() == 1) {
                        calendar.setTime(dateTemp);
                    } else {
                        calendar.setTime(dateTemp);
                        calendar.add(Calendar.DATE, -1);
                    }
                } else {
                    calendar.setTime(dateTemp);
                    calendar.add(Calendar.DATE, -1);
                }
                BillDateEvent billDateEvent = new BillDateEvent(formatMonth(monthTotal.getLabel()), billDebt, calendar.getTime());
                JZApp.getEBus().post(billDateEvent);
            }
        });

        return view;
    }

    /**
     * Zero-pads the month number, so a March label gives "03月" and a December label "12月"; uses
     * the shared calendar.
     */
    private String formatMonth(String label) {
        Date date = DateUtils.parseDate(label);
        calendar.setTime(date);
        int month = calendar.get(Calendar.MONTH);
        month += 1;
        return (month < 10 ? "0" : "") + month + "月";
    }

    /**
     * Credit headers get bare year digits; plain headers get the 年 suffix.
     */
    private String formatYear(String label) {
        Date date = DateUtils.parseDate(label);
        calendar.setTime(date);
        return DateUtils.formatDateWithPattern(calendar.getTime(), creditMode ? "yyyy" : "yyyy年");
    }

    /**
     * Builds the "MM.dd-MM.dd" cycle that ends at the label date. endCal starts as the same object
     * as startCal, but startCal is then pointed at monthCal, so the two ends are separate
     * calendars. With the bill day in the bill, a label on the 15th gives the 16th of the previous
     * month to the 15th; otherwise it gives the 15th of the previous month to the 14th.
     */
    private String formatBillCycle(String label) {
        Date date = DateUtils.parseDate(label);
        Calendar monthCal = Calendar.getInstance();
        Calendar startCal = Calendar.getInstance();
        Calendar endCal = startCal;
        if (fundAccount.getParent().getFundId().equals("3")) {//信用卡
            monthCal.setTime(date);
            //信用卡账单日装入账单
            if (creditExtra.getBillDateInBill() == 1) {
                monthCal.add(Calendar.MONTH, -1);
                monthCal.add(Calendar.DATE, 1);
                startCal = monthCal;
                endCal.setTime(date);
            } else {//信用卡账单日装入下一周期
                monthCal.add(Calendar.MONTH, -1);
                startCal = monthCal;
                endCal.setTime(date);
                endCal.add(Calendar.DATE, -1);
            }
        } else {//非信用卡，不需要考虑账单日装入问题
            // Same arithmetic as the credit-card branch where the bill day goes to the next cycle.
            monthCal.setTime(date);
            monthCal.add(Calendar.MONTH, -1);
            startCal = monthCal;
            endCal.setTime(date);
            endCal.add(Calendar.DATE, -1);
        }
        return String.format("%s-%s", shortDateFormat.format(startCal.getTime()), shortDateFormat
                .format(endCal.getTime()));
    }

    /**
     * True when today, truncated to midnight, is strictly after the bill date. setTime replaces
     * billDate's earlier truncation, so it carries the label's parsed time. When the label parses
     * to midnight and the bill day belongs to the bill, the cycle counts as billed from the
     * following day; in the other cases billDate moves back a day, so it counts from the label day
     * itself.
     */
    private boolean isPastDue(String monthTotalDate) {
        Calendar nowDate = Calendar.getInstance();
        DateUtils.truncateToDay(nowDate);

        //账单日
        Calendar billDate = Calendar.getInstance();
        DateUtils.truncateToDay(billDate);

        Date date = DateUtils.parseDate(monthTotalDate);
        billDate.setTime(date);
        if (fundAccount.getParent().getFundId().equals("3")) {//信用卡
            if (creditExtra.getBillDateInBill() == 0) {//信用卡账单日装入下一周期
                billDate.add(Calendar.DATE, -1);
            }
        } else {//非信用卡，不需要考虑账单日装入问题
            billDate.add(Calendar.DATE, -1);
        }
        return nowDate.after(billDate);
    }


    /**
     * child布局
     */
    @Override
    public View getChildView(
            int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup parent) {
        // Picks the layout from getChildType; the recycled view the list passes in comes from the
        // pool of that same type, so each branch can reuse it.
        final int rowType = getChildType(groupPosition, childPosition);
        if (rowType == ROW_TYPE_EMPTY) {
            if (view == null) {
                view = LayoutInflater.from(context).inflate(R.layout.list_fund_acc_detail_empty,
                        parent, false);
            }
            // 占位行的加载符号只在第一行显示
            ViewCache.findCachedView(view, R.id.loading)
                    .setVisibility(childPosition == 0 ? View.VISIBLE : View.GONE);
        } else if (rowType == ROW_TYPE_DATE) {
            if (view == null) {
                view = LayoutInflater.from(context).inflate(R.layout.list_fund_acc_detail_date, parent,
                        false);
            }
            TextView date = (TextView) ViewCache.findCachedView(view, R.id.date);
            TextView money = (TextView) ViewCache.findCachedView(view, R.id.money);
            // For a day row getChild returns the GroupSummary; it is null for a month whose charge
            // list is empty.
            final GroupSummary groupSummary = (GroupSummary) getChild(groupPosition, childPosition);
            //有可能为空
            if (groupSummary == null) return view;
            try {
                // The name holds the day as yyyy-MM-dd; comparing formatted strings tells whether
                // it is today, and any other day is printed by weekdayFormat with month, day and
                // Chinese weekday.
                Date dateStr = dateFormat.parse(groupSummary.getName());
                Date nowDate = new Date();
                if (dateFormat.format(dateStr).equals(dateFormat.format(nowDate))) {//说明是今天
                    date.setText("今天");
                } else {
                    date.setText(weekdayFormat.format(dateStr));
                }
                // The day's total, with its sign.
                money.setText(
                        AppUtils.formatMoneyWithSeparatorAndSign(groupSummary.getValue(), true,
                                false));
            } catch (Exception exception) {//不用关心异常，一般不存在这种情况 为了做个容错处理
                // A name that does not parse is shown as it is.
                date.setText(groupSummary.getName());
            }
        } else {
            if (view == null) {
                view = LayoutInflater.from(context).inflate(R.layout.list_fund_acc_detail_record,
                        parent, false);
            }
            // Record rows must resolve to a charge; a null here means the row walk and the month's
            // count disagree.
            final ChargeItemData charge = (ChargeItemData) getChild(groupPosition, childPosition);
            if (charge == null) throw new NullPointerException("ChargeItemData not found!");
            JZImageView typeIcon = (JZImageView) ViewCache.findCachedView(view, R.id.type_icon);
            TextView memo = (TextView) ViewCache.findCachedView(view, R.id.type_name);

            TextView money = (TextView) ViewCache.findCachedView(view, R.id.money);
            money.setVisibility(View.VISIBLE);
            // Income (inOutType 0) shows as positive and any other value as negative; item type 14
            // overwrites this text below.
            money.setText(AppUtils.formatMoneyWithSeparatorAndSign(
                    charge.getInOutType() == 0 ? charge.getMoney() : -charge.getMoney(), true, false));

            //markPicture 带附件的流水特有的布局
            View markPicture = ViewCache.findCachedView(view, R.id.mark_picture);
            View markPictureLine = ViewCache.findCachedView(view, R.id.mark_picture_line);

            TextView accountMemo = (TextView) ViewCache.findCachedView(view, R.id.account_memo);
            // The divider shows only under the last record of a day.
            ViewCache.findCachedView(view, R.id.account_detail_div).setVisibility(rowType == ROW_TYPE_RECORD_LAST ? View.VISIBLE : View.INVISIBLE);
            View extraInfoLayout = ViewCache.findCachedView(view, R.id.extra_info_layout);
            // Optional parts are reset on each bind because the view may have been used for
            // another row; the branches below turn them back on.
            extraInfoLayout.setVisibility(View.GONE);
            TextView extraInfo = (TextView) ViewCache.findCachedView(view, R.id.extra_info);
            View matchAccountLayout = ViewCache.findCachedView(view, R.id.match_account_layout);
            matchAccountLayout.setVisibility(View.GONE);
            TextView matchAccountText = (TextView) ViewCache.findCachedView(view, R.id.match_account_text);
            TextView matchAccountMemo = (TextView) ViewCache.findCachedView(view, R.id.match_account_memo);
            View memoContainer = ViewCache.findCachedView(view, R.id.memo_container);
            memoContainer.setVisibility(View.VISIBLE);

            // Title, icon and extra line depend on the item type, and most branches look up
            // per-charge data by charge id.
            String lable = charge.getTypeName();
            final int type = charge.getItemType();
            final String cid = charge.getChargeId();
            // Plain charge: type name, and an icon tinted with the charge colour on a background
            // of the same colour.
            if (type == 0) {
                memo.setText(lable);
                typeIcon.setImageState(new JZImageView.ImageStateBuilder().imageName(charge.getIcon()).imageColor
                        (charge.getColor()).backgroundColor(charge.getColor()));
            } else if (type == 14) {//平账
                // Bill id "27" or "28" marks a balance change: the amount is hidden and the text
                // gives the new balance, positive for 27 and negated for 28. Any other bill id is
                // shown as income for "1" and as expense otherwise.
                String cordType = charge.getBillId();
                if ("27".equals(cordType) || "28".equals(cordType)) {//余额变更
                    money.setVisibility(View.GONE);
                    matchAccountText.setText(String.format("余额变更为%s", AppUtils.formatMoneyWithSeparator
                            ("27".equals(cordType) ? charge.getMoney() : -charge.getMoney())));
                    typeIcon.setImageState(new JZImageView.ImageStateBuilder().imageName("ic_lo_biangeng"));
                } else {//收入支出
                    money.setVisibility(View.VISIBLE);
                    money.setText(AppUtils.formatMoneyWithSeparator
                            (cordType.equals("1") ? charge.getMoney() : -charge.getMoney()));
                    matchAccountText.setText(cordType.equals("1") ? "平账收入" : "平账支出");
                    typeIcon.setImageState(new JZImageView.ImageStateBuilder().imageName(charge.getIcon()).imageColor
                            (charge.getColor()).backgroundColor(charge.getColor()));
                }
                // Adjustment rows always use the matching layout in place of the memo area, and
                // the memo block below is skipped for type 14.
                matchAccountLayout.setVisibility(View.VISIBLE);
                memoContainer.setVisibility(View.GONE);
                memo.setText("余额变更");
                matchAccountMemo.setText(charge.getMemo());
            } else if (type == 1) {
                // The title comes from typeLabels only when an entry exists; bill id "29" keeps
                // the charge's own type name.
                if (typeLabels.containsKey(cid)) {
                    if ("29".equals(charge.getBillId())) {//收支偿还账单
                        memo.setText(lable);
                    } else {
                        memo.setText(typeLabels.get(cid));
                    }
                }
                typeIcon.setImageState(new JZImageView.ImageStateBuilder().imageName(charge.getIcon()).backgroundColor(charge.getColor
                        ()));
            } else if (type == 7) {
                if (transferTexts.containsKey(cid)) {
                    memo.setText(transferTexts.get(cid));
                }
                typeIcon.setImageState(new JZImageView.ImageStateBuilder().imageName(charge.getIcon()).backgroundColor(charge.getColor
                        ()));
            } else if (type == 8) {//共享账本
                //判断是否有备注（转入时有账户名）,没有备注显示条目
                memo.setText(TextUtils.isEmpty(charge.getMemo()) ? charge.getTypeName() : charge.getMemo());
                typeIcon.setImageState(new JZImageView.ImageStateBuilder().imageName(charge.getIcon()).backgroundColor(charge.getColor
                        ()));
            } else if (isLoanType(type)) {
                // Loan rows take every visual from the maps filled by setPrimaryLabels.
                if (primaryTexts.containsKey(cid)) {
                    memo.setText(primaryTexts.get(cid));
                }
                if (extraTexts.containsKey(cid)) {
                    extraInfo.setText(extraTexts.get(cid));
                    extraInfoLayout.setVisibility(View.VISIBLE);
                }
                if (iconKeys.containsKey(cid)) {
                    String desc = iconDescs.get(cid);
                    typeIcon.setImageState(new JZImageView.ImageStateBuilder().imageName(iconKeys.get(cid))
                            .backgroundColor(desc));
                }
            } else if (type == 15 || type == 16) {//报销

                // Reimbursement rows: bill id "23" reads as settlement and "24" as reimbursement,
                // each followed by the project name, and both mark the charge with "expense" when
                // it has images; other bill ids clear the mark. These calls change the
                // ChargeItemData itself.
                EChargeItemData expenseChargeItemData = expenseItems.get(cid);

                typeIcon.setImageState(new JZImageView.ImageStateBuilder().imageName(charge.getIcon()).backgroundColor(charge.getColor
                        ()));
                if (expenseChargeItemData != null) {
                    if ("23".equals(charge.getBillId())) {
                        memo.setText("报销结算-" + expenseChargeItemData.projectName);
                        charge.setMarkType(expenseChargeItemData.imageCount > 0 ? "expense" : null);
                        charge.setMarkUrl(expenseChargeItemData.imageUrl);
                    } else if ("24".equals(charge.getBillId())) {
                        memo.setText("报销-" + expenseChargeItemData.projectName);
                        charge.setMarkType(expenseChargeItemData.imageCount > 0 ? "expense" : null);
                        charge.setMarkUrl(expenseChargeItemData.imageUrl);
                    } else {
                        memo.setText(lable + "-" + expenseChargeItemData.projectName);
                        charge.setMarkType(null);
                        charge.setMarkUrl("");
                    }
                } else {
                    memo.setText(lable);
                }
                if (expenseChargeItemData != null && !TextUtils.isEmpty(expenseChargeItemData.memo)) {
                    extraInfo.setText(expenseChargeItemData.memo);
                    extraInfoLayout.setVisibility(View.VISIBLE);
                }
            } else if (type == 17) {//报销结算
                // Settlement of all projects: the title gets the 全项目 suffix, the project name goes
                // on the extra line and any image mark is cleared.
                ExpenseProject expenseProject = expenseProjects.get(cid);

                memo.setText(lable + "-全项目");
                typeIcon.setImageState(new JZImageView.ImageStateBuilder().imageName(charge.getIcon()).backgroundColor(charge.getColor
                        ()));
                if (expenseProject != null && !TextUtils.isEmpty(expenseProject.getpName())) {
                    extraInfo.setText(expenseProject.getpName());
                    extraInfoLayout.setVisibility(View.VISIBLE);
                }
                charge.setMarkType(null);
                charge.setMarkUrl("");
            } else {
                // Every other type, including the fixed-product types 9 to 13, draws from the maps
                // filled by setOtherLabels.
                if (otherTexts.containsKey(cid)) {
                    memo.setText(otherTexts.get(cid));
                }
                if (otherExtraTexts.containsKey(cid)) {
                    extraInfo.setText(otherExtraTexts.get(cid));
                    extraInfoLayout.setVisibility(View.VISIBLE);
                }
                if (otherIconKeys.containsKey(cid)) {
                    String desc = otherIconDescs.get(cid);
                    typeIcon.setImageState(new JZImageView.ImageStateBuilder()
                            .imageName(otherIconKeys.get(cid))
                            .backgroundColor(desc));
                }
            }
            // Padding is set on every row because it survives recycling: three dp for plain
            // charges and adjustment income/expense, none for all others.
            if (type == 0) {
                typeIcon.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
            } else if (type == 14) {//平账
                String cordType = charge.getBillId();
                if ("27".equals(cordType) || "28".equals(cordType)) {//余额变更
                    typeIcon.setPadding(0, 0, 0, 0);
                } else {//收入支出
                    typeIcon.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
                }
            } else {
                typeIcon.setPadding(0, 0, 0, 0);
            }

            // Bill type, distinct from the item type used above.
            int userTypeType = charge.getBillType();
            if (type != 14) {
                StringBuilder detailMemo = new StringBuilder();
                String chargeAttachMemo = charge.getImageUrl();
                String noteMemo = charge.getMemo();
                // Bill types 2, 7, 8 and 9 show only the note, and show the separator only when a
                // note or an image exists.
                if (userTypeType == 2 || userTypeType == 7 || userTypeType == 8 || userTypeType ==
                        9) {
                    if (TextUtils.isEmpty(chargeAttachMemo) && TextUtils.isEmpty(noteMemo)) {
                        ViewCache.findCachedView(view, R.id.extra_info_div).setVisibility(View.GONE);
                    } else {
                        ViewCache.findCachedView(view, R.id.extra_info_div).setVisibility(View.VISIBLE);
                    }
                    //不为空则正常显示
                    if (!TextUtils.isEmpty(noteMemo)) {
                        detailMemo.append(noteMemo);
                    }
                } else {
                    // Other bill types build a first part (the shared-book label, the remark when
                    // setShowRemarks is on, or the typeLabels text for bill id "29"), then append
                    // the note after " | ", so remark "R" and note "N" give "R | N".
                    if (type == 8) {//共享账本
                        detailMemo.append("共享账本流水");
                    } else if (showRemarks && !TextUtils.isEmpty(charge.getRemark())) {
                        detailMemo.append(charge.getRemark());
                    } else {
                        if ("29".equals(charge.getBillId())) {//收支偿还账单
                            String remarkStr = typeLabels.get(charge.getChargeId());
                            if (remarkStr != null) {
                                detailMemo.append(remarkStr);
                            }
                        }
                    }
                    if (!TextUtils.isEmpty(noteMemo)) {//不为空则正常显示
                        if (detailMemo.length() > 0) {
                            detailMemo.append(" | ");
                        }
                        detailMemo.append(noteMemo);
                    }
                }

                //有备注或图片时显示备注区域
                if (!TextUtils.isEmpty(detailMemo) || !TextUtils.isEmpty(chargeAttachMemo)) {
                    memoContainer.setVisibility(View.VISIBLE);
                } else {
                    memoContainer.setVisibility(View.GONE);
                }
                // The memo area around this text was shown above only when there is text or an
                // image url.
                accountMemo.setText(detailMemo);
                //markPicture只在有图片的时候显示
                markPicture.setVisibility(TextUtils.isEmpty(chargeAttachMemo) ? View.GONE : View.VISIBLE);
                // The divider between the picture mark and the text shows only when both are
                // present.
                markPictureLine.setVisibility(!TextUtils.isEmpty(chargeAttachMemo) && detailMemo
                        .length() > 0 ? View.VISIBLE : View.GONE);
            }
            // Looked up once per bind; the loan click paths below dereference it, so each tapped
            // loan row needs an entry from putLoanOwed.
            final LoanOwed loanOwed = loanOwedById.get(cid);
            // Replaced on every bind; the target screen is chosen by item type, and item types
            // that match no branch do nothing on tap.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent;
                    // Types 3 and 4: a loan whose getIsEnd() is 0 opens the receive/refund screen,
                    // and an ended one opens the change-charge screen.
                    if (type == 3 || type == 4) {//放出
                        //判断放账是否结束
                        if (loanOwed.getIsEnd() == 0) {//放出，借入，收回，归还
                            intent = ReceiveRefundMoneyActivity.newIntent(context, loanOwed
                                    .getLoanId(), loanOwed.getType(), cid);
                            context.startActivity(intent);
                        } else {//运行资金变更
                            intent = LOChangeChargeActivity.tryCreateView(context, loanOwed
                                    .getLoanId(), cid);
                            context.startActivity(intent);
                        }
                    } else if (type == 5) {
                        // Type 5 opens the addition screen for a loan not yet ended, otherwise the
                        // change-charge screen.
                        if (loanOwed.getIsEnd() == 0) {//放出，借入，收回，归还
                            intent = AdditionalLoanOwedActivity.createIntent(context, loanOwed
                                    .getLoanId(), loanOwed.getType(), cid);
                        } else {//运行资金变更
                            intent = LOChangeChargeActivity.tryCreateView(context, loanOwed
                                    .getLoanId(), cid);
                        }
                        context.startActivity(intent);
                    } else if (type == 2 || type == 6 || type == 18) {
                        intent = LOChangeChargeActivity.tryCreateView(context, loanOwed
                                .getLoanId(), cid);

                        context.startActivity(intent);
                    } else if (type == 1) {
                        intent = FundTransferDetailActivity.newIntentForChargeId(context, charge
                                .getChargeId());
                        context.startActivity(intent);
                    } else if (type == 0 || type == 14) {
                        intent = ChargeDetailActivity.createIntent(context, charge.getChargeId());
                        context.startActivity(intent);
                    } else if (type == 7) {
                        // Bill ids "3" and "4" open the credit refund screen and any other opens
                        // the instalment detail, both for the current fundAccount.
                        String cordType = (charge.getBillId());
                        if (cordType.equals("3") || cordType.equals("4"))//信用卡还款
                            intent = CreditRefundActivity.createIntent(context, null, fundAccount,
                                    charge.getChargeId());

                        else //分期还款
                            intent = InstallmentDetailActivity.createIntent(context, charge.getChargeId(),
                                    fundAccount);
                        context.startActivity(intent);
                    } else if (type == 8) {//共享账本
                        // Same title rule as the row text.
                        String title = TextUtils.isEmpty(charge.getMemo()) ? charge.getTypeName() : charge.getMemo();
                        intent = ShareBookMatchChargeListActivity.newIntent(context, title, charge
                                .getBooksId(), fundAccount.getFundId());

                        context.startActivity(intent);
                    } else if (isFixedProductType(type)) {
                        // Fixed-product taps reload the charge by id through DaoManager2, applying
                        // the transformer from JZApp.workerSThreadChange(), then pick the screen
                        // in the callback.
                        DaoManager2.getInstance().getUserChargeDao().queryChargeById(context, cid)
                                .compose(JZApp.workerSThreadChange())
                                .subscribe(new Consumer<Optional<UserCharge>>() {
                                    @Override
                                    public void accept(Optional<UserCharge> optional) throws
                                            Exception {
                                        // If the charge is missing, a short toast shows and
                                        // nothing opens.
                                        if (!optional.isPresent()) {
                                            ToastCompat.makeText(context, "读取失败！", Toast.LENGTH_SHORT).show();
                                            return;
                                        }
                                        Intent intent = null;
                                        UserCharge userCharge = optional.get();
                                        // The product is keyed by the reloaded charge's id, which
                                        // was queried by cid.
                                        FixedFinanceProduct product = fixedProducts.get
                                                (userCharge.getChargeId());
                                        // Type 9 opens charge detail when the bill id is "4" and
                                        // the end screen otherwise; 13 opens addition, 12 redeem,
                                        // and 10 and 11 the end screen.
                                        if (type == 9) {
                                            intent = userCharge.getBillId().equals
                                                    ("4") ?
                                                    FixedFINProductChargeDetailActivity
                                                            .createIntent(context, product,
                                                                    userCharge)
                                                    : FixedFINProductEndActivity.newIntent
                                                    (context,
                                                            product, userCharge);
                                        } else if (type == 13) {
                                            intent = FixedFINProductAdditionActivity.createIntent
                                                    (context, product, userCharge);

                                        } else if (type == 12) {
                                            intent = FixedFINProductRedeemActivity.newIntent
                                                    (context,
                                                            product, userCharge);

                                        } else if (type == 11 || type == 10) {
                                            intent = FixedFINProductEndActivity.newIntent
                                                    (context,
                                                            product, userCharge);
                                        }
                                        context.startActivity(intent);
                                    }
                                });
                    } else if (type == 17 || type == 16) {
                        // Types 16 and 17 open settlement; isAll is true only for 17, the
                        // all-project settlement.
                        boolean isAll = type == 17;
                        context.startActivity(ExpenseSettleActivity.createMsgIntent(context,
                                charge.getChargeId(), charge.getProjectId(), isAll));
                    } else if (type == 15) {
                        // Needs an expenseItems entry for the tapped charge.
                        EChargeItemData itemData = expenseItems.get(cid);
                        context.startActivity(ExpenseChargeDetailActivity.createIntent(context,
                                itemData.getChargeId()));
                    }
                }
            });
            return view;
        }
        // Placeholder and day rows return here without a click listener of their own.
        return view;
    }

    /**
     * Item types handled as loan rows, both for labels and for taps.
     */
    private boolean isLoanType(int type) {
        return type == 2 || type == 3 || type == 4 || type == 5 || type == 6 || type == 18;
    }

    /**
     * Item types whose taps reload the charge and open a fixed-product screen.
     */
    private boolean isFixedProductType(int type) {
        return type == 9 || type == 10 || type == 11 || type == 13 || type == 12;

    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Rows handle taps through their own OnClickListener instead.
        return false;
    }

    /**
     * A predicate on a position; the constructor requires one.
     */
    public interface PositionFilter {
        boolean matches(int position);
    }

}
