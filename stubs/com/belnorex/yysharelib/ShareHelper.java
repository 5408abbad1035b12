// Stand-in for the yysharelib share SDK (com.belnorex.yysharelib.ShareHelper), whose source is not
// in the tree. No WeChat, QQ or Weibo client can be reached through it: every share opens
// ThirdPartyProxyActivity, which answers at once that the client is not installed; the answer comes
// back through the caller's onActivityResult and handleActivityResult as code 2 (error).
package com.belnorex.yysharelib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.sina.weibo.sdk.api.share.BaseRequest;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;

public class ShareHelper {
    public static final int PLATFORM_WEIXIN = 0;
    public static final int PLATFORM_QQ = 1;
    public static final int PLATFORM_WEIBO = 2;
    public static final int PLATFORM_WEIXIN_TIMELINE = 3;

    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_CANCEL = 1;
    public static final int RESULT_ERROR = 2;

    static final int REQUEST_SHARE = 0x5e1;

    public interface ShareCallback {
        void onShareResult(int platform, int result);
    }

    public static void shareToWeixin(Activity activity, WXMediaMessage message, boolean timeline) {
        share(activity, null, timeline ? PLATFORM_WEIXIN_TIMELINE : PLATFORM_WEIXIN);
    }

    public static void shareToWeixin(Fragment fragment, WXMediaMessage message, boolean timeline) {
        share(null, fragment, timeline ? PLATFORM_WEIXIN_TIMELINE : PLATFORM_WEIXIN);
    }

    public static void shareToQQ(Activity activity, Bundle params) {
        share(activity, null, PLATFORM_QQ);
    }

    public static void shareToQQ(Fragment fragment, Bundle params) {
        share(null, fragment, PLATFORM_QQ);
    }

    public static void shareToWeibo(Activity activity, BaseRequest request) {
        share(activity, null, PLATFORM_WEIBO);
    }

    public static void shareToWeibo(Fragment fragment, BaseRequest request) {
        share(null, fragment, PLATFORM_WEIBO);
    }

    /**
     * Turns a result of one of the shares above into callback.onShareResult(platform, code); other
     * results are left alone.
     */
    public static void handleActivityResult(int requestCode, int resultCode, Intent data, ShareCallback callback) {
        if (requestCode != REQUEST_SHARE || callback == null) {
            return;
        }
        int platform = data == null ? -1 : data.getIntExtra(ThirdPartyProxyActivity.EXTRA_PLATFORM, -1);
        int code;
        if (resultCode == Activity.RESULT_OK) {
            code = RESULT_SUCCESS;
        } else if (data != null && data.hasExtra(ThirdPartyProxyActivity.EXTRA_MESSAGE)) {
            code = RESULT_ERROR;
        } else {
            code = RESULT_CANCEL;
        }
        callback.onShareResult(platform, code);
    }

    private static void share(Activity activity, Fragment fragment, int platform) {
        if (activity != null) {
            activity.startActivityForResult(ThirdPartyProxyActivity.newIntent(activity, platform), REQUEST_SHARE);
        } else if (fragment != null && fragment.getContext() != null) {
            fragment.startActivityForResult(ThirdPartyProxyActivity.newIntent(fragment.getContext(), platform), REQUEST_SHARE);
        }
    }
}
