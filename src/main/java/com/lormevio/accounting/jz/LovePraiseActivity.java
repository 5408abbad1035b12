/*
 * Shows the app's icon, name and version, with actions for an update check, the about page, rating
 * in the app market, sharing and a support page. Rating and sharing report a reward through
 * submitRewardAction with type "3" or "2". On success the share reward shows its toast at once,
 * while the rating reward sets pendingBonusToast so onResume shows the toast after the user
 * returns from the market. checkForUpdate asks the server for the latest app data and offers a
 * download dialog when the server version is newer. Share results come back through
 * onActivityResult and ShareHelper, and shareRewardPending decides whether a successful share
 * earns the reward.
 */
package com.lormevio.accounting.jz;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import io.reactivex.functions.Consumer;

import com.lormevio.accounting.AppConfig;
import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ViewCache;
import com.lormevio.accounting.dialog.ShareDialog;
import com.lormevio.accounting.dialog.TwoButtonDialog;
import com.lormevio.accounting.net.ApiResponse;
import com.lormevio.accounting.net.data.AboutUsData;
import com.lormevio.accounting.sync.SignatureService;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.util.PrefUtils;
import com.lormevio.accounting.util.ToastCompat;
import com.belnorex.yysharelib.ShareHelper;

public class LovePraiseActivity extends BaseActivity implements View.OnClickListener {

    private View rootView;
    /**
     * Set when the rating reward succeeds; onResume shows the bonus toast once and clears the
     * flag, so a response that arrives while the activity is in front waits for the next resume.
     */
    private boolean pendingBonusToast;
    /**
     * True when the last share type picked in ShareDialog was 2; onActivityResult reads it to
     * choose between the reward request and a plain success toast.
     */
    private boolean shareRewardPending;

    @Override
    protected void onResume() {
        super.onResume();
        if (pendingBonusToast) {
            showToast("好评成功 +2天");
            pendingBonusToast = false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_love_praise);
        // Records one visit event per creation, before the views are set up.
        EventTracker.trackEvent(asContext(), "belnorex_love", "爱的鼓励");
        setupViews();
    }

    private void setupViews() {
        rootView = findViewById(R.id.container);
        final Toolbar toolbar = (Toolbar) ViewCache.findCachedView(rootView, R.id.toolbar);
        setSupportActionBar(toolbar);
        showAppInfo();
        // All five actions route to onClick, which dispatches on the view id.
        ViewCache.findCachedView(rootView, R.id.check_version).setOnClickListener(this);
        ViewCache.findCachedView(rootView, R.id.about_us).setOnClickListener(this);
        ViewCache.findCachedView(rootView, R.id.five_star_comment).setOnClickListener(this);
        ViewCache.findCachedView(rootView, R.id.share_app).setOnClickListener(this);
        ViewCache.findCachedView(rootView, R.id.btn_next).setOnClickListener(this);
        // AppConfig.hideDadashang hides the share entry with GONE, so it takes no space.
        boolean isHideDadashang = AppConfig.hideDadashang;
        ViewCache.findCachedView(rootView, R.id.share_app).setVisibility(isHideDadashang ? View.GONE : View.VISIBLE);
    }

