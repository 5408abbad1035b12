// Part of the yysharelib stand-in (see ShareHelper): the screen a share or sign-in opens. With no
// WeChat, QQ or Weibo client to hand over to, it closes at once with "not installed".
package com.belnorex.yysharelib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class ThirdPartyProxyActivity extends Activity {
    static final String EXTRA_PLATFORM = "platform";
    static final String EXTRA_MESSAGE = "message";

    static Intent newIntent(Context context, int platform) {
        return new Intent(context, ThirdPartyProxyActivity.class).putExtra(EXTRA_PLATFORM, platform);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int platform = getIntent().getIntExtra(EXTRA_PLATFORM, -1);
        String client = platform == ShareHelper.PLATFORM_QQ ? "QQ"
                : platform == ShareHelper.PLATFORM_WEIBO ? "微博" : "微信";
        setResult(RESULT_CANCELED, new Intent()
                .putExtra(EXTRA_PLATFORM, platform)
                .putExtra(EXTRA_MESSAGE, "您还未安装" + client + "客户端"));
        finish();
    }
}
