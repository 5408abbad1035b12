/*
 * A settings screen covering account binding, password change, gesture and fingerprint app locks,
 * a status-bar style toggle, data export/sync/clean/merge, logout, a desktop shortcut and a hidden
 * build-info dialog. Views are built once in onCreate. refreshAccountViews and the gesture switch
 * are rebuilt whenever an AccountChangeEvent or SessionExpiredEvent arrives on the app event bus.
 * Lock switches never change state straight from a tap: each tap puts the switch back, and the
 * real state is set only after a dialog or verification succeeds. That code goes through
 * setFingerSwitchChecked and setGestureSwitchChecked, and the new UserExtra is written through
 * saveUserExtra.
 */
package com.lormevio.accounting.jz;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.b.DataManager;
import com.lormevio.accounting.c.AccountChangeEvent;
import com.lormevio.accounting.c.SessionExpiredEvent;
import com.lormevio.accounting.c.SkinAppliedEvent;
import com.lormevio.accounting.d.ConfirmDialog2;
import com.lormevio.accounting.d.FingerprintDialog;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserExtra;
import com.lormevio.accounting.g.Analytics;
import com.lormevio.accounting.g.CalendarUtils;
import com.lormevio.accounting.g.FingerprintUtils;
import com.lormevio.accounting.g.StatusBarHelper;
import com.lormevio.accounting.sync.SyncService;
import com.lormevio.accounting.tinker.app.AppConfig;
import com.lormevio.accounting.tinker.app.BaseBuildInfo;
import com.d.a.SkinManager;

import e.d.Action1;

import java.lang.reflect.Field;

public class SetupMoreActivity extends BaseActivity implements View.OnClickListener {

