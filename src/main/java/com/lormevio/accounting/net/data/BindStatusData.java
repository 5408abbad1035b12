/*
 * Keeps the account's binding states for mobile, WeChat and QQ as raw strings and exposes each as
 * a boolean, next to the bound mobile number and the two nicknames.
 */
package com.lormevio.accounting.net.data;

import com.lormevio.accounting.data.JsonObject;

@JsonObject
public class BindStatusData {

    /**
     * These three stay Strings; only the is-getters turn them into booleans.
     */
    private String isBindMobile;
    private String isBindWechat;
    private String isBindQQ;
    private String cmobileNo;
    private String wechatNickName;
    private String qqNickName;

    /**
     * Exact match on "1": null, "0", "true" or " 1" all give false, and a null field never throws
     * because the literal is the receiver.
     */
    public boolean isBindMobile() {
        return "1".equals(isBindMobile);
    }

    public void setIsBindMobile(String isBindMobile) {
        this.isBindMobile = isBindMobile;
    }

    public boolean isBindWechat() {
        return "1".equals(isBindWechat);
    }

    public void setIsBindWechat(String isBindWechat) {
        this.isBindWechat = isBindWechat;
    }

    public boolean isBindQQ() {
        return "1".equals(isBindQQ);
    }

    public void setIsBindQQ(String isBindQQ) {
        this.isBindQQ = isBindQQ;
    }

    public String getCmobileNo() {
        return cmobileNo;
    }

    public void setCmobileNo(String cmobileNo) {
        this.cmobileNo = cmobileNo;
    }

    public String getWechatNickName() {
        return wechatNickName;
    }

    public void setWechatNickName(String wechatNickName) {
        this.wechatNickName = wechatNickName;
    }

    public String getQqNickName() {
        return qqNickName;
    }

    public void setQqNickName(String qqNickName) {
        this.qqNickName = qqNickName;
    }
}
