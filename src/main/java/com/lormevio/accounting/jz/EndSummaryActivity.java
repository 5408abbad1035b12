/*
 * Opens a web page given in the start intent inside a WebView, with a JavaScript bridge named
 * android, and can turn the whole rendered page into a JPEG for sharing. captureScreen draws the
 * page on the UI thread into a bitmap scaled to fit a memory budget; saveScreenshot writes it on
 * an IO thread and then opens either the share dialog or the system chooser. sharePending links
 * that step to onResume, which asks the page to close its share view once the user comes back.
 * Links stay in the WebView only when they share the start URL's host.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.functions.Consumer;

import com.lormevio.accounting.AppConfig;
import com.lormevio.accounting.R;
import com.lormevio.accounting.dialog.ShareDialog;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.JsBridge;
import com.lormevio.accounting.util.PrefUtils;
import com.belnorex.yysharelib.ShareHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 年度总结
 */
public class EndSummaryActivity extends BaseActivity implements View.OnClickListener
{

    // 当前页面的webView,以及其地址,名称
    private WebView webView;
    /**
     * Start address and title read from the intent; webTitle is later replaced by the title the
     * page reports.
     */
    private String webUrl, webTitle;
    /**
     * Set once a share is started, and cleared in onResume after the page has been told to close
     * its share view.
     */
    private boolean sharePending;
    private ShareDialog shareDialog;
    /**
     * Divisor for the screenshot's width and height; 1.0 means full size, and captureScreen raises
     * it only when the page is too large for the memory budget.
     */
    private float pageScale = 1.0f;
    /**
     * Path of the last saved screenshot; it is written on the IO thread and read by the success
     * handler after the switch back.
     */
    private String imagePath = null;

    // 标签
    private static final boolean DEBUG = AppConfig.DEBUG & true;
    private static final String TAG = "EndSummaryActivity";
    private static final int PROGRESS_COMPLETE = 100;
    /**
     * Toolbar last passed to setSupportActionBar.
     */
    private Toolbar toolbar;

    // Intent 常量
    public static final String EXTRA_WEB_URL = "webUrl";
    public static final String EXTRA_WEB_TITLE = "webTitle";

