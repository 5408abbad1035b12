/*
 * Tests the skin screens under native graphics, so colours and bitmaps are real: the skin list
 * built from files under target/stub-server/skins, download or enable of a skin package, the
 * manage screen, the user level a skin requires, and a custom background picked from the album and
 * cropped. The helpers write those files before AppHost.server() is called. skinPackage builds a
 * resources-only package with aapt, picture writes a PNG of a given size, and forestOnServer adds
 * the level file. row lays out a RecyclerView and finds a row by its skin_name text. closeApp runs
 * after each test because state kept in static fields outlives the test.
 */
package com.lormevio.accounting.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import android.Manifest;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.g.a.SkinManager;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.DownloadService;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.LockPwdActivity;
import com.lormevio.accounting.jz.MainFragment;
import com.lormevio.accounting.jz.skin.SkinManageActivity;
import com.lormevio.accounting.jz.skin.SkinManageHelper;
import com.lormevio.accounting.util.PrefUtils;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertFalse;

import static org.robolectric.Shadows.shadowOf;

/** Skins — the list from the server replacement, download and apply, manage, the level a skin needs, the custom background. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SkinsTest {

    /**
     * Directory the skins listing is built from; forestOnServer writes its files here.
     */
    static final File SKINS = new File("target/stub-server/skins");
    /**
     * Package name in the generated skin's manifest; SkinManager reports it as the current skin
     * once the forest skin is applied.
     */
    static final String FOREST = "com.lormevio.skin.forest";

    /**
     * The app keeps its user, event bus and skin manager in static fields: the screens a test opened are
     * destroyed (they leave the bus and the skin manager), the skin manager lets go of this test's application,
     * and the user is forgotten.
     */
    @After
    public void closeApp() {
        // Each stage other than DESTROYED and PRE_ON_CREATE holds activities that were created and
        // not yet destroyed.
        for (Stage stage : Stage.values()) {
            if (stage == Stage.DESTROYED || stage == Stage.PRE_ON_CREATE) continue;
            // The collection is copied first, because destroying an activity moves it to DESTROYED
            // and would change the collection being iterated.
            for (Activity activity : new ArrayList<>(ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(stage))) {
                // performDestroy is called reflectively so each screen's onDestroy runs and it
                // leaves the bus and the skin manager.
                ReflectionHelpers.callInstanceMethod(Activity.class, activity, "performDestroy");
            }
        }
        // Returns to the default theme before the context is dropped; settle lets the change
        // finish.
        SkinManager.getInstance().restoreDefaultTheme();
        AppHost.settle();
        // Clears the singleton's private context field, so the next test's application does not
        // meet this test's.
        ReflectionHelpers.setField(SkinManager.getInstance(), "context", null);
        JZApp.setCurrentUser(null);
    }

    /** A skin package as skins are made: a resources-only package (built here with the build's aapt). */
    static File skinPackage(File out) throws Exception {
        // The sources go to one fixed directory and are overwritten on each call, so every package
        // built holds the same three resources.
        File src = new File("target/skin-src");
        new File(src, "res/values").mkdirs();
        Files.write(new File(src, "AndroidManifest.xml").toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\""
                + FOREST + "\"/>").getBytes(StandardCharsets.UTF_8));
        // These are the three resources the assertions read back: the tab colour on main's text,
        // the activity background and the lock screen background.
        Files.write(new File(src, "res/values/skin.xml").toPath(), ("<resources><color name=\"skin_color_home_tab_active\">#FF2E7D32</color>"
                + "<drawable name=\"skin_bg_activity\">#FF1B5E20</drawable><drawable name=\"skin_bg_pwd_and_mima\">#FF33691E</drawable></resources>").getBytes(StandardCharsets.UTF_8));
        out.getParentFile().mkdirs();
        // aapt must be on the PATH and the framework resources must sit at that path; -f
        // overwrites an existing output file.
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", src + "/AndroidManifest.xml", "-S", src + "/res",
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", out.getPath()).inheritIO().start();
        // A non-zero exit code fails the test here, instead of later with a missing package.
        assertEquals(0, aapt.waitFor());
        return out;
    }

    /**
     * Writes a blank ARGB PNG of the given size; only the size matters, as the crop test checks
     * that 36x64 comes through.
     */
    static File picture(File out, int width, int height) throws Exception {
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        return out;
    }

    /** The forest skin on the server: package, picture and the user level it needs. */
    static void forestOnServer(int level) throws Exception {
        // forest.skin, forest.png and forest.level share the base name forest, which is the name
        // the row helper looks up.
        skinPackage(new File(SKINS, "forest.skin"));
        picture(new File(SKINS, "forest.png"), 30, 49);
        // The level is stored as decimal text; the tests use 0, which downloads without a login,
        // and 3, which asks for a login and then for the level.
        Files.write(new File(SKINS, "forest.level").toPath(), String.valueOf(level).getBytes(StandardCharsets.UTF_8));
        AppHost.server();
    }

    /** The device's gallery as the album pick reads it back: the picture's file for its content uri. */
    public static class Gallery extends android.content.ContentProvider {
        /**
         * Must be set before the provider is queried; query reads it without a null check.
         */
        static File picture;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public android.database.Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            // Ignores the uri, projection, selection and order: every query returns one row with
            // the picture's absolute path in the DATA column.
            android.database.MatrixCursor cursor = new android.database.MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{picture.getAbsolutePath()});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Every uri is reported as a PNG.
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, android.content.ContentValues values) {
            // Writes are not supported: insert returns no uri, and delete and update report zero
            // rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, android.content.ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The row of the skin list (or manage grid) with this skin name. */
    static View row(Activity screen, int gridId, String name) {
        RecyclerView grid = screen.findViewById(gridId);
        // Measuring with 0 (unspecified) and laying out at 1080x8000 makes the RecyclerView bind
        // and attach rows; without the layout there are no children to search.
        grid.measure(0, 0);
        grid.layout(0, 0, 1080, 8000);
        // Only attached children are searched, so a row lying beyond the laid-out height would not
        // be found.
        for (int i = 0; i < grid.getChildCount(); i++) {
            View row = grid.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.skin_name)).getText().toString())) return row;
        }
        // A missing name fails as an assertion instead of returning null.
        throw new AssertionError("no skin " + name);
    }

    @Test
    public void skinListShowsCustomBackgroundDefaultAndServerSkins_customTileOpensImagePick() throws Exception {
        File skins = new File("target/stub-server/skins");
        skins.mkdirs();
        // The ocean files' contents are never checked; the test only needs the list to name ocean.
        try (FileOutputStream out = new FileOutputStream(new File(skins, "ocean.skin"))) {
            out.write(new byte[]{'P', 'K'});
        }
        try (FileOutputStream out = new FileOutputStream(new File(skins, "ocean.png"))) {
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        }
        AppHost.server();
        // RemindersTest.mineMenu opens the TITLE_SKIN entry of main's mine menu and returns the
        // screen it starts.
        Activity list = RemindersTest.mineMenu(AppHost.open(new Intent(AppHost.app(), MainActivity.class)), MineMenuAdapter.TITLE_SKIN);
        assertTrue(list instanceof SkinListActivity);
        RecyclerView grid = list.findViewById(R.id.skin_lists);
        grid.measure(0, 0);
        grid.layout(0, 0, 1080, 4000);
        int count = grid.getAdapter().getItemCount();
        // Three is the minimum: the custom tile, the default skin and at least ocean from the
        // server.
        assertTrue("custom background, default skin and the server's skins: " + count, count >= 3);
        // The custom-background tile (自定义背景) comes first.
        assertEquals("自定义背景", ((TextView) grid.getChildAt(0).findViewById(R.id.skin_name)).getText().toString());
        boolean ocean = false;
        for (int i = 0; i < grid.getChildCount(); i++)
            ocean |= "ocean".equals(((TextView) grid.getChildAt(i).findViewById(R.id.skin_name)).getText().toString());
        assertTrue(ocean);

        // The tile doesn't open a picker itself: it starts MainActivity with show_image_selector,
        // the same intent the album test builds by hand.
        grid.getChildAt(0).performClick();
        Intent pick = shadowOf(AppHost.app()).peekNextStartedActivity();
        assertEquals(MainActivity.class.getName(), pick.getComponent().getClassName());
        assertTrue(pick.getBooleanExtra("show_image_selector", false));
    }

    @Test
    public void downloadFromTheList_theSkinsColourAndDrawableComeOnTheScreens() throws Exception {
        // Level 0, so no login is needed to download.
        forestOnServer(0);
        BaseActivity main = (BaseActivity) AppHost.open(new Intent(AppHost.app(), MainActivity.class));
        Activity list = AppHost.open(new Intent(AppHost.app(), SkinListActivity.class));
        View forest = row(list, R.id.skin_lists, "forest");
        // Before download, the status button reads 下载 (download).
        assertEquals("下载", ((TextView) forest.findViewById(R.id.skin_status_btn)).getText().toString());
        forest.findViewById(R.id.skin_status_btn).performClick();
        // not on WiFi: the app asks before it spends mobile data
        Dialog ask = ShadowDialog.getLatestDialog();
        // The title starts with the non-WiFi warning; dialog_sure confirms it and the download
        // starts.
        assertTrue(((TextView) ask.findViewById(R.id.dialog_title)).getText().toString().startsWith("您现在处于非WIFI网络状态"));
        ask.findViewById(R.id.dialog_sure).performClick();
        AppHost.settle();
        // After the download, the forest package is current and the list screen closes itself.
        assertEquals(FOREST, SkinManager.getInstance().getCurSkinPackage());
        assertTrue(list.isFinishing());
        // Each expected colour is the one written in skinPackage's skin.xml:
        // skin_color_home_tab_active, skin_bg_activity and skin_bg_pwd_and_mima in turn.
        assertEquals(0xFF2E7D32, ((TextView) main.findViewById(R.id.accounting_text)).getCurrentTextColor());
        assertEquals(0xFF1B5E20, ((ColorDrawable) main.getBackgroundDrawable()).getColor());
        assertEquals(0xFF33691E, ((ColorDrawable) AppHost.open(LockPwdActivity.createSetupIntent(main)).getWindow().getDecorView().getBackground()).getColor());
    }

    @Test
    public void aDownloadedSkinIsEnabledFromTheList_managedAndDeleted_backToTheDefault() throws Exception {
        forestOnServer(0);
        String url = AppHost.server().baseUrl() + "/skins/forest.skin";
        // The package is placed in the save dir under the name DownloadService derives from the
        // skin's URL, so the list treats it as downloaded and offers 启用 (enable).
        File saved = skinPackage(new File(SkinManageHelper.getSkinSaveDir(AppHost.app()), DownloadService.fileNameFromUrl(url)));
        BaseActivity main = (BaseActivity) AppHost.open(new Intent(AppHost.app(), MainActivity.class));
        Activity list = AppHost.open(new Intent(AppHost.app(), SkinListActivity.class));
        TextView enable = row(list, R.id.skin_lists, "forest").findViewById(R.id.skin_status_btn);
        assertEquals("启用", enable.getText().toString());
        enable.performClick();
        AppHost.settle();
        // Applying from a saved file records that file's path as the current save position.
        assertEquals(saved.getAbsolutePath(), SkinManager.getInstance().getCurrentSavePos());

        // Offline, the manage screen lists the skin from the list cache that the skin list wrote.
        ConnectivityManager connectivity = (ConnectivityManager) AppHost.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // There is no active network only while the manage screen opens; the network is restored
        // right after, so later code sees it again.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Activity manage = AppHost.open(new Intent(AppHost.app(), SkinManageActivity.class));
        shadowOf(connectivity).setActiveNetworkInfo(network);
        View forest = row(manage, R.id.skin_items, "forest");
        // label_current marks forest as the skin in use.
        assertEquals(View.VISIBLE, forest.findViewById(R.id.label_current).getVisibility());
        // Deleting the current skin removes its file, restores the default skin and closes the
        // manage screen.
        forest.findViewById(R.id.skin_delete).performClick();
        AppHost.settle();
        assertFalse(SkinManager.getInstance().isSkinApplied());
        assertFalse(saved.exists());
        assertTrue(manage.isFinishing());
        // Main's background may be anything except the forest activity colour.
        assertFalse(main.getBackgroundDrawable() instanceof ColorDrawable
                && ((ColorDrawable) main.getBackgroundDrawable()).getColor() == 0xFF1B5E20);
    }

    @Test
    public void aSkinAboveTheUsersLevelAsksForLoginThenForTheLevel() throws Exception {
        // Level 3 needs a login before the level is checked.
        forestOnServer(3);
        Activity list = AppHost.open(new Intent(AppHost.app(), SkinListActivity.class));
        View forest = row(list, R.id.skin_lists, "forest");
        // tv_vip marks a skin that has a level requirement.
        assertEquals(View.VISIBLE, forest.findViewById(R.id.tv_vip).getVisibility());
        forest.performClick();
        // Logged out, the tap shows the login prompt instead of downloading.
        assertEquals("该皮肤要登录后方可下载哦", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());

        // A newly registered user on a reset device is below V3, as the level message says, and
        // gets that message next.
        AppHost.freshDevice();
        AccountsTest.register(AppHost.server(), AccountsTest.newPhone(), "abc123");
        list = AppHost.open(new Intent(AppHost.app(), SkinListActivity.class));
        row(list, R.id.skin_lists, "forest").performClick();
        assertEquals("啊哦，您不是V3（含V3)以上等级用户,下载不了该皮肤哦。",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // Neither dialog starts an activity.
        assertEquals(null, shadowOf(AppHost.app()).getNextStartedActivity());
    }

    @Test
    public void aPictureFromTheAlbumIsCroppedAndShownBehindMain() throws Exception {
        AppHost.server();
        // The storage permissions are granted so the image selector can show pictures without
        // asking.
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // as the skin list's custom background tile opens it
        Intent intent = new Intent(AppHost.app(), MainActivity.class);
        intent.putExtra("fragment", MainFragment.class.getName());
        intent.putExtra("show_image_selector", true);
        Activity main = AppHost.open(intent);
        // image_container is the selector panel, shown because of the extra.
        assertEquals(View.VISIBLE, main.findViewById(R.id.image_container).getVisibility());
        RecyclerView pictures = main.findViewById(R.id.image_selector);
        pictures.measure(0, 0);
        // The layout creates the first child, the entry that opens the album, so it can be
        // clicked.
        pictures.layout(0, 0, 1080, 300);
        pictures.getChildAt(0).performClick();
        AppHost.settle();
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        // The started intent is a chooser whose EXTRA_INTENT is the ACTION_PICK that the album
        // answers.
        assertEquals(Intent.ACTION_PICK, ((Intent) pick.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        // A 72x128 album picture; Gallery returns its path for any uri.
        Gallery.picture = picture(new File(AppHost.app().getFilesDir(), "album/beach.png"), 72, 128);
        // Registered under MediaStore's authority so the content uri below resolves to Gallery.
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        Uri beach = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1");
        // The album result carries the content uri as its data, and the app then starts the crop.
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(beach));
        AppHost.settle();
        ShadowActivity.IntentForResult crop = shadowOf(main).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        // the cropping app writes the picture cut to the screen where the app asked
        picture(new File(Environment.getExternalStorageDirectory(), "custombg_croped.jpg"), 36, 64);
        // The crop result carries no data; the app reads the file it named.
        shadowOf(main).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
        AppHost.settle();

        File custom = new File(AppHost.app().getFilesDir(), "custombg.jpg");
        // The custom background is recorded as the file uri of custombg.jpg in the app's files
        // dir.
        assertEquals(Uri.fromFile(custom).toString(), PrefUtils.getString(AppHost.app(), "SP_CUSTOM_BG_URI"));
        BitmapDrawable shown = (BitmapDrawable) ((ImageView) main.findViewById(R.id.drawer_bg)).getDrawable();
        // 36x64, the crop's size.
        assertEquals(36, shown.getBitmap().getWidth());
        assertEquals(64, shown.getBitmap().getHeight());
        BitmapDrawable lock = (BitmapDrawable) AppHost.open(LockPwdActivity.createSetupIntent(main)).getWindow().getDecorView().getBackground();
        // The lock screen shows the same picture, compared pixel by pixel with sameAs.
        assertTrue(lock.getBitmap().sameAs(shown.getBitmap()));
    }
}
