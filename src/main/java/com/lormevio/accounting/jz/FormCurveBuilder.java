/*
 * Turns bill summaries and charge groups into chart data: one point per day, week, month or year
 * period, plus legends and a thinned set of x-axis labels. Each builder picks a date format for
 * the period type, snaps start and end to period starts with truncateToPeriod, then steps one
 * Calendar forward with advancePeriod, asking billPoint, memberPoint or chargePoint for each
 * period's values. Periods starting at or after the moment of the build are counted but get no
 * point, so the returned count can exceed the number of points. axisLabels places labels chosen by
 * sampleIndices along that same count, and the results are packed into BillCurve or ChargeCurve.
 */
package com.lormevio.accounting.jz;

import android.support.annotation.IntRange;
import android.support.v4.k.q;

import com.lormevio.accounting.data.BillSummary;
import com.lormevio.accounting.data.ChargeGroup;
import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.data.FormMember;
import com.lormevio.accounting.ui.FormCurveView2;
import com.lormevio.accounting.util.DateUtils;
import com.lormevio.accounting.util.Optional;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Builds chart data for {@link FormCurveView2} from summary/group models.
 */
class FormCurveBuilder {

    // Curve period types
    private static final int CURVE_ST_DAY = 1;
    private static final int CURVE_ST_WEEK = 2;
    private static final int CURVE_ST_MONTH = 3;
    private static final int CURVE_ST_YEAR = 4;

    /**
     * Build the bill curve data.
     *
     * @param simple    true for the expense, income and balance curves, false for one curve per member
     * @param curveType {@link #CURVE_ST_DAY} or
     *                  {@link #CURVE_ST_WEEK} or
     *                  {@link #CURVE_ST_MONTH} or
     *                  {@link #CURVE_ST_YEAR}
     * @param trendType  0 for expense, 1 for income, 2 for balance
     */
    static Optional<BillCurve> buildBillCurve(BillSummary summary,
                                              boolean simple,
                                              Date start,
                                              Date end,
                                              @IntRange(from = CURVE_ST_DAY, to = CURVE_ST_YEAR) int curveType,
                                              List<FormMember> memberList,
                                              int trendType) {
        // No curve without records
        if (summary == null || summary.getItems() == null || summary.getItems().size() == 0)
            return Optional.empty();
        // Both branches need a non-empty item list, which the check above guarantees;
        // buildBillCurveByMember formats the last seen date after its loop, and that date would
        // still be null for an empty list.
        return simple ? Optional.of(buildBillCurveSimple(summary, start, end, curveType, trendType))
                : Optional.of(buildBillCurveByMember(summary, start, end, curveType, memberList, trendType));
    }

