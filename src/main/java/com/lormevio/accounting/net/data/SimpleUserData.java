/*
 * Wraps a single SimpleUser, a compact user record of id, mobile number, user name, icon and real
 * name. Only the nested SimpleUser is Parcelable. It writes its five strings to a Parcel and reads
 * them back in the same order through its protected constructor, which CREATOR calls.
 */
package com.lormevio.accounting.net.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.lormevio.accounting.data.JsonObject;

@JsonObject
public class SimpleUserData {

    /**
     * The wrapper itself is not Parcelable, so only the SimpleUser it holds can travel through a
     * Parcel.
     */
    private SimpleUser user;

    public SimpleUser getUser() {
        return user;
    }

    public void setUser(SimpleUser user) {
        this.user = user;
    }

    @JsonObject
    public static class SimpleUser implements Parcelable{
        private String cuserId;
        private String cmobileNo;
        private String cuserName;
        private String cicon;
        private String crealName;

        /**
         * Declared explicitly because the Parcel constructor removes Java's implicit no-arg
         * constructor.
         */
        public SimpleUser(){}
        /**
         * Must read in writeToParcel's order: cuserId, cmobileNo, cuserName, cicon, crealName.
         * Swapping two reads on one side only would put each value into the other field.
         */
        protected SimpleUser(Parcel in) {
            cuserId = in.readString();
            cmobileNo = in.readString();
            cuserName = in.readString();
            cicon = in.readString();
            crealName = in.readString();
        }

        public String getCuserId() {
            return cuserId;
        }

        public String getCrealName() {
            return crealName;
        }

        public void setCrealName(String crealName) {
            this.crealName = crealName;
        }

        public void setCuserId(String cuserId) {
            this.cuserId = cuserId;
        }

        public String getCmobileNo() {
            return cmobileNo;
        }

        public void setCmobileNo(String cmobileNo) {
            this.cmobileNo = cmobileNo;
        }

        public String getCuserName() {
            return cuserName;
        }

        public void setCuserName(String cuserName) {
            this.cuserName = cuserName;
        }

        public String getCicon() {
            return cicon;
        }

        public void setCicon(String cicon) {
            this.cicon = cicon;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(cuserId);
            dest.writeString(cmobileNo);
            dest.writeString(cuserName);
            dest.writeString(cicon);
            dest.writeString(crealName);
        }

        /**
         * The framework finds this static field by name when it rebuilds a SimpleUser from a
         * Parcel.
         */
        public static final Creator<SimpleUser> CREATOR = new Creator<SimpleUser>() {
            @Override
            public SimpleUser createFromParcel(Parcel in) {
                return new SimpleUser(in);
            }

            @Override
            public SimpleUser[] newArray(int size) {
                return new SimpleUser[size];
            }
        };
    }
}
