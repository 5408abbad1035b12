/*
 * Holds an account summary that jsoniter can bind: a grand total plus a list of per-account rows,
 * each with two amounts, display strings, a link and an int code. The classes only store values,
 * and nothing here computes totalMoney from the rows, so the two are set separately and can
 * disagree.
 */
package com.lormevio.accounting.data;

import com.jsoniter.annotation.JsonObject;

import java.util.List;

@JsonObject
public class AccountSummary {

    private double totalMoney;
    /**
     * This is null until it is set. The getter returns the stored list itself, not a copy, so
     * changes made through it alter this summary.
     */
    private List<AccountItem> accountList;

    public double getTotalMoney() {
        return totalMoney;
    }

    public void setTotalMoney(double totalMoney) {
        this.totalMoney = totalMoney;
    }

    public List<AccountItem> getAccountList() {
        return accountList;
    }

    public void setAccountList(List<AccountItem> accountList) {
        this.accountList = accountList;
    }

    /**
     * One account row, nested so that jsoniter can bind each element of accountList to it. Every
     * field is a plain value with no checks or derived amounts.
     */
    @JsonObject
    public static class AccountItem {
        /**
         * {
         * "earningMoney": 赚了多少钱，数字，
         * "money": 总资产，数字,
         * "name": 卡名,
         * "detailUrl": 点击进入详情url
         * }
         */
        private double earningMoney;
        private double money;
        private String name;
        private String earningName;
        private String detailUrl;
        private String statsKey;
        /**
         * This is an int that stays 0 when it is never set. The class gives it no further meaning.
         */
        private int code;

        public double getEarningMoney() {
            return earningMoney;
        }

        public void setEarningMoney(double earningMoney) {
            this.earningMoney = earningMoney;
        }

        public double getMoney() {
            return money;
        }

        public void setMoney(double money) {
            this.money = money;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getEarningName() {
            return earningName;
        }

        public void setEarningName(String earningName) {
            this.earningName = earningName;
        }

        public String getDetailUrl() {
            return detailUrl;
        }

        public void setDetailUrl(String detailUrl) {
            this.detailUrl = detailUrl;
        }

        public int getCode() {
            return code;
        }

        public void setCode(int code) {
            this.code = code;
        }

        public String getStatsKey() {
            return statsKey;
        }
    }
}
