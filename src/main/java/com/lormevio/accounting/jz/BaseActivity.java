package com.lormevio.accounting.jz;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Toast;

import com.g.a.SkinManager;
import com.g.a.app.SkinActivity;
import com.lormevio.accounting.R;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserExtra;
import com.lormevio.accounting.util.AppConstants;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.ForegroundTracker;
import com.lormevio.accounting.util.Logger2;
import com.lormevio.accounting.util.StatusBarUtil;
import com.lormevio.accounting.util.ToastCompat;
import com.tbruyelle.rxpermissions2.Permission;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.PublishSubject;

/**
 * Base of the app's screens: skin support, status bar, progress dialog and toasts, the Rx
 * subscriptions of the screen, runtime permissions, the list of open screens, and the lock screen
 * shown again when the app comes back from the background.
 */
public abstract class BaseActivity extends SkinActivity {
    /**
     * Screens in onCreate order, removed in onDestroy; filled and emptied from lifecycle callbacks
     * on the main thread.
     */
    private static final List<BaseActivity> activities = new ArrayList<>();

    /**
     * Tag is the runtime subclass's simple name, not BaseActivity.
     */
    public Logger2 logger = new Logger2(getClass().getSimpleName());
    protected final PermissionHelper permissionHelper = new PermissionHelper(this);

