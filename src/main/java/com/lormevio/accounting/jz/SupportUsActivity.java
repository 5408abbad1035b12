/*
 * Lets a user send a tip of a chosen amount and pay for it, either by opening an app URL through
 * an intent or by loading a payment page in a WebView created in code. submitDonation checks the
 * amount in cents, reads the stored pay mode and asks the server for an order. openPaymentUrl then
 * hands the returned URL on, and PayWebViewClient watches that page for an app-scheme redirect.
 * waitingForPayReturn and orderId carry the order across the trip out of the app, so onResume can
 * query its result. A bottom sheet shows the reward ranking filled by loadRanking, and it is
 * hidden while the soft keyboard covers more than a third of the screen.
 */
package com.lormevio.accounting.jz;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import io.reactivex.functions.Consumer;

import com.lormevio.accounting.AppConfig;
import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.AwardListAdapter;
import com.lormevio.accounting.adapter.ViewCache;
import com.lormevio.accounting.net.ApiResponse;
import com.lormevio.accounting.net.data.IntegralStatusData;
import com.lormevio.accounting.net.data.PayOrderData;
import com.lormevio.accounting.net.data.PayRecordData;
import com.lormevio.accounting.sync.SignatureService;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.DecimalInputFilter;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.util.PrefUtils;
import com.squareup.picasso.Picasso;

