/*
 * Checks the gesture lock and the fingerprint switch with Robolectric. The tests set a gesture on
 * LockPwdActivity, are asked for it on the next start, switch it off from SetupMoreActivity, see
 * the re-lock after the app has been away, and use the fingerprint switch on a shadowed
 * fingerprint device. draw turns cell numbers into touch events on the pattern view. leave fakes
 * time away by moving ForegroundTracker's recorded stop time back. The current user and the
 * database outlive each test in the sandbox, so forgetUser clears the gesture and then the user
 * after every test.
 */
package com.lormevio.accounting.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.content.ContextCompat;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.lormevio.accounting.AppHost;
import com.lormevio.accounting.R;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.LockPwdActivity;
import com.lormevio.accounting.jz.MainActivity;
import com.lormevio.accounting.jz.StartActivity;
import com.lormevio.accounting.jz.setup.SetupMoreActivity;
import android.support.v7.widget.SwitchCompat;
import org.robolectric.shadows.ShadowDialog;
import com.lormevio.accounting.ui.LockPwdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowFingerprintManager;
import com.lormevio.accounting.db.UserExtra;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.util.ForegroundTracker;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.view.View;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/** The gesture lock, its switch, the re-lock on return, the fingerprint switch. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LockTest {

    /** The app's current user is static and outlives a test in the same sandbox: the next test starts afresh. */
    @org.junit.After
    public void forgetUser() {
        // The database outlives the test in the same sandbox too: the lock is switched off as
        // SetupMoreActivity's confirmation does (a null gesture password), so later tests start unlocked.
        com.lormevio.accounting.db.UserExtra extra = JZApp.getCurrentUser().getUserExtra();
        // The extra is reached through the current user, so it is changed and saved before that
        // user is cleared.
        extra.setGesturePwd(null);
        // Saving is what carries the change to later tests; changing only the in-memory copy would
        // not reach the database.
        com.lormevio.accounting.service.DaoManager2.getInstance().getUserExtraDao().insertUserExtra(AppHost.app(), extra).blockingGet();
        com.lormevio.accounting.jz.JZApp.setCurrentUser(null);
    }

    /** Draws a gesture through the cells (0..8, row by row) on the screen's pattern view. */
    static void draw(Activity activity, int... cells) {
        LockPwdView view = activity.findViewById(R.id.lock_pwd);
        // The view is split into a centred 3 × 3 grid whose side is the smaller of width and
        // height. In a 900 × 1200 view each cell is 300 px, and the grid starts 150 px down.
        float size = Math.min(view.getWidth(), view.getHeight()) / 3f;
        float left = (view.getWidth() - size * 3) / 2, top = (view.getHeight() - size * 3) / 2;
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < cells.length; i++) {
            // Cell n lies in column n % 3 and row n / 3, and the touch lands at the cell's centre;
            // cell 5, for example, is column 2, row 1.
            float x = left + size * (cells[i] % 3 + 0.5f), y = top + size * (cells[i] / 3 + 0.5f);
            // The first cell gets a down event and the others get moves, all with the same
            // timestamp; an up at the last cell ends the gesture.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
            if (i == cells.length - 1) view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        }
        // settle lets the view's result reach the screen before the hint or toast is read.
        AppHost.settle();
    }

    static String hint(Activity activity) {
        return ((TextView) activity.findViewById(R.id.lock_hint)).getText().toString();
    }

    @Test
    public void setGestureTwice_differingSecondRefused_thenStartAsksForIt() throws Exception {
        AppHost.server();
        Activity main = AppHost.open(new Intent(AppHost.app(), MainActivity.class));
        // SetupMore's switches: an unregistered user is asked to log in first
        ((android.support.v4.view.ViewPager) main.findViewById(R.id.pager)).setCurrentItem(3);
        AppHost.settle();
        main.findViewById(R.id.mine_setup).performClick();
        Activity more = AppHost.next();
        assertTrue(more instanceof SetupMoreActivity);
        SwitchCompat gesture = more.findViewById(R.id.gesture_pwd_switch);
        gesture.performClick();
        // The refused switch stays off and a dialog asks for login; the fingerprint switch below
        // behaves the same way.
        assertFalse(gesture.isChecked());
        assertEquals("亲，登录后才能设置手势密码哦",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message)).getText().toString());
        SwitchCompat finger = more.findViewById(R.id.finger_pwd_switch);
        finger.performClick();
        assertFalse(finger.isChecked());
        assertEquals("亲，登录后才能设置指纹密码哦",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message)).getText().toString());

        // LockPwdActivity's setup, as the gesture switch opens it for a signed-in user
        Activity setup = AppHost.open(LockPwdActivity.createSetupIntent(main));
        assertEquals("请绘制解锁图案", hint(setup));
        // The setup screen's window background is compared pixel by pixel with
        // skin_bg_pwd_and_mima.
        assertTrue(((BitmapDrawable) setup.getWindow().getDecorView().getBackground()).getBitmap()
                .sameAs(((BitmapDrawable) ContextCompat.getDrawable(setup, R.drawable.skin_bg_pwd_and_mima)).getBitmap()));
        // A two-cell pattern is refused with a too-short toast.
        draw(setup, 0, 1);
        assertEquals("密码长度过短！", ShadowToast.getTextOfLatestToast());
        // Five cells are accepted, and the screen asks for the same pattern again.
        draw(setup, 0, 1, 2, 5, 8);
        assertEquals("请再次绘制解锁图案", hint(setup));
        // A second pattern that differs starts over from the first prompt and saves nothing.
        draw(setup, 0, 3, 6, 7, 8);
        assertEquals("请绘制解锁图案", hint(setup));
        assertFalse(JZApp.getCurrentUser().getUserExtra().hasGesturePwd());
        // Drawing the same five cells twice in a row saves the gesture.
        draw(setup, 0, 1, 2, 5, 8);
        draw(setup, 0, 1, 2, 5, 8);
        assertEquals("密码设置成功", ShadowToast.getTextOfLatestToast());
        assertTrue(JZApp.getCurrentUser().getUserExtra().hasGesturePwd());

        // the next start asks for it
        AppHost.open(new Intent(AppHost.app(), StartActivity.class));
        Activity verify = AppHost.next();
        assertTrue(verify instanceof LockPwdActivity);
        // A wrong pattern is counted, and the hint shows the tries left.
        draw(verify, 0, 3, 6, 7, 8);
        assertEquals("密码错误，您还可以输入4次", hint(verify));
        // The right pattern finishes the lock screen, and MainActivity follows.
        draw(verify, 0, 1, 2, 5, 8);
        assertTrue(verify.isFinishing());
        assertTrue(AppHost.next() instanceof MainActivity);
    }

    /** A signed-in user with a gesture lock saved, as LockPwdActivity's setup leaves it. */
    static UserExtra signedInWithGesture() throws Exception {
        AppHost.freshDevice();
        // freshDevice comes first, so register sets up a new signed-in user on a clean device.
        UserExtra extra = AccountsTest.register(AppHost.server(), AccountsTest.newPhone(), "abc123").getUserExtra();
        extra.setGesturePwd("saved");
        // The gesture is stored in the database, not only set in memory, so screens that read the
        // stored extra find the lock on.
        DaoManager2.getInstance().getUserExtraDao().insertUserExtra(AppHost.app(), extra).blockingGet();
        return extra;
    }

    @Test
    public void signedIn_gestureSwitchOffAsksFirstThenClearsTheLock() throws Exception {
        signedInWithGesture();
        Activity more = AppHost.open(new Intent(AppHost.app(), SetupMoreActivity.class));
        SwitchCompat gesture = more.findViewById(R.id.gesture_pwd_switch);
        assertTrue(gesture.isChecked());
        gesture.performClick();
        android.app.Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("确定要关闭手势解锁么？", ((TextView) ask.findViewById(R.id.dialog_message)).getText().toString());
        // Here the confirmation's negative button is what switches the lock off: the switch
        // unchecks and the stored extra loses its gesture.
        ask.findViewById(R.id.btn_negative).performClick();
        AppHost.settle();
        assertFalse(gesture.isChecked());
        String userId = JZApp.getCurrentUser().getUserId();
        // The row is read from the database by user id, so the check sees what was saved rather
        // than the in-memory user.
        assertFalse(com.lormevio.accounting.db.DBHelper.getInstance(AppHost.app()).getUserExtraDao().queryForId(userId).hasGesturePwd());
    }

    /** Stops the screen and lets the app stay away that long (the tracker reads the wall clock). */
    static void leave(ActivityController<?> screen, Duration away) throws Exception {
        // pause then stop, in the order a real leave takes, so the tracker records its stop time.
        screen.pause().stop();
        java.lang.reflect.Field stopped = ForegroundTracker.class.getDeclaredField("lastStopTime");
        stopped.setAccessible(true);
        java.lang.reflect.Field tracker = ForegroundTracker.class.getDeclaredField("instance");
        tracker.setAccessible(true);
        // The recorded stop time is moved back by the time away, so the next start measures that
        // gap without the test waiting; two minutes moves it back 120000 ms.
        stopped.set(tracker.get(null), (long) stopped.get(tracker.get(null)) - away.toMillis());
    }

    @Test
    public void aReturnAfterMoreThanAMinuteAwayAsksForTheGesture() throws Exception {
        AppHost.server();
        // The gesture is set only on the current user in memory.
        JZApp.getCurrentUser().getUserExtra().setGesturePwd("saved");
        // the tracker is static: it listens to the application of this class's first test, so it joins this one's
        java.lang.reflect.Field tracker = ForegroundTracker.class.getDeclaredField("instance");
        tracker.setAccessible(true);
        // Clearing instance and registering again makes the tracker listen to this test's
        // application instead of the first test's.
        tracker.set(null, null);
        ForegroundTracker.register(AppHost.app());
        ActivityController<SetupMoreActivity> more = Robolectric.buildActivity(SetupMoreActivity.class).setup();
        AppHost.settle();
        // Starts made during setup are dropped, so only what the return starts is seen.
        shadowOf(AppHost.app()).clearNextStartedActivities();
        // Thirty seconds away is under a minute, so the return starts nothing.
        leave(more, Duration.ofSeconds(30));
        more.restart().resume();
        assertEquals(null, shadowOf(AppHost.app()).getNextStartedActivity());
        // Two minutes away is over a minute, so the return starts the lock screen.
        leave(more, Duration.ofMinutes(2));
        more.restart().resume();
        Intent lock = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(LockPwdActivity.class.getName(), lock.getComponent().getClassName());
        // Its extras must equal createVerifyIntent's. They are compared through the bundles' text
        // form, since Bundle does not compare contents in equals.
        assertEquals(LockPwdActivity.createVerifyIntent(AppHost.app()).getExtras().toString(), lock.getExtras().toString());
    }

    @Test
    public void fingerSwitch_hiddenWithoutHardware_onWithAMatchingFinger() throws Exception {
        signedInWithGesture();
        Activity more = AppHost.open(new Intent(AppHost.app(), SetupMoreActivity.class));
        // Without the fingerprint feature the switch is hidden.
        assertFalse(more.findViewById(R.id.finger_pwd_switch).isShown());

        // The device now reports the fingerprint feature, detected hardware and one enrolled
        // fingerprint, and the screen is opened again so it reads them anew.
        shadowOf(AppHost.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        ShadowFingerprintManager device = org.robolectric.shadow.api.Shadow.extract(AppHost.app().getSystemService(FingerprintManager.class));
        device.setIsHardwareDetected(true);
        device.setDefaultFingerprints(1);
        more = AppHost.open(new Intent(AppHost.app(), SetupMoreActivity.class));
        SwitchCompat finger = more.findViewById(R.id.finger_pwd_switch);
        assertTrue(finger.isShown());
        // Clicking the switch opens FingerLockDialog instead of switching at once.
        finger.performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof com.lormevio.accounting.dialog.FingerLockDialog);
        // A matching finger on the shadow manager completes the dialog, and the toast, the checked
        // switch and the stored flag follow.
        device.authenticationSucceeds();
        AppHost.settle();
        assertEquals("指纹验证成功", ShadowToast.getTextOfLatestToast());
        assertTrue(finger.isChecked());
        assertTrue(JZApp.getCurrentUser().getUserExtra().hasFingerPwd(more));
    }
}
