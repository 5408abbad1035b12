/*
 * Flattens a list of charge items into list rows. Each run of items on the same calendar day gets
 * one header row carrying a GroupSummary, followed by one row per item typed as income or expense.
 * buildItems fills in each header's name, count and net value only after its run ends, by changing
 * the summary object already placed in the list.
 */
package com.lormevio.accounting.data;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import com.lormevio.accounting.util.DateUtils;

public class ChargeListItem {
    public static final int TYPE_HEADER = 0;
    public static final int TYPE_INCOME = 1;
    public static final int TYPE_EXPENSE = 2;
    public static final int TYPE_SUMMARY = 3;

    @Retention(RetentionPolicy.SOURCE)
    @interface ItemType {
    }

    public final int type;
    public final ChargeItemData item;
    public final GroupSummary summary;

    public ChargeListItem(ChargeItemData item) {
        // Item type 0 maps to TYPE_INCOME; every other type maps to TYPE_EXPENSE.
        type = item.getType() == 0 ? TYPE_INCOME : TYPE_EXPENSE;
        this.item = item;
        summary = null;
    }

    public ChargeListItem(GroupSummary summary) {
        type = TYPE_HEADER;
        item = null;
        this.summary = summary;
    }

    public static List<ChargeListItem> buildItems(List<ChargeItemData> items) {
        List<ChargeListItem> result = new ArrayList<>();
        if(items == null || items.size() == 0)
            return result;

        String dateString = null;
        double summary = 0;
        int count = 0;
        // -1 is a start marker so that the first item opens a header.
        long date = -1;
        Calendar calendar = Calendar.getInstance();
        GroupSummary groupSummary = null;
        // Items must already be grouped by day; a day that comes back after another day gets a
        // second header.
        for (ChargeItemData item : items) {
            calendar.setTime(item.getDate());
            DateUtils.truncateToDay(calendar);
            long d = calendar.getTimeInMillis();
            // a new day starts: close the previous header and open another one
            if (d != date) {
                // The header was added before its run was read, so its totals are written now into
                // that same object.
                if (groupSummary != null) {
                    groupSummary.setCount(count);
                    groupSummary.setValue(summary);
                    groupSummary.setName(dateString);
                }
                date = d;
                groupSummary = new com.lormevio.accounting.data.GroupSummary();
                result.add(new ChargeListItem(groupSummary));
                dateString = DateUtils.relativeDayLabel(item.getDate());
                summary = 0;
                count = 0;
            }
            result.add(new ChargeListItem(item));
            // Income adds and expense subtracts: a day with income 100 and expense 30 gets value
            // 70 and count 2.
            summary += (item.getType() == 0) ? item.getAmount() : -item.getAmount();
            count++;
        }

        // Closes the last run, which no later day change would close.
        if (groupSummary != null) {
            groupSummary.setCount(count);
            groupSummary.setValue(summary);
            groupSummary.setName(dateString);
        }
        return result;
    }
}
