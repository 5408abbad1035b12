/*
 * Shows an invitation page for a shared book in a WebView and lets the user pass the invite on
 * through a share dialog. A caller builds the launch Intent with newIntent, and onCreate reads the
 * same five extras back. It URL-encodes them into the page's query string and wires the share
 * button to a ShareBooksCodeDialog that is created on first use. When a share flow returns through
 * onActivityResult, ShareHelper reports the outcome, a toast shows it and the dialog is dismissed.
 */
package com.lormevio.accounting.jz.shareBook;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.lormevio.accounting.R;
import com.lormevio.accounting.dialog.ShareBooksCodeDialog;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.util.ToastCompat;
import com.belnorex.yysharelib.ShareHelper;

/**
 * 邀请码分享页
 */
public class ShareBookCodeShareActivity extends BaseActivity {
    /**
     * These extra keys are shared by newIntent and onCreate. Renaming a key on only one side makes
     * onCreate read null for that value.
     */
    private static final String EXTRA_INVITER_NAME = "INVITER_NAME";
    private static final String EXTRA_BOOKS_NAME = "BOOKS_NAME";
    private static final String EXTRA_SHARE_CODE = "SHARE_CODE";
    private static final String EXTRA_HEAD_IMAGE = "HEAD_IMAGE";
    private static final String EXTRA_OVER_TIME = "OVER_TIME";

    /**
     * Created on the first tap of the share button and reused after that. onActivityResult may
     * find it null if no share was started from this screen.
     */
    private ShareBooksCodeDialog shareDialog;

    /**
     * Stores the five values as string extras under the keys above. onCreate reads them back under
     * the same keys.
     */
    public static Intent newIntent(Context context, String inviterName, String booksName, String code, String headImageUrl, String overTime) {
        Intent intent = new Intent(context, ShareBookCodeShareActivity.class);
        intent.putExtra(EXTRA_INVITER_NAME, inviterName);
        intent.putExtra(EXTRA_BOOKS_NAME, booksName);
        intent.putExtra(EXTRA_SHARE_CODE, code);
        intent.putExtra(EXTRA_HEAD_IMAGE, headImageUrl);
        intent.putExtra(EXTRA_OVER_TIME, overTime);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sharebook_code_share);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        WebView webView = (WebView) findViewById(R.id.web_content);
        TextView shareButton = (TextView) findViewById(R.id.btn_share);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAppCacheEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setSupportZoom(false);
        settings.setDomStorageEnabled(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        settings.setUseWideViewPort(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setDomStorageEnabled(true);
        settings.setLoadWithOverviewMode(true);
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient());
        // The mixed-content setting exists only from API 21, hence the version check. Blocking
        // mixed content stops the HTTPS page from loading plain HTTP resources.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        Intent intent = getIntent();
        final String inviterName = intent.getStringExtra(EXTRA_INVITER_NAME);
        final String headImageUrl = intent.getStringExtra(EXTRA_HEAD_IMAGE);
        final String code = intent.getStringExtra(EXTRA_SHARE_CODE);
        final String booksName = intent.getStringExtra(EXTRA_BOOKS_NAME);
        final String overTime = intent.getStringExtra(EXTRA_OVER_TIME);
        // Each value is percent-encoded so that a space, & or = in a name or book title cannot
        // break the query. For example, a book named "A&B" is sent as "A%26B".
        String param = String.format("?name=%s&pic=%s&code=%s&books=%s&endtime=%s", Uri.encode(inviterName),
                Uri.encode(headImageUrl), Uri.encode(code), Uri.encode(booksName), Uri.encode(overTime));
        final String url = "https://invite.example/5/invite/index.html" + param;
        webView.loadUrl(url);
        logger.d("load url->" + url);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the values captured from the launch Intent, so the dialog shares the same
                // data the page displays.
                showShareDialog(inviterName, booksName, code, headImageUrl, overTime);
            }
        });
    }

    private void showShareDialog(String inviterName, String booksName, String code, String headImageUrl, String overTime) {
        // The dialog is built only once, so later taps reuse the arguments from the first tap.
        // These match, because every tap passes the same final locals.
        if (shareDialog == null)
            shareDialog = new ShareBooksCodeDialog(this, inviterName, booksName, code, headImageUrl, overTime);
        shareDialog.showFromActivity(ShareBookCodeShareActivity.this);

    }

    @Override
    protected boolean isSkinEnabled() {
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // ShareHelper reads requestCode, resultCode and data from the returning share flow. It
        // then calls back with the platform and a result code.
        ShareHelper.handleActivityResult(requestCode, resultCode, data, new ShareHelper.ShareCallback() {
            @Override
            public void onShareResult(int platform, int result) {
                // Result 0 is shown as success, 2 as an error and 1 as a cancellation. Any other
                // value is only logged.
                if (result == 0) {
                    ToastCompat.makeText(asContext(), "分享成功", Toast.LENGTH_SHORT).show();
                } else if (result == 2) {

                    ToastCompat.makeText(asContext(), "分享出错", Toast.LENGTH_SHORT).show();
                } else if (result == 1) {

                    ToastCompat.makeText(asContext(), "分享取消", Toast.LENGTH_SHORT).show();
                } else {
                    Log.e("share", "???????");
                }

                // The dialog is dismissed after every reported outcome, so it does not stay open
                // over the page once the share flow returns.
                if (shareDialog != null) {
                    shareDialog.dismiss();
                }
            }
        });
        // Calling super after the share handling lets the base activity still receive every
        // result.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
