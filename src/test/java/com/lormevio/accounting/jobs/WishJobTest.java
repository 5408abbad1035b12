package com.lormevio.accounting.jobs;

import static com.lormevio.accounting.jobs.LoanOwedJobTest.click;
import static com.lormevio.accounting.jobs.LoanOwedJobTest.expectBalance;
import static com.lormevio.accounting.jobs.LoanOwedJobTest.expectToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lormevio.accounting.AppHost;
import com.lormevio.accounting.R;
import com.lormevio.accounting.db.Wish;
import com.lormevio.accounting.db.WishCharge;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.wish.AddWishActivity;
import com.lormevio.accounting.jz.wish.WishDetailActivity;
import com.lormevio.accounting.jz.wish.WishFinishActivity;
import com.lormevio.accounting.jz.wish.WishRecordActivity;
import com.lormevio.accounting.jz.wish.WishSaveMoneyActivity;
import com.lormevio.accounting.jz.wish.WishSuccessActivity;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.sync.RemindAlarmReceiver;
import com.lormevio.accounting.util.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Wishes / savings goals, from the mine tab's 心愿存钱 row. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class WishJobTest {

    @Test
    public void createAWishSaveIntoItTakeOutAndFinishIt() throws Exception {
        Activity main = AppHost.startMain();
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(3);
        AppHost.settle();
        ListView menu = main.findViewById(R.id.mine_menu_list);
        Activity records = null;
        for (int i = 0; records == null && i < menu.getAdapter().getCount(); i++) {
            menu.getAdapter().getView(i, null, menu).performClick();
            Intent started = shadowOf(AppHost.app()).getNextStartedActivity();
            if (started != null && WishRecordActivity.class.getName().equals(started.getComponent().getClassName()))
                records = AppHost.open(started);
        }
        assertTrue(records instanceof WishRecordActivity);
        click(records, R.id.tv_add_wish);
        Activity add = AppHost.next();
        assertTrue(add instanceof AddWishActivity);
        ((EditText) add.findViewById(R.id.wish_money)).setText("1000");
        click(add, R.id.wish_save);
        expectToast("请输入心愿名称");
        ((EditText) add.findViewById(R.id.wish_name)).setText("Bike");
        click(add, R.id.wish_remind);
        Intent remindIntent = shadowOf(add).getNextStartedActivity();
        Activity remind = AppHost.open(remindIntent);
        ((EditText) remind.findViewById(R.id.remind_name)).setText("Bike");
        click(remind, R.id.remind_ok);
        shadowOf(add).receiveResult(remindIntent, Activity.RESULT_OK, shadowOf(remind).getResultIntent());
        click(add, R.id.wish_save);
        expectToast("保存成功");
        List<Wish> wishes = DaoManager2.getInstance().getWishDao().queryWishes(AppHost.app(), JZApp.getCurrentUserId(), true).blockingGet();
        assertEquals(1, wishes.size());
        assertEquals("Bike", wishes.get(0).getRemind().getName()); // the reminder was stored with the new wish
        // The reminder goes off with a notification whose tap opens that wish's detail.
        String remindId = wishes.get(0).getRemind().getRemindId();
        new RemindAlarmReceiver().onReceive(AppHost.app(), new Intent("com.jz.rj.RemindAlarm",
                Uri.fromParts("jz", "com.jz.rj", remindId), AppHost.app(), RemindAlarmReceiver.class));
        AppHost.settle();
        NotificationManager nm = (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
        Uri tapped = shadowOf(shadowOf(nm).getNotification(remindId.hashCode()).contentIntent).getSavedIntent().getData();
        Activity reminded = AppHost.open(AppUtils.parseJumpIntent(AppHost.app(), tapped)); // as MainActivity opens a tapped uri
        assertTrue(reminded instanceof WishDetailActivity);
        assertEquals("Bike", ((TextView) reminded.findViewById(R.id.wish_name)).getText().toString());

        RecyclerView list = firstList(records.getWindow().getDecorView());
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        list.getChildAt(0).performClick();
        Activity detail = AppHost.next();
        assertTrue(detail instanceof WishDetailActivity);
        Activity save = move(detail, R.id.save_money, "");
        expectToast("请输入金额");
        ((EditText) save.findViewById(R.id.money)).setText("600");
        click(save, R.id.save_draw_money);
        for (int i = 0; i < 20 && !save.isFinishing(); i++) AppHost.settle();
        assertTrue(save.isFinishing());
        Activity take = move(detail, R.id.draw_money, "700");
        expectToast("取出金额不能超过存入金额哦");
        ((EditText) take.findViewById(R.id.money)).setText("100");
        click(take, R.id.save_draw_money);
        assertEquals(500, DaoManager2.getInstance().getWishChargeDao().queryWishChargeTotal(AppHost.app(), wishes.get(0).getWishId()).blockingGet(), 0.001);
        move(detail, R.id.save_money, "500");
        assertTrue(AppHost.next() instanceof WishSuccessActivity);
        click(detail, R.id.wish_done);
        expectToast("心愿已完成");
        assertTrue(AppHost.next() instanceof WishFinishActivity);
        assertEquals(1, DaoManager2.getInstance().getWishDao().queryWishes(AppHost.app(), JZApp.getCurrentUserId(), false).blockingGet().size());
    }

    /** Deleting a saving from its edit screen takes its amount off the balance the detail shows. */
    @Test
    public void deletingASavingLowersTheShownBalance() throws Exception {
        AppHost.freshDevice();
        try {
            deleteASaving();
        } finally {
            AppHost.freshDevice(); // the other test expects a device without wishes
        }
    }

    private static void deleteASaving() throws Exception {
        AppHost.startMain();
        Activity add = AppHost.open(AddWishActivity.createIntent(AppHost.app(), null));
        ((EditText) add.findViewById(R.id.wish_money)).setText("1000");
        ((EditText) add.findViewById(R.id.wish_name)).setText("Bike");
        click(add, R.id.wish_save);
        expectToast("保存成功");
        Wish wish = DaoManager2.getInstance().getWishDao().queryWishes(AppHost.app(), JZApp.getCurrentUserId(), true).blockingGet().get(0);
        Activity detail = AppHost.open(WishDetailActivity.createIntent(AppHost.app(), wish, 0, false, false));
        Activity save = move(detail, R.id.save_money, "600");
        for (int i = 0; i < 20 && !save.isFinishing(); i++) AppHost.settle();
        assertEquals("已存入：600.00", ((TextView) detail.findViewById(R.id.existing_money)).getText().toString());
        WishCharge charge = DaoManager2.getInstance().getWishChargeDao().queryWishCharges(AppHost.app(), wish.getWishId()).blockingGet().get(0);
        Activity edit = AppHost.open(WishSaveMoneyActivity.createIntent(AppHost.app(), wish, 600, charge, true, WishDetailActivity.class.getName()));
        click(edit, R.id.delete_charge);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
        for (int i = 0; i < 20 && !edit.isFinishing(); i++) AppHost.settle();
        assertTrue(edit.isFinishing());
        assertEquals("已存入：0.00", ((TextView) detail.findViewById(R.id.existing_money)).getText().toString());
    }

    /** Opens the save/take-out screen from the detail's button and submits the amount. */
    private static Activity move(Activity detail, int button, String money) throws Exception {
        click(detail, button);
        Activity screen = AppHost.next();
        assertTrue(screen instanceof WishSaveMoneyActivity);
        ((EditText) screen.findViewById(R.id.money)).setText(money);
        click(screen, R.id.save_draw_money);
        return screen;
    }

    static RecyclerView firstList(View view) {
        if (view instanceof RecyclerView && view.isShown() && ((RecyclerView) view).getAdapter().getItemCount() > 0) return (RecyclerView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = firstList(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