    /**
     * fingerPwdSwitch is assigned only when the device's fingerprint state is 0 or more. Code
     * touching it runs only from listeners and dialogs created in that same case.
     */
    private SwitchCompat fingerPwdSwitch, gesturePwdSwitch;
    /**
     * Kept so the set*SwitchChecked helpers can reattach the same listener after changing the
     * switch in code.
     */
    private CompoundButton.OnCheckedChangeListener fingerPwdListener, gesturePwdListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup_more);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        // Each setup step looks up and wires its own rows. The logout row and the event
        // subscription below rely on the current user being available.
        refreshAccountViews();
        setupLockSwitches();
        setupTransStatusSwitch();
        setupDataButtons();

        // Logout is offered only to registered users, and onClick checks registration again before
        // acting.
        View v = findViewById(R.id.log_out);
        User user = JZApp.getCurrentUser();
        if (user.isUserRegistered()) {
            v.setVisibility(View.VISIBLE);
            v.setOnClickListener(this);
        } else {
            v.setVisibility(View.GONE);
        }

        setupDebugClick();

        // This also closes the loop for logout: the loading dialog shown on the logout click is
        // dismissed here when an account or session event arrives.
        addSubscription(JZApp.getEBus().toObservable().g(new Action1<Object>() {
            @Override
            public void call(Object o) {
                if (o instanceof AccountChangeEvent || o instanceof SessionExpiredEvent) {//账号改变
                    SetupMoreActivity.this.dismissLoadingDialog();
                    // A session event flagged as a successful phone binding gets a confirmation
                    // dialog before the views are refreshed.
                    if (o instanceof SessionExpiredEvent && ((SessionExpiredEvent) o).bindMobileSuccess) {
                        showBindSuccessDialog();
                    }

                    SetupMoreActivity.this.refreshAccountViews();
                    User user = JZApp.getCurrentUser();
                    UserExtra userExtra = user.getUserExtra();
                    // The account may have changed, so the gesture switch is reset from the new
                    // user's data without firing its listener.
                    SetupMoreActivity.this.setGestureSwitchChecked(userExtra.hasGesturePwd());

                    // Finishing comes last, so the views are already refreshed if the screen stays
                    // open.
                    if (o instanceof SessionExpiredEvent && ((SessionExpiredEvent) o).shouldFinish()) {
                        SetupMoreActivity.this.finish();
                    }
                }

            }
        }));
    }

    /**
     * Simple one-button dialog, styled dialog2, whose OK button only closes it.
     */
    private void showBindSuccessDialog() {

        final Dialog dialog = new Dialog(SetupMoreActivity.this, R.style.dialog2);
        dialog.setContentView(R.layout.dialog_event_success);
        TextView text = (TextView) dialog.findViewById(R.id.text);
        text.setText("绑定手机号成功");
        dialog.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void setupDebugClick() {
        findViewById(R.id.debug_msg).setOnClickListener(new View.OnClickListener() {
            // Counter state lives in the listener itself. Each tap within 400 ms of the previous
            // one adds 1, and a longer gap restarts at 1. For example, eight taps 300 ms apart
            // reach 8 on the eighth tap and open the dialog; a ninth quick tap opens it again,
            // while a 500 ms pause resets the count.
            long lastClickTime = 0;
            int clickCount = 0;

            @Override
            public void onClick(View v) {
                long curTime = System.currentTimeMillis();
                if (curTime - lastClickTime <= 400) {
                    clickCount++;
                } else {
                    clickCount = 1;
                }
                lastClickTime = curTime;
                if (clickCount >= 8) {
                    showBuildInfo();
                }

            }
        });
    }

    /**
     * Three layouts are possible. Unregistered users see no binding, password or divider rows.
     * Registered users with a phone number see it masked by CalendarUtils.hideMobileNo, plus the
     * password row. Registered users without a number see a bind button instead. Listeners are set
     * again on each refresh, which is harmless because setOnClickListener replaces the old one.
     */
    private void refreshAccountViews() {
        User user = JZApp.getCurrentUser();
        boolean isMobileSet = !TextUtils.isEmpty(user.getMobileNo());

        View bindMobile = findViewById(R.id.bind_mobile);
        View modifyPwd = findViewById(R.id.modify_pwd);
        if (!user.isUserRegistered()) {
            bindMobile.setVisibility(View.GONE);
            modifyPwd.setVisibility(View.GONE);
            findViewById(R.id.bind_phone_div).setVisibility(View.GONE);
            findViewById(R.id.bind_part_div).setVisibility(View.GONE);
        } else {
            TextView bindMobileDesc = (TextView) findViewById(R.id.bind_mobile_desc);
            View bindMobileBtn = findViewById(R.id.bind_mobile_btn);
            TextView bindMobileVal = (TextView) findViewById(R.id.bind_mobile_val);

            if (isMobileSet) {
                bindMobileDesc.setText("手机号");
                bindMobileBtn.setVisibility(View.GONE);
                bindMobileVal.setVisibility(View.VISIBLE);
                bindMobileVal.setText(CalendarUtils.hideMobileNo(user.getMobileNo()));
                modifyPwd.setVisibility(View.VISIBLE);
                modifyPwd.setOnClickListener(this);
            } else {
                bindMobileDesc.setText("手机绑定");
                bindMobileBtn.setVisibility(View.VISIBLE);
                bindMobileVal.setVisibility(View.GONE);
                modifyPwd.setVisibility(View.GONE);
            }
            bindMobile.setOnClickListener(this);
        }
    }

    private void setupLockSwitches() {
        User user = JZApp.getCurrentUser();
        final UserExtra userExtra = user.getUserExtra();

        gesturePwdSwitch = (SwitchCompat) findViewById(R.id.gesture_pwd_switch);
        gesturePwdSwitch.setChecked(userExtra.hasGesturePwd());
        gesturePwdListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                User user = JZApp.getCurrentUser();
                if (user.isUserRegistered()) {
                    if (checked) {
                        //设置手势密码
                        setGestureSwitchChecked(false);
                        startActivity(LockPwdActivity.newSetPwdIntent(getContext()));
                    } else {//关闭手势密码
                        // A tap to turn off is undone until the user confirms in
                        // confirmCloseGesturePwd.
                        setGestureSwitchChecked(true);
                        confirmCloseGesturePwd();
                    }
                } else {
                    //手势密码需要登录
                    setGestureSwitchChecked(false);
                    new ConfirmDialog2(getActivity())
                            .setMessage("亲，登录后才能设置手势密码哦")
                            .setPositiveButton("登录", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Context c = getContext();
                                    c.startActivity(LoginsActivity.newIntent(c, null,0));
                                }
                            })
                            .setNegativeButton("暂不登录", null)
                            .show();
                }
            }
        };
        gesturePwdSwitch.setOnCheckedChangeListener(gesturePwdListener);

        // A negative fingerprint state hides the whole fingerprint row.
        int fingerState = FingerprintUtils.getFingerprintState(this);
        View fingerPwdLayout = findViewById(R.id.finger_pwd);
        if (fingerState < 0) {
            fingerPwdLayout.setVisibility(View.GONE);
        } else {
            fingerPwdLayout.setVisibility(View.VISIBLE);
            fingerPwdSwitch = (SwitchCompat) findViewById(R.id.finger_pwd_switch);
            fingerPwdSwitch.setChecked(userExtra.hasFingerPwd(this));
            fingerPwdListener = new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    User user = JZApp.getCurrentUser();
                    if (user.isUserRegistered()) {
                        if (isChecked) {
                            // A state above 1 only shows a toast asking the user to add and enable
                            // a fingerprint in system settings, and the switch stays off.
                            if (FingerprintUtils.getFingerprintState(SetupMoreActivity.this.getContext()) > 1) {
                                showToast("请去系统设置里面添加并启用一个指纹");
                                setFingerSwitchChecked(false);
                            } else {
                                // Kept off until verifyFingerPwd succeeds; only its success
                                // callback turns the switch on.
                                setFingerSwitchChecked(false);
                                verifyFingerPwd();
                            }
                        } else {
                            // Turning off is undone until confirmCloseFingerPwd is accepted.
                            setFingerSwitchChecked(true);
                            confirmCloseFingerPwd();
                        }
                    } else {
                        //如果没有登录，弹出登录对话框
                        setFingerSwitchChecked(false);
                        new ConfirmDialog2(getActivity())
                                .setMessage("亲，登录后才能设置指纹密码哦")
                                .setPositiveButton("登录", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Context c = getContext();
                                        c.startActivity(LoginsActivity.newIntent(c, null,0));
                                    }
                                })
                                .setNegativeButton("暂不登录", null)
                                .show();
                    }
                }
            };
            fingerPwdSwitch.setOnCheckedChangeListener(fingerPwdListener);
        }
    }

    /**
     * The positive button, labelled "取消" (cancel), does nothing. The negative button, labelled
     * "确定" (confirm), turns the flag off and saves it.
     */
    private void confirmCloseFingerPwd() {
        new ConfirmDialog2(this)
                .setMessage("确定要关闭指纹解锁么？")
                .setPositiveButton("取消", null)
                .setNegativeButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setFingerSwitchChecked(false);
                        User user = JZApp.getCurrentUser();
                        UserExtra userExtra = user.getUserExtra();
                        userExtra.setHasFingerPwd(getContext(), false);
                        saveUserExtra(userExtra);
                    }
                })
                .show();
    }

    /**
     * Same button layout as the fingerprint dialog: only the negative "确定" (confirm) button clears
     * the gesture password and saves UserExtra.
     */
    private void confirmCloseGesturePwd() {
        new ConfirmDialog2(this)
                .setMessage("确定要关闭手势解锁么？")
                .setPositiveButton("取消", null)
                .setNegativeButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setGestureSwitchChecked(false);
                        User user = JZApp.getCurrentUser();
                        UserExtra userExtra = user.getUserExtra();
                        userExtra.setGesturePwd(null);
                        saveUserExtra(userExtra);
                    }
                })
                .show();
    }

    /**
     * The listener is detached around setChecked so a change made in code does not run
     * onCheckedChanged again, which would bounce the switch and reopen dialogs.
     */
    private void setFingerSwitchChecked(boolean checked) {
        fingerPwdSwitch.setOnCheckedChangeListener(null);
        fingerPwdSwitch.setChecked(checked);
        fingerPwdSwitch.setOnCheckedChangeListener(fingerPwdListener);
    }

    private void setGestureSwitchChecked(boolean checked) {
        gesturePwdSwitch.setOnCheckedChangeListener(null);
        gesturePwdSwitch.setChecked(checked);
        gesturePwdSwitch.setOnCheckedChangeListener(gesturePwdListener);
    }

    /**
     * Shows FingerprintDialog. On success it stores the flag, saves UserExtra, turns the switch on
     * and shows a toast; on cancel it keeps the switch off.
     */
    private void verifyFingerPwd() {
        final User user = JZApp.getCurrentUser();
        final UserExtra userExtra = user.getUserExtra();
        FingerprintDialog transparentHolder = new FingerprintDialog(this);
        transparentHolder.setOnSuccess(new Runnable() {
            @Override
            public void run() {
                userExtra.setHasFingerPwd(getContext(), true);
                saveUserExtra(userExtra);
                setFingerSwitchChecked(true);
                showToast("指纹验证成功");
            }
        }).setOnCancel(new Runnable() {
            @Override
            public void run() {
                setFingerSwitchChecked(false);
            }
        }).show();
    }

    /**
     * The row is hidden below API 19 or when a skin is applied. It is also hidden while the
     * default is in use and no value has been stored. Stored values are the strings "true" or
     * "false". Toggling writes the value, calls StatusBarHelper.reset() and posts SkinAppliedEvent
     * so listeners on the bus can restyle.
     */
    private void setupTransStatusSwitch() {
        findViewById(R.id.fast_account).setOnClickListener(this);

        View tran_status_view = findViewById(R.id.show_tran_status);
        if (Build.VERSION.SDK_INT < 19 || SkinManager.getInstance().isSkinApplied()) {
            //4.4以下或使用皮肤时不显示
            tran_status_view.setVisibility(View.GONE);
            return;
        }

        String showTranStatus = CalendarUtils.getSharedString(this, "SP_FORCE_USE_TRANS_STATUS1", null);
        if (isTransStatusDefault() && showTranStatus == null) {
            tran_status_view.setVisibility(View.GONE);
        } else {
            tran_status_view.setVisibility(View.VISIBLE);
            SwitchCompat switchCompat = (SwitchCompat) findViewById(R.id.trans_status_switch);
            // Only the string "true" checks the switch; null or "false" leaves it off.
            switchCompat.setChecked("true".equals(showTranStatus));
            switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    CalendarUtils.putSharedString(getContext(), "SP_FORCE_USE_TRANS_STATUS1", b ? "true" : "false");
                    StatusBarHelper.reset();
                    JZApp.getEBus().post(new SkinAppliedEvent());
                }
            });
        }
    }

    private void setupDataButtons() {
        findViewById(R.id.data_export).setOnClickListener(this);
        findViewById(R.id.data_sync).setOnClickListener(this);
        findViewById(R.id.data_clean).setOnClickListener(this);

        // Merge is offered only to registered users.
        View v = findViewById(R.id.data_merge);
        if (JZApp.getCurrentUser().isUserRegistered()) {
            v.setVisibility(View.VISIBLE);
            v.setOnClickListener(this);
        } else {
            v.setVisibility(View.GONE);
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bind_mobile: {
                //用户绑定/修改手机号
                User user = JZApp.getCurrentUser();
                // With no phone number the user goes to CheckBphoneActivity to bind one; otherwise
                // to ChangeBindActivity to change it.
                if (TextUtils.isEmpty(user.getMobileNo())) {
                    Intent intent = new Intent(getContext(), CheckBphoneActivity.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(getContext(), ChangeBindActivity.class);
                    startActivity(intent);
                }
                break;
            }
            case R.id.modify_pwd: {
                // The stored phone number and the value 1 are passed to CodeAndPasswordActivity as
                // is.
                startActivity(CodeAndPasswordActivity.newIntent(this, JZApp.getCurrentUser().getMobileNo(), 1));
                break;
            }
            case R.id.fast_account: {
                //快捷记账:在桌面创建快捷方式
                createDesktopShortcut();
                break;
            }
            case R.id.data_merge:
                startActivity(new Intent(this, DataMergeActivity.class));
                break;
            case R.id.data_export:
                onExportClick();
                break;
            case R.id.data_sync:
                onSyncClick();
                break;
            case R.id.data_clean:
                startActivity(new Intent(this, DataCleanActivity.class));
                break;
            case R.id.log_out: {
                User user = JZApp.getCurrentUser();
                // Shows the loading dialog and requests a sync; the dialog is dismissed in the
                // event subscription or in onDestroy.
                if (user.isUserRegistered()) {
                    showLoadingDialog();
                    SyncService.requestSync(this);
                }
                break;
            }
        }
    }

    /**
     * Checks run in order: guests get a login prompt, then a missing network gets a toast, and
     * only then does DataSyncActivity open. onExportClick follows the same order for
     * DataExportActivity.
     */
    private void onSyncClick() {
        User user = JZApp.getCurrentUser();
        if (!user.isUserRegistered()) {
            new ConfirmDialog2(getActivity())
                    .setMessage("亲，登录后才能同步数据哦")
                    .setPositiveButton("登录", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Analytics.onEvent(getContext(), "sync_setup_tologin", "数据同步去登陆");
                            startActivity(LoginsActivity.newIntent(getContext(), null,0));
                        }
                    })
                    .setNegativeButton("暂不同步", null)
                    .show();
        } else if (!CalendarUtils.isNetworkAvailable(this)) {
            showToast("网络不可用，请检查网络连接");
        } else {
            startActivity(new Intent(getContext(), DataSyncActivity.class));
        }
    }

    private void onExportClick() {
        User user = JZApp.getCurrentUser();
        if (!user.isUserRegistered()) {
            new ConfirmDialog2(getActivity())
                    .setMessage("亲，登录后才能导出哦")
                    .setPositiveButton("登录", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startActivity(LoginsActivity.newIntent(getContext(), null,0));
                        }
                    })
                    .setNegativeButton("暂不导出", null)
                    .show();
        } else if (!CalendarUtils.isNetworkAvailable(this)) {
            showToast("网络不可用，请检查网络连接");
        } else {
            startActivity(new Intent(getContext(), DataExportActivity.class));
        }
    }

    @Override
    protected void onDestroy() {
        // Dismissed before the window goes away, so a dialog still open from logout does not
        // outlive the activity.
        dismissLoadingDialog();
        super.onDestroy();
    }

    /**
     * Uses reflection over the public fields of BaseBuildInfo and AppConfig. field.get(null) reads
     * static values, and an instance field would throw on the null receiver. Any exception aborts
     * the method, so no dialog is shown at all rather than a partial list.
     */
    private void showBuildInfo() {
        StringBuilder sb = new StringBuilder();
        try {
            sb.append("--------BaseBuildInfo--------\n");
            Field[] buildFields = BaseBuildInfo.class.getFields();
            for (Field field : buildFields) {
                sb.append(field.getName()).append("：").append(field.get(null)).append("\n");
            }

            sb.append("\n--------BuildInfo--------\n");
            buildFields = AppConfig.class.getFields();
            for (Field field : buildFields) {
                sb.append(field.getName()).append("：").append(field.get(null)).append("\n");
            }
        } catch (Exception e) {
            return;
        }

        new ConfirmDialog2(this).setMessage(sb)
                .setPositiveButton("确定", null)
                .show();
    }

    /**
     * 创建桌面快捷图标
     */
    private void createDesktopShortcut() {
        // Sends the launcher's INSTALL_SHORTCUT broadcast with duplicates disallowed.
        // sendBroadcast returns no answer, so the success toast appears whether or not a launcher
        // acts on it.
        new ConfirmDialog2(this)
                .setMessage("是否创建记一笔桌面快捷图标？")
                .setPositiveButton("创建", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //创建快捷方式的Intent
                        Intent shortcutIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
                        //不允许重复创建
                        shortcutIntent.putExtra("duplicate", false);
                        //快捷方式名称
                        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, "记一笔");
                        Intent.ShortcutIconResource iconRef = Intent.ShortcutIconResource.fromContext(getApplicationContext(), R.mipmap.ic_launcher);
                        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconRef);
                        //点击快捷方式后的动作
                        Intent intent = new Intent(getApplicationContext(), StartActivity.class);
                        // The shortcut opens StartActivity with a data URI built for
                        // AddRecordActivity.
                        Uri uri = CalendarUtils.getActivityUri(AddRecordActivity.class, null);
                        intent.setData(uri);

                        //设置快捷方式的Intent
                        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
                        //发送广播
                        sendBroadcast(shortcutIntent);
                        showToast("记一笔快捷方式已添加");
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Saves the given UserExtra using the worker-thread transformer from JZApp. Errors are only
     * logged, and the result in onNext is ignored, so callers update their switches without
     * waiting for the save.
     */
    private void saveUserExtra(UserExtra ue) {
        DataManager.getInstance().getUserExtraService().saveUserExtra(this, ue)
                .a(JZApp.<Integer>workerThreadChange())
                .b(new e.n<Integer>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        log.d("save user message faled!", e);
                    }

                    @Override
                    public void onNext(Integer result) {

                    }
                });
    }
}
