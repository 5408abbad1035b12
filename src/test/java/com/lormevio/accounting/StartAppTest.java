package com.lormevio.accounting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.MainActivity;
import com.lormevio.accounting.jz.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start, as README's start command runs it: StartActivity with the server replacement on loopback,
 * followed to MainActivity. With -Dopen=<activity class under com.lormevio.accounting> it then opens that screen.
 * Each screen reached is saved as a PNG under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartAppTest {

    @Test
    public void startsToMainActivityWithTheDefaultUserAndFourTabs() throws Exception {
        // The server is started before the app, so its first requests go to loopback.
        AppHost.server();
        Activity activity = AppHost.open(new Intent(AppHost.app(), StartActivity.class));
        AppHost.screenshot(activity);
        // Waits up to 30 s for the default user, which the app makes in the background.
        long end = System.currentTimeMillis() + 30000;
        while (JZApp.getCurrentUserNoGenerate() == null && System.currentTimeMillis() < end) {
            AppHost.settle();
        }
        // The intro appears only on a first start, which a new test device always is.
        View begin = activity.findViewById(R.id.intro_begin);
        assertNotNull("the first start shows the intro", begin);
        begin.performClick();
        // Follows each started activity until MainActivity is reached or none is started, saving a
        // shot of each.
        for (Activity next; !(activity instanceof MainActivity) && (next = AppHost.next()) != null; ) {
            activity = next;
            AppHost.screenshot(activity);
        }
        System.out.println("Landed at " + activity.getClass().getName());
        assertTrue(activity instanceof MainActivity);
        assertNotNull(JZApp.getCurrentUserNoGenerate());
        ViewPager pager = activity.findViewById(R.id.pager);
        // The main pager has exactly four pages.
        assertEquals(4, pager.getAdapter().getCount());
        // Three tabs are clicked in turn, with a settle and a shot after each.
        for (int tab : new int[]{R.id.fund_layout, R.id.service_layout, R.id.me_layout}) {
            activity.findViewById(tab).performClick();
            AppHost.settle();
            AppHost.screenshot(activity);
        }
        // -Dopen is relative to com.lormevio.accounting, e.g. -Dopen=jz.MainActivity opens
        // com.lormevio.accounting.jz.MainActivity.
        String open = System.getProperty("open");
        if (open != null && !open.isEmpty()) {
            Activity screen = AppHost.open(new Intent().setClassName(AppHost.app(), "com.lormevio.accounting." + open));
            System.out.println("Opened " + screen.getClass().getName() + ": " + AppHost.screenshot(screen));
        }
    }
}