    private final CompositeDisposable subscriptions = new CompositeDisposable();
    private ProgressDialog progressDialog;
    private boolean progressCancelable = true;
    private Drawable backgroundDrawable;
    private boolean stopped;
    private long backgroundDuration;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Added first so getTopActivity already sees this screen while the subclass builds its
        // views.
        activities.add(this);
        if (isStatusBarTintEnabled()) {
            StatusBarUtil.setTransparentStatusBar(this);
        }
        StatusBarUtil.setStatusBarDarkMode(getWindow(), isStatusBarDark());
        refreshUserIfStale();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after the subclass's onCreate, so a window background set there is replaced by this
        // one.
        applyBackground();
    }

    @Override
    protected void onStart() {
        // read before the tracker counts this start and forgets when the app went away
        backgroundDuration = ForegroundTracker.getBackgroundDuration();
        super.onStart();
        stopped = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume, but only acts after a start that followed a long enough
        // background stay.
        checkLockScreen();
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopped = true;
    }

    @Override
    protected void onDestroy() {
        // Dismissed before destroy so the dialog does not outlive its window.
        dismissProgressDialog();
        // Disposes every subscription of this screen, so callbacks stop reaching its views.
        subscriptions.clear();
        activities.remove(this);
        super.onDestroy();
    }

    // ---------------------------------------------------------------- hooks

    /** Whether the content is drawn under a transparent status bar. */
    protected boolean isStatusBarTintEnabled() {
        return StatusBarUtil.isTransStatusAvailable(this);
    }

    /** Whether the status bar icons are dark (for light backgrounds). */
    protected boolean isStatusBarDark() {
        return false;
    }

    protected boolean isToolbarTransparent() {
        return false;
    }

    protected boolean shouldBlurBackground() {
        return false;
    }

    /**
     * Shows the lock screen when the user has a gesture or finger lock and the app comes back
     * after more than a minute in the background.
     */
    protected void checkLockScreen() {
        if (backgroundDuration < AppConstants.ONE_MINUTE_MILLIS) {
            return;
        }
        // Reset so later resumes without a new start do not show the lock again.
        backgroundDuration = 0;
        User user = JZApp.getCurrentUserNoGenerate();
        UserExtra extra = user == null ? null : user.getUserExtra();
        // With no user or no extra, no lock is shown.
        if (extra != null && (extra.hasGesturePwd() || extra.hasFingerPwd(this))) {
            startActivity(LockPwdActivity.createVerifyIntent(this));
        }
    }

    /** Loads the current user again when the process lost it (e.g. restarted on this screen). */
    protected void refreshUserIfStale() {
        if (JZApp.getCurrentUserNoGenerate() == null) {
            // Called for its effect only; the returned user is not used here.
            JZApp.getCurrentUser();
        }
    }

    /** Skin changed: re-applies it and the window background. */
    @Override
    public void applySkin(boolean supportApplyAttrs) {
        super.applySkin(supportApplyAttrs);
        applySkinChange(supportApplyAttrs);
    }

    public void applySkinChange(boolean changed) {
        applyBackground();
    }

    /** The window background: the skin's "skin_bg_activity", else the app's own. */
    public void applyBackground() {
        Drawable drawable = null;
        if (isSkinEnabled()) {
            drawable = SkinManager.getInstance().getResources().getDrawable("skin_bg_activity");
        }
        // Skins off, or no such drawable in the skin: the app's own drawable is used.
        if (drawable == null) {
            drawable = ContextCompat.getDrawable(this, R.drawable.skin_bg_activity);
        }
        backgroundDrawable = drawable;
        getWindow().setBackgroundDrawable(drawable);
    }

    public Drawable getBackgroundDrawable() {
        return backgroundDrawable;
    }

    // ---------------------------------------------------------------- helpers

    public BaseActivity asContext() {
        return this;
    }

    public BaseActivity getContext() {
        return this;
    }

    public boolean isStopped() {
        return stopped;
    }

    public void addSubscription(Disposable disposable) {
        subscriptions.add(disposable);
    }

    public void showToast(String msg) {
        ToastCompat.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    public void showToastResId(@StringRes int resId) {
        showToast(getString(resId));
    }

    public void showProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("请稍候...");
        }
        progressDialog.setCancelable(progressCancelable);
        // Showing from a finishing screen can fail with a window token error, so it is skipped.
        if (!progressDialog.isShowing() && !isFinishing()) {
            progressDialog.show();
        }
    }

    public void setProgressCancelable(boolean cancelable) {
        progressCancelable = cancelable;
        if (progressDialog != null) {
            progressDialog.setCancelable(cancelable);
        }
    }

    public void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /** Sets this screen (a View.OnClickListener) as click listener of the views with the ids. */
    protected void setOnClickListenersById(int[] ids) {
        for (int id : ids) {
            // The subclass must implement View.OnClickListener, or the cast throws; every id must
            // exist in the layout.
            findViewById(id).setOnClickListener((View.OnClickListener) this);
        }
    }

    /** Gives the status bar an opaque colour again, with dark icons. */
    protected void updateStatusBarColor() {
        // Window.setStatusBarColor exists from Lollipop on; earlier versions only get the icon
        // mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(AppUtils.getThemeColor(this, R.color.skin_color_bg_white));
        }
        StatusBarUtil.setStatusBarDarkMode(getWindow(), true);
    }

    public boolean hasPermissions(String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        permissionHelper.onResult(requestCode, permissions, grantResults);
    }

    // ---------------------------------------------------------------- open screens

    /** The screen opened last and still open; null when none is. */
    public static BaseActivity getTopActivity() {
        // The last created screen still open, which is not always the one in front.
        return activities.isEmpty() ? null : activities.get(activities.size() - 1);
    }

    /** Finishes the open screens of the given class, or every open screen when all is true. */
    public static void finishActivities(Class<? extends Activity> type, boolean all) {
        // Iterates a copy so the list can change during the loop; finish removes nothing until
        // onDestroy runs.
        for (BaseActivity activity : new ArrayList<>(activities)) {
            // With all true, type is never read and may be null.
            if (all || type.isInstance(activity)) {
                activity.finish();
            }
        }
    }

    public void finishEveryActivity() {
        finishActivities(BaseActivity.class, true);
    }

    /**
     * Asks for runtime permissions and reports each one as a Permission: granted, or denied with
     * whether the system would show the rationale.
     */
    public static class PermissionHelper {
        /**
         * Results with any other request code are ignored, so no other request of the screen may
         * use it.
         */
        private static final int REQUEST_CODE = 0x7e57;

        private final Activity activity;
        private PublishSubject<Permission> pending;

        PermissionHelper(Activity activity) {
            this.activity = activity;
        }

        public Observable<Permission> requestEach(final String... permissions) {
            List<String> missing = new ArrayList<>();
            List<Permission> granted = new ArrayList<>();
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
                    granted.add(new Permission(permission, true, false));
                } else {
                    missing.add(permission);
                }
            }
            if (missing.isEmpty()) {
                // Nothing missing: the granted results are emitted at once and no system dialog
                // appears.
                return Observable.fromIterable(granted);
            }
            // Only one request is tracked; pending is set before asking so the answer finds it.
            pending = PublishSubject.create();
            // Completes after one result per missing permission, following the already granted
            // ones.
            Observable<Permission> results = pending.take(missing.size());
            // Subscribe to the returned Observable before the answer arrives; a PublishSubject
            // does not replay.
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), REQUEST_CODE);
            return Observable.fromIterable(granted).concatWith(results);
        }

        void onResult(int requestCode, String[] permissions, int[] grantResults) {
            if (requestCode != REQUEST_CODE || pending == null) {
                return;
            }
            PublishSubject<Permission> subject = pending;
            // Cleared before emitting, so a subscriber may start a new request from onNext.
            pending = null;
            for (int i = 0; i < permissions.length; i++) {
                // A cancelled request can return fewer results than permissions; those without one
                // count as denied.
                boolean ok = i < grantResults.length && grantResults[i] == PackageManager.PERMISSION_GRANTED;
                subject.onNext(new Permission(permissions[i], ok,
                        !ok && ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[i])));
            }
            subject.onComplete();
        }
    }
}
