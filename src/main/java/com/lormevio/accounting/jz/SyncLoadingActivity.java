/*
 * Shows a loading window sized to the visible display and pinned to the top while a sync runs,
 * then closes it when a user event arrives on the app event bus or when a timeout passes. An
 * interval counts elapsedSeconds once a second and closes the window at minDisplaySeconds, setting
 * RESULT_OK only if SyncService reports a current sync user. A UserUpdateParam or UserParam event
 * closes the window once at least two seconds have passed since it opened. Back and touches
 * outside do nothing.
 */
package com.lormevio.accounting.jz;

import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

import com.lormevio.accounting.R;
import com.lormevio.accounting.event.UserParam;
import com.lormevio.accounting.event.UserUpdateParam;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.sync.SyncService;

import java.util.concurrent.TimeUnit;

public class SyncLoadingActivity extends BaseActivity {

    /**
     * Seconds after which the interval closes the window even if no event has come.
     */
    private int minDisplaySeconds = 8;
    /**
     * Written by the interval on the main thread and read by finishAfterMinDelay to shorten its
     * delay.
     */
    private int elapsedSeconds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading);
        // The window takes the width and height of the decor view's visible frame and is anchored
        // at the top.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        Rect rect = new Rect();
        View view = getWindow().getDecorView(); // decor view就是activity的根view
        view.getWindowVisibleDisplayFrame(rect);  // rect是要计算的存放可见矩形的范围
        lp.width = rect.width();
        lp.height = rect.height();
        lp.gravity = Gravity.TOP;
        getWindow().setAttributes(lp);

        setFinishOnTouchOutside(false);

        startTimeoutTimer();
        addSubscription(JZApp.getEBus().toObservable().subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) throws Exception {
                if (o instanceof UserUpdateParam) {
                    finishAfterMinDelay();
                } else if (o instanceof UserParam) {
                    finishAfterMinDelay();
                    showToast(((UserParam) o).title);
                }
            }
        }));
    }

    private void finishAfterMinDelay() {
        // The delay is two seconds minus the elapsed time, never below zero. At 0 elapsed seconds
        // it waits 2 seconds, at 1 it waits 1, and at 3 it finishes at once on the main thread.
        addSubscription(Observable.timer(2 - elapsedSeconds >= 0 ? 2 - elapsedSeconds : 0, TimeUnit.SECONDS, JZApp.workerScheduler())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Exception {
                        overridePendingTransition(R.anim.hold, R.anim.fade_out);
                        finish();
                    }
                }));
    }

    private void startTimeoutTimer() {
        // The first tick comes at once with value 0, and tick n comes at n seconds, so with
        // minDisplaySeconds at 8 the window closes on the ninth tick.
        addSubscription(Observable.interval(0, 1, TimeUnit.SECONDS, JZApp.workerScheduler())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Exception {
                        elapsedSeconds = aLong.intValue();
                        if (elapsedSeconds >= minDisplaySeconds) {
                            // An empty sync user id leaves the result unset, so the caller gets
                            // the default result.
                            String loginingUser = SyncService.getCurrentSyncUserId();
                            if (!TextUtils.isEmpty(loginingUser)) {
                                setResult(RESULT_OK);
                            }
                            overridePendingTransition(R.anim.hold, R.anim.fade_out);
                            finish();
                        }
                    }
                }));
    }

    @Override
    protected boolean isSkinEnabled() {
        return false;
    }

    @Override
    public void onBackPressed() {
        // 禁止返回
    }

    @Override
    public void finish() {
        // Every finish path first starts the user charge update for the current user. subscribe()
        // returns without waiting, so the update may still be running as the activity closes.
        String userId = JZApp.getCurrentUser().getUserId();
        DaoManager2.getInstance().getUserChargeDao()
                .addDefaultChargeMembers(this, userId)
                .subscribe();
        super.finish();
    }
}
