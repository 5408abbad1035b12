/*
 * Settings screen for cloud sync. It lets the user choose Wi-Fi-only or any-network syncing, push
 * all local data, re-pull everything from the server, upload a log, and see the last finished sync
 * time. Each button starts work in SyncService or SignatureService and shows a non-cancelable
 * progress dialog. The outcome comes back as events on the app event bus, whose handler closes the
 * dialog and shows a message. A result meaning the login has expired sets reloginPending and
 * starts a logout; the UserOptionBuilder event that follows is what closes the screen and opens
 * the phone login.
 */
package com.lormevio.accounting.jz.setup;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import io.reactivex.functions.Consumer;

import com.lormevio.accounting.R;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.dialog.TwoButtonDialog;
import com.lormevio.accounting.event.DataUpdateEvent;
import com.lormevio.accounting.event.UserOptionBuilder;
import com.lormevio.accounting.event.UserParam;
import com.lormevio.accounting.event.UserUpdateParam;
import com.lormevio.accounting.event.FlagTextParam;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.PrefUtils;
import com.lormevio.accounting.util.ToastCompat;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.LoginsActivity;
import com.lormevio.accounting.net.ApiResponse;
import com.lormevio.accounting.net.data.AboutUsData;
import com.lormevio.accounting.sync.SignatureService;
import com.lormevio.accounting.sync.SyncService;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

public class DataSyncActivity extends BaseActivity implements View.OnClickListener {

