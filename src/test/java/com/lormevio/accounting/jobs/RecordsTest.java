package com.lormevio.accounting.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lormevio.accounting.AppHost;
import com.lormevio.accounting.R;
import com.lormevio.accounting.jz.AddRecordActivity;
import com.lormevio.accounting.jz.MainActivity;

import android.app.Dialog;
import com.lormevio.accounting.ui.CalendarPicker;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import static org.junit.Assert.assertFalse;
import org.robolectric.shadows.ShadowDialog;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.jz.ChargeDetailActivity;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.junit.After;
import org.junit.Before;
import com.lormevio.accounting.data.ChargeListItem;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.ImageView;
import com.lormevio.accounting.jz.ChargeImageActivity;
import java.io.File;
import java.time.Duration;

/** Records — add, view/edit/delete, day view, search, recycle bin, each from the app's start. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RecordsTest {

    /** Each test starts, and leaves, a device of its own: no database, no preferences, no user in memory (the app's statics outlive a test). */
    @Before
    @After
    public void freshDevice() throws Exception {
        AppHost.freshDevice();
    }

    static void keys(Activity add, String... keys) {
        View keyboard = add.findViewById(R.id.numKeyboard);
        for (String key : keys) keyboard.findViewWithTag(key).performClick();
    }

    /** The rows AccountFragment's list shows: day rows as "date total", records as "type+amount | memo". */
    static List<String> rows(Activity main) {
        ListView list = main.findViewById(R.id.account_list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount() - 1; i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView date = row.findViewById(R.id.date), type = row.findViewById(R.id.type);
            rows.add(date != null ? date.getText() + " " + ((TextView) row.findViewById(R.id.total_earn)).getText()
                    : type.getText() + " | " + ((TextView) row.findViewById(R.id.memo)).getText());
        }
        return rows;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Fills AddRecordActivity as a person does: income/expense tab, a bill type, an account, a date, a remark. */
    private static void fill(Activity add, boolean income, int typeIndex, Date date, String memo, String member) {
        add.findViewById(income ? R.id.recordType_in : R.id.recordType_out).performClick();
        AppHost.settle();
        RecyclerView types = add.findViewById(R.id.charge_types);
        types.measure(0, 0);
        types.layout(0, 0, 1000, 2000);
        types.findViewHolderForAdapterPosition(typeIndex).itemView.performClick();
        add.findViewById(R.id.account_type_layout).performClick();
        AppHost.settle();
        Dialog funds = ShadowDialog.getLatestDialog();
        RecyclerView fundList = funds.findViewById(R.id.fund_list);
        fundList.measure(0, 0);
        fundList.layout(0, 0, 1000, 2000);
        fundList.findViewHolderForAdapterPosition(0).itemView.performClick();
        AppHost.settle();
        add.findViewById(R.id.account_date_layout).performClick();
        AppHost.settle();
        ((CalendarPicker) ShadowDialog.getLatestDialog().findViewById(R.id.calendar)).setUserPickedDate(date, true);
        AppHost.settle();
        ((EditText) add.findViewById(R.id.account_memo)).setText(memo);
        if (member != null) {
            add.findViewById(R.id.account_member_layout).performClick();
            AppHost.settle();
            RecyclerView members = ShadowDialog.getLatestDialog().findViewById(R.id.member_list);
            members.measure(0, 0);
            members.layout(0, 0, 1000, 2000);
            for (int i = 0; i < members.getAdapter().getItemCount(); i++) {
                View item = members.findViewHolderForAdapterPosition(i).itemView;
                if (member.equals(((TextView) item.findViewById(R.id.member_name)).getText().toString())) {
                    item.performClick();
                    break;
                }
            }
            AppHost.settle();
            assertEquals(member, text(add, R.id.account_member));
        }
    }

    /** Adds one record from AccountFragment's add button, as a person does, and hands the result back. */
    static void addRecord(MainActivity main, boolean income, int typeIndex, Date date, String memo, String... keys) throws Exception {
        addMemberRecord(main, income, typeIndex, date, memo, null, keys);
    }

    /** The same, with the member picked by name in the member dialog (null: the default one). */
    static void addMemberRecord(MainActivity main, boolean income, int typeIndex, Date date, String memo, String member, String... keys) throws Exception {
        main.findViewById(R.id.take_account).performClick();
        Activity add = AppHost.next();
        fill(add, income, typeIndex, date, memo, member);
        keys(add, keys);
        keys(add, "保存");
        AppHost.settle();
        assertTrue(ShadowToast.getTextOfLatestToast(), add.isFinishing());
        shadowOf(main).receiveResult(add.getIntent(), shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        AppHost.settle();
    }

    /** A day of this month other than today (the 1st, or the 2nd when today is the 1st), for a second day row. */
    static Date otherDay() {
        Calendar c = Calendar.getInstance();
        boolean first = c.get(Calendar.DAY_OF_MONTH) == 1;
        c.set(Calendar.DAY_OF_MONTH, first ? 2 : 1);
        return c.getTime();
    }

    @Test
    public void addsAnExpenseWithASumAndAnIncome() throws Exception {
        MainActivity main = AppHost.startMain();
        main.findViewById(R.id.take_account).performClick();
        Activity add = AppHost.next();
        AppHost.screenshot(add);
        Calendar today = Calendar.getInstance();
        fill(add, false, 0, today.getTime(), "lunch", null);
        keys(add, "保存");
        assertEquals("请输入有效金额", ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());
        keys(add, "3", "-", "5", "保存", "保存");
        assertEquals("-2", text(add, R.id.account_money));
        assertEquals("金额不能为负数哦", ShadowToast.getTextOfLatestToast());
        keys(add, "删除", "删除");
        keys(add, "1", "2", "+", "3", ".", "5");
        assertEquals("15.5", text(add, R.id.account_money));
        assertEquals("=", ((TextView) add.findViewById(R.id.numKeyboard).findViewWithTag("保存")).getText().toString());
        keys(add, "保存", "保存");
        AppHost.settle();
        assertTrue(add.isFinishing());
        shadowOf(main).receiveResult(add.getIntent(), shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        AppHost.settle();
        List<String> rows = rows(main);
        assertEquals("-15.50 今天", rows.get(0));
        assertTrue(rows.get(1), rows.get(1).endsWith("15.50 | lunch"));
        assertEquals("0.00", text(main, R.id.income_money));
        assertEquals("15.50", text(main, R.id.spend_money));
        UserCharge saved = DaoManager2.getInstance().getUserChargeDao().queryChargeById(add, ((UserCharge) shadowOf(add)
                .getResultIntent().getParcelableExtra(AddRecordActivity.ResultAddRecord)).getChargeId()).blockingGet().get();
        assertEquals(15.5, saved.getMoney(), 0.001);
        assertEquals("lunch", saved.getMemo());
        assertEquals(1, saved.getMemberCharges().size());

        addMemberRecord(main, true, 0, otherDay(), "salary", "爱人", "2", "0", "0");
        rows = rows(main);
        assertEquals(4, rows.size());
        assertTrue(rows.get(3), rows.get(3).endsWith("200.00 | salary"));
        ListView list = main.findViewById(R.id.account_list);
        String salaryId = ((ChargeListItem) list.getAdapter().getItem(3)).item.getChargeId();
        UserCharge salary = DaoManager2.getInstance().getUserChargeDao().queryChargeById(add, salaryId).blockingGet().get();
        assertEquals("爱人", salary.getMemberCharges().iterator().next().getMember().getName());
        assertEquals("200.00", text(main, R.id.income_money));
        assertEquals("15.50", text(main, R.id.spend_money));
        AppHost.screenshot(main);
    }

    @Test
    public void viewsEditsAndDeletesARecord() throws Exception {
        MainActivity main = AppHost.startMain();
        addRecord(main, false, 0, new Date(), "taxi", "3", "0");
        ListView list = main.findViewById(R.id.account_list);
        list.getAdapter().getView(1, null, list).performClick();
        ActivityController<ChargeDetailActivity> detailScreen = Robolectric.buildActivity(ChargeDetailActivity.class,
                shadowOf(AppHost.app()).getNextStartedActivity()).setup();
        AppHost.settle();
        Activity detail = detailScreen.get();
        AppHost.screenshot(detail);
        assertEquals("taxi", text(detail, R.id.charge_memo));
        assertTrue(text(detail, R.id.charge_money), text(detail, R.id.charge_money).contains("30"));

        detail.findViewById(R.id.charge_edit).performClick();
        Activity edit = AppHost.next();
        assertEquals("30.00", text(edit, R.id.account_money));
        // A picture is attached, then the same picture is picked again on the picture's own screen before the save.
        pickAlbumPicture(edit, "taxi", 300);
        edit.findViewById(R.id.account_camera_layout).performClick();
        Activity big = AppHost.next();
        big.findViewById(R.id.image_change).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.from_album).performClick();
        Activity album = AppHost.next();
        ((ListView) ((ViewGroup) ((ViewGroup) album.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0)).performItemClick(null, 0, 0);
        shadowOf(big).receiveResult(album.getIntent(), shadowOf(album).getResultCode(), shadowOf(album).getResultIntent());
        AppHost.settle();
        big.findViewById(R.id.image_save).performClick();
        shadowOf(edit).receiveResult(big.getIntent(), shadowOf(big).getResultCode(), shadowOf(big).getResultIntent());
        AppHost.settle();
        keys(edit, "4", "5", "保存");
        AppHost.settle();
        assertTrue(ShadowToast.getTextOfLatestToast(), edit.isFinishing());
        detailScreen.pause().resume();
        AppHost.settle();
        assertTrue(text(detail, R.id.charge_money), text(detail, R.id.charge_money).contains("45"));
        assertTrue(rows(main).get(1), rows(main).get(1).endsWith("45.00 | taxi"));
        assertEquals("45.00", text(main, R.id.spend_money));
        // The picture is taken off the record again: no record uses it, so no sync uploads it.
        detail.findViewById(R.id.charge_edit).performClick();
        edit = AppHost.next();
        edit.findViewById(R.id.account_camera_layout).performClick();
        big = AppHost.next();
        big.findViewById(R.id.delete_container).performClick();
        shadowOf(edit).receiveResult(big.getIntent(), shadowOf(big).getResultCode(), shadowOf(big).getResultIntent());
        AppHost.settle();
        keys(edit, "保存");
        AppHost.settle();
        assertTrue(ShadowToast.getTextOfLatestToast(), edit.isFinishing());
        assertFalse(DaoManager2.getInstance().getImageUploadDao().findPendingUpload(edit, new ArrayList<String>()).blockingGet().isPresent());
        detailScreen.pause().resume();
        AppHost.settle();

        detail.findViewById(R.id.charge_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
        AppHost.settle();
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        assertTrue(detail.isFinishing());
        assertEquals(0, rows(main).size());
        assertEquals("0.00", text(main, R.id.spend_money));
    }

    /** Taps the picture of the list's first record; the width of the picture ChargeImageActivity shows. */
    /** Attaches a picture of the given name and width to the record being added, chosen from the album. */
    private static void pickAlbumPicture(Activity add, String name, int width) throws Exception {
        SkinsTest.Gallery.picture = SkinsTest.picture(new File(AppHost.app().getFilesDir(), "album/" + name + ".png"), width, 200);
        Robolectric.setupContentProvider(SkinsTest.Gallery.class, MediaStore.AUTHORITY);
        add.findViewById(R.id.account_camera_layout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.from_album).performClick();
        Activity album = AppHost.next();
        ListView pictures = (ListView) ((ViewGroup) ((ViewGroup) album.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        pictures.performItemClick(null, 0, 0);
        shadowOf(add).receiveResult(album.getIntent(), shadowOf(album).getResultCode(), shadowOf(album).getResultIntent());
        AppHost.settle();
    }

    private static int viewerPictureWidth(MainActivity main) throws Exception {
        ListView list = main.findViewById(R.id.account_list);
        list.getAdapter().getView(1, null, list).findViewById(R.id.image).performClick();
        Activity viewer = AppHost.next();
        assertTrue(String.valueOf(viewer), viewer instanceof ChargeImageActivity);
        ViewPager pager = viewer.findViewById(R.id.pager);
        ImageView picture = pager.getChildAt(0).findViewById(R.id.image_viewer);
        return ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth();
    }

    /** A picture from the album stays with the record, opens in the viewer, goes up with the sync and comes back on a wiped device. */
    @Test
    public void aPictureFromTheAlbumIsKeptShownSyncedAndPulledBack() throws Exception {
        String phone = AccountsTest.newPhone();
        AccountsTest.register(AppHost.server(), phone, "abc123");
        MainActivity main = AppHost.startMain();
        main.findViewById(R.id.take_account).performClick();
        Activity add = AppHost.next();
        fill(add, false, 0, new Date(), "receipt", null);
        pickAlbumPicture(add, "receipt", 300);
        File[] copies = new File(AppHost.app().getFilesDir(), "imageUpload").listFiles();
        assertEquals(ShadowToast.getTextOfLatestToast(), 1, copies.length);
        keys(add, "1", "2", "保存");
        AppHost.settle();
        assertTrue(ShadowToast.getTextOfLatestToast(), add.isFinishing());
        UserCharge saved = shadowOf(add).getResultIntent().getParcelableExtra(AddRecordActivity.ResultAddRecord);
        String id = new File(saved.getImgUrl()).getName().replace(".webp", "");
        assertEquals(id + "-thumb.webp", new File(saved.getImgThumbUrl()).getName());
        assertEquals(id + ".png", copies[0].getName());
        shadowOf(main).receiveResult(add.getIntent(), shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        AppHost.settle();
        assertEquals(300, viewerPictureWidth(main));
        // The app syncs 10 s after a record is saved (JZApp.doDelaySync), and that sync uploads the picture.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        AppHost.settle();

        AccountsTest.logout();
        AppHost.freshDevice();
        for (File dir : new File[]{new File(AppHost.app().getFilesDir(), "imageUpload"), new File(AppHost.app().getExternalCacheDir(), "cacheImages")}) {
            File[] files = dir.listFiles();
            if (files != null) for (File file : files) file.delete();
        }
        AccountsTest.login(phone, "abc123");
        main = (MainActivity) AppHost.next();
        assertTrue(rows(main).get(1), rows(main).get(1).endsWith("12.00 | receipt"));
        assertEquals(300, viewerPictureWidth(main));
    }

    /** Two pictures wait for upload and the first one's copy is gone: the sync still uploads the second. */
    @Test
    public void aPictureWhoseCopyIsGoneDoesNotHoldBackTheNextOne() throws Exception {
        AccountsTest.register(AppHost.server(), AccountsTest.newPhone(), "abc123");
        MainActivity main = AppHost.startMain();
        String[] ids = new String[2];
        for (int i = 0; i < 2; i++) {
            main.findViewById(R.id.take_account).performClick();
            Activity add = AppHost.next();
            fill(add, false, 0, new Date(), "receipt " + i, null);
            pickAlbumPicture(add, "receipt" + i, 300 + i);
            // The first picture's copy, which the upload reads, is lost before any sync takes it.
            if (i == 0) for (File copy : new File(AppHost.app().getFilesDir(), "imageUpload").listFiles()) assertTrue(copy.delete());
            keys(add, "1", "2", "保存");
            AppHost.settle();
            UserCharge saved = shadowOf(add).getResultIntent().getParcelableExtra(AddRecordActivity.ResultAddRecord);
            ids[i] = new File(saved.getImgUrl()).getName().replace(".webp", "");
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        AppHost.settle();
        assertFalse(new File("target/stub-server/images/sync", ids[0] + ".webp").isFile());
        assertTrue(new File("target/stub-server/images/sync", ids[1] + ".webp").isFile());
    }
}
