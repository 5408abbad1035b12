/*
 * Describes a form member with a name, a selection flag, a phone and an int level, all fixed after
 * construction. It travels between Android components either as a Parcelable or through Java
 * serialization. Equality and hashing look at the name alone.
 */
package com.lormevio.accounting.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.lormevio.accounting.util.AppUtils;

import java.io.Serializable;

public class FormMember implements Parcelable,Serializable {
    public final String memberName;
    public final boolean selected;
    public final String phone;
    public final int level;

    public FormMember(String memberName, boolean selected, String phone, String color) {
        this.memberName = memberName;
        this.selected = selected;
        this.phone = phone;
        // The int stored as level is whatever AppUtils.parseColor returns for the color string
        // passed in.
        this.level=AppUtils.parseColor(color);
    }


    @Override
    public boolean equals(Object obj) {
        // Two members with the same name are equal even if their phone, selection or level differ;
        // a null memberName throws NullPointerException here and in hashCode.
        return obj instanceof FormMember && ((FormMember)obj).memberName.equals(memberName);
    }

    @Override
    public int hashCode() {
        return memberName.hashCode();
    }

    protected FormMember(Parcel in) {
        memberName = in.readString();
        // The boolean travels as one byte, with 1 for true and 0 for false, matching
        // writeToParcel; every read must follow the order of the writes.
        selected = in.readByte() != 0;
        phone = in.readString();
        level = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(memberName);
        dest.writeByte((byte) (selected ? 1 : 0));
        dest.writeString(phone);
        dest.writeInt(level);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<FormMember> CREATOR = new Creator<FormMember>() {
        @Override
        public FormMember createFromParcel(Parcel in) {
            return new FormMember(in);
        }

        @Override
        public FormMember[] newArray(int size) {
            return new FormMember[size];
        }
    };
}
