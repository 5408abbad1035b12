/*
 * Holds a list of wish types, each with a type id, a name, a money amount kept as a string and an
 * int count.
 */
package com.lormevio.accounting.net.data;

import com.lormevio.accounting.data.JsonObject;

import java.util.List;

@JsonObject
public class WishTypeData {
    private List<WishType> wishTypes;

    public List<WishType> getWishTypes() {
        return wishTypes;
    }

    public void setWishTypes(List<WishType> wishTypes) {
        this.wishTypes = wishTypes;
    }

    @JsonObject
    public static class WishType {
        private String typeid;
        private String typename;
        /**
         * A String, so any arithmetic on it needs parsing by the caller.
         */
        private String money;
        private int count;

        /**
         * Needed alongside the other constructors, since declaring any constructor removes Java's
         * implicit no-arg one.
         */
        public WishType() {
        }

        /**
         * Leaves typeid null and count 0.
         */
        public WishType(String typename, String money) {
            this.typename = typename;
            this.money = money;
        }

        public WishType(String typeid, String typename, String money, int count) {
            this.typeid = typeid;
            this.typename = typename;
            this.money = money;
            this.count = count;
        }

        public String getTypeid() {
            return typeid;
        }

        public void setTypeid(String typeid) {
            this.typeid = typeid;
        }

        public String getTypename() {
            return typename;
        }

        public void setTypename(String typename) {
            this.typename = typename;
        }

        public String getMoney() {
            return money;
        }

        public void setMoney(String money) {
            this.money = money;
        }

        public int getCount() {
            return count;
        }

        public void setCount(int count) {
            this.count = count;
        }
    }
}
