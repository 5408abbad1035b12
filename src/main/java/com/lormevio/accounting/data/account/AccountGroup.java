package com.lormevio.accounting.data.account;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

/**
 * Accounts of one account type in the fund list, under a header that folds them in and out.
 * Two groups of the same type are equal.
 */
public class AccountGroup implements ListItem, Comparable<AccountGroup> {
    /**
     * The group's identity: equals and hashCode use only this, so items, expansion and order don't
     * affect them.
     */
    private final String typeCode;
    private final List<AccountItem> items = new ArrayList<>();
    private boolean expanded;
    private int sortOrder;

    public AccountGroup(String typeCode) {
        this.typeCode = typeCode;
    }

    @Override
    public int getItemType() {
        // 0 marks a group header; AccountItem answers 1.
        return 0;
    }

    public String getName() {
        return typeCode;
    }

    public List<AccountItem> getItems() {
        return items;
    }

    public void addItem(AccountItem item) {
        items.add(item);
    }

    public double getTotal() {
        double total = 0;
        for (AccountItem item : items) {
            total += item.getAmount();
        }
        return total;
    }

    /**
     * The accent colour of the group's first account.
     */
    public int getColor() {
        // Only the first account's colour counts. An empty group, or one whose first colour is
        // null, is grey, and parseColor throws on a string it can't read.
        String color = items.isEmpty() ? null : items.get(0).getAccentColor();
        return color == null ? Color.GRAY : Color.parseColor(color);
    }

    public int getLightColor() {
        int color = getColor();
        // Same colour at alpha 0x66, which is 102 of 255, about 40 % opacity.
        return Color.argb(0x66, Color.red(color), Color.green(color), Color.blue(color));
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public void toggleExpanded() {
        expanded = !expanded;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    @Override
    public int compareTo(AccountGroup o) {
        // Orders by sortOrder only, so two groups of different types with the same order compare
        // as 0 while not being equal.
        return sortOrder < o.sortOrder ? -1 : (sortOrder == o.sortOrder ? 0 : 1);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AccountGroup && (typeCode == null ? ((AccountGroup) o).typeCode == null : typeCode.equals(((AccountGroup) o).typeCode));
    }

    @Override
    public int hashCode() {
        return typeCode == null ? 0 : typeCode.hashCode();
    }
}
