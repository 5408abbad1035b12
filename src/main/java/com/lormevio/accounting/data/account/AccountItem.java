package com.lormevio.accounting.data.account;

import android.support.annotation.NonNull;

/**
 * One fund account with its balance in the fund list (row of the getUserFundAccountMoneys
 * query). Sorted by its order.
 */
public class AccountItem implements ListItem, Comparable<AccountItem> {
    private final String fundId;
    private final String name;
    private final String memo;
    private final String icon;
    private final String typeCode;
    private double money;
    private int sortOrder;
    private final String color;
    private final String startColor;
    private final String endColor;
    private boolean selected;
    private boolean expandable;

    public AccountItem(String fundId, String name, String memo, String icon, String typeCode, double money,
                       Integer sortOrder, String color, String startColor, String endColor) {
        this.fundId = fundId;
        this.name = name;
        this.memo = memo;
        this.icon = icon;
        this.typeCode = typeCode;
        this.money = money;
        // A null order becomes 0, so accounts without an order sort ahead of any with a positive
        // order.
        this.sortOrder = sortOrder == null ? 0 : sortOrder;
        this.color = color;
        this.startColor = startColor;
        this.endColor = endColor;
    }

    @Override
    public int getItemType() {
        // 1 marks an account row; AccountGroup answers 0.
        return 1;
    }

    @Override
    public int compareTo(@NonNull AccountItem o) {
        // Ascending by sortOrder. Equal orders compare as 0 and keep their relative place in a
        // stable sort such as Collections.sort.
        return sortOrder < o.sortOrder ? -1 : (sortOrder == o.sortOrder ? 0 : 1);
    }

    public String getFundId() {
        return fundId;
    }

    /** The account's key as the fund list's callers use it: its fund id. */
    public String getName() {
        // Returns fundId, not name; the name comes from getRemark.
        return fundId;
    }

    public String getRemark() {
        return name;
    }

    /**
     * The account's memo (shown under its name).
     */
    public String getIconName() {
        return memo;
    }

    /**
     * The account's icon name.
     */
    public String getColorHex() {
        return icon;
    }

    /**
     * The account type (parent fund id, e.g. FundAccount.CREDIT_TYPE_NORMAL).
     */
    public String getTypeCode() {
        return typeCode;
    }

    public String getAccountType() {
        return typeCode;
    }

    /**
     * getMoney and getAmount return the same balance, and setMoney changes both.
     */
    public double getMoney() {
        return money;
    }

    public double getAmount() {
        return money;
    }

    public void setMoney(double money) {
        this.money = money;
    }

    /**
     * An asset (balance not below zero) counts to the assets total, the others to the debts.
     */
    public boolean isCountable() {
        // A balance of exactly zero counts as an asset.
        return money >= 0;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    /**
     * color, startColor and endColor are handed out as the accent, background and text colour.
     * AccountGroup.getColor parses the accent with Color.parseColor.
     */
    public String getAccentColor() {
        return color;
    }

    public String getBackgroundColor() {
        return startColor;
    }

    public String getTextColor() {
        return endColor;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isExpandable() {
        return expandable;
    }

    public void setExpandable(boolean expandable) {
        this.expandable = expandable;
    }
}