    private void showAppInfo() {
        final JZImageView appIconView = (JZImageView) ViewCache.findCachedView(rootView, R.id.app_icon);
        final TextView appNameView = (TextView) ViewCache.findCachedView(rootView, R.id.app_name);
        final TextView appVersionView = (TextView) ViewCache.findCachedView(rootView, R.id.app_version);
        final ApplicationInfo info = getApplicationInfo();
        final PackageManager pm = getPackageManager();
        final Drawable iconDrawable = pm.getApplicationIcon(info);
        // labelRes is 0 when the manifest label is a literal string, and then nonLocalizedLabel
        // holds the text; otherwise the localized resource is loaded.
        final int appNameResId = info.labelRes;
        appNameView.setText(appNameResId == 0 ? info.nonLocalizedLabel.toString()
                : getString(appNameResId));
        appIconView.setImageDrawable(iconDrawable);
        // The version shown is a fixed string, the same one checkForUpdate compares against.
        appVersionView.setText(String.format("版本：%s", "3.6.1"));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.check_version:
                TextView checkVersionView = (TextView) ViewCache.findCachedView(rootView, R.id.check_version);
                // The check runs only while the view shows its default label text; with any other
                // text, clicks do nothing.
                if ("检查更新".equals(checkVersionView.getText().toString())) {
                    checkForUpdate();
                }
                break;
            case R.id.btn_next:
                EventTracker.trackEvent(asContext(), "support_us_click", "打赏-点击打赏");
                startActivity(new Intent(this, SupportUsActivity.class));
                break;
            case R.id.about_us:
                startActivity(new Intent(this, AboutUsActivity.class));
                break;
            case R.id.five_star_comment:
                EventTracker.trackEvent(asContext(), "love_good", "爱的鼓励-五星好评");
                // startActivity throws when no app handles the market URI. Because the reward call
                // comes after it, the reward is submitted only when the market opened; otherwise a
                // toast is shown instead.
                try {
                    final Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=com.jz.rj"));
                    startActivity(intent);
                    submitRewardAction("3");
                } catch (Exception e) {
                    ToastCompat.makeText(asContext(), "未安装应用市场!", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.share_app:
                EventTracker.trackEvent(asContext(), "love_share_to_friends", "爱的鼓励-分享给好友");
                new ShareDialog(asContext(), new ShareDialog.ShareListener() {
                    @Override
                    public void onShareSelected(int shareType) {
                        // Only share type 2 marks the share for a reward; picking any other type
                        // clears the flag.
                        shareRewardPending = shareType == 2;
                    }
                }).showFromActivity(this);
                break;
        }
    }

    /**
     * 检查app更新
     */
    private void checkForUpdate() {
        // When offline, the check stops before the progress dialog is shown.
        if (!AppUtils.isNetworkConnected(this)) {
            showToastResId(R.string.network_not_connected);
            return;
        }
        showProgressDialog();
        addSubscription(JZApp.getJzNetApi()
                .getAboutUs("com.jz.rj", PrefUtils.getString(this, "accessToken"))
                .compose(JZApp.workerSIOThreadChange())
                .subscribe(new Consumer() {
                    @Override
                    public void accept(Object response) throws Exception {
                        handleResponse((ApiResponse) response);
                    }

                    public void handleResponse(ApiResponse<AboutUsData> response) throws Exception {
                        dismissProgressDialog();
                        // A failed or empty response is only logged and shows no toast; the dialog
                        // was already dismissed above.
                        if (!response.isSuccess()) {
                            logger.d("get start data failed!->" + response);
                            return;
                        }
                        AboutUsData mAboutUsData = response.getResult();
                        if (mAboutUsData == null) {
                            logger.d("get start data failed!->" + response);
                            return;
                        }
                        // A response without app data is treated as already up to date.
                        if (mAboutUsData.getApp() == null) {
                            showToast("您当前正在使用最新版本~");
                            return;
                        }
                        AboutUsData.App app = mAboutUsData.getApp();
                        String anum = app.getAnum();
                        String content = app.getContent();
                        String appDownloadUrl = app.getUrl();
                        // An update is offered only when compareVersions ranks the server's anum
                        // above the built-in version string; an equal or lower value shows the
                        // up-to-date toast.
                        boolean needUpgrade = AppUtils.compareVersions(anum, "3.6.1") > 0;
                        if (needUpgrade) {
                            showUpgradeDialog(anum, content, appDownloadUrl);
                        } else {
                            showToast("您当前正在使用最新版本~");
                        }
                    }
                }, new Consumer() {
                    @Override
                    public void accept(Object throwable) throws Exception {
                        handleError((Throwable) throwable);
                    }

                    // Any request failure is reported as no new version found, after the progress
                    // dialog is dismissed.
                    public void handleError(Throwable throwable) throws Exception {
                        dismissProgressDialog();
                        showToast("未发现新版本~");
                        logger.d("checkForUpdate failed!", throwable);
                    }
                }));
    }

    private void showUpgradeDialog(final String version, final String content, final String url) {
        new TwoButtonDialog(this)
                .setMessage("您当前版本过低，请升级到最新版本体验更多功能吧~")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Starts the background download with the server's version, notes and URL,
                        // then closes the dialog; cancel only closes it.
                        DownloadService.startForceUpdate(asContext(), version, content, url);
                        showToast("后台下载中，稍后请点击安装新版本");
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // ShareHelper reads the share outcome from the result. Error code 0 is success, 1 is
        // cancel and 2 is error, as the toasts show, and any other code is only logged. The super
        // call runs after the share handling.
        ShareHelper.handleActivityResult(requestCode, resultCode, data, new ShareHelper.ShareCallback() {
            @Override
            public void onShareResult(int platformId, int errorCode) {
                if (errorCode == 0) {
                    if (shareRewardPending) {
                        submitRewardAction("2");
                    } else {
                        ToastCompat.makeText(asContext(), "分享成功", Toast.LENGTH_SHORT).show();
                    }
                } else if (errorCode == 2) {
                    ToastCompat.makeText(asContext(), "分享出错", Toast.LENGTH_SHORT).show();
                } else if (errorCode == 1) {
                    ToastCompat.makeText(asContext(), "分享取消", Toast.LENGTH_SHORT).show();
                } else {
                    logger.d("share", "???????");
                }
            }
        });
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Reports a reward action for the current user: type "2" for sharing, "3" for rating. On
     * success the share toast shows at once, other types defer theirs to onResume, and
     * SignatureService is started in both cases; failures are only logged.
     */
    private void submitRewardAction(final String type) {
        addSubscription(JZApp.getJzNetApi()
                .addIntegral(JZApp.getCurrentUser().getUserId(), type)
                .compose(JZApp.workerSIOThreadChange())
                .subscribe(new Consumer() {
                    @Override
                    public void accept(Object response) throws Exception {
                        handleResponse((ApiResponse) response);
                    }

                    public void handleResponse(ApiResponse response) throws Exception {
                        if (response.isSuccess()) {
                            if ("2".equals(type)) {
                                showToast("分享成功 +2天");
                            } else {
                                pendingBonusToast = true;
                            }
                            SignatureService.startSignature(asContext());
                        }
                    }
                }, new Consumer() {
                    @Override
                    public void accept(Object throwable) throws Exception {
                        logger.d("submitRewardAction failed!", (Throwable) throwable);
                    }
                }));
    }
}
