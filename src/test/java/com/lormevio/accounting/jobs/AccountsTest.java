/*
 * Drives registration, password login, logout, password reset, phone binding and changing the
 * bound phone through the real activities against a StubServer, then checks the toast text, the
 * next activity and the current user. Every test starts from AppHost.freshDevice(). The static
 * helpers chain in a fixed order: phoneStep opens the phone page and asks for the next step, which
 * has the server issue a verify code; register and login then fill in the fields that page shows.
 * record and hasRecord write and look up a record through DaoManager2 for the given user.
 */
package com.lormevio.accounting.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import com.lormevio.accounting.AppHost;
import com.lormevio.accounting.R;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.Member;
import com.lormevio.accounting.db.MemberCharge;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.LoginsActivity;
import com.lormevio.accounting.jz.MainActivity;
import com.lormevio.accounting.jz.setup.ChangeBindActivity;
import com.lormevio.accounting.jz.setup.CheckBphoneActivity;
import com.lormevio.accounting.jz.setup.CheckNewPhoneActivity;
import com.lormevio.accounting.jz.setup.CodeAndPasswordActivity;
import com.lormevio.accounting.jz.setup.UserAccountActivity;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.stubserver.StubServer;
import com.lormevio.accounting.sync.SyncService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;
import java.util.List;
import java.util.UUID;

