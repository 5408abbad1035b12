package com.lormevio.accounting.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.lormevio.accounting.db.UserCharge;

/**
 * The charges of one fund transfer: the transfer out, the transfer in and the fee (may be null).
 */
public class FundTransferMergeData implements Parcelable {
    private final UserCharge outCharge;
    private final UserCharge inCharge;
    private UserCharge feeCharge;

    public FundTransferMergeData(UserCharge outCharge, UserCharge inCharge, UserCharge feeCharge) {
        this.outCharge = outCharge;
        this.inCharge = inCharge;
        this.feeCharge = feeCharge;
    }

    /**
     * Reads the three charges in the order writeToParcel writes them (out, in, fee); changing the
     * order in one place without the other mixes the charges up.
     */
    protected FundTransferMergeData(Parcel in) {
        outCharge = in.readParcelable(UserCharge.class.getClassLoader());
        inCharge = in.readParcelable(UserCharge.class.getClassLoader());
        feeCharge = in.readParcelable(UserCharge.class.getClassLoader());
    }

    public static final Creator<FundTransferMergeData> CREATOR = new Creator<FundTransferMergeData>() {
        @Override
        public FundTransferMergeData createFromParcel(Parcel in) {
            return new FundTransferMergeData(in);
        }

        @Override
        public FundTransferMergeData[] newArray(int size) {
            return new FundTransferMergeData[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(outCharge, flags);
        dest.writeParcelable(inCharge, flags);
        // The fee may be null; writeParcelable then writes a null marker, and readParcelable
        // returns null for it.
        dest.writeParcelable(feeCharge, flags);
    }

    public UserCharge getOutCharge() {
        return outCharge;
    }

    /**
     * getFromCharge and getToCharge return the same objects as getOutCharge and getInCharge.
     */
    public UserCharge getFromCharge() {
        return outCharge;
    }

    public UserCharge getInCharge() {
        return inCharge;
    }

    public UserCharge getToCharge() {
        return inCharge;
    }

    public UserCharge getFeeCharge() {
        return feeCharge;
    }

    public void setFeeCharge(UserCharge feeCharge) {
        this.feeCharge = feeCharge;
    }
}
