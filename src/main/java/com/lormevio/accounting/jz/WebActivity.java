/*
 * Shows a web page inside the app, from a URL and options passed as intent extras, with
 * JavaScript, a JS bridge and custom clients for links, pop-ups and downloads. The toolbar share
 * button opens a share dialog, or, for the help page, asks the page script for its description.
 * captureScreen draws the whole page into a bitmap, and saveScreenshot writes it as a JPEG before
 * offering it for sharing. A share started from that path sets awaitingShareResult, and onResume
 * consumes it to call addGold and tell the page to close its share view. Event-bus PosParam events
 * reload the page, and the progress handler acts on the stored position once loading finishes.
 */
package com.lormevio.accounting.jz;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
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
import com.lormevio.accounting.AppConfig2;
import com.lormevio.accounting.R;
import com.lormevio.accounting.event.PosParam;
import com.lormevio.accounting.dialog.ShareDialog;
import com.lormevio.accounting.net.ApiResponse;
import com.lormevio.accounting.ui.ContentLoadingSmoothProgressBar;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.util.JsBridge;
import com.lormevio.accounting.util.ToastCompat;
import com.belnorex.yysharelib.ShareHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class WebActivity extends BaseActivity implements View.OnClickListener {


    /**
     * Intent extra keys read by readIntentExtras and shareWebPage; EXTRA_DRAW is read as a string
     * and only the exact text "true" enables whole-document drawing.
     */
    public static final String EXTRA_TITLE = "WEBPAGE_TITLE";
    public static final String EXTRA_DRAW = "WEBPAGE_DRAW";

    public static final String EXTRA_URL = "WEBPAGE_URL";
    public static final String EXTRA_SHARE = "WEBPAGE_SHARE";
    /**
     * EXTRA_CONTENT and EXTRA_IMAGE are not stored in fields; shareWebPage reads them straight
     * from the intent each time.
     */
    public static final String EXTRA_CONTENT = "WEBPAGE_CONTENT";
    public static final String EXTRA_IMAGE = "WEBPAGE_IMAGE";

    private static final String TAG = "WebActivity";
    private static final int PROGRESS_DONE = 100;
    private static final boolean DEBUG = AppConfig2.DEBUG & true;

    private WebView webView;
    private WebSettings webSettings;
    private String title;
    private String url;
    private boolean shareEnabled = false;

    private boolean drawWholeDocument;

    /**
     * Holds the position from the last PosParam event; -1 means nothing pending, and only 0 causes
     * an action when a load reaches 100%.
     */
    private int commentsTabPending = -1;

    private String content;
    private String imagePath = null;
    /**
     * Divisor applied to the page size when capturing; it starts at 1, only grows, and is kept
     * between captures.
     */
    private float imageScale = 1f;  //图片缩放比例

    /**
     * Time of the last accepted share click, used for the two-second debounce in shareWebPage.
     */
    private long lastShareClickTime = 0L;

    /**
     * Set when a share leaves the app through the screenshot path; onResume sends the reward
     * request and clears it, and onActivityResult shows no result toasts while it is set.
     */
    private boolean awaitingShareResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Extras must be read first, because drawWholeDocument decides the next call, and
        // enableSlowWholeDocumentDraw only takes effect if called before any WebView exists, which
        // setContentView creates.
        readIntentExtras(getIntent());
        if (drawWholeDocument && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // 设置是否绘制全文
            WebView.enableSlowWholeDocumentDraw();
        }
        setContentView(R.layout.activity_web);
        initViews();
        // Settings are taken after initViews, since webView is only assigned there.
        webSettings = webView.getSettings();
        // 设置是否缓存
        webSettings.setAppCacheEnabled(false);
        //能够和js交互
        webSettings.setJavaScriptEnabled(true);
        // 设置是否支持缩放
        webSettings.setSupportZoom(true);
        // 设置是否显示缩放按钮
        webSettings.setBuiltInZoomControls(false);
        // 使用激活窗口的特性
        webSettings.setSupportMultipleWindows(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        //自适应屏幕
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        // 图片加载
        webSettings.setLoadsImagesAutomatically(true);
        // Together with the disabled app cache, every load goes to the network.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Lets an https page load http resources, which Lollipop and later block by default.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        webView.setWebViewClient(new UrlOverrideClient());
        webView.setWebChromeClient(new WebChromeHandler());
        webView.setDownloadListener(new ExternalDownloadListener());
        // The bridge is visible to page scripts as window.android; the help-page script in
        // shareWebPage calls getAccountHelpData on it.
        webView.addJavascriptInterface(new JsBridge(this), "android");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
        // Loads the extra URL unchanged; appendUserParams is not applied on this path.
        webView.loadUrl(url);

        // On each PosParam event with a known url, the position is stored and the page reloaded;
        // WebChromeHandler.onProgressChanged applies it after the reload completes.
        addSubscription(JZApp.getEBus().toObservable()
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object event) throws Exception {
                        if (event instanceof PosParam) {
                            if(url != null){
                                commentsTabPending = ((PosParam) event).position;
                                webView.loadUrl(url);
                            }
                        }
                    }
                }));
    }


    /**
     * 加载用户信息参数
     *
     * @param url 待加载的url
     */
    private String appendUserParams(String url) {

        Uri uri = Uri.parse(url);
        Uri.Builder builder = uri.buildUpon()
                .appendQueryParameter("cuserId", JZApp.getCurrentUser().getUserId())
                .appendQueryParameter("client_type", "Android")
                .appendQueryParameter("client_code", AppUtils.getDeviceId(this))
                .appendQueryParameter("mobile", JZApp.getCurrentUser().getMobileNo());
        return builder.build().toString();
    }

    public void captureScreen() {

        // The dialog stays up until saveScreenshot's subscriber dismisses it on success or error.
        showProgressDialog();
        // Posting queues the drawing behind pending UI work, so the view is measured and laid out
        // when it is drawn; the drawing itself runs on the UI handler's thread.
        JZApp.getDefaultUIHandler().post(new Runnable() {
            @Override
            public void run() {

                Bitmap bitmap;
                float ratio = webView.getScale();
                // getContentHeight is in unscaled page units, so it is multiplied by the current
                // zoom to get view pixels; the width is just the view width.
                int contentHeight = (int) (ratio * webView.getContentHeight());
                int contentWidth = webView.getWidth();
                long maxMemory = Runtime.getRuntime().maxMemory();
                // 不能让所有内存参与，只用其中的0.3

                if (contentHeight * contentWidth * 2 > (maxMemory * 0.3)) {
                    //图片尺寸大于内存的0.3倍时按比例缩小
                    imageScale = (float)Math.sqrt((contentWidth * contentHeight * 2) / (maxMemory * 0.3));
                }

                bitmap = Bitmap.createBitmap((int) (contentWidth / imageScale), (int) (contentHeight / imageScale), Bitmap.Config.RGB_565);
                Canvas canvas = new Canvas(bitmap);
                Matrix matrix = new Matrix();
                // Scales the drawing down by the same factor so the whole page fits the smaller
                // bitmap.
                matrix.postScale(1 / imageScale, 1 / imageScale);
                canvas.setMatrix(matrix);
                webView.draw(canvas);

                // saveScreenshot takes over the bitmap and recycles it once written.
                saveScreenshot(bitmap);
            }
        });

    }


    /**
     * 把图片写到存储卡中，并进行分享
     *
     * @param bitmap bitmap
     */
    private void saveScreenshot(final Bitmap bitmap) {

        // The file work is inside a Single, and JZApp.workerSIOThreadChange() decides which
        // schedulers it and the callbacks below use.
        addSubscription(Single.create(new SingleOnSubscribe<Boolean>() {
            @Override
            public void subscribe(SingleEmitter<Boolean> e) throws Exception {

                // Fixed file name, so each capture overwrites the previous one.
                imagePath = asContext().getExternalCacheDir() + "/camera" + "/yearendsummary.jpg";

                File file = new File(imagePath);
                // The camera directory may not exist yet; without it FileOutputStream throws
                // FileNotFoundException.
                file.getParentFile().mkdirs();
                boolean success = false;
                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(file);
                    // compress returns false if encoding fails; that value is emitted, but the
                    // subscriber below does not branch on it.
                    success = bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos); //进行保存
                } catch (FileNotFoundException e1) {
                    e.onError(e1);
                } finally {
                    try {
                        if (bitmap != null) {
                            bitmap.recycle();  //释放空间
                        }
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(imagePath))));
                        if (fos != null) {
                            fos.flush();
                            fos.close();
                        }
                        e.onSuccess(success);
                    } catch (IOException ex) {
                        e.onError(ex);
                    }
                }
            }
        }).compose(JZApp.workerSIOThreadChange())
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean success) throws Exception {
                        dismissProgressDialog();
                        // A config switch chooses between the in-app share dialog and a direct
                        // share intent.
                        if (AppConfig.SHARE_DIALOG_ENABLED) {
                            new ShareDialog(WebActivity.this, imagePath, new ShareDialog.ShareListener() {
                                @Override
                                public void onShareSelected(int id) {
                                    if (WebActivity.this.drawWholeDocument) {
                                        // Only for whole-document pages: choosing option id 2 arms
                                        // the reward check in onResume, and any other choice
                                        // clears it.
                                        awaitingShareResult = id == 2;
                                    }
                                }
                            }).showFromActivity(WebActivity.this);
                        } else {
                            //直接弹出微信朋友圈分享页面
                            shareImageToWeChat(imagePath);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        dismissProgressDialog();
                    }
                }));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning from the share target arms this branch. It calls addGold for the current user,
        // runs the page's closeSharePage script on both success and error, and shows a toast only
        // if the response reports success.
        if (awaitingShareResult) {
            addSubscription(JZApp.getJzNetApi()
                    .addGold(JZApp.getCurrentUser().getUserId(), 1)
                    .compose(JZApp.workerSIOThreadChange())
                    .subscribe(new Consumer<ApiResponse>() {
                        @Override
                        public void accept(ApiResponse apiResponse) throws Exception {
                            if(webView != null){
                                webView.loadUrl("javascript:indexPage.closeSharePage()");
                            }
                            if (apiResponse.isSuccess()) {
                                showToast("分享成功, 已派发2金豆");
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            if(webView != null){
                                webView.loadUrl("javascript:indexPage.closeSharePage()");
                            }
                        }
                    }));
            // Cleared right after subscribing, so each armed share sends at most one request even
            // if onResume runs again.
            awaitingShareResult = false;
        } else if (drawWholeDocument){
            // Whole-document pages also get closeSharePage when no reward is pending.
            webView.loadUrl("javascript:indexPage.closeSharePage()");
        }
    }

    /**
     * 分享图片到微信朋友圈
     *
     * @param filePath 图片的存储路径
     */
    private void shareImageToWeChat(String filePath) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // The explicit component targets one app's timeline share screen, and the intent is then
        // wrapped in a chooser titled with the share label.
        intent.setComponent(new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI"));
        //分享到朋友圈
        String uriString = "file:///" + filePath;
        intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(uriString));
        intent.setType("image/jpeg");
        intent.putExtra(Intent.EXTRA_TITLE, "分享到微博");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(uriString));
        startActivity(Intent.createChooser(intent, "分享方式"));
        // Arms the reward request that onResume sends when the user comes back.
        awaitingShareResult = true;
    }


    /**
     * With a null intent every field keeps its default, so url stays null.
     */
    private void readIntentExtras(Intent intent) {
        if (intent == null) {
            return;
        }
        title = intent.getStringExtra(EXTRA_TITLE);
        url = intent.getStringExtra(EXTRA_URL);
        shareEnabled = intent.getBooleanExtra(EXTRA_SHARE, false);
        drawWholeDocument = "true".equals(intent.getStringExtra(EXTRA_DRAW));
    }

    private void initViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (isStatusBarTintEnabled()) {
            toolbar.setPadding(0, AppUtils.getStatusBarHeight(this), 0, 0);
        }
        setSupportActionBar(toolbar);
        // Falls back to the app name when no title extra is given; onReceivedTitle later replaces
        // it.
        setTitle(TextUtils.isEmpty(title) ? getString(R.string.app_name) : title);
        findViewById(R.id.close).setOnClickListener(this);
        findViewById(R.id.share).setOnClickListener(this);
        webView = (WebView) findViewById(R.id.alipay_web_view);
        findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
    }

    private void setupToolbar(Toolbar toolbar) {
        getDelegate().setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) {
            return;
        }
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("");
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.close:
                finish();
                break;
            case R.id.share:
                shareWebPage();
                break;
            default:
                break;
        }
    }

    private void shareWebPage() {
        // Clicks within 2000 ms of the last accepted click are ignored, and only accepted clicks
        // move the timestamp.
        if (System.currentTimeMillis() - lastShareClickTime > 2000) {
            lastShareClickTime = System.currentTimeMillis();
            // Values come from the intent, not the fields, so the title is the original extra
            // rather than the page title set by onReceivedTitle; EXTRA_URL must be present because
            // startsWith is called on it.
            Intent intent = getIntent();
            String title = intent.getStringExtra(EXTRA_TITLE);
            String content = intent.getStringExtra(EXTRA_CONTENT);
            String url = intent.getStringExtra(EXTRA_URL);
            String image = intent.getStringExtra(EXTRA_IMAGE);
            if (TextUtils.isEmpty(content)) {
                content = title;
            }

            // Activity pages are shared through their share variant, for example
            // ".../app/activity/x/index.html" becomes ".../app/activity/x/share.html"; replace
            // changes every occurrence.
            if (url.startsWith("https://www.accounting.example/app/activity/") || url.startsWith("http://www.accounting.example/app/activity/")) {
                url = url.replace("index.html", "share.html");
            }

            EventTracker.track(this, "webview_share", "网页分享", "url", url);

            // For the help page no dialog opens here. A script reads the page's desc meta content
            // and passes it to the bridge.
            if ("帮助与反馈".equals(title)) {

                // The script passes the meta tag's content attribute to getAccountHelpData on the
                // window.android bridge object.
                webView.loadUrl("javascript:window.android.getAccountHelpData(document.getElementsByTagName(\'meta\')[\'desc\'].getAttribute(\"content\"));");
            } else {
                ShareDialog shareDialog = new ShareDialog(this, title, content, url, image);
                shareDialog.applyThemeColors();
                shareDialog.showFromActivity(this);
            }
        }
    }

    /**
     * content must not be null. Either the help-page title text, which gives fixed title and
     * summary plus the EXTRA_URL, or "title|summary|url".
     */
    public void shareParsedContent(String content) {
        String title = null;
        String summary = null;
        String url = null;
        if ("帮助与反馈".equals(content)) {
            Intent intent = getIntent();
            url = intent.getStringExtra(EXTRA_URL);
            title = "示例应用帮助与反馈";
            summary = "记账指南，都在这里了~";
        } else {
            String[] parts = content.split("\\|");
            if (parts.length == 3) {
                title = parts[0];
                summary = parts[1];
                url = parts[2];
            }
        }

        ShareDialog shareDialog = new ShareDialog(this, title, summary, url, null);
        shareDialog.applyThemeColors();
        shareDialog.showFromActivity(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result codes follow the comment below. While awaitingShareResult is set nothing is
        // shown, so onResume alone reports that share. A cancel is tracked under the same failure
        // event as an error.
        ShareHelper.handleActivityResult(requestCode, resultCode, data, new ShareHelper.ShareCallback() {
            @Override
            public void onShareResult(int shareType, int code) {
                int errorCode = code; //分享结果码-> 0成功，1取消 2报错
                if (awaitingShareResult) {
                    return;
                }
                String pageUrl = getIntent().getStringExtra(EXTRA_URL);
                boolean hasPageUrl = !TextUtils.isEmpty(pageUrl);
                if (errorCode == 0) {
                    ToastCompat.makeText(asContext(), "分享成功", Toast.LENGTH_SHORT).show();
                    if (hasPageUrl) {
                        EventTracker.track(asContext(), "webview_share_ok", "网页分享成功", "url", pageUrl);
                    }
                } else if (errorCode == 2) {
                    ToastCompat.makeText(asContext(), "分享出错", Toast.LENGTH_SHORT).show();
                    if (hasPageUrl) {
                        EventTracker.track(asContext(), "webview_share_fail", "网页分享失败", "url", pageUrl);
                    }
                } else if (errorCode == 1) {
                    ToastCompat.makeText(asContext(), "分享取消", Toast.LENGTH_SHORT).show();
                    if (hasPageUrl) {
                        EventTracker.track(asContext(), "webview_share_fail", "网页分享失败", "url", pageUrl);
                    }
                } else {
                    Log.e("share", "???????");
                }
            }
        });
        // Called after the share helper so the base class still sees every result.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        ((ViewGroup) webView.getParent()).removeAllViews();
        webView.removeAllViews();
        webView.destroy();
        super.onDestroy();
    }

    @Override
    public void finish() {
        ((ViewGroup) (getWindow().getDecorView())).removeAllViews();
        super.finish();
    }

    @Override
    public boolean isStatusBarTintEnabled() {
        // Returning false makes initViews skip the status-bar padding on the toolbar.
        return false;
    }

    @Override
    protected boolean isSkinEnabled() {
        return false;
    }

    private class UrlOverrideClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (AppUtils.isTelUri(url)) {
                AppUtils.dialPhone(asContext(), url);
                return true;
            }
            if ((url.startsWith("https://") || url.startsWith("http://"))
                    && TextUtils.equals(Uri.parse(url).getHost(), Uri.parse(WebActivity.this.url).getHost())) {
                view.loadUrl(url);
                return true;
            }
            return AppUtils.openBrowser(asContext(), url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
        }
    }

    private class WebChromeHandler extends WebChromeClient {

        ContentLoadingSmoothProgressBar progressBar;

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Only the 100% callback acts: it looks up the bar once and caches it, then hides it.
            // A pending position of 0 switches the page's comments to 'new' once and resets to -1;
            // other positions are left as they are.
            if (newProgress == PROGRESS_DONE) {
                if (progressBar == null) {
                    progressBar = (ContentLoadingSmoothProgressBar) findViewById(R.id.progress_bar);
                }
                if (progressBar != null) {
                    progressBar.hide();
                }
                if (commentsTabPending == 0) {
                    webView.loadUrl("javascript:indexPage.changeComments('new')");
                    commentsTabPending = -1;
                }
            }
            super.onProgressChanged(view, newProgress);
        }


        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            // The field always takes the page title, but the toolbar shows the app name when
            // sharing is enabled.
            WebActivity.this.title = title;
            setTitle(shareEnabled ? getResources().getString(R.string.app_name) : WebActivity.this.title);
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            WebView childWebView = new WebView(WebActivity.this);
            view.addView(childWebView);
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(childWebView);
            // The transport must hold the child view before the message is sent, or the page's new
            // window has no view.
            resultMsg.sendToTarget();
            childWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    try {
                        WebActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (Exception e) {
                        // ignore
                    }
                    return true;
                }
            });
            return true;
        }
    }

    private class ExternalDownloadListener implements DownloadListener {

        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
            // Every download is handed to whatever app handles ACTION_VIEW for the URL; user
            // agent, MIME type and length are not passed on.
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }
    }


}
