package com.lormevio.accounting.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable creator of BudgetSpendData.
 */
class BudgetSpendDataCreator implements Parcelable.Creator<BudgetSpendData> {
    @Override
    public BudgetSpendData createFromParcel(Parcel in) {
        // Reading is delegated to the parcel constructor, which fixes the field order.
        return new BudgetSpendData(in);
    }

    @Override
    public BudgetSpendData[] newArray(int size) {
        // Array slots start null, as Parcelable.Creator expects.
        return new BudgetSpendData[size];
    }
}
