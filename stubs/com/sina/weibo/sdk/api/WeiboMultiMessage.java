// Stand-in for the Weibo share SDK (3.x API, com.sina.weibo.sdk), which no registry serves.
// Messages are only carried, never sent, so a bundle has no format to read back from.
package com.sina.weibo.sdk.api;

import android.os.Bundle;

public class WeiboMultiMessage {
    public TextObject textObject;
    public ImageObject imageObject;

    public WeiboMultiMessage toObject(Bundle bundle) {
        return this;
    }
}
