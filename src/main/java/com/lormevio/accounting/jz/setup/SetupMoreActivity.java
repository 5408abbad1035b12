/*
 * Builds the settings screen's extra options: account row, data tools, display toggles, app lock
 * switches, logout, a desktop shortcut and a hidden build-info panel. Every clickable row goes
 * through the one onClick dispatcher, which checks sign-in and network before opening the target
 * screen or showing a login prompt. Toggle states come from preferences or from the current user's
 * UserExtra, and lock changes are written back through saveUserExtra on a worker thread. For
 * signed-in users a bind-status query colors the account icons. An event-bus subscription closes
 * progress dialogs and re-queries or finishes on user option events.
 */
package com.lormevio.accounting.jz.setup;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.pm.ShortcutInfoCompat;
import android.support.v4.content.pm.ShortcutManagerCompat;
import android.support.v4.graphics.drawable.IconCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import io.reactivex.functions.Consumer;

import com.lormevio.accounting.AppConfig;
import com.lormevio.accounting.AppConfig2;
import com.lormevio.accounting.R;
import com.lormevio.accounting.dialog.FingerLockDialog;
import com.lormevio.accounting.dialog.TwoButtonDialog;
import com.lormevio.accounting.db.UserExtra;
import com.lormevio.accounting.event.Placeholder;
import com.lormevio.accounting.event.UserOptionBuilder;
import com.lormevio.accounting.event.UserUpdateParam;
import com.lormevio.accounting.jz.AddRecordActivity;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.LockPwdActivity;
import com.lormevio.accounting.jz.LoginsActivity;
import com.lormevio.accounting.util.FingerprintHelper;
import com.lormevio.accounting.jz.StartActivity;
import com.lormevio.accounting.net.ApiResponse;
import com.lormevio.accounting.net.data.BindStatusData;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.sync.SyncService;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.util.PrefUtils;
import com.lormevio.accounting.util.StatusBarUtil;
import com.g.a.SkinResources;
import com.g.a.SkinManager;

import java.lang.reflect.Field;

/**
 * The activity is the single click listener for its rows; onClick tells them apart by view id, so
 * a new row needs both a setOnClickListener call and a case there.
 */
