// Stand-in for the Weibo share SDK (3.x API, com.sina.weibo.sdk), which no registry serves. The
// app key, redirect url and scope would only be used to sign in on the web, which can't be had.
package com.sina.weibo.sdk.auth;

import android.content.Context;

public class AuthInfo {
    public AuthInfo(Context context, String appKey, String redirectUrl, String scope) {
    }
}