    /**
     * Builds the three-line expense, income and balance chart. billPoint matches each period start
     * against summary.getItems() by exact time, and the per-key entry lists are filtered by
     * trendType unless it is 2.
     */
    private static BillCurve buildBillCurveSimple(BillSummary summary,
                                                  Date start,
                                                  Date end,
                                                  @IntRange(from = CURVE_ST_DAY, to = CURVE_ST_YEAR) int curveType,
                                                  /*0 expense and 1 income and 2 balance*/
                                                  int trendType) {
        List<FormCurveView2.Point> data = new ArrayList<>(summary.getItems().size());
        // nowTime is read once, before the calendar is reused for other dates, so every period in
        // this build is compared against the same instant.
        Calendar calendar = Calendar.getInstance();
        long nowTime = calendar.getTimeInMillis();
        DateFormat dateFormat;
        // A curveType outside 1..4 throws here, before any point is built; the IntRange annotation
        // alone does not stop such a value at run time.
        switch (curveType) {
            case CURVE_ST_DAY:
                // For daily interval, format should be "[yyyy年]MM月dd日"
                calendar.setTime(start);
                int startYear = calendar.get(Calendar.YEAR);
                calendar.setTime(end);
                // The year appears in daily labels only when start and end fall in different
                // years, for example a range from late December to early January.
                if (startYear != calendar.get(Calendar.YEAR)) {
                    dateFormat = new SimpleDateFormat("yyyy年MM月dd日", Locale.getDefault());
                } else {
                    dateFormat = new SimpleDateFormat("MM月dd日", Locale.getDefault());
                }
                break;
            case CURVE_ST_WEEK:
                // For weekly interval, format should be "MM.dd"
                dateFormat = new SimpleDateFormat("MM.dd", Locale.getDefault());
                break;
            case CURVE_ST_MONTH:
                // For monthly interval, format should be "yyyy年MM月"
                dateFormat = new SimpleDateFormat("yyyy年MM月", Locale.getDefault());
                break;
            case CURVE_ST_YEAR:
                // For yearly interval, format should be "yyyy年"
                dateFormat = new SimpleDateFormat("yyyy年", Locale.getDefault());
                break;
            default:
                throw new IllegalArgumentException("unknown curveStType");
        }
        // End is truncated first and start last, because the loop below continues from whatever
        // time the calendar holds; swapping the two blocks would start the loop at the end period.
        // Both bounds become period starts, so an end in the middle of a week still includes that
        // week.
        calendar.setTime(end);
        truncateToPeriod(calendar, curveType);
        long endTime = calendar.getTimeInMillis();

        calendar.setTime(start);
        truncateToPeriod(calendar, curveType);
        long startTime = calendar.getTimeInMillis();
        // count ends as the number of periods from the truncated start to the truncated end,
        // inclusive, and also serves as the zero-based index passed to billPoint.
        int count = 0;
        // Weekly example: a start on a Wednesday and an end nine days later on a Friday truncate
        // to two Mondays seven days apart; the loop runs for both, stops at the Monday after the
        // end, and leaves count at 2.
        while (calendar.getTimeInMillis() <= endTime) {
            // Periods starting at or after nowTime get no point but are still counted, so a range
            // reaching into the future keeps its full axis width while the curve stops at the
            // current period.
            if (calendar.getTimeInMillis() < nowTime)
                data.add(billPoint(summary.getItems(), count, calendar.getTime(), dateFormat, curveType));
            advancePeriod(calendar, curveType);
            count++;
        }
        // Legend names follow the trendType order (expense, income, balance) and match the names
        // billPoint writes values under; only the balance legend gets true as its first argument.
        List<FormCurveView2.Legend> legends = new ArrayList<>(3);
        legends.add(new FormCurveView2.Legend(false, "支出", 0xFF2B9139, false));
        legends.add(new FormCurveView2.Legend(false, "收入", 0xFFAE68CD, false));
        legends.add(new FormCurveView2.Legend(true, "结余", 0xFFFFA223, false));
        // Axis labels come from the truncated bounds and the full count, so their x positions line
        // up with period indices, not with the possibly shorter points list.
        List<FormCurveView2.AxisLabel> axis = axisLabels(new Date(startTime), new Date(endTime), curveType, count);
        Map<String, List<BillSummary.BillEntry>> showEntries;
        // With trendType 2 the groups are passed on as summary.getGroups() returns them; otherwise
        // a new map is built that keeps every original key, even when its filtered list ends up
        // empty.
        if (trendType == 2) {
            showEntries = summary.getGroups();
        } else {
            showEntries = new HashMap<>(summary.getGroups().size());
            for (Map.Entry<String, List<BillSummary.BillEntry>> entry : summary.getGroups().entrySet()) {
                List<BillSummary.BillEntry> list = new ArrayList<>();
                showEntries.put(entry.getKey(), list);
                for (BillSummary.BillEntry entry1 : entry.getValue()) {
                    // Expense mode keeps entries whose type is 1 and income mode keeps type 0; any
                    // trendType other than 0, 1 or 2 leaves every list empty.
                    if (trendType == 0 && entry1.type == 1) {
                        list.add(entry1);
                    } else if (trendType == 1 && entry1.type == 0) {
                        list.add(entry1);
                    }
                }
            }
        }
        // records here is summary.getItems() itself, whereas the by-member build passes its own
        // per-date totals.
        return new BillCurve(legends, data, count, axis, summary.getItems(), showEntries);
    }

    /**
     * Returns one flag per trend name, true only for the name at position trendType; for example 1
     * gives false, true, false for expense, income, balance, and any value outside 0..2 gives all
     * false.
     */
    public static Map<String, Boolean> legendSelection(int trendType) {
        String[] TREND_NAMES = new String[]{"支出", "收入", "结余"};
        Map<String, Boolean> map = new HashMap<>(TREND_NAMES.length);
        for (int i = 0; i < TREND_NAMES.length; i++) {
            map.put(TREND_NAMES[i], trendType == i);
        }
        return map;
    }