/** Register, log in, sync with the server replacement. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AccountsTest {

    /**
     * Counts the numbers handed out in this process, so two calls within the same millisecond
     * still give different numbers.
     */
    private static int phones;

    @Before
    public void setUp() throws Exception {
        AppHost.freshDevice();
    }

    static String newPhone() {
        // The last four digits of the clock are followed by the counter; at a time ending in 4321
        // with the counter moving to 1, the result is "13943210001".
        return String.format("139%04d%04d", System.currentTimeMillis() % 10000, ++phones);
    }

    /** LoginsActivity as MineFragment opens it, with the phone number entered and the next step taken. */
    private static LoginsActivity phoneStep(String phone) throws Exception {
        LoginsActivity activity = (LoginsActivity) AppHost.open(LoginsActivity.createPhoneIntent(AppHost.app(), null, 0));
        EditText phoneInput = activity.findViewById(R.id.et_phone);
        phoneInput.setText(phone);
        ((CheckBox) activity.findViewById(R.id.cb_protocol)).setChecked(true);
        activity.findViewById(R.id.btn_next_step).performClick();
        // settle runs the pending work started by the click before the caller reads the page or
        // the server.
        AppHost.settle();
        return activity;
    }

    /** Registers the number through the register page with the server's verify code; the app lands on MainActivity. */
    static User register(StubServer server, String phone, String pwd) throws Exception {
        LoginsActivity activity = phoneStep(phone);
        // Read only after phoneStep, because the next step is what has the server issue the code
        // for this number.
        String code = server.lastVerifyCode(phone);
        assertNotNull("the server issued a verify code", code);
        ((EditText) activity.findViewById(R.id.et_code)).setText(code);
        ((EditText) activity.findViewById(R.id.et_pwd)).setText(pwd);
        activity.findViewById(R.id.btn_register).performClick();
        AppHost.settle();
        // AppHost.next gives the activity that was started last; anything other than MainActivity
        // means registration failed, and the message prints what was opened instead.
        Activity next = AppHost.next();
        assertTrue(String.valueOf(next), next instanceof MainActivity);
        return JZApp.getCurrentUser();
    }

    /** Logs in with the password through PhoneLoginFragment (LoginHelper.passwordLogin). */
    static LoginsActivity login(String phone, String pwd) throws Exception {
        LoginsActivity activity = phoneStep(phone);
        ((EditText) activity.findViewById(R.id.et_pwd)).setText(pwd);
        activity.findViewById(R.id.btn_phone_login).performClick();
        AppHost.settle();
        return activity;
    }

    @After
    public void tearDown() {
        // Runs the work still pending from the test so it does not spill into the next one.
        AppHost.settle();
    }

    static void logout() {
        // Logs out through SyncService rather than the settings screen, then settles so the logout
        // finishes before a new login.
        SyncService.startLogout(AppHost.app());
        AppHost.settle();
    }

    /** A record as AddRecordActivity fills it (the user's first account and expense type), saved through the record DAO. */
    static UserCharge record(User user, double money, String memo) {
        // The first account in this list is taken as the record's account, so the user needs at
        // least one.
        List<FundAccount> funds = DaoManager2.getInstance().getFundAccountDao().listArchivedAccounts(AppHost.app(), user.getUserId()).blockingGet();
        String booksId = user.getBooksType().getBooksId();
        UserCharge charge = new UserCharge();
        charge.setChargeId(UUID.randomUUID().toString());
        charge.setUserId(user.getUserId());
        charge.setBooksId(booksId);
        // Takes the first bill type of group 1 in the user's current books; it fails if that group
        // is empty.
        charge.setBillId(DaoManager2.getInstance().getUserBillTypeDao().loadBillTypesByGroup(AppHost.app(), user.getUserId(), booksId, 1)
                .blockingGet().get(0).getBillId());
        charge.setType(0);
        charge.setFundAccount(funds.get(0));
        charge.setMoney(money);
        charge.setMemo(memo);
        charge.setDate(new Date());
        charge.setDetailTime("10:00");
        charge.setClientAddDate(new Date());
        List<Member> members = DaoManager2.getInstance().getMemberDao().listMembers(AppHost.app(), user.getUserId()).blockingGet();
        // The only member share carries the full amount, so the share total equals the record's
        // money.
        charge.setMemberCharges(java.util.Collections.singletonList(new MemberCharge(charge, members.get(0), money)));
        DaoManager2.getInstance().getUserChargeDao().insertChargeWithFlag(AppHost.app(), charge, true).blockingGet();
        return charge;
    }

    static boolean hasRecord(User user, String chargeId) {
        // Present only if the record is stored under that id.
        return DaoManager2.getInstance().getUserChargeDao().queryChargeById(AppHost.app(), chargeId).blockingGet().isPresent();
    }

    @Test
    public void aWrongPasswordIsRefusedWithTheServersMessage() throws Exception {
        StubServer server = AppHost.server();
        String phone = newPhone();
        register(server, phone, "abc123");
        logout();
        login(phone, "abc999");
        // The toast must be the text the server sent back for the wrong password.
        assertEquals("手机号或密码错误", ShadowToast.getTextOfLatestToast());
        // After logout and a refused login the app still holds a user, but one that is not
        // registered.
        assertFalse(JZApp.getCurrentUser().isUserRegistered());
    }

    /** Forgot password with a wrong verify code: the server's message shows and no progress dialog is left over the screen. */
    @Test
    public void aPasswordResetWithAWrongCodeLeavesNoProgressDialog() throws Exception {
        StubServer server = AppHost.server();
        String phone = newPhone();
        register(server, phone, "abc123");
        logout();
        LoginsActivity activity = phoneStep(phone);
        activity.findViewById(R.id.btn_forget_pwd).performClick();
        AppHost.settle();
        // Uses whichever of the two fixed codes differs from the one the server issued, so the
        // code entered is always wrong.
        String wrong = "000000".equals(server.lastVerifyCode(phone)) ? "111111" : "000000";
        ((EditText) activity.findViewById(R.id.et_code)).setText(wrong);
        ((EditText) activity.findViewById(R.id.et_pwd)).setText("abc456");
        activity.findViewById(R.id.btn_register).performClick();
        AppHost.settle();
        assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // Passes either when no dialog was ever shown or when the last one has been dismissed.
        assertTrue("no progress dialog left", dialog == null || !dialog.isShowing());
    }

    @Test
    public void aLocalUserBindsAPhoneWithAPasswordAndLogsInWithIt() throws Exception {
        StubServer server = AppHost.server();
        String phone = newPhone();
        // Kept to prove that binding attaches the phone to this local user and does not make a new
        // one.
        String localId = JZApp.getCurrentUser().getUserId();
        Activity check = AppHost.open(new Intent(AppHost.app(), CheckBphoneActivity.class));
        ((EditText) check.findViewById(R.id.et_phone)).setText(phone);
        check.findViewById(R.id.btn_next_step).performClick();
        AppHost.settle();
        Activity bind = AppHost.next();
        // Pressing next on the phone check screen must lead to the code and password screen before
        // the fields there can be filled.
        assertTrue(bind instanceof CodeAndPasswordActivity);
        ((EditText) bind.findViewById(R.id.et_code)).setText(server.lastVerifyCode(phone));
        ((EditText) bind.findViewById(R.id.et_pwd)).setText("abc123");
        bind.findViewById(R.id.btn_next).performClick();
        AppHost.settle();
        assertEquals("手机号绑定成功", ShadowToast.getTextOfLatestToast());
        assertEquals(phone, JZApp.getCurrentUser().getMobileNo());
        // A successful bind must leave the app on UserAccountActivity, not on the screens of the
        // bind flow.
        assertTrue(AppHost.next() instanceof UserAccountActivity);

        logout();
        login(phone, "abc123");
        Activity landed = AppHost.next();
        assertTrue(landed + " " + ShadowToast.getTextOfLatestToast(), landed instanceof MainActivity);
        // Logging in with the bound phone returns the same user id that was local before the bind.
        assertEquals(localId, JZApp.getCurrentUser().getUserId());
    }

    @Test
    public void changingTheBoundPhoneChecksThePasswordThenTheNewNumbersCode() throws Exception {
        StubServer server = AppHost.server();
        String phone = newPhone(), newPhone = newPhone();
        register(server, phone, "abc123");
        Activity change = AppHost.open(new Intent(AppHost.app(), ChangeBindActivity.class));
        change.findViewById(R.id.btn_change_bind).performClick();
        // The old phone's password screen is read without settling first, which means the click
        // opens it straight away.
        Activity old = AppHost.next();
        ((EditText) old.findViewById(R.id.et_pwd)).setText("abc999");
        old.findViewById(R.id.btn_next_step).performClick();
        AppHost.settle();
        // The first, wrong password must be refused with the server's message while the screen
        // stays open for a second try.
        assertEquals("手机号或密码错误", ShadowToast.getTextOfLatestToast());
        ((EditText) old.findViewById(R.id.et_pwd)).setText("abc123");
        old.findViewById(R.id.btn_next_step).performClick();
        AppHost.settle();
        Activity enter = AppHost.next();
        assertTrue(enter instanceof CheckNewPhoneActivity);
        ((EditText) enter.findViewById(R.id.et_phone)).setText(newPhone);
        enter.findViewById(R.id.btn_next_step).performClick();
        // Entering the new number opens the code screen straight away, and the code read next is
        // the one the server issued for the new number.
        Activity verify = AppHost.next();
        ((EditText) verify.findViewById(R.id.et_code)).setText(server.lastVerifyCode(newPhone));
        verify.findViewById(R.id.btn_next_step).performClick();
        AppHost.settle();
        assertEquals("手机号绑定成功", ShadowToast.getTextOfLatestToast());
        assertEquals(newPhone, JZApp.getCurrentUser().getMobileNo());
        assertTrue(AppHost.next() instanceof UserAccountActivity);

        logout();
        // The password set at registration still works after the bound number changes.
        login(newPhone, "abc123");
        assertTrue(AppHost.next() instanceof MainActivity);
    }

}
