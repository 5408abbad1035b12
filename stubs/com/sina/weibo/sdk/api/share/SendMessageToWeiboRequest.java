// Stand-in for the Weibo share SDK (3.x API, com.sina.weibo.sdk), which no registry serves.
package com.sina.weibo.sdk.api.share;

import com.sina.weibo.sdk.api.WeiboMessage;

public class SendMessageToWeiboRequest extends BaseRequest {
    public WeiboMessage message;
}