    /**
     * Builds the intent that readIntentExtras reads; url must be set for anything to load, and
     * title may be null, in which case the app name shows until the page reports a title.
     */
    public static Intent tryCreateView(Context context, String url, String title)
    {
        Intent intent = new Intent(context, EndSummaryActivity.class);
        intent.putExtra(EXTRA_WEB_URL, url);
        intent.putExtra(EXTRA_WEB_TITLE, title);
        return intent;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Extras are read before the views are set up because initToolbar and initWebView use
        // webTitle and webUrl.
        readIntentExtras(getIntent());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            // Must run before any WebView is created, which is why it comes before setContentView;
            // without it the WebView draws only its visible part, and the screenshot would miss
            // the rest of the page.
            WebView.enableSlowWholeDocumentDraw();
        }
        setContentView(R.layout.activity_summary_end);
        // Shown before loading starts, and dismissed by the chrome client when progress reaches
        // 100.
        showProgressDialog();
        initToolbar();
        initWebView();
    }

    @Override
    public void setSupportActionBar(Toolbar toolbar)
    {
        // Delegates to AppCompat, then keeps the toolbar and replaces the up icon; with no action
        // bar, the back arrow setup is skipped.
        getDelegate().setSupportActionBar(toolbar);
        this.toolbar = toolbar;
        toolbar.setContentInsetStartWithNavigation(0);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null)
        {
            return;
        }
        actionBar.setDisplayHomeAsUpEnabled(true);
        Drawable leftArrow = ContextCompat.getDrawable(this, R.drawable.ic_toolbar_back_arrow);
        toolbar.setNavigationIcon(leftArrow);
    }

    // 配置当前的webView
    private void initWebView()
    {
        webView = (WebView) findViewById(R.id.web_end_summary);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAppCacheEnabled(false);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        // Wide viewport together with overview mode opens the page zoomed out to fit the screen
        // width.
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        settings.setUseWideViewPort(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setLoadWithOverviewMode(true);
        webView.requestFocus();
        // Caching is off at both levels, so each open fetches the page from the network.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setDrawingCacheEnabled(true);
        webView.setWebViewClient(new SummaryWebViewClient());
        // Page script reaches the JsBridge object under the name android.
        webView.addJavascriptInterface(new JsBridge(this), "android");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            // Lets an https page load some http content instead of blocking all of it.
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        webView.setWebChromeClient(new WebChromeClient()
        {
            @Override
            public void onProgressChanged(WebView view, int newProgress)
            {
                // Progress can reach 100 again, for example after a same-host navigation, and the
                // dismiss simply repeats.
                if (newProgress == PROGRESS_COMPLETE)
                {
                    dismissProgressDialog();
                }
                super.onProgressChanged(view, newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title)
            {
                super.onReceivedTitle(view, title);
                // The reported title overrides the one from the intent.
                webTitle = title;
                setTitle(webTitle);
            }
        });
        webView.loadUrl(webUrl);
    }

    private void initToolbar()
    {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        // With status bar tinting, the toolbar is padded by the status bar height so its content
        // sits below the status bar.
        if (isStatusBarTintEnabled())
            toolbar.setPadding(0, AppUtils.getStatusBarHeight(this), 0, 0);

        setSupportActionBar(toolbar);
        setTitle(TextUtils.isEmpty(webTitle) ? getString(R.string.app_name) : webTitle);
    }

    @Override
    public void onClick(View v)
    {
    }

    private void readIntentExtras(Intent intent)
    {
        webUrl = intent.getStringExtra(EXTRA_WEB_URL);
        webTitle = intent.getStringExtra(EXTRA_WEB_TITLE);
        // Stores true under a key made of a fixed prefix and the current user id each time the
        // page opens, so a current user must exist at this point.
        PrefUtils.putValue(this, "endSummaryClosed2018" + JZApp.getCurrentUser().getUserId(), true);
    }

    @Override
    protected boolean isSkinEnabled()
    {
        return false;
    }

    @Override
    protected boolean isStatusBarDark()
    {
        return false;
    }

    /**
     * Can be called from any thread, since the work is posted to the default UI handler, where the
     * WebView is drawn.
     */
    public void captureScreen()
    {
        JZApp.getDefaultUIHandler().post(new Runnable()
        {
            @Override
            public void run()
            {
                //获取内容高度 对过长的网页进行缩放
                float contentScale = webView.getScale();
                int contentHeight = (int) (contentScale * webView.getContentHeight());
                int contentWidth = webView.getWidth();
                // Estimated RGB_565 size at 2 bytes per pixel, compared with 30% of the heap
                // limit; e.g. 1080 x 50000 px is 108,000,000 bytes, and with a 256 MB limit the
                // budget is about 80,530,637, so pageScale becomes sqrt(1.341) ≈ 1.158 and the
                // bitmap is about 932 x 43,170.
                long maxScreenshotSize = (long) (contentWidth * contentHeight * 2);
                double usableMemorySize = Runtime.getRuntime().maxMemory() * .3;
                if (maxScreenshotSize > usableMemorySize)
                {
                    pageScale = (float) Math.sqrt(maxScreenshotSize / usableMemorySize);
                }

                Bitmap bitmap = Bitmap.createBitmap((int) (contentWidth / pageScale),
                        (int) (contentHeight / pageScale), Bitmap.Config.RGB_565);
                Canvas canvas = new Canvas(bitmap);
                Matrix matrix = new Matrix();
                // The canvas is scaled down by the same factor so that the full page fits the
                // smaller bitmap.
                matrix.postScale(1 / pageScale, 1 / pageScale);
                canvas.setMatrix(matrix);
                // Together with enableSlowWholeDocumentDraw, this draws the whole content height,
                // not just the visible part.
                webView.draw(canvas);
                saveScreenshot(bitmap);
            }
        });
    }

    /**
     * Writes the bitmap as a JPEG at quality 90 into the camera folder of the external cache on an
     * IO thread, then opens sharing once the result is back.
     */
    private void saveScreenshot(final Bitmap bitmap)
    {
        addSubscription(Single.create(new SingleOnSubscribe<Boolean>()
        {
            @Override
            public void subscribe(SingleEmitter<Boolean> e) throws Exception
            {
                imagePath = asContext().getExternalCacheDir() + "/camera/yearsummary2017.jpg";

                File file = new File(imagePath);
                FileOutputStream fos = null;
                boolean jpg = false;
                try
                {
                    fos = new FileOutputStream(file);
                    // compress reports whether encoding succeeded; that Boolean is emitted, and
                    // the success handler opens sharing with the path whatever its value.
                    jpg = bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                } catch (FileNotFoundException ex)
                {
                    e.onError(ex);
                } finally
                {
                    try
                    {
                        // 因为图片没有在其他的地方使用了，回收以下 ，避免内存溢出的问题.
                        if (bitmap != null)
                        {
                            bitmap.recycle();
                        }
                        // After the bitmap is recycled, the media scanner is told about the file,
                        // and the stream is flushed and closed before success is reported.
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(
                                new File(imagePath))));
                        if (fos != null)
                        {
                            fos.flush();
                            fos.close();
                        }
                        e.onSuccess(jpg);
                    } catch (IOException ex)
                    {
                        e.onError(ex);
                    }
                }
            }
        }).compose(JZApp.workerSIOThreadChange())
                .subscribe(new Consumer<Boolean>()
                {
                    @Override
                    public void accept(Boolean jpg)
                    {
                        // The progress dialog shown at start or by showLoadingDialog is dismissed
                        // here and in the error handler.
                        dismissProgressDialog();
                        // Marks that the page's share view should be closed when this activity
                        // next resumes.
                        sharePending = true;
                        if (AppConfig.useShareDialog)
                        {
                            shareDialog = new ShareDialog(EndSummaryActivity.this, imagePath);
                            shareDialog.showFromActivity(EndSummaryActivity.this);
                        }
                        else
                        {
                            shareImage(imagePath);
                        }
                    }
                }, new Consumer<Throwable>()
                {
                    @Override
                    public void accept(Throwable throwable)
                    {
                        dismissProgressDialog();
                        Log.e(TAG, throwable.toString());
                    }
                }));
    }

    @Override
    protected void onResume()
    {
        if (sharePending && webView != null)
        {
            // Runs indexPage.closeSharePage in the page once and resets the flag, so later resumes
            // do nothing.
            webView.loadUrl("javascript:indexPage.closeSharePage()");
            sharePending = false;
        }
        super.onResume();
    }

    // 通过系统选择器分享图片
    private void shareImage(String picPath)
    {
        final Intent intent = new Intent(Intent.ACTION_SEND);
        final String uriPath = "file:///" + picPath;
        intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(uriPath));
        intent.setType("image/jpeg");
        intent.putExtra(Intent.EXTRA_TITLE, "分享到微博");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(uriPath));
        startActivity(Intent.createChooser(intent, "分享方式"));
    }

    //当第三方分享有回调时的接收页面
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Result codes match the day screen: 0 is success, which also closes the share dialog if
        // one was shown, 1 is cancel and 2 is error; any other value is only logged.
        ShareHelper.handleActivityResult(requestCode, resultCode, data, new ShareHelper.ShareCallback()
        {
            @Override
            public void onShareResult(int type, int which)
            {
                if (which == 0)
                {    //分享成功
                    Toast.makeText(asContext(), "分享成功", Toast.LENGTH_SHORT).show();
                    if (shareDialog != null)
                    {
                        shareDialog.dismiss();
                    }
                }
                else if (which == 2)
                {//分享错误
                    Toast.makeText(asContext(), "分享出错", Toast.LENGTH_SHORT).show();
                }
                else if (which == 1)
                {//分享取消
                    Toast.makeText(asContext(), "分享取消", Toast.LENGTH_SHORT).show();
                }
                else
                {
                    Log.e("share", "???????");
                }
            }
        });
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Removes every view from the window decor before finishing, taking the WebView out of the
     * window before onDestroy destroys it.
     */
    @Override
    public void finish()
    {
        ((ViewGroup) getWindow().getDecorView()).removeAllViews();
        super.finish();
    }

    @Override
    protected void onDestroy()
    {
        // webView is non-null here because initWebView runs in onCreate.
        webView.destroy();
        super.onDestroy();
    }

    /**
     * Shows the same progress dialog as onCreate; it is dismissed after saving or when a page
     * finishes loading.
     */
    public void showLoadingDialog()
    {
        showProgressDialog();
    }


    /**
     * Keeps navigation inside the WebView only for http or https links on the start URL's host,
     * and hands other web links to an external app.
     */
    class SummaryWebViewClient extends WebViewClient
    {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            try
            {
                Uri target = Uri.parse(url);
                String scheme = target.getScheme();
                if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme))
                {
                    // Returning true for any other scheme consumes the link, so it is neither
                    // loaded nor handed on.
                    return true;
                }
                // With no start URL, pageHost is null and every web link goes to an external app.
                String pageHost = webUrl == null ? null : Uri.parse(webUrl).getHost();
                if (pageHost != null && pageHost.equalsIgnoreCase(target.getHost()))
                {
                    webView.loadUrl(url);
                }
                else
                {
                    startActivity(new Intent(Intent.ACTION_VIEW, target));
                }
            }
            catch (Exception ex)
            {
                // Failures, such as no app able to show the link, are logged, and the link is
                // still consumed.
                Log.e(TAG, ex.toString());
            }

            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
            // DEBUG equals AppConfig.DEBUG, since & true leaves a boolean unchanged, so this logs
            // only in debug builds.
            if (DEBUG)
            {
                Log.d(TAG, "page finish");
            }
        }
    }
}
