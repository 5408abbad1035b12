package com.lormevio.accounting.third;

import android.app.Activity;

import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;

/**
 * Holds what WBShareBaseActivity needs for a Weibo share: the API (made and registered on
 * demand), the share type and the callback that hears the result.
 */
public class WeiboApiHolder {
    /**
     * Created once, up front, so all callers share the same share type and callback.
     */
    private static final WeiboApiHolder INSTANCE = new WeiboApiHolder();
    private static final String APP_KEY = "YOUR_WEIBO_APP_KEY";

    private int shareType;
    private ShareCallback callback;

    public interface ShareCallback {
        void onShareSuccess(int shareType);

        void onShareCancel(int shareType);

        void onShareError(int shareType, String message, Throwable e);
    }

    public static WeiboApiHolder getInstance() {
        return INSTANCE;
    }

    /**
     * Each call creates and registers a new API object; only the application context is handed to
     * the SDK, never the activity.
     */
    public IWeiboShareAPI createApi(Activity activity) {
        IWeiboShareAPI api = WeiboShareSDK.createWeiboAPI(activity.getApplicationContext(), APP_KEY);
        api.registerApp();
        return api;
    }

    public int getShareType() {
        return shareType;
    }

    public ShareCallback getCallback() {
        return callback;
    }
}