    /**
     * Builds one curve per member. A single pass over the items fills both per-date totals for the
     * returned records and a lookup keyed by period type, formatted date and member id, which
     * memberPoint reads per period.
     */
    private static BillCurve buildBillCurveByMember(BillSummary summary,
                                                    Date start,
                                                    Date end,
                                                    @IntRange(from = CURVE_ST_DAY, to = CURVE_ST_YEAR) int curveType,
                                                    List<FormMember> memberList,
                                                    /*0 expense and 1 income and 2 balance*/
                                                    int trendType) {

        List<FormCurveView2.Point> data = new ArrayList<>(summary.getItems().size());
        Calendar calendar = Calendar.getInstance();
        long nowTime = calendar.getTimeInMillis();
        DateFormat dateFormat;
        switch (curveType) {
            case CURVE_ST_DAY:
                // For daily interval, format should be "[yyyy年]MM月dd日"
                calendar.setTime(start);
                int startYear = calendar.get(Calendar.YEAR);
                calendar.setTime(end);
                if (startYear != calendar.get(Calendar.YEAR)) {
                    dateFormat = new SimpleDateFormat("yyyy年MM月dd日", Locale.getDefault());
                } else {
                    dateFormat = new SimpleDateFormat("MM月dd日", Locale.getDefault());
                }
                break;
            case CURVE_ST_WEEK:
                // For weekly interval, format should be "MM.dd"
                dateFormat = new SimpleDateFormat("MM.dd", Locale.getDefault());
                break;
            case CURVE_ST_MONTH:
                // For monthly interval, format should be "yyyy年MM月"
                dateFormat = new SimpleDateFormat("yyyy年MM月", Locale.getDefault());
                break;
            case CURVE_ST_YEAR:
                // For yearly interval, format should be "yyyy年"
                dateFormat = new SimpleDateFormat("yyyy年", Locale.getDefault());
                break;
            default:
                throw new IllegalArgumentException("unknown curveStType");
        }
        // memMap keys are curveType, the DateUtils-formatted record date and memberId concatenated
        // as text; type 3, date text D and member 7 give "3" + D + "7". A later record with the
        // same key replaces the earlier one.
        Map<String, BillSummary.BillRecord> memMap = new HashMap<>();
        List<BillSummary.BillRecord> dateRecords = new ArrayList<>();
        Date date = null;
        double dateIncome = 0, dateExpense = 0;
        // The per-date grouping only merges equal dates that sit next to each other in the list;
        // the same date appearing again later starts a new total.
        for (BillSummary.BillRecord record : summary.getItems()) {
            if (date == null) {
                date = record.date;
            } else {
                // On a date change the totals gathered so far are flushed for the previous date
                // and reset; the current record's amounts are then added below, so it opens the
                // new total.
                if (record.date.getTime() != date.getTime()) {
                    dateRecords.add(new BillSummary.BillRecord(curveType + DateUtils.getDateFormat().format(date),
                            date, dateIncome, dateExpense));
                    date = record.date;
                    dateIncome = dateExpense = 0;
                }
            }
            dateIncome += record.income;
            dateExpense += record.expense;
            // The key is built the same way as in memberPoint, so a record is found only when its
            // date formats to the same text as a period start.
            memMap.put(curveType + DateUtils.getDateFormat().format(record.date) + record.memberId, record);
        }
        // The loop never flushes the last date's totals, so they are added here; this needs at
        // least one item, otherwise date would still be null.
        dateRecords.add(new BillSummary.BillRecord(curveType + DateUtils.getDateFormat().format(date),
                date, dateIncome, dateExpense));

        // Same bound handling as in buildBillCurveSimple: end truncated first, then start, leaving
        // the calendar on the first period for the loop.
        calendar.setTime(end);
        truncateToPeriod(calendar, curveType);
        long endTime = calendar.getTimeInMillis();

        calendar.setTime(start);
        truncateToPeriod(calendar, curveType);
        long startTime = calendar.getTimeInMillis();
        int count = 0;
        while (calendar.getTimeInMillis() <= endTime) {
            // As in the simple build, future periods are counted but produce no point.
            if (calendar.getTimeInMillis() < nowTime)
                data.add(memberPoint(memberList, memMap, count,
                        calendar.getTime(), dateFormat, curveType, trendType));
            advancePeriod(calendar, curveType);
            count++;
        }
        // One legend per member in memberList order, with its name and color; the first argument
        // is true only in balance mode. The names are the same ones memberPoint writes values
        // under.
        List<FormCurveView2.Legend> legends = new ArrayList<>(memberList.size());
        for (FormMember mem : memberList) {
            legends.add(new FormCurveView2.Legend(trendType == 2, mem.name, mem.color, false));
        }
        List<FormCurveView2.AxisLabel> axis = axisLabels(new Date(startTime), new Date(endTime), curveType, count);
        Map<String, List<BillSummary.BillEntry>> showEntries;
        if (trendType == 2) {
            showEntries = summary.getGroups();
        } else {
            showEntries = new HashMap<>(summary.getGroups().size());
            for (Map.Entry<String, List<BillSummary.BillEntry>> entry : summary.getGroups().entrySet()) {
                List<BillSummary.BillEntry> list = new ArrayList<>();
                showEntries.put(entry.getKey(), list);
                for (BillSummary.BillEntry entry1 : entry.getValue()) {
                    // Unlike the simple build, entries are filtered by amount: expense mode keeps
                    // entries with a positive expense and income mode those with a positive
                    // income, so an entry with both appears in either mode.
                    if (trendType == 0 && entry1.expense > 0) {
                        list.add(entry1);
                    } else if (trendType == 1 && entry1.income > 0) {
                        list.add(entry1);
                    }
                }
            }
        }
        // records here are the per-date totals built above, each created with curveType followed
        // by the formatted date as its first argument.
        return new BillCurve(legends, data, count, axis, dateRecords, showEntries);
    }

