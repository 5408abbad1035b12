package com.lormevio.accounting.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.sync.RemindAlarmReceiver;
import com.lormevio.accounting.sync.SyncService;
import com.lormevio.accounting.util.Optional;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    @Test
    public void firstStartCreatesTheLocalUserWithDefaultDataAndARecordIsReadBack() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        User user = SyncService.loadCurrentUser(context).blockingGet();
        DBHelper db = DBHelper.getInstance(context);
        assertFalse(user.isUserRegistered());
        List<FundAccount> accounts = db.getFundAccountDao().queryForEq("cuserid", user.getUserId());
        assertFalse(accounts.isEmpty());
        assertFalse(db.getBooksTypeDao().queryForEq("cuserid", user.getUserId()).isEmpty());
        List<UserBillType> types = db.getUserBillTypeDao().queryForEq("cuserid", user.getUserId());
        assertFalse(types.isEmpty());

        UserCharge charge = new UserCharge(UUID.randomUUID().toString(), user.getUserId(),
                user.getUserExtra().getCurBooksType().getBooksId(), types.get(0).getBillId(), accounts.get(0).getFundId());
        charge.setMoney(15.5);
        charge.setDate(new Date());
        charge.setMemo("lunch");
        Member member = db.getMemberDao().queryForEq("cuserid", user.getUserId()).get(0);
        charge.setMemberCharges(new java.util.ArrayList<>(java.util.Collections.singletonList(new MemberCharge(charge, member, 15.5))));
        int saved = DaoManager2.getInstance().getUserChargeDao().insertChargeWithFlag(context, charge, true).blockingGet();
        assertTrue(saved > 0);

        Optional<UserCharge> read = DaoManager2.getInstance().getUserChargeDao()
                .queryChargeById(context, charge.getChargeId()).blockingGet();
        assertEquals(15.5, read.get().getMoney(), 0.001);
        assertEquals("lunch", read.get().getMemo());
        assertEquals(1, db.getMemberChargeDao().queryForEq("ichargeid", charge.getChargeId()).size());
        // A second load finds the same user rather than making another.
        assertEquals(user.getUserId(), SyncService.loadCurrentUser(context).blockingGet().getUserId());
    }

    @Test
    public void theLoanChargeRepairAfterSyncSkipsAChargeWhoseLoanIsGone() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        User user = SyncService.loadCurrentUser(context).blockingGet();
        DBHelper db = DBHelper.getInstance(context);
        UserCharge charge = new UserCharge(UUID.randomUUID().toString(), user.getUserId(),
                user.getUserExtra().getCurBooksType().getBooksId(), "3", user.getUserId() + "-1");
        charge.setMoney(10);
        charge.setDate(new Date());
        charge.setLoanId("no-such-loan");
        db.getUserChargeDao().create(charge);

        GenerateDefaultUserData.updateV8LoanOwedCharge(db, 1);
        assertEquals("no-such-loan", db.getUserChargeDao().queryForId(charge.getChargeId()).getLoanId());
    }

    /** A wish reminder (type 5) whose wish is gone still goes off as a notification, without a crash. */
    @Test
    public void aWishReminderWhoseWishIsGoneGoesOffWithoutACrash() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        User user = SyncService.loadCurrentUser(context).blockingGet();
        Remind remind = new Remind(UUID.randomUUID().toString());
        remind.setUserId(user.getUserId());
        remind.setType(5);
        remind.setName("Bike");
        remind.setStartDate(new Date());
        DBHelper.getInstance(context).getRemindDao().create(remind);

        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler platform = Thread.getDefaultUncaughtExceptionHandler();
        // what the platform would end the process for
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            new RemindAlarmReceiver().onReceive(context, new Intent("com.jz.rj.RemindAlarm",
                    Uri.fromParts("jz", "com.jz.rj", remind.getRemindId()), context, RemindAlarmReceiver.class));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(platform);
        }
        assertEquals("[]", crashes.toString());
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
    }
}
