/*
 * Handles the outcome of a Tinker patch: after stopping the patch service process, it reports
 * success with a toast posted to the UI handler or logs the failure. On success it deletes the raw
 * patch file. If the patch still needs loading, it restarts the app at once when AppRestarter
 * allows it. Otherwise it defers the restart to the next screen-off broadcast and flags
 * ActivityLifecycleHandler as waiting for a restart.
 */
package com.lormevio.accounting.tinker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.widget.Toast;

import com.lormevio.accounting.jz.JZApp;
import com.tencent.tinker.lib.service.DefaultTinkerResultService;
import com.tencent.tinker.lib.service.PatchResult;
import com.tencent.tinker.lib.util.TinkerLog;
import com.tencent.tinker.lib.util.TinkerServiceInternals;

import java.io.File;

public class TinkerResultService extends DefaultTinkerResultService {
    private static final String TAG = "Tinker.TinkerResultService";

    @Override
    public void onPatchResult(final PatchResult result) {
        // A null result has nothing to report or clean up, so the patch process is left running.
        if (result == null) {
            TinkerLog.e(TAG, "TinkerResultService received null result!!!!");
            return;
        }
        TinkerServiceInternals.killTinkerPatchServiceProcess(getApplicationContext());
        if (result.isSuccess) {
            //新补丁下载并更新成功
            TinkerLog.i(TAG, "apply tinker patch OK: %s", result.toString());
            // onPatchResult runs on the service's worker thread, so the toast is posted to the UI
            // handler instead of shown directly.
            JZApp.getDefaultUIHandler().post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(),"已修复bug，建议重启app",Toast.LENGTH_LONG).show();
                }
            });
        } else {
            Log.e("tinker","apply tinker patch failed!->"+result.toString());
        }
        if (result.isSuccess) {
            deleteRawPatchFile(new File(result.rawPatchFilePath));
            // checkIfNeedKill is false when the running process already loaded this patch version,
            // so no restart is needed.
            if (checkIfNeedKill(result)) {
                if (AppRestarter.canRestartNow()) {
                    AppRestarter.restart(this);
                } else {
                    TinkerLog.i(TAG, "tinker wait restart!");
                    new ScreenOffWaiter(getApplicationContext(), new Runnable() {
                        @Override
                        public void run() {
                            AppRestarter.restart(getApplicationContext());
                        }
                    });
                    ActivityLifecycleHandler.markWaitingRestart();
                }
            } else {
                TinkerLog.i(TAG, "I have already install the newly patch version!");
            }
        }
    }

    private static class ScreenOffWaiter {
        ScreenOffWaiter(Context context, final Runnable action) {
            // The receiver unregisters itself after the first broadcast it gets, so the restart
            // action runs at most once per waiter.
            context.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(final Context context, Intent intent) {
                    String intentAction = intent == null ? "" : intent.getAction();
                    TinkerLog.i(TAG, "ScreenReceiver action [%s] ", intentAction);
                    if (Intent.ACTION_SCREEN_OFF.equals(intentAction) && action != null) {
                        action.run();
                    }
                    context.unregisterReceiver(this);
                }
            }, new IntentFilter(Intent.ACTION_SCREEN_OFF));
        }
    }
}
