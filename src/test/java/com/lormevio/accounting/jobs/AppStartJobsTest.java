/*
 * Drives the app's start path through StartActivity. After a first start that goes through the
 * intro to MainActivity, it checks that a second start skips the intro, that each tab of
 * MainActivity's tab bar switches the pager and the icon and text state, and that a stored gesture
 * password puts LockPwdActivity in front of MainActivity. A separate test checks that a corrupt
 * cached start animation is dropped. Clearing JZApp's current user stands in for a new process:
 * the database and prefs stay, so the second start finds the user made by the first.
 */
package com.lormevio.accounting.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormevio.accounting.AppHost;
import com.lormevio.accounting.R;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.LockPwdActivity;
import com.lormevio.accounting.jz.MainActivity;
import com.lormevio.accounting.jz.StartActivity;
import com.lormevio.accounting.db.UserExtra;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.util.PrefUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The second start, the lock on the start path, and MainActivity's tab bar. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStartJobsTest {

    /** Leaves no user in memory, as a new process would find it. */
    @After
    public void endProcess() {
        JZApp.setCurrentUser(null);
    }

    /** Settles until the app has its current user (the first start creates it on a worker thread). */
    static void waitForUser() {
        // Tries at most 60 settles and stops as soon as a user exists; if none appears it returns
        // without error and the next step fails.
        for (int i = 0; i < 60 && JZApp.getCurrentUserNoGenerate() == null; i++) AppHost.settle();
    }

    /** The first start as a person makes it: intro, then MainActivity. */
    static MainActivity firstStart() throws Exception {
        JZApp.setCurrentUser(null);
        // Called for its effect of having the stub server ready before StartActivity makes its
        // first requests.
        AppHost.server();
        Activity start = AppHost.open(new Intent(AppHost.app(), StartActivity.class));
        waitForUser();
        start.findViewById(R.id.intro_begin).performClick();
        AppHost.settle();
        return (MainActivity) AppHost.next();
    }

    /** A second start: a new process keeps the database and prefs but no user in memory. */
    private static Activity secondStart() throws Exception {
        JZApp.setCurrentUser(null);
        Activity start = AppHost.open(new Intent(AppHost.app(), StartActivity.class));
        // The intro view is missing on a second start, so the splash path is taken.
        assertNull("no intro the second time", start.findViewById(R.id.intro_begin));
        AppHost.screenshot(start);
        waitForUser();
        // Settles up to 30 times until the splash finishes, then returns whatever activity it
        // opened.
        for (int i = 0; i < 30 && !start.isFinishing(); i++) AppHost.settle();
        return AppHost.next();
    }

    @Test
    public void secondStartGoesThroughTheSplashAndAGestureOpensTheLockFirst() throws Exception {
        MainActivity main = firstStart();
        main.finish();
        Activity next = secondStart();
        assertTrue(String.valueOf(next), next instanceof MainActivity);
        ViewPager pager = next.findViewById(R.id.pager);
        int[] texts = {R.id.accounting_text, R.id.fund_text, R.id.service_text, R.id.me_text};
        int[] images = {R.id.accounting_img, R.id.fund_img, R.id.service_img, R.id.me_img};
        int[] tabs = {R.id.accounting_layout, R.id.fund_layout, R.id.service_layout, R.id.me_layout};
        // Clicks the tabs in descending order, from 3 down to 0, and checks the pager index after
        // each click.
        for (int tab = 3; tab >= 0; tab--) {
            next.findViewById(tabs[tab]).performClick();
            AppHost.settle();
            assertEquals(tab, pager.getCurrentItem());
            AppHost.screenshot(next);
            int active = ((TextView) next.findViewById(texts[tab])).getCurrentTextColor();
            for (int i = 0; i < 4; i++) {
                ImageView image = next.findViewById(images[i]);
                // Each tab stacks a selected icon, the drawable, over a normal icon, the
                // background, with opposite alpha; after clicking tab 2, icon 2 shows 255 and 0,
                // and every other icon shows 0 and 255.
                assertEquals("tab " + tab + ": selected icon of " + i, i == tab ? 255 : 0, image.getDrawable().getAlpha());
                assertEquals("tab " + tab + ": normal icon of " + i, i == tab ? 0 : 255, image.getBackground().getAlpha());
                // Only the selected tab's text keeps the active color; all the others must differ
                // from it.
                if (i != tab) assertTrue(((TextView) next.findViewById(texts[i])).getCurrentTextColor() != active);
            }
        }
        LockPwdActivity setup = (LockPwdActivity) AppHost.open(LockPwdActivity.createSetupIntent(next));
        // check is called twice with the same arguments before the test checks that a gesture
        // password was stored.
        setup.check(4, "1254", "1254");
        setup.check(4, "1254", "1254");
        AppHost.settle();
        UserExtra extra = JZApp.getCurrentUser().getUserExtra();
        try {
            assertTrue(extra.hasGesturePwd());
            // With the gesture password stored, the second start must open LockPwdActivity, and
            // only after the same pattern is entered there does MainActivity follow.
            Activity lock = secondStart();
            assertTrue(String.valueOf(lock), lock instanceof LockPwdActivity);
            AppHost.screenshot(lock);
            ((LockPwdActivity) lock).check(4, "1254", "1254");
            AppHost.settle();
            assertTrue(AppHost.next() instanceof MainActivity);
        } finally {
            // Clears the gesture password and saves it even when an assertion fails, so a later
            // start in the same database is not sent to the lock screen.
            extra.setGesturePwd(null);
            DaoManager2.getInstance().getUserExtraDao().insertUserExtra(AppHost.app(), extra).blockingGet();
        }
    }

    @Test
    public void aCorruptCachedStartAnimationFallsBackToThePlainSplash() throws Exception {
        JZApp.setCurrentUser(null);
        AppHost.server();
        File lottie = new File(AppHost.app().getFilesDir(), "start-lottie/data.json");
        lottie.getParentFile().mkdirs();
        // Writes text that does not parse as JSON where the cached start animation is kept.
        Files.write(lottie.toPath(), "{not json".getBytes(StandardCharsets.UTF_8));
        // These prefs point the start screen at the corrupt file, so opening StartActivity tries
        // to load it.
        PrefUtils.putString(AppHost.app(), StartActivity.INTRO_VERSION_KEY, StartActivity.INTRO_VERSION_KEY);
        PrefUtils.putInt(AppHost.app(), "SP_START_VERSION", 828);
        PrefUtils.putString(AppHost.app(), "SP_START_LOTTIE", lottie.getAbsolutePath());
        AppHost.open(new Intent(AppHost.app(), StartActivity.class));
        waitForUser();
        // The start screen must clear the stored path once the file fails, so the broken file is
        // not tried again on the next start.
        assertEquals("", PrefUtils.getString(AppHost.app(), "SP_START_LOTTIE"));
    }
}
