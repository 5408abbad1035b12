/*
 * Carries out one Weibo share passed in by intent and reports its outcome. The request arrives as
 * a Bundle plus the SDK request class name, and handleRequestIntent rebuilds the matching SDK
 * request. sendShareRequest then sends it through the Weibo app or, if that is not installed,
 * through web authorization with a stored token. Results reach onResponse via onNewIntent or a
 * recreated onCreate; for share type 2 it notifies the callback held by WeiboApiHolder and shows a
 * toast. Any later onResume is treated as a cancel.
 */
package com.lormevio.accounting.third;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.Toast;

import com.lormevio.accounting.R;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.Logger2;
import com.sina.weibo.sdk.api.WeiboMessage;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.BaseRequest;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.SendMessageToWeiboResponse;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.constant.WBConstants;

public class WBShareBaseActivity extends Activity implements IWeiboHandler.Response {

    /**
     * Lets onResume skip the resume that directly follows onCreate, so only a return to this page
     * counts as a cancel.
     */
    private boolean firstResume = true;

    /**
     * Extra key for the Bundle holding both the serialized message and the request's own fields.
     */
    public static final String PARAM_REQUEST = "PARAM_REQUEST";

    /**
     * Extra key for the fully qualified class name, which must be one of the two SDK request
     * classes handled in handleRequestIntent.
     */
    public static final String PARAM_REQUEST_CLASS = "PARAM_REQUEST_CLASS";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The title feature has to be requested before setContentView, otherwise
        // requestWindowFeature throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wxentry);
        // A saved state means the activity was recreated, so the intent is handed to the SDK as a
        // response instead of sending the request again.
        if (savedInstanceState != null) {
            WeiboApiHolder.getInstance().createApi(this).handleWeiboResponse(getIntent(), this);
        } else if (!handleRequestIntent(getIntent())) {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (firstResume) {
            firstResume = false;
        } else {
            //判断用户是否取消了分享
            BaseResponse response = new SendMessageToWeiboResponse();
            response.errCode = WBConstants.ErrorCode.ERR_CANCEL;
            response.errMsg = "保存草稿取消";
            onResponse(response);
        }
    }

    private boolean handleRequestIntent(Intent intent) {
        Intent copyIntent = new Intent(intent);
        Bundle requestParams = copyIntent.getBundleExtra(PARAM_REQUEST);
        // Returns false only when the Bundle is absent, letting onCreate finish; every other path
        // returns true.
        if (requestParams == null) {
            return false;
        }
        try {
            String requestClass = copyIntent.getStringExtra(PARAM_REQUEST_CLASS);
            // A missing or unknown class name throws, and the catch then falls through to finish
            // the page.
            Class<?> clazz = Class.forName(requestClass);
            BaseRequest shareRequest;
            if (clazz == SendMultiMessageToWeiboRequest.class) {
                SendMultiMessageToWeiboRequest multiRequest = new SendMultiMessageToWeiboRequest();
                shareRequest = multiRequest;
                WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
                // The message object and the request's own fields are both read from the same
                // Bundle before the message is attached to the request.
                weiboMessage.toObject(requestParams);
                multiRequest.fromBundle(requestParams);
                multiRequest.multiMessage = weiboMessage;
            } else if (clazz == SendMessageToWeiboRequest.class) {
                SendMessageToWeiboRequest sendRequest = new SendMessageToWeiboRequest();
                shareRequest = sendRequest;
                WeiboMessage weiboMessage = new WeiboMessage();
                weiboMessage.toObject(requestParams);
                sendRequest.fromBundle(requestParams);
                sendRequest.message = weiboMessage;
            } else {
                throw new RuntimeException("未知类型，请实现此处方法！");
            }
            sendShareRequest(shareRequest);
            return true;
        } catch (Exception e) {
            // a broken or unsupported request just closes the page
        }
        finish();
        return true;
    }

    private void sendShareRequest(BaseRequest shareRequest) {
        IWeiboShareAPI api = WeiboApiHolder.getInstance().createApi(this);
        // With the app installed the request goes to it directly; otherwise the SDK gets auth
        // info, the saved access token and a ShareAuthListener for the web flow.
        if (api.isWeiboAppInstalled()) {
            api.sendRequest(this, shareRequest);
        } else {
            //授权分享
            Context context = getApplicationContext();
            AuthInfo auth = new AuthInfo(context, "YOUR_WEIBO_APP_KEY", "https://api.weibo.com/oauth2/default.html", "");
            String token = AppUtils.getPreferenceString(getApplicationContext(), "SINA_WEIBO_ACCESS_TOKEN");
            ShareAuthListener listener = new ShareAuthListener(this, context);
            api.sendRequest(this, shareRequest, auth, token, listener);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent pointing at the newest intent, which is then tried both as a
        // new request and as a share result.
        setIntent(intent);
        handleRequestIntent(intent);
        //处理分享结果
        WeiboApiHolder.getInstance().createApi(this).handleWeiboResponse(intent, this);
    }

    @Override
    public void onResponse(BaseResponse baseResponse) {
        // A null response skips all reporting and just finishes.
        if (baseResponse != null) {
            // Only share type 2 gets callbacks and toasts; other types finish at once, and error
            // codes other than OK, cancel and fail are not reported either.
            if (WeiboApiHolder.getInstance().getShareType() != 2) {
                finish();
                return;
            }
            WeiboApiHolder.ShareCallback callback = WeiboApiHolder.getInstance().getCallback();
            switch (baseResponse.errCode) {
                case WBConstants.ErrorCode.ERR_OK:
                    if (callback != null) callback.onShareSuccess(2);
                    Toast.makeText(getApplicationContext(), "分享成功！", Toast.LENGTH_SHORT).show();
                    break;
                case WBConstants.ErrorCode.ERR_CANCEL:
                    if (callback != null) callback.onShareCancel(2);
                    Toast.makeText(getApplicationContext(), "分享取消！", Toast.LENGTH_SHORT).show();
                    break;
                case WBConstants.ErrorCode.ERR_FAIL:
                    if (callback != null)
                        callback.onShareError(2, baseResponse.errMsg, null);
                    Toast.makeText(getApplicationContext(), "分享出错！", Toast.LENGTH_SHORT).show();
                    new Logger2().error("分享微博失败！->%s", baseResponse.errMsg);
                    break;
            }
        }
        finish();
    }
}