    /**
     * Build reports chart data
     *
     * @param start      Starting date of this curve
     * @param end        Ending date of this curve
     * @param curveStType Structure periods
     * @param className  Name of the curve
     * @return This particular set of data or {@link Optional#empty()} if
     * there is no record of the corresponding group
     */
    static Optional<ChargeCurve> buildChargeCurve(ChargeGroup group,
                                                  Date start,
                                                  Date end,
                                                  @IntRange(from = CURVE_ST_DAY, to = CURVE_ST_YEAR) int curveStType,
                                                  String className,
                                                  int classColor) {
        // No curve without records
        if (group == null || group.getItems() == null || group.getItems().size() == 0)
            return Optional.empty();
        // Single-line chart for one charge class; it follows the same steps as
        // buildBillCurveSimple, with chargePoint matching group.getItems() by exact period start.
        List<FormCurveView2.Point> data = new ArrayList<>(group.getItems().size());
        Calendar calendar = Calendar.getInstance();
        long nowTime = calendar.getTimeInMillis();
        DateFormat dateFormat;
        switch (curveStType) {
            case CURVE_ST_DAY:
                // For daily interval, format should be "[yyyy年]MM月dd日"
                calendar.setTime(start);
                int startYear = calendar.get(Calendar.YEAR);
                calendar.setTime(end);
                if (startYear != calendar.get(Calendar.YEAR)) {
                    dateFormat = new SimpleDateFormat("yyyy年MM月dd日", Locale.getDefault());
                } else {
                    dateFormat = new SimpleDateFormat("MM月dd日", Locale.getDefault());
                }
                break;
            case CURVE_ST_WEEK:
                // For weekly interval, format should be "MM.dd"
                dateFormat = new SimpleDateFormat("MM.dd", Locale.getDefault());
                break;
            case CURVE_ST_MONTH:
                // For monthly interval, format should be "yyyy年MM月"
                dateFormat = new SimpleDateFormat("yyyy年MM月", Locale.getDefault());
                break;
            case CURVE_ST_YEAR:
                // For yearly interval, format should be "yyyy年"
                dateFormat = new SimpleDateFormat("yyyy年", Locale.getDefault());
                break;
            default:
                throw new IllegalArgumentException("unknown curveStType");
        }
        // End is truncated before start so that the loop begins from the first period.
        calendar.setTime(end);
        truncateToPeriod(calendar, curveStType);
        long endTime = calendar.getTimeInMillis();

        calendar.setTime(start);
        truncateToPeriod(calendar, curveStType);
        long startTime = calendar.getTimeInMillis();
        int count = 0;
        while (calendar.getTimeInMillis() <= endTime) {
            // Future periods are counted without producing points.
            if (calendar.getTimeInMillis() < nowTime)
                data.add(chargePoint(group.getItems(), count, calendar.getTime(),
                        dateFormat, curveStType, className));
            advancePeriod(calendar, curveStType);
            count++;
        }
        List<FormCurveView2.Legend> legends = new ArrayList<>(1);
        // One legend named and coloured by the caller; its last argument is true here and false in
        // both bill builds.
        legends.add(new FormCurveView2.Legend(false, className, classColor, true));
        List<FormCurveView2.AxisLabel> axis = axisLabels(new Date(startTime), new Date(endTime), curveStType, count);
        // The result carries group.getItems() and group.getGroupsByDate() as returned, with count
        // covering every period in the range.
        return Optional.of(new ChargeCurve(legends, data, count, axis,
                group.getItems(), group.getGroupsByDate()));
    }

