package com.lormevio.accounting.third;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.lormevio.accounting.util.AppUtils;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;

/**
 * Hears the web sign-in of a Weibo share started without the Weibo app: keeps the new access token
 * for the next share (the key WBShareBaseActivity reads), and closes the share page when the
 * sign-in is cancelled or fails.
 */
class ShareAuthListener implements WeiboAuthListener {
    private final Activity activity;
    private final Context context;

    ShareAuthListener(Activity activity, Context context) {
        this.activity = activity;
        this.context = context;
    }

    /**
     * A null bundle or an empty token leaves any stored token unchanged. Unlike failure and
     * cancel, completion does not close the share page.
     */
    @Override
    public void onComplete(Bundle values) {
        String token = values == null ? null : values.getString("access_token");
        if (!TextUtils.isEmpty(token)) {
            AppUtils.putPreference(context, "SINA_WEIBO_ACCESS_TOKEN", token);
        }
    }

    /**
     * Failure and cancel both close the share page; only failure shows a message.
     */
    @Override
    public void onWeiboException(WeiboException e) {
        Toast.makeText(context, "分享出错！", Toast.LENGTH_SHORT).show();
        activity.finish();
    }

    @Override
    public void onCancel() {
        activity.finish();
    }
}
