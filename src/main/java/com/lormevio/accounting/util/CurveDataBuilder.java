package com.lormevio.accounting.util;

import com.lormevio.accounting.data.BillItem;
import com.lormevio.accounting.data.RangeStats;
import com.lormevio.accounting.ui.FormCurveView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Builds the points of the curve reports from per-period totals. The period type is 0 for days,
 * 1 for weeks (starting on Monday) and 2 for months; a period is keyed by its first day as
 * yyyy-MM-dd, as the report queries return it.
 */
public class CurveDataBuilder {

    /** Days for a range up to a month, weeks up to about three months, months beyond. */
    public static int resolvePeriodType(Date from, Date to) {
        // DateUtils.daysBetween counts whole days regardless of order. So 31 days gives days, 32
        // gives weeks, 92 gives weeks and 93 gives months.
        int days = DateUtils.daysBetween(from, to);
        if (days <= 31) {
            return 0;
        } else if (days <= 92) {
            return 1;
        }
        return 2;
    }

    /** The period type that suits the range between the two dates. */
    public static int daysBetween(Date from, Date to) {
        // Returns the period type 0, 1 or 2, not a day count. It is the same as resolvePeriodType.
        return resolvePeriodType(from, to);
    }

    /** The items with a zero item added for every period missing between the first and last. */
    public static List<BillItem> fillMissingDates(int periodType, List<BillItem> items) {
        // Null, empty or single-item lists come back as the same object.
        if (items == null || items.size() < 2) {
            return items;
        }
        // The first and last items bound the range, so the items must be in date order.
        Date first = DateUtils.parseDate(items.get(0).date);
        Date last = DateUtils.parseDate(items.get(items.size() - 1).date);
        // If either bound fails to parse, the list is returned unfilled.
        if (first == null || last == null) {
            return items;
        }
        return fill(periodType, items, first, last);
    }

    /** One point per period from start to end, labelled for the period type. */
    public static List<FormCurveView.ChartPoint> buildCurvePoints(int periodType, List<BillItem> items, Date start, Date end) {
        List<FormCurveView.ChartPoint> points = new ArrayList<>();
        // start is moved back to its period start so the keys match the query keys. A period
        // starting on or before end is included.
        for (BillItem item : fill(periodType, items, periodStart(periodType, start), end)) {
            Date date = DateUtils.parseDate(item.date);
            String label = formatLabels(periodType, date, periodEnd(periodType, date))[0];
            points.add(new FormCurveView.ChartPoint(label, item.income, item.expense));
        }
        return points;
    }

    /** Amount of each period from start to end with its share of the whole range. */
    public static List<RangeStats> buildPercentEntries(int periodType, List<BillItem> items, Date start, Date end) {
        List<RangeStats> entries = new ArrayList<>();
        double total = 0;
        for (BillItem item : fill(periodType, items, periodStart(periodType, start), end)) {
            Date date = DateUtils.parseDate(item.date);
            // The amount is income plus expense, not the net.
            double amount = item.income + item.expense;
            RangeStats stats = new RangeStats(amount != 0 ? 1 : 0, amount, date);
            stats.setEndDate(periodEnd(periodType, date));
            entries.add(stats);
            total += amount;
        }
        for (RangeStats stats : entries) {
            // A zero total gives every share 0 instead of NaN. For amounts 30 and 10 the shares
            // are 0.75 and 0.25.
            stats.setRate(total == 0 ? 0 : (float) (stats.getAmount() / total));
        }
        return entries;
    }

    /** Main and secondary label of a period: "dd" and "MM月"; "MM.dd" and "-MM.dd"; "MM月" and "yyyy年". */
    public static String[] formatLabels(int periodType, Date start, Date end) {
        if (periodType == 0) {
            return new String[]{format(start, "dd"), format(start, "MM月")};
        } else if (periodType == 1) {
            // With no end date, the week label repeats its start.
            return new String[]{format(start, "MM.dd"), "-" + format(end != null ? end : start, "MM.dd")};
        }
        return new String[]{format(start, "MM月"), format(start, "yyyy年")};
    }

    private static String format(Date date, String pattern) {
        return new SimpleDateFormat(pattern, Locale.CHINA).format(date);
    }

    private static List<BillItem> fill(int periodType, List<BillItem> items, Date from, Date to) {
        Map<String, BillItem> byDate = new HashMap<>();
        if (items != null) {
            for (BillItem item : items) {
                // If two items share a date, the later one wins.
                byDate.put(item.date, item);
            }
        }
        List<BillItem> result = new ArrayList<>();
        Calendar cal = Calendar.getInstance();
        cal.setTime(periodStart(periodType, from));
        // Inclusive of to; to itself is not truncated.
        while (!cal.getTime().after(to)) {
            String key = DateUtils.formatDate(cal.getTime());
            BillItem item = byDate.get(key);
            // A missing period gets a zero item keyed by its first day.
            result.add(item != null ? item : new BillItem(0, 0, key));
            next(periodType, cal);
        }
        return result;
    }

    private static Date periodStart(int periodType, Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        DateUtils.truncateToDay(cal);
        if (periodType == 1) {
            // DAY_OF_WEEK runs 1 for Sunday to 7 for Saturday. (d + 5) % 7 gives the days since
            // Monday: Monday 2 gives 0, Sunday 1 gives 6, Saturday 7 gives 5.
            int offset = (cal.get(Calendar.DAY_OF_WEEK) + 5) % 7;
            cal.add(Calendar.DAY_OF_MONTH, -offset);
        } else if (periodType == 2) {
            cal.set(Calendar.DAY_OF_MONTH, 1);
        }
        return cal.getTime();
    }

    private static Date periodEnd(int periodType, Date start) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(start);
        next(periodType, cal);
        // The end is the day before the next period starts. A week ends on Sunday and a month ends
        // on its last day.
        cal.add(Calendar.DAY_OF_MONTH, -1);
        return cal.getTime();
    }

    private static void next(int periodType, Calendar cal) {
        if (periodType == 1) {
            cal.add(Calendar.DAY_OF_MONTH, 7);
        } else if (periodType == 2) {
            cal.add(Calendar.MONTH, 1);
        } else {
            cal.add(Calendar.DAY_OF_MONTH, 1);
        }
    }
}