    /**
     * Moves the calendar to the start of its period
     */
    private static void truncateToPeriod(Calendar calendar, @IntRange(from = CURVE_ST_DAY, to = CURVE_ST_YEAR) int curveStType) {
        // DateUtils.truncateToDay runs first for every type, so the week, month and year cases
        // below only move the date fields.
        DateUtils.truncateToDay(calendar);
        switch (curveStType) {
            case CURVE_ST_DAY:
                break;
            // DAY_OF_WEEK runs from Sunday 1 to Saturday 7, so day + 5 modulo 7 is the number of
            // days since Monday: Monday gives 0, Wednesday (4) gives 2, Sunday (1) gives 6. The
            // sum is negated before the remainder, and Java's remainder keeps that sign, so the
            // calendar steps back that many days.
            case CURVE_ST_WEEK:
                // Move back to Monday
                calendar.add(Calendar.DATE, -(calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7);
                break;
            case CURVE_ST_MONTH:
                // Calendar.DATE is the day of the month here.
                calendar.set(Calendar.DATE, 1);
                break;
            case CURVE_ST_YEAR:
                // Sets year, month and day together; the time fields keep whatever truncateToDay
                // left.
                calendar.set(calendar.get(Calendar.YEAR), Calendar.JANUARY, 1);
                break;
            default:
                throw new IllegalArgumentException("illegal curveStType");
        }
    }

    /**
     * Steps the calendar by exactly one period of the given type. From a truncated period start
     * the result is the next period start: month steps from day 1 stay on day 1, and year steps
     * from the first of January stay there.
     */
    private static void advancePeriod(Calendar calendar, @IntRange(from = CURVE_ST_DAY, to = CURVE_ST_YEAR) int curveStType) {
        switch (curveStType) {
            case CURVE_ST_DAY:
                calendar.add(Calendar.DATE, 1);
                break;
            case CURVE_ST_WEEK:
                calendar.add(Calendar.DATE, 7);
                break;
            case CURVE_ST_MONTH:
                calendar.add(Calendar.MONTH, 1);
                break;
            case CURVE_ST_YEAR:
                calendar.add(Calendar.YEAR, 1);
                break;
            default:
                throw new IllegalArgumentException("illegal curveStType");
        }
    }

    /**
     * Returns the expense, income and income minus expense of the record dated exactly at the
     * period start, or zeros when none matches. The scan skips records dated after the period and
     * stops at the first one that is not, so a match is only found when the records are ordered
     * newest first.
     */
    private static FormCurveView2.Point billPoint(List<BillSummary.BillRecord> records,
                                                  int idx,
                                                  Date date,
                                                  DateFormat dateFormat,
                                                  @IntRange(from = CURVE_ST_DAY, to = CURVE_ST_YEAR) int curveType) {
        long epoch = date.getTime();
        BillSummary.BillRecord record = null;
        for (BillSummary.BillRecord record1 : records) {
            long epoch1 = record1.date.getTime();
            if (epoch1 > epoch) {
                continue;
            } else if (epoch1 == epoch) {
                record = record1;
            }
            break;
        }
        q<String, Double> values = new q<>(3);
        // A period without a record still gets a point, with all three series at 0.
        if (record == null) {
            values.put("支出", 0D);
            values.put("收入", 0D);
            values.put("结余", 0D);
        } else {
            values.put("支出", record.expense);
            values.put("收入", record.income);
            values.put("结余", record.income - record.expense);
        }
        String label;
        switch (curveType) {
            // for daily curve, label is like "[yyyy年]MM月dd日"
            case CURVE_ST_DAY:
                label = dateFormat.format(date);
                break;
            // for weekly curve, label is like "N周：MM.dd~MM.dd"
            case CURVE_ST_WEEK:
                // Six days in milliseconds is 518,400,000, which fits in an int; added to the
                // Monday period start it gives the Sunday shown as the range end. idx is
                // zero-based, so the first week is labelled 1周.
                long to = date.getTime() + 6 * 24 * 60 * 60 * 1000;
                label = String.format(Locale.getDefault(), "%d周：%s~%s", idx + 1,
                        dateFormat.format(date), dateFormat.format(new Date(to)));
                break;
            // for monthly curve, label is like "yyyy年MM月"
            case CURVE_ST_MONTH:
                label = dateFormat.format(date);
                break;
            // for yearly curve, label is like "yyyy年"
            case CURVE_ST_YEAR:
                label = dateFormat.format(date);
                break;
            default:
                label = dateFormat.format(date);
                break;

        }
        return new FormCurveView2.Point(label, values);
    }

    /**
     * For each member, looks up the record under the same composite key built in
     * buildBillCurveByMember and takes its expense for trendType 0, income for 1, or income minus
     * expense for any other value; a member without a record gets 0.
     */
    private static FormCurveView2.Point memberPoint(List<FormMember> memList,
                                                    Map<String, BillSummary.BillRecord> memMap,
                                                    int idx,
                                                    Date date,
                                                    DateFormat dateFormat,
                                                    @IntRange(from = CURVE_ST_DAY, to = CURVE_ST_YEAR) int curveStType,
                                                    /*0 expense and 1 income and 2 balance*/
                                                    int trendType) {
        q<String, Double> values = new q<>(memList.size());
        // This must use the same DateUtils format as the memMap keys, or no lookup would match and
        // every value would be 0.
        String dateStr = DateUtils.getDateFormat().format(date);
        for (FormMember mem : memList) {
            String key = curveStType + dateStr + mem.id;
            BillSummary.BillRecord record = memMap.get(key);
            double value = 0;
            if (record != null)
                value = (trendType == 0) ? record.expense : (trendType == 1) ? record.income : record.income - record.expense;
            values.put(mem.name, value);
        }
        String label;
        switch (curveStType) {
            // for daily curve, label is like "[yyyy年]MM月dd日"
            case CURVE_ST_DAY:
                label = dateFormat.format(date);
                break;
            // for weekly curve, label is like "N周：MM.dd~MM.dd"
            case CURVE_ST_WEEK:
                // Same week label as in billPoint: the week number from 1, then the Monday and
                // Sunday dates.
                long to = date.getTime() + 6 * 24 * 60 * 60 * 1000;
                label = String.format(Locale.getDefault(), "%d周：%s~%s", idx + 1,
                        dateFormat.format(date), dateFormat.format(new Date(to)));
                break;
            // for monthly curve, label is like "yyyy年MM月"
            case CURVE_ST_MONTH:
                label = dateFormat.format(date);
                break;
            // for yearly curve, label is like "yyyy年"
            case CURVE_ST_YEAR:
                label = dateFormat.format(date);
                break;
            default:
                label = dateFormat.format(date);
                break;

        }
        return new FormCurveView2.Point(label, values);
    }

    /**
     * Uses the same exact-date scan as billPoint, so charge records must also be newest first; the
     * single value is the matched record's amount under className, or 0.
     */
    private static FormCurveView2.Point chargePoint(List<ChargeGroup.ChargeRecord> records,
                                                    int idx,
                                                    Date date,
                                                    DateFormat dateFormat,
                                                    @IntRange(from = CURVE_ST_DAY, to = CURVE_ST_YEAR) int curveStType,
                                                    String className) {
        long epoch = date.getTime();
        ChargeGroup.ChargeRecord record = null;
        for (ChargeGroup.ChargeRecord record1 : records) {
            long epoch1 = record1.date.getTime();
            if (epoch1 > epoch) {
                continue;
            } else if (epoch1 == epoch) {
                record = record1;
            }
            break;
        }
        q<String, Double> values = new q<>(1);
        values.put(className, (record == null) ? 0D : record.amount);
        String label;
        switch (curveStType) {
            // for daily curve, label is like "[yyyy年]MM月dd日"
            case CURVE_ST_DAY:
                label = dateFormat.format(date);
                break;
            // for weekly curve, label is like "N周：MM.dd~MM.dd"
            case CURVE_ST_WEEK:
                // Week label built as in billPoint.
                long to = date.getTime() + 6 * 24 * 60 * 60 * 1000;
                label = String.format(Locale.getDefault(), "%d周：%s~%s", idx + 1,
                        dateFormat.format(date), dateFormat.format(new Date(to)));
                break;
            // for monthly curve, label is like "yyyy年MM月"
            case CURVE_ST_MONTH:
                label = dateFormat.format(date);
                break;
            // for yearly curve, label is like "yyyy年"
            case CURVE_ST_YEAR:
                label = dateFormat.format(date);
                break;
            default:
                label = dateFormat.format(date);
                break;

        }
        return new FormCurveView2.Point(label, values);
    }

    /**
     * @return a list of valid axis labels
     */
    private static List<FormCurveView2.AxisLabel> axisLabels(Date start,
                                                             Date end,
                                                             @IntRange(from = CURVE_ST_DAY, to = CURVE_ST_YEAR) int curveType,
                                                             int count) {
        // Formats depend on the period type: a daily range within one month shows only the day,
        // within one year month and day, and across years adds the year as a secondary label;
        // monthly labels show the year only when the range spans years; weekly labels use MM.dd
        // ranges.
        DateFormat primaryFmt = null, secondaryFmt = null;
        Calendar calendar = Calendar.getInstance();
        switch (curveType) {
            case CURVE_ST_DAY:
                calendar.setTime(start);
                int startMonth = calendar.get(Calendar.MONTH);
                int startYear = calendar.get(Calendar.YEAR);
                calendar.setTime(end);
                int endMonth = calendar.get(Calendar.MONTH);
                int endYear = calendar.get(Calendar.YEAR);
                if (startMonth == endMonth && startYear == endYear) {
                    primaryFmt = new SimpleDateFormat("dd日", Locale.getDefault());
                } else if (startYear == endYear) {
                    primaryFmt = new SimpleDateFormat("MM月dd日", Locale.getDefault());
                } else {
                    primaryFmt = new SimpleDateFormat("MM月dd日", Locale.getDefault());
                    secondaryFmt = new SimpleDateFormat("yyyy年", Locale.getDefault());
                }
                break;
            case CURVE_ST_WEEK:
                primaryFmt = new SimpleDateFormat("MM.dd", Locale.getDefault());
                break;
            case CURVE_ST_MONTH:
                calendar.setTime(start);
                // startYear was declared in the day case; all cases of a switch share one scope,
                // so it is only assigned here.
                startYear = calendar.get(Calendar.YEAR);
                calendar.setTime(end);
                if (startYear != calendar.get(Calendar.YEAR)) {
                    secondaryFmt = new SimpleDateFormat("yyyy年", Locale.getDefault());
                }
                primaryFmt = new SimpleDateFormat("MM月", Locale.getDefault());
                break;
            // Year labels need no formatter, so both formats stay null and are not read for this
            // type.
            case CURVE_ST_YEAR:
        }
        // Weekly labels are capped at 5 and all other types at 7; the indices returned are 1-based
        // period numbers.
        List<Integer> showIdxList = sampleIndices(count, (curveType == CURVE_ST_WEEK) ? 5 : 7);
        List<FormCurveView2.AxisLabel> labels = new ArrayList<>(showIdxList.size());
        for (int idx : showIdxList) {
            String primaryLabel = null, secondaryLabel = null;
            // offset turns the 1-based index back into a period offset from start, so index 1 sits
            // at x 0 and index count at x 1; with count 16 and index 7, x is 6 / 15 = 0.4. With a
            // single period the only label sits at 0.
            int offset = idx - 1;
            calendar.setTime(start);
            float xPos = (count > 1) ? offset / (float) (count - 1) : 0f;
            switch (curveType) {
                case CURVE_ST_DAY:
                    calendar.add(Calendar.DATE, offset);
                    primaryLabel = primaryFmt.format(calendar.getTime());
                    secondaryLabel = (secondaryFmt == null) ? null : secondaryFmt.format(calendar.getTime());
                    break;
                case CURVE_ST_WEEK:
                    calendar.add(Calendar.DATE, offset * 7);
                    // The range ends six days after the week start, and the secondary label
                    // numbers the week by its 1-based index, matching the week number in the point
                    // labels.
                    primaryLabel = primaryFmt.format(calendar.getTime()) + "~"
                            + primaryFmt.format(new Date(calendar.getTimeInMillis() + 6 * 24 * 60 * 60 * 1000));
                    secondaryLabel = idx + "周";
                    break;
                case CURVE_ST_MONTH:
                    calendar.add(Calendar.MONTH, offset);
                    primaryLabel = primaryFmt.format(calendar.getTime());
                    secondaryLabel = (secondaryFmt == null) ? null : secondaryFmt.format(calendar.getTime());
                    break;
                case CURVE_ST_YEAR:
                    calendar.add(Calendar.YEAR, offset);
                    // The year label is the numeric year followed by 年, built without a
                    // DateFormat.
                    primaryLabel = calendar.get(Calendar.YEAR) + "年";
                    break;
            }
            labels.add(new FormCurveView2.AxisLabel(xPos, primaryLabel, secondaryLabel));
        }
        return labels;
    }

    /**
     * Returns 1-based indices into count periods, at most maxSamples of them. When count fits,
     * every index is returned. Otherwise it tries totalIntervals from maxSamples - 2 downward,
     * each giving totalIntervals + 1 equal steps of count / (totalIntervals + 1) in integer
     * division plus the final index. It accepts the first candidate whose step is not too short,
     * whose last regular index is not too close to count, and whose remaining gap is at most 1.2
     * steps; if none passes, the list is empty.
     */
    private static List<Integer> sampleIndices(int count, int maxSamples) {
        // Picks evenly spaced indices; the first and the last point are always included
        float reserveFactor = 1.1f;
        // maxStdDev is the smallest allowed fraction of count for a step, and also for the gap
        // before the final index: about 0.13 for 7 samples and about 0.18 for 5.
        float maxStdDev = 1.0f / (maxSamples * reserveFactor);
        List<Integer> list = new ArrayList<>();
        // A count of 0 yields an empty list here.
        if (count <= maxSamples) {
            for (int i = 1; i <= count; i++) {
                list.add(i);
            }
            return list;
        }
        // Example with count 16 and maxSamples 7: 5 intervals give a step of 16 / 6 = 2, a
        // fraction of 0.125, below 0.13, so they are skipped; 4 intervals give a step of 3,
        // fraction 0.1875, last index 13, gap fraction 0.1875 and rate 3 / 3 = 1.0, so they pass
        // and the result is 1, 4, 7, 10, 13, 16.
        for (int totalIntervals = maxSamples - 2; totalIntervals >= 1; totalIntervals--) {
            int maxPieces = (totalIntervals + 1);
            float intervalLength = (float) (count / maxPieces) / count;
            int lastIndex = 1 + (int) (totalIntervals * intervalLength * count);
            float stdDeviation = (count - lastIndex) / (float) count;
            float rate = (count - lastIndex) / (float) (count / maxPieces);
            // The gap fraction must reach maxStdDev, which is positive, so the last regular index
            // always stays below count and appending count never repeats it.
            if (intervalLength < maxStdDev || stdDeviation < maxStdDev || rate > 1.2f)
                continue;
            for (int i = 0; i < maxPieces; i++) {
                list.add(1 + (int) (i * intervalLength * count));
            }
            list.add(count);
            break;
        }
        return list;
    }

    /**
     * Holds a finished bill chart: legends, the points up to the current period, the full period
     * count used for the axis, the axis labels, and the records and per-key entries passed in. The
     * fields are final and keep the references given to the constructor.
     */
    static class BillCurve {
        final List<FormCurveView2.Legend> legends;
        final List<FormCurveView2.Point> points;
        final int count;
        final List<FormCurveView2.AxisLabel> axis;
        final List<BillSummary.BillRecord> records;
        final Map<String, List<BillSummary.BillEntry>> groups;

        BillCurve(List<FormCurveView2.Legend> legends,
                  List<FormCurveView2.Point> points,
                  int count,
                  List<FormCurveView2.AxisLabel> axis,
                  List<BillSummary.BillRecord> records,
                  Map<String, List<BillSummary.BillEntry>> groups) {
            this.legends = legends;
            this.points = points;
            this.count = count;
            this.axis = axis;
            this.records = records;
            this.groups = groups;
        }
    }

    /**
     * Same layout as BillCurve for a charge chart, holding charge records and the lists from
     * group.getGroupsByDate().
     */
    static class ChargeCurve {
        final List<FormCurveView2.Legend> legends;
        final List<FormCurveView2.Point> points;
        final int count;
        final List<FormCurveView2.AxisLabel> axis;
        final List<ChargeGroup.ChargeRecord> records;
        final Map<String, List<ChargeItemData>> groups;

        ChargeCurve(List<FormCurveView2.Legend> legends,
                    List<FormCurveView2.Point> points,
                    int count,
                    List<FormCurveView2.AxisLabel> axis,
                    List<ChargeGroup.ChargeRecord> records,
                    Map<String, List<ChargeItemData>> groups) {
            this.legends = legends;
            this.points = points;
            this.count = count;
            this.axis = axis;
            this.records = records;
            this.groups = groups;
        }


    }

}
