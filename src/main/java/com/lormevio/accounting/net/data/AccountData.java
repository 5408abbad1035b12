package com.lormevio.accounting.net.data;

import com.lormevio.accounting.data.JsonObject;

/** Answer to a verification code or image captcha request. */
@JsonObject
public class AccountData {
    /**
     * A plain holder: the getters return what was parsed, and nothing here is checked or derived.
     */
    private String authCode;
    private String imgCode;

    public String getAuthCode() {
        return authCode;
    }

    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    public String getImgCode() {
        return imgCode;
    }

    public void setImgCode(String imgCode) {
        this.imgCode = imgCode;
    }

}
