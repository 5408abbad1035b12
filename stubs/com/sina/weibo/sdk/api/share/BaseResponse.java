// Stand-in for the Weibo share SDK (3.x API, com.sina.weibo.sdk), which no registry serves.
package com.sina.weibo.sdk.api.share;

public abstract class BaseResponse {
    public int errCode;
    public String errMsg;
}