import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SupportUsActivity extends BaseActivity implements View.OnClickListener {

    private View rootView;
    private EditText messageInput;
    private TextView payModeText;
    private Dialog payModeDialog;
    /**
     * The ranking sheet uses three states: COLLAPSED, EXPANDED and HIDDEN. layoutListener turns
     * hideable on only while it hides the sheet for the keyboard, and turns it off again when it
     * restores the sheet.
     */
    private BottomSheetBehavior bottomSheet;
    private AwardListAdapter rewardAdapter;
    private EditText amountInput;
    /**
     * This is the request code for PayOkActivity. When that activity returns RESULT_OK under this
     * code, onActivityResult expands the ranking sheet.
     */
    public static final int PAY_REQUEST_CODE = 18;
    /**
     * Created on the first payment URL that does not start with "weixin", and reused for later
     * ones. PayWebViewClient destroys it and sets it to null when an app scheme appears, and
     * onDestroy does the same.
     */
    private WebView webView;
    /**
     * Kept in a field so that onDestroy can unregister the same listener instance.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    /**
     * Set to true only after an app intent for payment starts without throwing. onResume clears it
     * only when the server query succeeds, so a failed query runs again on the next resume.
     */
    private boolean waitingForPayReturn;
    /**
     * Trade number of the most recent order, stored by submitDonation's callback before the
     * payment URL is opened.
     */
    private String orderId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support_us);
        // This wires up every view, listener and the bottom sheet. It must run
        // before loadRanking, whose callback uses rewardAdapter.
        initViews();
        // This loads the reward ranking from the network.
        loadRanking();
    }

    @Override
    protected void onResume() {
        // Runs on every resume until the server answers with success, but only after a payment app
        // has been launched for a known order.
        if (waitingForPayReturn && !TextUtils.isEmpty(orderId)) {
            addSubscription(JZApp.getJzNetApi().queryPayResult(orderId)
                    .compose(JZApp.<ApiResponse<IntegralStatusData>>workerSIOThreadChange())
                    .subscribe(new Consumer<ApiResponse<IntegralStatusData>>() {
                        @Override
                        public void accept(ApiResponse<IntegralStatusData> result) throws Exception {
                            if (result.isSuccess()) {
                                // Cleared on any successful response, even when the status is not
                                // "1". An unfinished payment therefore shows its toast once and is
                                // not queried again.
                                waitingForPayReturn = false;
                                IntegralStatusData statusData = result.getData();
                                // A status of "1" counts as paid. If the integral status is also
                                // "1", SignatureService is started as well.
                                if ("1".equals(statusData.getStatus())) {
                                    EventTracker.onEvent(asContext(), "support_success", "打赏-支付成功");
                                    if ("1".equals(statusData.getIntegralStatus())) {
                                        showToast("打赏成功 +3天");
                                        SignatureService.startSignature(asContext());
                                    } else {
                                        showToast("打赏成功");
                                    }
                                    // Opens PayOkActivity for a result and then reloads the
                                    // ranking so that the new payment can show up in the sheet.
                                    startActivityForResult(new Intent(asContext(), PayOkActivity.class), PAY_REQUEST_CODE);
                                    loadRanking();
                                } else {
                                    showToast("打赏未完成");
                                }
                            } else {
                                showToast(result.getMessage());
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            logger.d("query pay result failed ", throwable);
                        }
                    }));
        }

        super.onResume();
    }

    private void loadRanking() {
        // When the network is down, the method returns before the progress dialog is shown, so no
        // dialog is left open.
        boolean isNetWorkAvailable = AppUtils.isNetworkAvailable(this);
        if (!isNetWorkAvailable) {
            showToast("啊哦, 断网了..");
            return;
        }
        showProgressDialog();

        addSubscription(JZApp.getJzNetApi().getPayRecords()
                .compose(JZApp.<ApiResponse<PayRecordData>>workerSIOThreadChange())
                .subscribe(new Consumer<ApiResponse<PayRecordData>>() {
                    @Override
                    public void accept(ApiResponse<PayRecordData> apiResponse) throws Exception {
                        if (apiResponse.isSuccess() && apiResponse.getData() != null) {
                            PayRecordData data = apiResponse.getData();
                            List<PayRecordData.RankingItem> rankings = data.getRankings();
                            PayRecordData.RankingItem latest = data.getLatest();
                            // A latest record, when present, is put at index 0 of the rankings
                            // before they reach the adapter through setRanking. Without one, the
                            // list goes through replaceAll.
                            if (latest != null) {
                                rankings.add(0, latest);
                                rewardAdapter.setRanking(rankings, true);
                            } else {
                                rewardAdapter.replaceAll(rankings);
                            }
                        }
                        // The progress dialog is dismissed whatever the response.
                        dismissProgressDialog();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        dismissProgressDialog();
                    }
                }));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PAY_REQUEST_CODE && resultCode == RESULT_OK) {
            // The handler is bound to the calling thread's looper, and the sheet expands 200 ms
            // after the result arrives rather than at once.
            final Handler handler = new Handler(Looper.myLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    //弹出排行榜
                    bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            }, 200);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // removeOnGlobalLayoutListener exists only from API 16, so on older releases the listener
        // stays registered.
        if (layoutListener != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            rootView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            layoutListener = null;
        }

        // Cancels any Picasso requests tagged with this activity's class.
        Picasso.with(this).cancelTag(this.getClass());
        // webView is null here if no web payment was started, or if PayWebViewClient has already
        // destroyed it.
        if (webView != null) {
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }
    }

    @Override
    public void onBackPressed() {
        // Back first collapses an expanded sheet; only a second press leaves the activity.
        if (bottomSheet != null && bottomSheet.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected boolean isSkinEnabled() {
        return false;
    }

    private void initViews() {
        rootView = findViewById(R.id.rootview);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        bottomSheet = BottomSheetBehavior.from(findViewById(R.id.nes_award_star));
        bottomSheet.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                // slideOffset runs from 0 when collapsed to 1 when expanded. At 0.5, for example,
                // the divider and the close button are both at alpha 0.5 and the arrow is turned
                // 90 degrees.
                ViewCache.findCachedView(rootView, R.id.award_top_divider).setAlpha(1 - slideOffset);
                findViewById(R.id.iv_arrow).setRotation(180 * slideOffset);
                ViewCache.findCachedView(rootView, R.id.close).setAlpha(1 * slideOffset);
            }

            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {

            }
        });

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.rv_award_star);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setHasFixedSize(true);
        rewardAdapter = new AwardListAdapter(this);
        recyclerView.setAdapter(rewardAdapter);

        amountInput = findViewById(R.id.et_money);
        messageInput = findViewById(R.id.leave_message);

        // setFilters replaces every filter already on the field, so DecimalInputFilter is the only
        // one.
        DecimalInputFilter filter = new DecimalInputFilter();
        InputFilter[] filters = new InputFilter[1];
        filters[0] = filter;

        String defaultVal = "5.20"; // 数字
        amountInput.setFilters(filters);
        // The field starts at "5.20", and the cursor is placed after it at index 4.
        amountInput.setText(defaultVal);
        amountInput.setSelection(defaultVal.length());
        amountInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // All three preset buttons are enabled again first, then the one whose literal
                // amount equals the text is disabled. The match is on exact strings, so "5.200" or
                // "13.1" disables no button.
                String text = s.toString();
                ViewCache.findCachedView(rootView, R.id.money1).setEnabled(true);
                ViewCache.findCachedView(rootView, R.id.money2).setEnabled(true);
                ViewCache.findCachedView(rootView, R.id.money3).setEnabled(true);
                if ("5.2".equals(text) || "5.20".equals(text)) {
                    ViewCache.findCachedView(rootView, R.id.money1).setEnabled(false);
                } else if ("13.14".equals(text)) {
                    ViewCache.findCachedView(rootView, R.id.money2).setEnabled(false);
                } else if ("52.0".equals(text) || "52".equals(text) || "52.00".equals(text)) {
                    ViewCache.findCachedView(rootView, R.id.money3).setEnabled(false);
                }
            }
        });

        payModeText = findViewById(R.id.switch_pay_mode);
        // The stored mode may be empty; updatePayModeText falls back to the Alipay label in that
        // case.
        String lastPayMode = PrefUtils.getString(this, "SP_LAST_PAY_MODE");
        updatePayModeText(lastPayMode);
        payModeText.setOnClickListener(this);

        ViewCache.findCachedView(rootView, R.id.btn_next).setOnClickListener(this);
        ViewCache.findCachedView(rootView, R.id.money1).setOnClickListener(this);
        ViewCache.findCachedView(rootView, R.id.money2).setOnClickListener(this);
        ViewCache.findCachedView(rootView, R.id.money3).setOnClickListener(this);
        ViewCache.findCachedView(rootView, R.id.ll_award_star).setOnClickListener(this);

        // Keyboard detection compares the hidden part of the screen with a third of its height.
        // For a 1920 px screen whose visible frame ends at 1100, keypadHeight is 820, which is
        // more than 640, so a collapsed sheet is made hideable and hidden.
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                rootView.getWindowVisibleDisplayFrame(r);
                int screenHeight = rootView.getRootView().getHeight();
                //r.bottom is the position above soft keypad or device button.
                //if keypad is shown, the r.bottom is smaller than that before.
                int keypadHeight = screenHeight - r.bottom;

                // Only a collapsed sheet is hidden, and only a hidden sheet is restored. An
                // expanded or moving sheet is left alone by both branches.
                if (keypadHeight > screenHeight / 3) {
                    if (bottomSheet.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
                        bottomSheet.setHideable(true);
                        bottomSheet.setState(BottomSheetBehavior.STATE_HIDDEN);
                    }
                } else {
                    // keyboard probably just became hidden
                    if (bottomSheet.getState() == BottomSheetBehavior.STATE_HIDDEN) {
                        bottomSheet.setHideable(false);
                        bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
                    }
                }
            }
        };
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    /**
     * Every call stores the mode it shows, so choosing in the dialog also changes what
     * submitDonation reads. When AppConfig.ONLY_ALIPAY is set, the argument is ignored, and the
     * Alipay label is stored and shown without a span.
     */
    private void updatePayModeText(String lastPayMode) {
        if (AppConfig.ONLY_ALIPAY) {
            PrefUtils.setString(this, "SP_LAST_PAY_MODE", "支付宝");
            payModeText.setText("使用支付宝付款");
            return;
        }
        if (TextUtils.isEmpty(lastPayMode)) {
            lastPayMode = "支付宝";
        }
        String text = String.format("使用%s付款，更换", lastPayMode);
        SpannableString ss = new SpannableString(text);
        int textColor = ContextCompat.getColor(this, R.color.text_primary);
        // The span covers the last two characters, the "更换" suffix of the format. For text of
        // length n, that is the range n-2 to n.
        ss.setSpan(new ForegroundColorSpan(textColor), ss.length() - 2, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        payModeText.setText(ss);
        PrefUtils.setString(this, "SP_LAST_PAY_MODE", lastPayMode);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.money1:
            case R.id.money2:
            case R.id.money3:
                // The preset button's own text is copied into the amount field. The TextWatcher
                // then disables that same preset.
                TextView moneyView = (TextView) ViewCache.findCachedView(rootView, v.getId());
                amountInput.setText(moneyView.getText());
                amountInput.setSelection(moneyView.length());
                break;
            case R.id.btn_next:
                submitDonation();
                break;
            case R.id.switch_pay_mode:
                // When AppConfig.ONLY_ALIPAY is set, the pay mode dialog is never shown, so the
                // rl_zfb and rl_weixin cases cannot be reached.
                if (AppConfig.ONLY_ALIPAY) {
                    showToast("暂只支持支付宝哦");
                    return;
                }
                showPayModeDialog();
                break;
            case R.id.ll_award_star:
                // Only the collapsed and expanded states toggle; taps while the sheet is hidden,
                // dragging or settling do nothing.
                if (bottomSheet.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
                    bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
                } else if (bottomSheet.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                    bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
                }
                break;
            // rl_zfb and rl_weixin belong to payModeDialog, which registers this activity as their
            // click listener. Each one moves the check mark, stores the mode and closes the
            // dialog.
            case R.id.rl_zfb:
                payModeDialog.findViewById(R.id.pick_weixin).setVisibility(View.GONE);
                payModeDialog.findViewById(R.id.pick_zfb).setVisibility(View.VISIBLE);
                updatePayModeText("支付宝");
                payModeDialog.dismiss();
                break;
            case R.id.rl_weixin:
                payModeDialog.findViewById(R.id.pick_zfb).setVisibility(View.GONE);
                payModeDialog.findViewById(R.id.pick_weixin).setVisibility(View.VISIBLE);
                updatePayModeText("微信");
                payModeDialog.dismiss();
                break;
        }
    }

    private void submitDonation() {
        String moneyEdt = amountInput.getText().toString();
        if (TextUtils.isEmpty(moneyEdt)) {
            showToast("请输入有效金额");
            return;
        }

        // The amount is converted to cents by rounding float math. For example, "5.20" gives 520.
        int money = Math.round(Float.valueOf(moneyEdt) * 100);
        // Limits are in cents. For example, "0.5" gives 50 and is rejected as under one unit,
        // "9999.99" gives 999999 and passes, and "10000" gives 1000000 and is rejected.
        if (money <= 0) {
            showToast("请输入有效金额");
            return;
        } else if (money < 100) {
            showToast("输入一元钱试试");
            return;
        } else if (money >= 1000000) { //万
            showToast("打赏虽好，可不要过万哦");
            return;
        }

        // 用户选中的支付方式, 默认支付宝
        String payType = "2";
        // If no mode is stored, the Alipay label is assumed, which keeps payType "2". Any other
        // stored label sends "1".
        String currentPayMode = PrefUtils.getString(this, "SP_LAST_PAY_MODE", "支付宝");
        boolean isAlipay = TextUtils.equals(currentPayMode, "支付宝");
        if (!isAlipay) {
            payType = "1"; // 微信
        }

        // 用户留言
        String message = messageInput.getText().toString();
        // The amount is sent as whole cents in text, for example "520" for 5.20.
        String amount = String.valueOf(money);
        String appType = "1";
        String deviceNo = AppUtils.getDeviceId(this);
        String deviceModel = Build.MODEL;

        // The timestamp has millisecond precision and is formatted with the China locale.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA);
        Date date = new Date();
        String dateTime = sdf.format(date);

        if (TextUtils.equals(payType, "1")) {
            EventTracker.onEvent(asContext(), "support_by_weichat", "打赏-微信付款");
        } else {
            EventTracker.onEvent(asContext(), "support_by_alipay", "打赏支付宝付款");
        }

        // The progress dialog shown here is dismissed by both callbacks. On success it is
        // dismissed after openPaymentUrl returns.
        showProgressDialog();
        JZApp.getJzNetApi()
                .reward(payType, appType, amount, message, deviceNo, deviceModel, dateTime)
                .compose(JZApp.<ApiResponse<PayOrderData>>workerSIOThreadChange())
                .subscribe(new Consumer<ApiResponse<PayOrderData>>() {
                    @Override
                    public void accept(ApiResponse<PayOrderData> payOrderDataApiResponse) throws Exception {
                        if (payOrderDataApiResponse.isSuccess() && payOrderDataApiResponse.getData() != null) {
                            PayOrderData orderData = payOrderDataApiResponse.getData();
                            // orderId is stored before the URL is opened, so onResume has it when
                            // the user comes back from the payment app.
                            orderId = orderData.getTradeNo();
                            openPaymentUrl(orderData.getPayUrl());
                        } else {
                            showToast(payOrderDataApiResponse.getMessage());
                        }
                        dismissProgressDialog();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.d("pay_reward failed ", throwable);
                        showToast("支付系统维护,请稍后再试!");
                        dismissProgressDialog();
                    }
                });
    }

    /**
     * 开始支付
     * 微信支付直接提供了一个weixin://协议的url, 直接跳转
     * 其他url使用webView加载, 在PayWebViewClient中监控跳转
     */
    private void openPaymentUrl(String paymentUrl) {
        /**
         * 微信返回的的url为: weixin://...
         */
        boolean isWeChat = paymentUrl.startsWith("weixin");
        // Only URLs that start with "weixin" are launched as intents from here. Every other URL is
        // loaded into webView, where PayWebViewClient catches app schemes.
        if (isWeChat) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(paymentUrl));
                startActivity(intent);
                // This flag is set only when the direct launch succeeds. The parseBrowsableIntent
                // fallback below leaves it unchanged, so onResume queries nothing after that path.
                waitingForPayReturn = true;
                dismissProgressDialog();
            } catch (NullPointerException | ActivityNotFoundException e1) {
                try {
                    Intent intent = parseBrowsableIntent(paymentUrl);
                    startActivity(intent);
                } catch (URISyntaxException | ActivityNotFoundException e) {
                    // A URISyntaxException ends here with no toast. A missing app shows a message
                    // chosen from the URL, and since this branch only handles "weixin" URLs, the
                    // first case is the one that matches.
                    if (e instanceof ActivityNotFoundException) {
                        String msg = null;
                        if (paymentUrl.startsWith("weixin")) {
                            msg = "未安装微信";
                        } else if (paymentUrl.contains("alipay")) {
                            msg = "未安装支付宝";
                        } else if (paymentUrl.contains("mqqapi")) {
                            msg = "未安装qq";
                        }
                        if (!TextUtils.isEmpty(msg)) {
                            showToast(msg);
                            dismissProgressDialog();
                        }
                    }
                }
            }
        } else {
            /**
             * 支付宝网页支付, 启动webView
             */
            if (webView == null) {
                // The WebView is built once: no cache, JavaScript on, DOM storage off and network
                // images blocked. Mixed-content mode is set only from API 21, where the setting
                // exists.
                webView = new WebView(this);
                WebSettings settings = webView.getSettings();
                settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
                settings.setJavaScriptEnabled(true); // 启用js
                settings.setDomStorageEnabled(false);
                settings.setBlockNetworkImage(true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
                }
                webView.setWebViewClient(new PayWebViewClient());
            }
            webView.loadUrl(paymentUrl);
        }
    }

    /**
     * parseUri with flags 0 parses an intent: URI or a plain URI into an intent. The component and
     * the selector (the selector from API 15) are then cleared and CATEGORY_BROWSABLE is added, so
     * the intent resolves only through its action, data and categories.
     */
    private static Intent parseBrowsableIntent(String uri) throws URISyntaxException {
        Intent intent = Intent.parseUri(uri, 0);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setComponent(null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            intent.setSelector(null);
        }
        return intent;
    }

    /**
     * shouldOverrideUrlLoading always returns true, so the WebView never follows a link by itself.
     * http and https links are loaded again through webView.loadUrl, and other schemes are
     * launched as intents or dropped.
     */
    private class PayWebViewClient extends WebViewClient {
        /**
         * 监控是否出现特殊的URI 协议,  关键字: weixin, alipay
         * 出现后不再使用webView
         *
         * @param view WebView
         * @param url  URL
         * @return 任何情况 返回true
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            try {
                if (url.startsWith("http") || url.startsWith("https")) {
                    webView.loadUrl(url);
                } else {
                    // The WebView is torn down and set to null before the app is launched, so the
                    // next web payment builds a new one. The launch and fallback steps match those
                    // in openPaymentUrl. A scheme with neither keyword is ignored.
                    if (url.startsWith("weixin") || url.contains("alipay")) {
                        webView.stopLoading();
                        webView.clearHistory();
                        webView.removeAllViews();
                        webView.destroy();
                        webView = null;

                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(intent);
                            waitingForPayReturn = true;
                            dismissProgressDialog();
                        } catch (NullPointerException | ActivityNotFoundException e1) {
                            try {
                                Intent intent = parseBrowsableIntent(url);
                                startActivity(intent);
                            } catch (URISyntaxException | ActivityNotFoundException e) {
                                if (e instanceof ActivityNotFoundException) {
                                    String msg = null;
                                    if (url.startsWith("weixin")) {
                                        msg = "未安装微信";
                                    } else if (url.contains("alipay")) {
                                        msg = "未安装支付宝";
                                    } else if (url.contains("mqqapi")) {
                                        msg = "未安装qq";
                                    }
                                    if (!TextUtils.isEmpty(msg)) {
                                        showToast(msg);
                                        dismissProgressDialog();
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception from the redirect handling is logged, and the method still returns
                // true.
                Log.e("pay reward", e.toString());
            }
            return true;
        }
    }


    /**
     * The dialog is built once and reused. The check mark is set from the stored mode only when
     * the dialog is created; after that, onClick switches the two marks.
     */
    private void showPayModeDialog() {
        if (payModeDialog == null) {
            payModeDialog = new Dialog(this, R.style.dialog2);
            payModeDialog.setContentView(R.layout.dialog_pay_mode);
            payModeDialog.findViewById(R.id.rl_zfb).setOnClickListener(this);
            payModeDialog.findViewById(R.id.rl_weixin).setOnClickListener(this);

            String lastPayMode = PrefUtils.getString(this, "SP_LAST_PAY_MODE", "支付宝");
            // A stored label other than the two cases leaves both marks in their layout state.
            switch (lastPayMode) {
                case "支付宝":
                    payModeDialog.findViewById(R.id.pick_zfb).setVisibility(View.VISIBLE);
                    break;
                case "微信":
                    payModeDialog.findViewById(R.id.pick_weixin).setVisibility(View.VISIBLE);
                    break;
            }

        }
        payModeDialog.show();
    }

    @Override
    public boolean isStatusBarTintEnabled() {
        // Status bar tinting needs both the base class's consent and a release above API 19.
        return super.isStatusBarTintEnabled() && Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT;
    }
}
