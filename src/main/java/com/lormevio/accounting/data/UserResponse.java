/*
 * Wraps a user profile bound to the "userInfo" key, with getters only.
 */
package com.lormevio.accounting.data;

import com.jsoniter.annotation.JsonObject;
import com.jsoniter.annotation.JsonProperty;

public class UserResponse {

    @JsonProperty("userInfo")
    private UserInfo userInfo;

    public UserInfo getUserInfo() {
        return userInfo;
    }

    @JsonObject
    public static class UserInfo {
        /**
         * sex and birthday are plain ints, and province and city are strings; no setters exist,
         * and the fields are package-private.
         */
        int sex;
        int birthday;
        String province;
        String city;

        public int getSex() {
            return sex;
        }

        public int getBirthday() {
            return birthday;
        }

        public String getProvince() {
            return province;
        }

        public String getCity() {
            return city;
        }
    }

}