public class SetupMoreActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Kept in a field so setGestureSwitchChecked can detach it and attach it again around a
     * programmatic change.
     */
    private CompoundButton.OnCheckedChangeListener gestureCheckListener;

    /**
     * Kept in a field for the same reason, used by setFingerSwitchChecked.
     */
    private CompoundButton.OnCheckedChangeListener fingerCheckListener;

    /**
     * Both switches are assigned in initLockSwitches; they are null until that call runs in
     * onCreate.
     */
    private SwitchCompat fingerSwitch;
    private SwitchCompat gestureSwitch;

    /**
     * Set as the action of the shortcut intent built in createDesktopShortcut.
     */
    private static final String shortCutAction = "ACTION_SHORT_CUT";

    /**
     * Set to true when the bind query returns an error response or throws; nothing here sets it
     * back to false, so after one failure updateBindIcons no longer changes the icons while this
     * activity lives.
     */
    private boolean bindQueryFailed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup_more);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        // The account row only gets a listener here; onUserAccountClick does the sign-in and
        // network checks.
        findViewById(R.id.ll_user_account).setOnClickListener(this);
        initTransStatusSwitch();
        initDataButtons();
        initThousandsSwitch();
        // Reads the current user's UserExtra to set the starting state of both lock switches.
        initLockSwitches();
        View view = findViewById(R.id.log_out);
        // The logout row is shown and clickable only for signed-in users; for others it is removed
        // from the layout with no listener.
        if (JZApp.getCurrentUser().isUserRegistered()) {
            view.setVisibility(View.VISIBLE);
            view.setOnClickListener(this);
        } else {
            view.setVisibility(View.GONE);
        }


        initDebugMsgClick();
        // The bind query sends the current user id, so it runs only for signed-in users and the
        // icons keep their layout defaults otherwise.
        if (JZApp.getCurrentUser().isUserRegistered()) {
            queryUserBind();
        }
        // Any UserUpdateParam or UserOptionBuilder event dismisses the progress dialog started by
        // the bind query or by logout. For a builder with enabled false, expanded triggers a fresh
        // bind query, otherwise a checked builder closes this screen. The thousands switch posts a
        // UserUpdateParam too, so this subscriber also handles that event.
        addSubscription(JZApp.getEBus().toObservable().subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) {
                if (o instanceof UserUpdateParam || o instanceof UserOptionBuilder) {
                    dismissProgressDialog();
                    if (o instanceof UserOptionBuilder) {
                        UserOptionBuilder option = (UserOptionBuilder) o;
                        if (!option.enabled) {
                            if (option.expanded) {
                                queryUserBind();
                            } else if (option.isChecked()) {
                                finish();
                            }
                        }
                    }
                }
            }
        }));
    }

    /**
     * Shows a one-button success dialog with fixed text; the ok button only dismisses it.
     */
    private void showBindPhoneSuccessDialog() {
        final Dialog dialog = new Dialog(this, R.style.dialog2);
        dialog.setContentView(R.layout.dialog_event_success);
        ((TextView) dialog.findViewById(R.id.text)).setText("绑定手机号成功");
        dialog.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void initDebugMsgClick() {
        // 400 毫秒内连续点击 8 次显示构建信息
        findViewById(R.id.debug_msg).setOnClickListener(new View.OnClickListener() {
            // The count and time live in the anonymous listener, so they carry over between clicks
            // until the activity is rebuilt. Example: clicks at 0, 300 and 650 ms give counts 1, 2
            // and 3; a gap of 401 ms starts again at 1. The count is not reset after it reaches 8,
            // so each further quick click shows the dialog again.
            int clickCount = 0;
            long lastClickTime = 0L;

            @Override
            public void onClick(View v) {
                long clickTime = System.currentTimeMillis();
                if (clickTime - lastClickTime <= 400) {
                    clickCount++;
                } else {
                    clickCount = 1;
                }
                lastClickTime = clickTime;
                if (clickCount >= 8) {
                    showBuildInfo();
                }
            }
        });
    }


    /**
     * Shows a progress dialog, asks the network API for the current user's bind state, and handles
     * the reply through JZApp's scheduler change. On success the icons are updated. An error
     * response logs the code, shows the server message and sets the failure flag. A thrown error
     * only sets the flag, with no toast. Both paths close the progress dialog.
     */
    private void queryUserBind() {
        showProgressDialog();
        addSubscription(JZApp.getJzNetApi().queryBindStatus(JZApp.getCurrentUser().getUserId())
                .compose(JZApp.<ApiResponse<BindStatusData>>workerSIOThreadChange())
                .subscribe(new Consumer<ApiResponse<BindStatusData>>() {
                    @Override
                    public void accept(ApiResponse<BindStatusData> response) throws Exception {
                        dismissProgressDialog();
                        if (response.isSuccess()) {
                            updateBindIcons(response.getData());
                        } else {
                            logger.d("queryUserBind failed ! code = " + response.getCode());
                            showToast(response.getMessage());
                            bindQueryFailed = true;
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable e) throws Exception {
                        dismissProgressDialog();
                        bindQueryFailed = true;
                    }
                }));
    }


    /**
     * Chooses an on or off drawable for WeChat, QQ and phone, each with a text color. A bound
     * account gets the "_on" drawable and the third text color, and an unbound one gets "_off" and
     * the second text color.
     */
    private void updateBindIcons(BindStatusData data) {
        boolean skinEnable = SkinManager.getInstance().isSkinApplied();

        JZImageView weixinIcon = (JZImageView) findViewById(R.id.b_weixin);
        JZImageView qqIcon = (JZImageView) findViewById(R.id.b_qq);
        JZImageView phoneIcon = (JZImageView) findViewById(R.id.b_phone);

        // When hideBindIcons is set, only WeChat and QQ are hidden and the phone icon stays.
        if (AppConfig.hideBindIcons) {
            weixinIcon.setVisibility(View.GONE);
            qqIcon.setVisibility(View.GONE);
        }

        int textThirdColor;
        int textSecondColor;
        SkinResources mSkinResources = SkinManager.getInstance().getResources();

        textThirdColor = mSkinResources.getColor("skin_color_text_third");
        // A skin lookup result of -1 is taken to mean the skin has no such color, and the app's
        // own color resource is used in its place.
        if (textThirdColor == -1) {
            textThirdColor = ContextCompat.getColor(this, R.color.skin_color_text_third);
        }

        textSecondColor = mSkinResources.getColor("skin_color_text_second");
        if (textSecondColor == -1) {
            textSecondColor = ContextCompat.getColor(this, R.color.skin_color_text_second);
        }
        // After a failed query the colors are still computed but not used, and the icons keep
        // whatever they showed before.
        if (!bindQueryFailed) {
            int weixinColor, qqColor, mobileColor;
            int weixinRes, qqRes, mobileRes;

            if (data.isBindWechat()) {
                weixinRes = R.drawable.weixin_on;
                weixinColor = textThirdColor;
            } else {
                weixinRes = R.drawable.weixin_off;
                weixinColor = textSecondColor;
            }
            if (data.isBindQQ()) {
                qqRes = R.drawable.qq_on;
                qqColor = textThirdColor;
            } else {
                qqRes = R.drawable.qq_off;
                qqColor = textSecondColor;
            }
            if (data.isBindMobile()) {
                mobileRes = R.drawable.phone_on;
                mobileColor = textThirdColor;
            } else {
                mobileRes = R.drawable.phone_off;
                mobileColor = textSecondColor;
            }
            weixinIcon.setImageResource(weixinRes);
            qqIcon.setImageResource(qqRes);
            phoneIcon.setImageResource(mobileRes);
            // The tint is applied only while a skin is active; without a skin the drawables show
            // their own colors.
            if (skinEnable) {
                weixinIcon.setImageState(new JZImageView.ImageStateBuilder().withColor(weixinColor));
                qqIcon.setImageState(new JZImageView.ImageStateBuilder().withColor(qqColor));
                phoneIcon.setImageState(new JZImageView.ImageStateBuilder().withColor(mobileColor));
            }
        }

    }

    private void emptyHookX() {
    }

    /**
     * The gesture and fingerprint switches: turning one on sets up the lock (LockPwdActivity's setup,
     * or a fingerprint check), turning it off asks first; both need a signed-in user.
     */
    private void initLockSwitches() {
        UserExtra extra = JZApp.getCurrentUser().getUserExtra();
        gestureSwitch = (SwitchCompat) findViewById(R.id.gesture_pwd_switch);
        // The starting state is set before the listener is attached, so this setChecked does not
        // start setup or open a dialog.
        gestureSwitch.setChecked(extra.hasGesturePwd());
        gestureCheckListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                // The tap is reverted at once, and the switch only changes later when the action
                // completes. Turning it on puts it back to off until LockPwdActivity saves a
                // password and onResume reads it. Turning it off puts it back to on for a
                // signed-in user until the dialog confirms. For a guest it stays off.
                setGestureSwitchChecked(!checked && JZApp.getCurrentUser().isUserRegistered());
                if (!JZApp.getCurrentUser().isUserRegistered()) {
                    askLogin("亲，登录后才能设置手势密码哦");
                } else if (checked) {
                    startActivity(LockPwdActivity.createSetupIntent(asContext()));
                } else {
                    confirmCloseGestureUnlock();
                }
            }
        };
        gestureSwitch.setOnCheckedChangeListener(gestureCheckListener);
        fingerSwitch = (SwitchCompat) findViewById(R.id.finger_pwd_switch);
        // A negative fingerprint state hides the whole row, so its switch cannot be tapped.
        findViewById(R.id.finger_pwd).setVisibility(FingerprintHelper.getFingerprintState(this) < 0 ? View.GONE : View.VISIBLE);
        fingerSwitch.setChecked(extra.hasFingerPwd(this));
        fingerCheckListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                // Same revert-first rule as the gesture switch; the verify dialog or the close
                // dialog sets the final state.
                setFingerSwitchChecked(!checked && JZApp.getCurrentUser().isUserRegistered());
                if (!JZApp.getCurrentUser().isUserRegistered()) {
                    askLogin("亲，登录后才能设置指纹密码哦");
                } else if (checked && FingerprintHelper.getFingerprintState(asContext()) > 1) {
                    showToast("请去系统设置里面添加并启用一个指纹");
                } else if (checked) {
                    verifyFingerprint();
                } else {
                    confirmCloseFingerUnlock();
                }
            }
        };
        fingerSwitch.setOnCheckedChangeListener(fingerCheckListener);
    }

    /**
     * Positive opens the phone login screen. The negative button has no listener, so it only
     * closes the dialog.
     */
    private void askLogin(String message) {
        new TwoButtonDialog(this).setMessage(message)
                .setPositiveButton("登录", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(LoginsActivity.createPhoneIntent(asContext(), null, 0));
                    }
                })
                .setNegativeButton("暂不登录", null)
                .show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Back from the lock setup: the switch follows what was saved.
        setGestureSwitchChecked(JZApp.getCurrentUser().getUserExtra().hasGesturePwd());
    }

    /**
     * The action is on the negative button and the positive button does nothing. Cancelling leaves
     * the switch on, as the listener already set it back.
     */
    private void confirmCloseFingerUnlock() {
        new TwoButtonDialog(this).setMessage("确定要关闭指纹解锁么？")
                .setPositiveButton("取消", null).setNegativeButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The switch is turned off before the save runs, so the screen shows the new state
                // even while the background write is still in progress.
                setFingerSwitchChecked(false);
                UserExtra extra = JZApp.getCurrentUser().getUserExtra();
                extra.setHasFingerPwd(asContext(), false);
                saveUserExtra(extra);
            }
        }).show();
    }

    /**
     * Same button layout as the fingerprint close dialog; confirming clears the gesture password
     * by setting it to null, which hasGesturePwd then reports in onResume.
     */
    private void confirmCloseGestureUnlock() {
        new TwoButtonDialog(this).setMessage("确定要关闭手势解锁么？")
                .setPositiveButton("取消", null).setNegativeButton("确定", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                setGestureSwitchChecked(false);
                UserExtra extra = JZApp.getCurrentUser().getUserExtra();
                extra.setGesturePwd(null);
                saveUserExtra(extra);
            }
        }).show();
    }

    /**
     * The listener is detached during setChecked. Otherwise the listener would run again, revert
     * the switch again and open another dialog or verification.
     */
    private void setFingerSwitchChecked(boolean checked) {
        fingerSwitch.setOnCheckedChangeListener(null);
        fingerSwitch.setChecked(checked);
        fingerSwitch.setOnCheckedChangeListener(fingerCheckListener);
    }

    private void setGestureSwitchChecked(boolean checked) {
        gestureSwitch.setOnCheckedChangeListener(null);
        gestureSwitch.setChecked(checked);
        gestureSwitch.setOnCheckedChangeListener(gestureCheckListener);
    }

    private void emptyHookZ() {
    }

    private void verifyFingerprint() {
        // The extra is read once here and changed in the success callback, so it is the object
        // held when the dialog opened.
        final UserExtra extra = JZApp.getCurrentUser().getUserExtra();
        // On success the flag is saved and the switch turned on. On failure the switch is set off,
        // which it already was after the revert in the listener.
        new FingerLockDialog(this).setOnSuccessListener(new Runnable() {
            @Override
            public void run() {
                extra.setHasFingerPwd(asContext(), true);
                saveUserExtra(extra);
                setFingerSwitchChecked(true);
                showToast("指纹验证成功");
            }
        }).setOnFailureListener(new Runnable() {
            @Override
            public void run() {
                setFingerSwitchChecked(false);
            }
        }).show();
    }

    private void initTransStatusSwitch() {
        // The shortcut row's listener is attached here, apart from the status bar logic below.
        findViewById(R.id.fast_account).setOnClickListener(this);
        View layout = findViewById(R.id.show_tran_status);
        // The row and its divider are hidden below KitKat and whenever a skin is applied.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT || SkinManager.getInstance().isSkinApplied()) {
            layout.setVisibility(View.GONE);
            findViewById(R.id.tran_status_div).setVisibility(View.GONE);
        } else {
            String forceTransStatus = PrefUtils.getString((Context) this, "SP_FORCE_USE_TRANS_STATUS1", null);
            // With tinting already on and the preference never written, the row stays hidden. Once
            // the switch has been used the preference holds "true" or "false" and is not null, so
            // the row shows. Example: null with tint on hides the row; "false" shows it unchecked.
            if (isStatusBarTintEnabled() && forceTransStatus == null) {
                layout.setVisibility(View.GONE);
                findViewById(R.id.tran_status_div).setVisibility(View.GONE);
            } else {
                layout.setVisibility(View.VISIBLE);
                final SwitchCompat transStatusSwitch = (SwitchCompat) findViewById(R.id.trans_status_switch);
                transStatusSwitch.setChecked("true".equals(forceTransStatus));
                transStatusSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Stores the choice as a string rather than a boolean, because null is
                        // kept as the "never set" case above. It then resets StatusBarUtil's
                        // cached state and posts a Placeholder event on the bus.
                        PrefUtils.putString(asContext(), "SP_FORCE_USE_TRANS_STATUS1", isChecked ? "true" : "false");
                        StatusBarUtil.resetTransState();
                        JZApp.getEBus().post(new Placeholder());
                    }
                });
            }
        }
    }

    private void initDataButtons() {
        findViewById(R.id.data_inport).setOnClickListener(this);
        findViewById(R.id.data_export).setOnClickListener(this);
        findViewById(R.id.data_sync).setOnClickListener(this);
        findViewById(R.id.data_clean).setOnClickListener(this);
        findViewById(R.id.recycle_bin).setOnClickListener(this);
        // Merge is offered only to signed-in users; for others the row is hidden and has no
        // listener.
        View btn = findViewById(R.id.data_merge);
        if (JZApp.getCurrentUser().isUserRegistered()) {
            btn.setVisibility(View.VISIBLE);
            btn.setOnClickListener(this);
        } else {
            btn.setVisibility(View.GONE);
        }
    }

    private void initThousandsSwitch() {
        SwitchCompat thousandsSwitch = (SwitchCompat) findViewById(R.id.thousands_separator_switch);
        // Defaults to off when the preference has never been written.
        thousandsSwitch.setChecked(PrefUtils.getBoolean(asContext(), "SP_THOUSANDS_SEPARATOR", false));
        thousandsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Setting the same value again does not raise a new change event, because
                // CompoundButton notifies only when the checked state changes.
                buttonView.setChecked(isChecked);
                PrefUtils.putBoolean(asContext(), "SP_THOUSANDS_SEPARATOR", isChecked);
                // Posts a user update on the bus so listeners can redraw amounts. The tracking
                // event is sent only when the option is turned on.
                JZApp.getEBus().post(new UserUpdateParam(JZApp.getCurrentUser()));
                if (isChecked) {
                    EventTracker.trackEvent(asContext(), "open_thousands_separator", "启用千位符");
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_user_account:
                onUserAccountClick();
                break;

            case R.id.fast_account:
                createDesktopShortcutPrompt();
                break;
            // Import is open to any user, with no sign-in or network check.
            case R.id.data_inport:
                EventTracker.trackEvent(this, "more_start_inport", "我的设置—数据导入");
                startActivity(new Intent(asContext(), DataInportActivity.class));
                break;
            case R.id.data_merge:
                // The row is only clickable for signed-in users, but the check is repeated so a
                // guest who reaches it goes to login.
                if (!JZApp.getCurrentUser().isUserRegistered()) {
                    startActivity(LoginsActivity.createPhoneIntent(this, null, 0));
                } else {
                    startActivity(new Intent(this, MergeTypeActivity.class));
                }
                break;
            case R.id.data_export:
                openDataExport();
                break;
            case R.id.data_sync:
                openDataSync();
                break;
            // Cleaning is opened directly, with no sign-in or network check.
            case R.id.data_clean:
                startActivity(new Intent(this, DataCleanActivity.class));
                break;
            case R.id.recycle_bin:
                EventTracker.trackEvent(asContext(), "Recycle_bin_click", "回收站-点击回收站");
                openRecycleBin();
                break;
            case R.id.log_out:
                // Shows a confirm dialog; confirming shows a progress dialog and starts the logout
                // in SyncService. The bus subscriber in onCreate closes the progress dialog when a
                // user update or option event arrives.
                if (JZApp.getCurrentUser().isUserRegistered()) {
                    new AlertDialog.Builder(asContext()).setTitle("温馨提示")
                            .setMessage("退出登录后,后续记账请登录同个账号哦")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    showProgressDialog();
                                    SyncService.startLogout(asContext());
                                }
                            }).setNegativeButton("取消", null).show();
                }
                break;
        }
    }

    /**
     * Guests get a login prompt. A signed-in user without network gets only a toast. Only a
     * signed-in user with network reaches the account screen.
     */
    private void onUserAccountClick() {
        if (!JZApp.getCurrentUser().isUserRegistered()) {
            new TwoButtonDialog(this)
                    .setMessage("您当前未登录账号,是否登录?")
                    .setPositiveButton("登录", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startActivity(LoginsActivity.createPhoneIntent(asContext(), null, 0));
                        }
                    }).setNegativeButton("取消", null).show();

        } else if (!AppUtils.isNetworkAvailable((Context) this)) {
            showToast("网络不可用，请检查网络连接");
        } else {
            startActivity(new Intent(this, UserAccountActivity.class));
        }
    }

    private void openRecycleBin() {
        // The AppConfig2.skipLogin flag lets guests open the recycle bin without signing in.
        if (AppConfig2.skipLogin || JZApp.getCurrentUser().isUserRegistered()) {
            startActivity(new Intent(asContext(), RecycleBinActivity.class));
        } else {
            new TwoButtonDialog(asContext()).setMessage("亲，登录后才能使用回收站功能哦")
                    .setPositiveButton("登录", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            EventTracker.trackEvent(asContext(), "recyclebin_tologin", "回收站去登陆");
                            startActivity(LoginsActivity.createPhoneIntent(asContext(), null, 0));
                        }
                    })
                    .setNegativeButton("取消", null).show();
        }
    }

    /**
     * Sign-in is checked before network, so a guest without network sees the login prompt and not
     * the network toast.
     */
    private void openDataSync() {
        if (JZApp.getCurrentUser().isUserRegistered()) {
            if (!AppUtils.isNetworkAvailable((Context) this)) {
                showToast("网络不可用，请检查网络连接");
            } else {
                startActivity(new Intent(asContext(), DataSyncActivity.class));
            }
        } else {
            new TwoButtonDialog(asContext()).setMessage("亲，登录后才能同步数据哦")
                    .setPositiveButton("登录", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            EventTracker.trackEvent(asContext(), "sync_setup_tologin", "数据同步去登陆");
                            startActivity(LoginsActivity.createPhoneIntent(asContext(), null, 0));
                        }
                    })
                    .setNegativeButton("暂不同步", null).show();
        }
    }

    /**
     * Same order of checks as openDataSync; only the prompt text and the negative label differ.
     */
    private void openDataExport() {
        if (JZApp.getCurrentUser().isUserRegistered()) {
            if (!AppUtils.isNetworkAvailable((Context) this)) {
                showToast("网络不可用，请检查网络连接");
            } else {
                startActivity(new Intent(asContext(), DataExportActivity.class));
            }
        } else {
            new TwoButtonDialog(asContext()).setMessage("亲，登录后才能导出哦")
                    .setPositiveButton("登录", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startActivity(LoginsActivity.createPhoneIntent(asContext(), null, 0));
                        }
                    })
                    .setNegativeButton("暂不导出", null).show();
        }
    }

    @Override
    protected void onDestroy() {
        // Closes any progress dialog left by the bind query or logout before the window goes away,
        // so it does not outlive the activity.
        dismissProgressDialog();
        super.onDestroy();
    }

    /**
     * Builds text from the name and value of each public field of AppConfig, reading each with
     * get(null) as a static field. Any exception during reflection returns before the dialog, so
     * nothing is shown at all.
     */
    private void showBuildInfo() {
        StringBuilder e = new StringBuilder();
        try {
            e.append("--------BaseBuildInfo--------\n");
            Field[] buildFields = AppConfig.class.getFields();
            for (Field field : buildFields) {
                e.append(field.getName()).append("：").append(field.get(null)).append("\n");
            }
            e.append("\n--------BuildInfo--------\n");
            buildFields = AppConfig.class.getFields();
            for (Field field : buildFields) {
                e.append(field.getName()).append("：").append(field.get(null)).append("\n");
            }
        } catch (Exception e1) {
            return;
        }
        new TwoButtonDialog(this).setMessage(e).setPositiveButton("确定", null).show();
    }

    /**
     * Asks before creating the shortcut; only the positive button calls createDesktopShortcut.
     */
    private void createDesktopShortcutPrompt() {
        new TwoButtonDialog(this).setMessage("是否创建记一笔桌面快捷图标？")
                .setPositiveButton("创建", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        createDesktopShortcut();
                    }
                }).setNegativeButton("取消", null).show();
    }

    private void createDesktopShortcut() {
        // When the launcher cannot pin shortcuts nothing happens and no message is shown.
        if (ShortcutManagerCompat.isRequestPinShortcutSupported(asContext())) {
            // The shortcut opens StartActivity with the shortcut action and a jump URI that names
            // AddRecordActivity as the target.
            Intent shortcutIntent = new Intent(asContext(), StartActivity.class);
            shortcutIntent.setAction(shortCutAction);
            shortcutIntent.setData(AppUtils.buildJumpUri(AddRecordActivity.class, null));
            // The id is fixed, so repeated requests all use the same shortcut id.
            ShortcutInfoCompat shortcut = new ShortcutInfoCompat.Builder(asContext(), "lormevio only id")
                    .setIcon(IconCompat.createWithResource(asContext(), R.mipmap.ic_launcher)).setShortLabel("记一笔")
                    .setIntent(shortcutIntent).build();
            ShortcutManagerCompat.requestPinShortcut(asContext(), shortcut, null);
            // The toast follows the pin request at once, before the launcher reports whether the
            // user accepted it.
            showToast("记一笔快捷方式已添加");
        }
    }

    /**
     * Writes the extra through the DAO on a worker thread, with no result handler; callers update
     * their switches without waiting for the write.
     */
    private void saveUserExtra(UserExtra extra) {
        DaoManager2.getInstance().getUserExtraDao().insertUserExtra(this, extra)
                .compose(JZApp.workerSThreadChange()).subscribe();
    }
}
