/*
 * Holds a user's level, integral and igod values together with a nested UserTree, which carries
 * the user ID, the sign-in count, the sign-in date and two image strings. The top level has
 * getters only, while UserTree has both getters and setters. Fields that are never set read as 0
 * or null.
 */
package com.lormevio.accounting.net.data;

import com.lormevio.accounting.data.JsonObject;

/**
 * 记账APP通过接口获取的用户信息。
 */
@JsonObject
public class UserLevelInfo {

    /**
     * 记账格言树数据结构
     */
    @JsonObject
    public static class UserTree {

        // 用户ID
        String cuserid;

        // 用户签到天数
        int isignin;

        // 用户签到的月份日期
        String isignindate;

        String userTreeImg;
        String wateringImg;

        /**
         * UserTree's fields are package-private, and their accessors use other names: getUserId
         * and setUserId work on cuserid, and the sign-in accessors work on isignin and
         * isignindate, so a search by field name will not find these accessors.
         */
        public String getUserId() {
            return cuserid;
        }

        public void setUserId(String mUserId) {
            this.cuserid = mUserId;
        }

        public int getSignInDays() {
            return isignin;
        }

        public void setSignInDays(int mSignInDays) {
            this.isignin = mSignInDays;
        }

        public String getSignInDate() {
            return isignindate;
        }

        public void setSignInDate(String mSignInDate) {
            this.isignindate = mSignInDate;
        }

        public String getUserTreeImg() {
            return userTreeImg;
        }

        public void setUserTreeImg(String userTreeImg) {
            this.userTreeImg = userTreeImg;
        }

        public String getWateringImg() {
            return wateringImg;
        }

        public void setWateringImg(String wateringImg) {
            this.wateringImg = wateringImg;
        }
    }

    private UserTree userTree;

    private int ilevel;

    private int integral;
    private int igod;

    public UserTree getUserTree() {
        return userTree;
    }

    public int getLevel() {
        return ilevel;
    }

    public int getIntegral() {
        return integral;
    }

    public int getGodPoints() {
        return igod;
    }
}
