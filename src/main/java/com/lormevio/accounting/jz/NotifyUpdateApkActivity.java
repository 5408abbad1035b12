/*
 * Shows a prompt to either download or install a new APK, with the mode set by a string extra that
 * one of the two static intent builders writes. onCreate fills the message and button labels for
 * that mode. onClick sends the "now" button to starting DownloadService or to installation. It
 * sends the "next time" button to closing only this screen or, in force mode, every activity. On
 * Android O and later, installation first checks whether installs are allowed; if not, it requests
 * REQUEST_INSTALL_PACKAGES, opens the unknown-sources settings on denial, and retries installApk
 * when that screen returns. All state lives in the launching intent's extras.
 */
package com.lormevio.accounting.jz;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.PrefUtils;

import java.io.File;

public class NotifyUpdateApkActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Extra keys shared by the builders and the readers below, so a key changed on one side leaves
     * the other side reading null or the default.
     */
    private static final String KEY_TYPE = "PARAM_TYPE";
    private static final String KEY_VERSION = "PARAM_VERSION";
    private static final String KEY_UPDATE_DESC = "PARAM_UPDATE_DESC";
    private static final String KEY_APK_POSITION = "PARAM_APK_POSITION";
    private static final String KEY_FORCE = "PARAM_FORCE";

    /**
     * Mode values stored under KEY_TYPE; a missing or other value makes both onCreate and the
     * "now" button just finish.
     */
    private static final String TYPE_DOWNLOAD_APK = "TYPE_DOWNLOAD_APK";
    private static final String TYPE_INSTALL_APK = "TYPE_INSTALL_APK";

    /**
     * Request codes that link the permission and settings callbacks back to the install flow.
     */
    private static final int REQUEST_INSTALL_PERMISSION = 1366;
    private static final int REQUEST_UNKNOWN_SOURCES = 1367;


    /**
     * @param versionStr  apk版本
     * @param updateDesc  更新说明
     * @param apkPosition apk下载的位置
     */
    public static Intent buildInstallIntent(Context context, String versionStr
            , String updateDesc, String apkPosition) {
        // No KEY_FORCE is written here, so in install mode force mode can come only from the
        // stored preferences checked in onClick.
        Intent intent = new Intent(context, NotifyUpdateApkActivity.class);
        intent.putExtra(KEY_TYPE, TYPE_INSTALL_APK);
        intent.putExtra(KEY_VERSION, versionStr);
        intent.putExtra(KEY_UPDATE_DESC, updateDesc);
        intent.putExtra(KEY_APK_POSITION, apkPosition);
        return intent;
    }

    /**
     * 获取apk下载的Intent
     *
     * @param isForce     是否强制更新
     */
    public static Intent buildDownloadIntent(Context context, String versionStr
            , String updateDesc, String apkPosition, boolean isForce) {
        Intent intent = new Intent(context, NotifyUpdateApkActivity.class);
        intent.putExtra(KEY_TYPE, TYPE_DOWNLOAD_APK);
        intent.putExtra(KEY_UPDATE_DESC, updateDesc);
        intent.putExtra(KEY_VERSION, versionStr);
        intent.putExtra(KEY_APK_POSITION, apkPosition);
        intent.putExtra(KEY_FORCE, isForce);
        return intent;
    }


    @Override
    protected boolean isSkinEnabled() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notify_update);
        findViewById(R.id.install_now).setOnClickListener(this);
        findViewById(R.id.install_next_time).setOnClickListener(this);
        Intent intent = getIntent();
        String type = intent.getStringExtra(KEY_TYPE);
        // The type decides which view setup runs; a screen launched without a known type closes at
        // once.
        if (TYPE_DOWNLOAD_APK.equals(type)) {
            initDownloadView();
        } else if (TYPE_INSTALL_APK.equals(type)) {
            initInstallView();
        } else {
            finish();
        }
    }

    private void initDownloadView() {
        TextView messageTxt = (TextView) findViewById(R.id.message_txt);
        TextView nowTxt = (TextView) findViewById(R.id.install_now);
        TextView nextTxt = (TextView) findViewById(R.id.install_next_time);
        nowTxt.setText("立即更新");
        String version = getIntent().getStringExtra(KEY_VERSION);
        String desc = getIntent().getStringExtra(KEY_UPDATE_DESC);
        // Only the intent flag drives the label here, and the default is false when the extra is
        // absent.
        boolean isForceUpdate = getIntent().getBooleanExtra(KEY_FORCE, false);
        if (isForceUpdate) {
            // In force mode the second button is relabelled to exit the app, since onClick then
            // closes every activity.
            nextTxt.setText("退出应用");
        } else {
            nextTxt.setText("下次再说");
        }
        // The update notes are shown as given, with no version line and no separator replacement,
        // unlike install mode.
        messageTxt.setText(desc);
    }

    private void initInstallView() {
        TextView messageTxt = (TextView) findViewById(R.id.message_txt);
        StringBuilder desc = new StringBuilder();
        desc.append("已下载好新版本安装包，是否安装\n\n");

        String version = getIntent().getStringExtra(KEY_VERSION);
        String updateDesc = getIntent().getStringExtra(KEY_UPDATE_DESC);
        if (!TextUtils.isEmpty(version)) {
            desc.append("版本：").append(version);
        }

        if (!TextUtils.isEmpty(updateDesc)) {
            // Semicolons in the notes become line breaks, e.g. "fix a;fix b" shows as two lines.
            updateDesc = updateDesc.replace(";", "\n");
            desc.append("更新说明：\n").append(updateDesc);
        }

        messageTxt.setText(desc);

    }

    @Override
    public void onClick(View v) {
        // Force mode applies when the intent's force flag is set, or with both the stored
        // "forceUpdate" flag (true when unset) and a stored
        // "forceUpdateVer" newer than "3.6.1", compared part by part as numbers, e.g. "3.7.0"
        // and "3.10.0" qualify.
        boolean isForceUpdate = getIntent().getBooleanExtra(KEY_FORCE, false)
                || (PrefUtils.getBoolean(this, "forceUpdate", true)
                && AppUtils.compareVersions(PrefUtils.getString(getApplicationContext(), "forceUpdateVer"), "3.6.1") > 0);
        switch (v.getId()) {
            case R.id.install_now:
                // The mode is read again from the intent because no field keeps it.
                String type = getIntent().getStringExtra(KEY_TYPE);
                if (TYPE_DOWNLOAD_APK.equals(type)) {
                    startDownload(isForceUpdate);
                } else if (TYPE_INSTALL_APK.equals(type)) {
                    installApk();
                } else {
                    finish();
                }
                break;
            case R.id.install_next_time:
                if (isForceUpdate) {
                    // Declining in force mode closes every activity rather than only this one.
                    finishEveryActivity();
                } else {
                    finish();
                }
                break;
        }
    }

    private void installApk() {
        String apkPosition = getIntent().getStringExtra(KEY_APK_POSITION);
        // Without a file location there is nothing to install, so the screen closes.
        if (TextUtils.isEmpty(apkPosition)) {
            finish();
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From O on, installing an APK needs the user's per-app allowance, which this call
            // reports.
            boolean canInstallPackage = getPackageManager().canRequestPackageInstalls();
            if (canInstallPackage) {
                AppUtils.installApk(asContext(), new File(apkPosition));
            } else {
                // The answer comes back in onRequestPermissionsResult under
                // REQUEST_INSTALL_PERMISSION.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.REQUEST_INSTALL_PACKAGES}, REQUEST_INSTALL_PERMISSION);
            }
        } else {
            AppUtils.installApk(asContext(), new File(apkPosition));
        }
    }


    private void startDownload(boolean isForceUpdate) {
        // Version, notes and location go to the service so the download goes on after this screen
        // closes.
        DownloadService.startForceUpdate(this, getIntent().getStringExtra(KEY_VERSION)
                , getIntent().getStringExtra(KEY_UPDATE_DESC), getIntent().getStringExtra(KEY_APK_POSITION));
        showToast("后台下载中，请稍后点击安装....");
        if (isForceUpdate) {
            finishEveryActivity();
        } else {
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_INSTALL_PERMISSION) {
            // An empty result array, as when the request is cancelled, counts as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // The location is non-empty here because installApk checked it before making the
                // request.
                String apkPosition = getIntent().getStringExtra(KEY_APK_POSITION);
                AppUtils.installApk(asContext(), new File(apkPosition));
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // On denial the user is sent to the unknown-sources setting, and the return is
                    // handled in onActivityResult.
                    Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                    startActivityForResult(intent, REQUEST_UNKNOWN_SOURCES);
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_UNKNOWN_SOURCES) {
            // Whatever the result code, installApk checks the allowance again, so it installs if
            // allowed now or asks for permission again.
            installApk();
        }
    }
}
