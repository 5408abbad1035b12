package com.lormevio.accounting.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.lormevio.accounting.AppHost;
import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.MineMenuAdapter;
import com.lormevio.accounting.jz.MainActivity;
import com.lormevio.accounting.jz.skin.SkinListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/** Issue 19: the skin list from the server replacement, with the custom background tile first. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SkinsTest {

    /** The app's current user is static and outlives a test in the same sandbox: the next test starts afresh. */
    @org.junit.After
    public void forgetUser() {
        com.lormevio.accounting.jz.JZApp.setCurrentUser(null);
    }

    @Test
    public void skinListShowsCustomBackgroundDefaultAndServerSkins_customTileOpensImagePick() throws Exception {
        File skins = new File("target/stub-server/skins");
        skins.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(skins, "ocean.skin"))) {
            out.write(new byte[]{'P', 'K'});
        }
        try (FileOutputStream out = new FileOutputStream(new File(skins, "ocean.png"))) {
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        }
        AppHost.server();
        Activity list = RemindersTest.mineMenu(RemindersTest.startApp(), MineMenuAdapter.TITLE_SKIN);
        assertTrue(list instanceof SkinListActivity);
        RecyclerView grid = list.findViewById(R.id.skin_lists);
        grid.measure(0, 0);
        grid.layout(0, 0, 1080, 4000);
        int count = grid.getAdapter().getItemCount();
        assertTrue("custom background, default skin and the server's skins: " + count, count >= 3);
        assertEquals("自定义背景", ((TextView) grid.getChildAt(0).findViewById(R.id.skin_name)).getText().toString());
        boolean ocean = false;
        for (int i = 0; i < grid.getChildCount(); i++)
            ocean |= "ocean".equals(((TextView) grid.getChildAt(i).findViewById(R.id.skin_name)).getText().toString());
        assertTrue(ocean);

        grid.getChildAt(0).performClick();
        Intent pick = shadowOf(AppHost.app()).peekNextStartedActivity();
        assertEquals(MainActivity.class.getName(), pick.getComponent().getClassName());
        assertTrue(pick.getBooleanExtra("show_image_selector", false));
    }
}