    private View wifiCheckView;
    private View allNetCheckView;
    /**
     * Set only when a sync reports code -5555. A UserOptionBuilder event is acted on only while
     * this is true, so user events from elsewhere do not close this screen.
     */
    private boolean reloginPending = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_sync);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        findViewById(R.id.sync_on_all).setOnClickListener(this);
        findViewById(R.id.sync_on_wifi).setOnClickListener(this);
        findViewById(R.id.sync_upload).setOnClickListener(this);
        findViewById(R.id.sync_pull).setOnClickListener(this);
        findViewById(R.id.upload_log).setOnClickListener(this);
        wifiCheckView = findViewById(R.id.check_wifi);
        allNetCheckView = findViewById(R.id.check_all_net);
        // The mode is stored as the text "true" or "false". parseBoolean turns any other stored
        // value, including none, into false, so the Wi-Fi option is checked by default.
        setNetworkMode(Boolean.parseBoolean(PrefUtils.getString(this, "SP_KEY_SYNC_ALL_NET")));
        loadLastSyncDate();
        loadAboutUs();
        addSubscription(JZApp.getEBus().toObservable().subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) throws Exception {
                if (o instanceof DataUpdateEvent) {
                    dismissProgressDialog();
                    DataUpdateEvent event = (DataUpdateEvent) o;
                    // Code 1 is success; reloading the last sync time refreshes the label with the
                    // new finish time.
                    if (event.code == 1) {
                        showToast("数据更新成功");
                        loadLastSyncDate();
                    } else if (event.code == -5555) {
                        // login no longer valid: log out, then send the user to the login page
                        reloginPending = true;
                        // The dialog closed a few lines above is shown again so the screen stays
                        // blocked while the logout runs.
                        showProgressDialog();
                        SyncService.startLogout(asContext());
                    } else {
                        showToast("数据更新失败！");
                    }
                } else if (o instanceof UserOptionBuilder) {
                    if (reloginPending) {
                        dismissProgressDialog();
                        finish();
                        // The login screen is opened with the mobile number read from the current
                        // user and 0 as its second argument.
                        startActivity(LoginsActivity.createPhoneIntent(asContext(), JZApp.getCurrentUser().getMobileNo(), 0));
                        showToast("账户信息已过期，请重新登录");
                    }
                } else if (o instanceof FlagTextParam) {
                    FlagTextParam textParam = (FlagTextParam) o;
                    dismissProgressDialog();
                    if (textParam.enabled) {
                        showToast("上传成功！");
                    } else {
                        showToast("上传失败！" + textParam.text);
                    }
                } else if (o instanceof UserUpdateParam) {
                    dismissProgressDialog();
                    showToast("数据同步成功！");
                } else if (o instanceof UserParam) {
                    dismissProgressDialog();
                    UserParam param = (UserParam) o;
                    // UserParam carries the error code in its position field and the description
                    // in title. For example, code 3 with title "x" gives "…code=3, desc=x".
                    showToast(String.format(Locale.getDefault(), "数据同步异常->code=%d, desc=%s", param.position, param.title));
                }
            }
        }));
    }

    private void loadAboutUs() {
        // Skipped when offline. This request shows no dialog of its own, and a failure is only
        // logged.
        if (!AppUtils.isNetworkAvailable(this)) return;
        // Sends a fixed app identifier and the saved access token.
        addSubscription(JZApp.getJzNetApi().getAboutUs("com.jz.rj", PrefUtils.getString(this, "accessToken"))
                .compose(JZApp.<ApiResponse<AboutUsData>>workerSIOThreadChange())
                .subscribe(new Consumer<ApiResponse<AboutUsData>>() {
                               @Override
                               public void accept(ApiResponse<AboutUsData> response) throws Exception {
                                   handleAboutUsResult(response);
                               }

                               public void handleAboutUsResult(ApiResponse<AboutUsData> response) throws Exception {
                                   if (response.isSuccess()) {
                                       AboutUsData data = response.getData();
                                       // Only a successful response with data replaces the stored
                                       // group key; otherwise the previous value stays.
                                       if (data != null) {
                                           PrefUtils.putString(asContext(), "SP_JOIN_QQ_GROUP_KEY", data.getGroupKeyAndroid());
                                       }
                                   }
                                   dismissProgressDialog();
                               }
                           }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                handleAboutUsError(throwable);
                            }

                            public void handleAboutUsError(Throwable throwable) throws Exception {
                                dismissProgressDialog();
                                logger.error("getDataAboutUs failed->", throwable);
                            }
                        }
                ));
    }

    @Override
    public void showProgressDialog() {
        // Every progress dialog on this screen becomes non-cancelable, including those shown from
        // dialog buttons and the event handler. It closes only through dismissProgressDialog in a
        // result handler.
        super.showProgressDialog();
        setProgressCancelable(false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sync_on_wifi:
                setNetworkMode(false);
                break;
            case R.id.sync_on_all:
                setNetworkMode(true);
                break;
            case R.id.sync_upload:
                showProgressDialog();
                // Pushes all data for the current user; the dialog stays up until an event handler
                // dismisses it.
                SyncService.startPushAllData(this, JZApp.getCurrentUser().getUserId());
                break;
            case R.id.upload_log:
                showUploadLogDialog();
                break;
            case R.id.sync_pull:
                // Registration is checked before the network, so an unregistered user who is also
                // offline sees the login message. That toast uses the application context.
                if (!JZApp.getCurrentUser().isUserRegistered()) {
                    ToastCompat.makeText(asContext().getApplicationContext(), "登录后才可同步数据哦", Toast.LENGTH_SHORT).show();
                } else if (AppUtils.isNetworkAvailable(this)) {
                    showPullDialog();
                } else {
                    showToast("请检查网络连接");
                }
                break;
        }
    }

    /**
     * Updates both check marks and saves the choice on every tap, even when it does not change.
     */
    private void setNetworkMode(boolean mode) {
        if (mode) {
            allNetCheckView.setVisibility(View.VISIBLE);
            wifiCheckView.setVisibility(View.GONE);
        } else {
            allNetCheckView.setVisibility(View.GONE);
            wifiCheckView.setVisibility(View.VISIBLE);
        }
        PrefUtils.putString(this, "SP_KEY_SYNC_ALL_NET", String.valueOf(mode));
    }

    private void showPullDialog() {
        // Read once when the dialog is built, so the pull uses the user who was current at that
        // moment.
        final String userId = JZApp.getCurrentUserId();
        new TwoButtonDialog(this)
                .setMessage("请在“将本机数据同步到云端”操作成功后进行，否则未同步的数据将会丢失。\n" +
                        "建议WIFI下操作")
                .setNegativeButton("立即拉取", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SyncService.startRepullAllData(asContext(), userId);
                        dialog.dismiss();
                        // The service is started before the progress dialog is shown; the dialog
                        // then waits for an event handler to dismiss it.
                        showProgressDialog();
                    }
                })
                .setPositiveButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    private void showUploadLogDialog() {
        new TwoButtonDialog(this)
                .setMessage(String.format("请在工作人员引导下操作\n也可加QQ群%s反馈", "123456789"))
                .setNegativeButton("仍然上传", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Starts the log upload with both optional arguments null; the progress
                        // dialog stays until an event handler dismisses it.
                        SignatureService.startUploadLog(asContext(), null, null);
                        showProgressDialog();
                    }
                })
                .setPositiveButton("联系工作人员", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Unlike the upload button, this one does not dismiss the dialog itself.
                        AppUtils.joinQqGroup(asContext(), null);
                    }
                }).show();
    }

    private void loadLastSyncDate() {
        addSubscription(DaoManager2.getInstance().getRecordDao()
                .loadLastFinishedSyncTime(this, JZApp.getCurrentUser().getUserId())
                .compose(JZApp.<Long>workerSThreadChange())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Exception {
                        showLastSyncDate(aLong);
                    }

                    public void showLastSyncDate(Long aLong) throws Exception {
                        TextView textView = (TextView) findViewById(R.id.sync_last_date);
                        // Values up to 1000 count as no sync yet: 0, for example, shows the
                        // not-yet-synced text. Any real epoch time in milliseconds is shown as a
                        // long date with a short time.
                        if (aLong > 1000) {
                            textView.setText(String.format("最后同步日期:%s", DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT).format(new Date(aLong))));
                        } else {
                            textView.setText("尚未有同步记录");
                        }
                    }
                }));
    }
}
