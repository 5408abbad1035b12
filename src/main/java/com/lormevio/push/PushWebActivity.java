/*
 * Shows one web page, named by intent extras, in a WebView with a toolbar and progress bar.
 * parseIntent fills title and url in onCreate and again in onNewIntent, which also sets
 * pendingLoad so that the next onResume loads the new url. Links in the main view load in that
 * same view. Pages a script opens in a new window are handed to another app through an ACTION_VIEW
 * intent.
 */
package com.lormevio.push;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.lormevio.accounting.R;

public class PushWebActivity extends AppCompatActivity {
  /**
   * Copied once when the class is loaded, so a later change to AppPushManager.enabled does not
   * change logging here.
   */
  private static final boolean DEBUG = AppPushManager.enabled;
  private WebView webView;

  /**
   * When this is null or empty, the first page title the WebView reports replaces it and is then
   * kept for later pages.
   */
  private String title;
  private String url;
  private ProgressBar progressBar;
  private boolean needToken = false;
  private boolean isFirstRecharge = false;
  /**
   * Set by onNewIntent and cleared by every onResume, so a new intent causes at most one reload.
   */
  private boolean pendingLoad = false;

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    parseIntent(intent);
    // A reused instance gets onNewIntent before onResume, so the load is left to onResume through
    // this flag.
    pendingLoad = true;
  }

  @Override
  @SuppressLint("setJavaScriptEnabled")
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_pushweb);

    parseIntent(getIntent());

    initToolbar();

    webView = (WebView) findViewById(R.id.alipay_web_view);
    progressBar = (ProgressBar) findViewById(R.id.progress_bar);

    WebSettings webSettings = webView.getSettings();
    webSettings.setJavaScriptEnabled(true);
    webSettings.setAppCacheEnabled(false);
    webSettings.setSupportZoom(true);
    webSettings.setBuiltInZoomControls(true);
    // Without multiple-window support the WebView would load a new-window request in place, and
    // onCreateWindow below would not be called.
    webSettings.setSupportMultipleWindows(true);

    webSettings.setDatabaseEnabled(true);
    webSettings.setDomStorageEnabled(true);
    webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
    webSettings.setUseWideViewPort(true);
    webSettings.setLoadsImagesAutomatically(true);
    webSettings.setDomStorageEnabled(true);
    webSettings.setLoadWithOverviewMode(true);
    webView.requestFocus();

    webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

    webView.setWebViewClient(new PageClient());

    webView.setWebChromeClient(new WebChromeClient() {
      @Override
      public void onProgressChanged(WebView view, int newProgress) {
        // Any value below 100 shows the bar again, so it reappears when the next page starts
        // loading.
        if (newProgress == 100) {
          progressBar.setVisibility(View.GONE);
        } else {
          if (progressBar.getVisibility() != View.VISIBLE) {
            progressBar.setVisibility(View.VISIBLE);
          }

        }
        super.onProgressChanged(view, newProgress);
      }

      @Override
      public void onReceivedTitle(WebView view, String title) {
        super.onReceivedTitle(view, title);
        if (DEBUG) {
          Log.i("PushWebActivity", "title:" + title);
        }
        // Only an empty title is replaced, so a title passed in the intent always wins over the
        // page's own.
        if (TextUtils.isEmpty(PushWebActivity.this.title)) {
          PushWebActivity.this.title = title;
          setTitle(title);
        }
      }

      @Override
      public boolean onCreateWindow(final WebView view, boolean isDialog,
                                    boolean isUserGesture, Message resultMsg) {
        // The child view goes back to the engine through the transport in resultMsg. Its client
        // passes each url it is asked to load to another app and returns true, so the child itself
        // never renders that url.
        WebView newWebView = new WebView(PushWebActivity.this);
        view.addView(newWebView);
        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
        transport.setWebView(newWebView);
        resultMsg.sendToTarget();
        newWebView.setWebViewClient(new WebViewClient() {
          @Override
          public boolean shouldOverrideUrlLoading(WebView view, String url) {
            try {
              Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
              startActivity(intent);
            } catch (Exception e) {
              // 防止crash (如果手机上没有安装处理某个scheme开头的url的APP, 会导致crash)
              return true;
            }
            return true;
          }
        });
        return true;
      }
    });
    if (!TextUtils.isEmpty(url)) {
      webView.loadUrl(url);
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Comparing with the view's current url skips a reload when the new intent carries the page
    // already shown.
    if (pendingLoad && !TextUtils.isEmpty(url) && !url.equals(webView.getUrl())) {
      webView.loadUrl(url);
    }
    pendingLoad = false;
  }

  private void parseIntent(Intent intent) {
    if (intent == null) {
      return;
    }
    title = intent.getStringExtra("WEBPAGE_TITLE");
    url = intent.getStringExtra("WEBPAGE_URL");
    needToken = intent.getBooleanExtra("WEBPAGE_NEEDTOKEN", false);
    isFirstRecharge = intent.getBooleanExtra("WEBPAGE_ISFIRST_RECHARGE", false);
  }

  /**
   * Keeps link navigation inside this activity by loading each url into the main WebView and
   * returning true, so the WebView does not also handle it.
   */
  class PageClient extends WebViewClient {

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

      try {
        webView.loadUrl(url);
      } catch (Exception e) {
        Log.e("PushWebActivity", e.toString());
      }

      return true;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      if (DEBUG) {
        Log.d("PushWebActivity", "page finish");
      }
    }
  }

  private void initToolbar() {
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    if (TextUtils.isEmpty(title)) {
      setTitle(getString(R.string.app_name));
    } else {
      setTitle(title);

    }
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    return super.onKeyDown(keyCode, event);
  }


  @Override
  public void finish() {
    ((ViewGroup) getWindow().getDecorView()).removeAllViews();
    super.finish();
  }

  public static Intent newIntent(Context context, String title, String url) {
    Intent intent = new Intent(context, PushWebActivity.class);
    // NEW_TASK allows starting from a non-activity context, such as the PendingIntent built for a
    // notification.
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.putExtra("WEBPAGE_TITLE", title);
    intent.putExtra("WEBPAGE_URL", url);

    return intent;
  }

  @Override
  protected void onDestroy() {

    webView.destroy();
    super.onDestroy();
  }


}
