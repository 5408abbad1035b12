/*
 * Offers two actions: clearing the app's cache directories, and wiping all of the user's data both
 * locally and in the cloud. Cache size is computed and cache files are deleted off the main thread
 * by walking every directory from listCacheDirs recursively; the results update the
 * cache_data_size text. The wipe is started through SyncService after a confirmation dialog. Its
 * outcome comes back on the JZApp event bus as a CleanResultEvent, handled by the subscription
 * made in onCreate. When that result reports expired account info, a sync is started, and the
 * later UserOptionBuilder event sends the user to phone login.
 */
package com.lormevio.accounting.jz.setup;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import com.lormevio.accounting.R;
import com.lormevio.accounting.event.CleanResultEvent;
import com.lormevio.accounting.event.UserOptionBuilder;
import com.lormevio.accounting.dialog.CodeVerifyDialog;
import com.lormevio.accounting.dialog.TwoButtonDialog;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.LoginsActivity;
import com.lormevio.accounting.sync.SyncService;
import com.lormevio.accounting.util.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DataCleanActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Set only when a clean result reports code -5555; it makes the next UserOptionBuilder event
     * trigger re-login instead of being ignored.
     */
    private boolean accountExpired = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_clean);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        findViewById(R.id.cache_clean).setOnClickListener(this);
        findViewById(R.id.data_format).setOnClickListener(this);

        loadCacheSize();
        // The bus subscription lives as long as the screen, so the result of a wipe started from
        // formatData arrives here after the confirm dialog has closed.
        addSubscription(JZApp.getEBus().toObservable().subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) {
                if (o instanceof CleanResultEvent) {
                    dismissProgressDialog();
                    CleanResultEvent result = (CleanResultEvent) o;
                    // Code 1 is handled as a finished wipe. The message mentions other devices
                    // only for a registered user, and confirming it closes this screen.
                    if (result.code == 1) {
                        String message = "数据已全部清空";
                        if (JZApp.getCurrentUser().isUserRegistered()) {
                            message += "，如果您在其他设备上有登录此账户，请重新登录";
                        }
                        new TwoButtonDialog(asContext()).setMessage(message).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                finish();
                            }
                        }).show();
                    } else if(result.code == -5555) {
                        // Account info expired: sync first, then ask the user to log in again
                        accountExpired = true;
                        showProgressDialog();
                        SyncService.startSyncForUser(asContext(), true, JZApp.getCurrentUser().getUserId());
                    } else {
                        new TwoButtonDialog(asContext()).setMessage("清空数据失败！错误信息:" + result.message).setPositiveButton("确定", null).show();
                    }
                } else if(o instanceof UserOptionBuilder && accountExpired) {
                    dismissProgressDialog();
                    finish();
                    // finish runs first, yet the login screen is still started from this context
                    // with the current user's mobile number and 0.
                    startActivity(LoginsActivity.createPhoneIntent(asContext(), JZApp.getCurrentUser().getMobileNo(), 0));
                    showToast("账户信息已过期，请重新登录");
                }
            }
        }));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.cache_clean:
                confirmClearCache();
                break;
            case R.id.data_format:
                formatData();
                break;
            default:
                break;
        }
    }

    private void loadCacheSize() {
        addSubscription(Observable.create(new ObservableOnSubscribe<Long>() {
            @Override
            public void subscribe(ObservableEmitter<Long> emitter) {
                List<File> cacheDirs = listCacheDirs();
                // Sizes from every cache directory are summed into one long before map turns it
                // into text with the "0.00" pattern.
                long size = 0;
                for (File f : cacheDirs) {
                    size += getFileSize(f);
                }
                emitter.onNext(size);
                emitter.onComplete();
            }
        }).map(new Function<Long, String>() {
            @Override
            public String apply(Long size) {
                return AppUtils.formatFileSize(size, "0.00");
            }
        }).compose(JZApp.workerIOThreadChange()).subscribe(new Consumer<String>() {
            @Override
            public void accept(String size) {
                ((TextView) findViewById(R.id.cache_data_size)).setText(size);
            }
        }));
    }

    private List<File> listCacheDirs() {
        List<File> fList = new ArrayList<File>(3);
        // From KitKat on, every external cache dir is listed (entries can be null when storage is
        // unavailable), followed by the internal cache. Before KitKat, only the primary external
        // dir and the internal one are listed.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            File[] externalCacheDirs = getExternalCacheDirs();
            File[] internalCacheDirs = new File[]{getCacheDir()};
            fList.addAll(Arrays.asList(externalCacheDirs));
            fList.addAll(Arrays.asList(internalCacheDirs));
        } else {
            fList.add(getExternalCacheDir());
            fList.add(getCacheDir());
        }
        return fList;
    }

    private void clearCache() {
        addSubscription(Observable.create(new ObservableOnSubscribe<Integer>() {
            @Override
            public void subscribe(ObservableEmitter<Integer> emitter) {
                int fCount = 0;
                List<File> cacheDirs = listCacheDirs();
                for (File f : cacheDirs) {
                    fCount += deleteFileRecursive(f);
                }
                // The deleted count is emitted, but the consumer ignores it and shows "0kb"
                // directly.
                emitter.onNext(fCount);
                emitter.onComplete();
            }
        }).compose(JZApp.workerThreadChange()).subscribe(new Consumer<Integer>() {
            @Override
            public void accept(Integer count) {
                showToast("清理完成");
                ((TextView) findViewById(R.id.cache_data_size)).setText("0kb");
            }
        }));
    }

    /**
     * Null or missing entries add 0. Any exception, such as listFiles returning null, makes that
     * whole subtree count as 0.
     */
    private long getFileSize(File f) {
        try {
            if (f != null && f.exists()) {
                if (f.isFile()) {
                    return f.length();
                } else {
                    long size = 0L;
                    for (File fFile : f.listFiles()) {
                        size += getFileSize(fFile);
                    }
                    return size;
                }
            } else {
                return 0;
            }
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Returns the number of entries handled, files and directories alike; for example, a directory
     * holding two files gives 3. A failed delete is deferred to deleteOnExit and still counted.
     */
    private int deleteFileRecursive(File f) {
        try {
            if (f != null && f.exists()) {
                if (f.isFile()) {
                    boolean delete = f.delete();
                    if (!delete) {
                        f.deleteOnExit();
                    }
                    return 1;
                } else {
                    int fCount = 0;
                    for (File fFile : f.listFiles()) {
                        fCount += deleteFileRecursive(fFile);
                    }
                    boolean delete = f.delete();
                    if (!delete) {
                        f.deleteOnExit();
                    }
                    return fCount + 1;
                }
            } else {
                return 0;
            }
        } catch (Exception e) {
            return 0;
        }
    }

    private void formatData() {
        // Only registered users need a network connection; for others the confirmation dialog
        // opens offline as well.
        if (JZApp.getCurrentUser().isUserRegistered() && !AppUtils.isNetworkAvailable(this)) {
            showToast("请检查网络连接");
        } else {
            new CodeVerifyDialog(this)
                    .setMessageText("选择数据格式化之后，云端和本地的数据将彻底删除且不可恢复哦，确定要执行此操作？")
                    .setDeleteButton("格式化", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The progress dialog stays up until the CleanResultEvent handler in
                            // onCreate dismisses it.
                            SyncService.startCleanAllData(asContext(), JZApp.getCurrentUser().getUserId());
                            showProgressDialog();
                        }
                    })
                    .show();
        }
    }

    private void confirmClearCache() {
        new TwoButtonDialog(this).setMessage("清理将会丢失图片缓存等数据，确认要操作？")
                .setPositiveButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .setNegativeButton("清理", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        clearCache();
                        dialogInterface.dismiss();
                    }
                })
                .show();
    }
}
