/*
 * Holds one budget entry (name, spent, budget and remaining amounts, category, remark, three flags
 * and a sort position) as a mutable bean that can be flattened into an Android Parcel.
 * writeToParcel and the Parcel constructor form a pair that must stay in step, since the Parcel
 * carries no field names and is read back purely by position.
 */
package com.lormevio.accounting.data;

import android.os.Parcel;
import android.os.Parcelable;

public class BudgetSpendData implements Parcelable{
    private String name;
    private double spentAmount;
    private double budgetAmount;
    /**
     * Stored as its own value and not derived from budgetAmount and spentAmount, so callers must
     * keep the three consistent themselves.
     */
    private double remainAmount;
    private String categoryId;
    private String remark;
    private boolean enabled;
    private boolean repeat;
    private boolean notify;
    private int sortIndex;

    public BudgetSpendData() {
    }

    /**
     * The int sort argument comes before notify here, while the fields declare notify before
     * sortIndex, so check argument order when calling.
     */
    public BudgetSpendData(String name, double spentAmount, double budgetAmount, double remainAmount, String categoryId, String remark, boolean enabled, boolean repeat, int sort, boolean notify) {
        this.name = name;
        this.spentAmount = spentAmount;
        this.budgetAmount = budgetAmount;
        this.remainAmount = remainAmount;
        this.categoryId = categoryId;
        this.remark = remark;
        this.enabled = enabled;
        this.repeat = repeat;
        this.sortIndex = sort;
        this.notify = notify;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getSpentAmount() {
        return spentAmount;
    }

    public void setSpentAmount(double spentAmount) {
        this.spentAmount = spentAmount;
    }

    public double getBudgetAmount() {
        return budgetAmount;
    }

    public void setBudgetAmount(double budgetAmount) {
        this.budgetAmount = budgetAmount;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public double getRemainAmount() {
        return remainAmount;
    }

    public void setRemainAmount(double remainAmount) {
        this.remainAmount = remainAmount;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isRepeat() {
        return repeat;
    }

    public void setRepeat(boolean repeat) {
        this.repeat = repeat;
    }

    public int getSortIndex() {
        return sortIndex;
    }

    public void setSortIndex(int sortIndex) {
        this.sortIndex = sortIndex;
    }

    public boolean isNotify() {
        return notify;
    }

    public void setNotify(boolean notify) {
        this.notify = notify;
    }

    @Override
    public int describeContents() {
        // Zero means the parcel holds no file descriptors or other special objects.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeDouble(spentAmount);
        dest.writeDouble(budgetAmount);
        dest.writeDouble(remainAmount);
        dest.writeString(categoryId);
        dest.writeString(remark);
        // The three flags go out as one boolean array in the fixed order enabled, repeat, notify,
        // followed by sortIndex.
        dest.writeBooleanArray(new boolean[]{enabled, repeat, notify});
        dest.writeInt(sortIndex);
    }

    /**
     * Reads fields in exactly the order writeToParcel wrote them; adding, removing or reordering a
     * field on one side without the other shifts every later read.
     */
    protected BudgetSpendData(Parcel in) {
        name = in.readString();
        spentAmount = in.readDouble();
        budgetAmount = in.readDouble();
        remainAmount = in.readDouble();
        categoryId = in.readString();
        remark = in.readString();
        // readBooleanArray needs an array of the same length that was written, here 3, and fills
        // it in place; indices 0 to 2 map back to enabled, repeat and notify.
        boolean[] booleans = new boolean[3];
        in.readBooleanArray(booleans);
        this.enabled = booleans[0];
        this.repeat = booleans[1];
        this.notify = booleans[2];
        sortIndex = in.readInt();
    }

    /**
     * Android's Parcelable mechanism looks up this static field by the name CREATOR to rebuild
     * instances from a Parcel.
     */
    public static final Creator<BudgetSpendData> CREATOR = new BudgetSpendDataCreator  ();
}
