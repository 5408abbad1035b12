// Stand-in for the yysharelib sign-in SDK (com.belnorex.yysharelib.ThirdPartyLogin). No QQ or
// WeChat client can be reached: a sign-in opens ThirdPartyProxyActivity, which answers at once that
// the client is not installed, and handleLoginResult reports it as cancelled with that cause.
package com.belnorex.yysharelib;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

public class ThirdPartyLogin {
    public static final String LOGIN_QQ = "qq";
    public static final String LOGIN_WECHAT = "wechat";

    static final int REQUEST_LOGIN = 0x1091;

    public interface LoginCallback {
        void onCancel(String login, String cause);

        void onError(String login, String message, Throwable e);

        void onSuccess(String login, LoginResult data);
    }

    /**
     * What a signed-in account tells about itself.
     */
    public static class LoginResult {
        public String openId;
        public String unionId;
        public String nickName;
        public String iconUrl;
        public String sex;

        @Override
        public String toString() {
            return "LoginResult{openId=" + openId + ", unionId=" + unionId + ", nickName=" + nickName
                    + ", iconUrl=" + iconUrl + ", sex=" + sex + "}";
        }
    }

    public static void startQQLogin(Fragment fragment) {
        start(fragment, ShareHelper.PLATFORM_QQ);
    }

    public static void startWeChatLogin(Fragment fragment) {
        start(fragment, ShareHelper.PLATFORM_WEIXIN);
    }

    public static void handleLoginResult(int requestCode, int resultCode, Intent data, LoginCallback callback) {
        if (requestCode != REQUEST_LOGIN || callback == null) {
            return;
        }
        int platform = data == null ? -1 : data.getIntExtra(ThirdPartyProxyActivity.EXTRA_PLATFORM, -1);
        String login = platform == ShareHelper.PLATFORM_QQ ? LOGIN_QQ : LOGIN_WECHAT;
        String cause = data == null ? null : data.getStringExtra(ThirdPartyProxyActivity.EXTRA_MESSAGE);
        if (resultCode != Activity.RESULT_OK) {
            callback.onCancel(login, cause);
        }
    }

    private static void start(Fragment fragment, int platform) {
        if (fragment.getContext() != null) {
            fragment.startActivityForResult(ThirdPartyProxyActivity.newIntent(fragment.getContext(), platform), REQUEST_LOGIN);
        }
    }
}
