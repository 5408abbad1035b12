/*
 * Holds one month's totals and passes them between Android components as a Parcelable. The totals
 * are income and expense for a year and month, together with a label, an optional credit
 * repayment, a balance and a carry-over amount. The constructor fills only the label, income,
 * expense, year and month. Until they are set through the public fields or setters, repayment
 * stays null and balance and carryOver stay 0.0.
 */
package com.lormevio.accounting.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.lormevio.accounting.db.CreditRepayment;
import com.lormevio.accounting.util.AppUtils;

/*
* 月统计数据
*/
public class MonthTotalData implements Parcelable {
    private String label;
    public double income;
    public double expense;
    public int year;
    public int month;
    public CreditRepayment repayment;
    public double balance;
    public double carryOver;//结转

    public MonthTotalData(String label, double income, double expense, int year, int month){
        this.label = label;
        // Income and expense are rounded to two decimals through AppUtils.roundHalfUp, so 3.456 is
        // stored as 3.46. Only this constructor rounds; direct writes to the public fields are
        // stored unrounded.
        this.income = AppUtils.roundHalfUp(2,income);
        this.expense = AppUtils.roundHalfUp(2,expense);
        this.year = year;
        this.month = month;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(label);
        dest.writeDouble(income);
        dest.writeDouble(expense);
        dest.writeInt(year);
        dest.writeInt(month);
        // When repayment is null, writeParcelable writes a null marker and readParcelable returns
        // null on the other side.
        dest.writeParcelable(repayment, flags);
        dest.writeDouble(balance);
        dest.writeDouble(carryOver);
    }

    protected MonthTotalData(Parcel in) {
        label = in.readString();
        income = in.readDouble();
        expense = in.readDouble();
        year = in.readInt();
        month = in.readInt();
        // The CreditRepayment class loader lets the parcel rebuild that type. The reads mirror
        // writeToParcel field by field, and any change in one order must be made in the other.
        repayment = in.readParcelable(CreditRepayment.class.getClassLoader());
        balance = in.readDouble();
        carryOver = in.readDouble();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<MonthTotalData> CREATOR = new Creator<MonthTotalData>() {
        @Override
        public MonthTotalData createFromParcel(Parcel in) {
            return new MonthTotalData(in);
        }

        @Override
        public MonthTotalData[] newArray(int size) {
            return new MonthTotalData[size];
        }
    };

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public CreditRepayment getRepayment() {
        return repayment;
    }

    public void setRepayment(CreditRepayment repayment) {
        this.repayment = repayment;
    }

    public double getBalance() {
        return balance;
    }

    public void setBalance(double balance) {
        this.balance = balance;
    }

    public double getCarryOver() {
        return carryOver;
    }

    public void setCarryOver(double carryOver) {
        this.carryOver = carryOver;
    }
}
