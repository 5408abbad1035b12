/*
 * A prompt asking whether to merge data recorded while logged out into the account now logged in.
 * do_sync shows a loading view and starts the merge in SyncService. The result arrives later as a
 * FlagParam on the bus, and either outcome closes the screen. cancel_sync updates the offline sync
 * version and finishes. The activity also finishes whenever it stops, and touching outside it does
 * not dismiss it.
 */
package com.lormevio.accounting.jz;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import io.reactivex.functions.Consumer;

import com.lormevio.accounting.R;
import com.lormevio.accounting.dialog.TwoButtonDialog;
import com.lormevio.accounting.event.FlagParam;
import com.lormevio.accounting.event.UserOptionBuilder;
import com.lormevio.accounting.sync.SyncService;
import com.lormevio.accounting.sync.UserAccountMergeHelper;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.PrefUtils;

public class MergeNoLoginUserDataActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_merge_no_login_user_data);
        setFinishOnTouchOutside(false);
        findViewById(R.id.do_sync).setOnClickListener(this);
        findViewById(R.id.cancel_sync).setOnClickListener(this);
        showMergeMessage();
        // An enabled FlagParam shows a toast and finishes; a disabled one shows a dialog whose
        // button finishes. A UserOptionBuilder arriving while the current user is unregistered
        // finishes as well.
        addSubscription(JZApp.getEBus().toObservable().subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object param) {
                if (param instanceof FlagParam) {
                    if (((FlagParam) param).enabled) {
                        showToast("合并成功！");
                        finish();
                    } else {
                        new TwoButtonDialog(asContext())
                                .setMessage("数据合并失败！建议你手动添加未登录的数据到此账户上")
                                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                }).show();
                    }
                } else if (param instanceof UserOptionBuilder && !JZApp.getCurrentUser().isUserRegistered()) {
                    finish();
                }
            }
        }));
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the screen counts as neither merge nor cancel, so the offline sync version is
        // not updated on this path.
        finish();
    }

    /**
     * Builds the prompt from the last login type and name stored in preferences. Three types map
     * to labels, and only a mobile name is masked before display.
     */
    private void showMergeMessage() {
        TextView textView = (TextView) findViewById(R.id.message_txt);
        String lastLoginType = PrefUtils.getString(this, "SP_LAST_LOGIN_TYPE");
        String lastLoginName = PrefUtils.getString(this, "SP_LAST_LOGIN_NAME");
        String loginType = null;
        if ("mobile".equals(lastLoginType)) {
            loginType = "手机号";
            lastLoginName = AppUtils.maskPhone(lastLoginName);
        } else if ("qq".equals(lastLoginType)) {
            loginType = "QQ";
        } else if ("wechat".equals(lastLoginType)) {
            loginType = "微信";
        }
        textView.setText(String.format("是否要将未登录记的账同步到当前登录的%s：%s 账号上？", loginType, lastLoginName));
    }

    @Override
    protected boolean isSkinEnabled() {
        return false;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.cancel_sync) {
            updateOfflineSyncVersion();
            finish();
        } else if (id == R.id.do_sync) {
            // The loading view replaces the warning text, and neither is restored here because
            // both FlagParam outcomes close the screen.
            findViewById(R.id.merge_loading).setVisibility(View.VISIBLE);
            findViewById(R.id.merge_warning_content).setVisibility(View.INVISIBLE);
            SyncService.startMergeAllData(this, JZApp.getCurrentUser().getUserId());
        }
    }

    private void updateOfflineSyncVersion() {
        // The result is a count; zero or less is only logged.
        UserAccountMergeHelper.updateOffLineSyncVersion(getApplicationContext(), JZApp.getCurrentUser())
                .compose(JZApp.<Integer>workerSThreadChange()).subscribe(new Consumer<Integer>() {
            @Override
            public void accept(Integer integer) throws Exception {
                if (integer <= 0) {
                    logger.d("setToCurrentVersion failed!");
                }
            }
        });
    }

}
