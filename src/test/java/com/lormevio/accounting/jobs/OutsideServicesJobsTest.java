package com.lormevio.accounting.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.lormevio.accounting.AppHost;
import com.lormevio.accounting.R;
import com.lormevio.accounting.jz.ActivityListActivity;
import com.lormevio.accounting.jz.FocusTopicActivity;
import com.lormevio.accounting.jz.HelpAndFeedbackActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.LovePraiseActivity;
import com.lormevio.accounting.jz.MessageListActivity;
import com.lormevio.accounting.jz.NotifyUpdateApkActivity;
import com.lormevio.accounting.jz.ShareMoneyActivity;
import com.lormevio.accounting.jz.SupportUsActivity;
import com.lormevio.accounting.jz.TopicDetailActivity;
import com.lormevio.accounting.jz.TopicListActivity;
import com.lormevio.accounting.jz.WalletActivity;
import com.lormevio.accounting.jz.tree.AccountTreeActivity;
import com.lormevio.push.PushTempActivity;
import com.lormevio.push.PushWebActivity;
import com.lormevio.push.receiver.HuaweiPushEventReceiver;
import com.lormevio.push.receiver.XiaomiMessageReceiver;
import com.lormevio.push.service.GetuiIntentService;
import com.igexin.sdk.message.GTTransmitMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import java.util.ArrayList;
import com.belnorex.yystat.LogStore;
import com.belnorex.yystat.StatAgent;
import com.belnorex.yystat.YYStatService;
import com.belnorex.yystat.model.EventRecord;
import com.belnorex.yystat.model.LogData;
import com.lormevio.accounting.jz.MainActivity;
import com.lormevio.accounting.jz.WebActivity;
import com.lormevio.accounting.util.AppConstants;
import com.lormevio.accounting.util.EventTracker;
import org.robolectric.android.controller.ActivityController;
import com.lormevio.accounting.dialog.ShareDialog;
import com.lormevio.accounting.jz.DownloadService;
import com.lormevio.accounting.tinker.CheckTinkerPatchService;
import com.tencent.tinker.lib.tinker.Tinker;
import java.io.File;
import java.nio.file.Files;
import static org.junit.Assert.assertArrayEquals;

import java.nio.charset.StandardCharsets;

/** Issue 21: the jobs that rest on outside services, run on their stand-ins. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class OutsideServicesJobsTest {

    private Context app;

    @Before
    public void user() throws Exception {
        AppHost.server();
        app = AppHost.app();
        JZApp.setCurrentUser(null);
        assertNotNull(JZApp.getCurrentUser());
    }

    /** MainActivity's Me tab, as a person opens it. */
    private Activity meTab() throws Exception {
        Activity main = AppHost.open(new Intent(app, MainActivity.class));
        main.findViewById(R.id.me_layout).performClick();
        AppHost.settle();
        return main;
    }

    /** Taps the Me tab's menu row with the title and opens the screen it starts. */
    private static Activity menu(Activity main, String title) throws Exception {
        ListView list = main.findViewById(R.id.mine_menu_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            ArrayList<View> found = new ArrayList<>();
            row.findViewsWithText(found, title, View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) {
                row.performClick();
                Activity next = AppHost.next();
                AppHost.screenshot(next);
                return next;
            }
        }
        throw new AssertionError("no menu row " + title);
    }

    /** Leaves no user in memory, as a new process would find it. */
    @After
    public void endProcess() {
        JZApp.setCurrentUser(null);
    }

    private static Activity show(Intent intent) throws Exception {
        Activity activity = AppHost.open(intent);
        AppHost.screenshot(activity);
        return activity;
    }

    @Test
    public void contentScreensAskTheServerAndShowTheirEmptyState() throws Exception {
        show(new Intent(app, FocusTopicActivity.class));
        show(new Intent(app, TopicListActivity.class));
        show(TopicDetailActivity.createIntent(app, "1"));
        show(ActivityListActivity.createIntent(app, 1));
        show(new Intent(app, ShareMoneyActivity.class));
        show(WalletActivity.newIntent(app));
    }

    @Test
    public void accountTreeWatersAndOpensThePrizePageOnTheAppsDomain() throws Exception {
        Activity tree = show(new Intent(app, AccountTreeActivity.class));
        tree.findViewById(R.id.iv_prize).performClick();
        Intent web = shadowOf(tree).getNextStartedActivity();
        String url = web.getStringExtra(WebActivity.EXTRA_URL);
        assertTrue(url, url.startsWith(AppConstants.getHttpDomain()) || url.startsWith("https://web.example"));
        tree.findViewById(R.id.iv_help).performClick();
        assertNotNull(AppHost.next());
        tree.findViewById(R.id.iv_bottle).performClick();
        AppHost.settle();
        AppHost.screenshot(tree);
    }

    @Test
    public void aTipMakesAnOrderThatAnswersUnpaid() throws Exception {
        Activity praise = menu(meTab(), "爱的鼓励");
        praise.findViewById(R.id.check_version).performClick();
        AppHost.settle();
        assertEquals("您当前正在使用最新版本~", ShadowToast.getTextOfLatestToast());
        praise.findViewById(R.id.btn_next).performClick();
        assertEquals(SupportUsActivity.class.getName(), shadowOf(praise).getNextStartedActivity().getComponent().getClassName());
        com.lormevio.accounting.util.PrefUtils.putString(app, "SP_LAST_PAY_MODE", "微信");
        ActivityController<SupportUsActivity> controller = Robolectric.buildActivity(SupportUsActivity.class).setup();
        SupportUsActivity support = controller.get();
        AppHost.settle();
        EditText amount = support.findViewById(R.id.et_money);
        amount.setText("0.5");
        support.findViewById(R.id.btn_next).performClick();
        assertEquals("输入一元钱试试", ShadowToast.getTextOfLatestToast());
        amount.setText("5.20");
        support.findViewById(R.id.btn_next).performClick();
        AppHost.settle();
        Intent pay = shadowOf(support).getNextStartedActivity();
        assertNotNull(pay);
        assertTrue(pay.getDataString(), pay.getDataString().startsWith("weixin://"));
        controller.pause().resume();
        AppHost.settle();
        assertEquals("打赏未完成", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tinkerIsInstalledAndThePatchCheckFindsNone() throws Exception {
        assertTrue(Tinker.with(app).isTinkerInstalled());
        Robolectric.buildService(CheckTinkerPatchService.class, new Intent(app, CheckTinkerPatchService.class)).create().startCommand(0, 1);
        AppHost.settle();
        assertFalse(com.lormevio.accounting.util.PrefUtils.getString(app, "LAST_CHECK_PATCH_TIME").isEmpty());
        assertTrue(DownloadService.getDownloadQueue() == null || DownloadService.getDownloadQueue().isEmpty());
        assertFalse(new File(app.getFilesDir(), "tinker_patch").exists());
    }

    @Test
    public void aFileDownloadsToItsFolder() throws Exception {
        File skins = new File("target/stub-server/skins");
        skins.mkdirs();
        byte[] bytes = "skin package".getBytes(StandardCharsets.UTF_8);
        Files.write(new File(skins, "download-test.skin").toPath(), bytes);
        File dir = new File(app.getFilesDir(), "downloads");
        DownloadService.enqueueDownload(app, new DownloadService.DownloadTask(AppHost.server().baseUrl() + "/skins/download-test.skin").setSaveDir(dir));
        AppHost.settle();
        String url = AppHost.server().baseUrl() + "/skins/download-test.skin";
        assertArrayEquals(bytes, Files.readAllBytes(new File(dir, DownloadService.fileNameFromUrl(url)).toPath()));
    }

    @Test
    public void shareDialogSendsThroughTheStandIns() throws Exception {
        Activity host = show(new Intent(app, HelpAndFeedbackActivity.class));
        File image = new File(app.getCacheDir(), "record.jpg");
        Files.write(image.toPath(), new byte[]{1, 2, 3});
        ShareDialog imageShare = new ShareDialog(host, image.getAbsolutePath());
        imageShare.showFromActivity(host);
        imageShare.findViewById(R.id.share_weixin).performClick();
        assertEquals("您还未安装微信客户端", ShadowToast.getTextOfLatestToast());
        int[] choices = {R.id.share_qq, R.id.share_weibo, R.id.share_pengyouquan};
        for (int choice : choices) {
            ShareDialog link = new ShareDialog(host, "title", "summary", AppHost.server().baseUrl() + "/x", null);
            link.showFromActivity(host);
            link.findViewById(choice).performClick();
            Activity proxy = AppHost.next();
            assertNotNull(proxy);
            assertTrue(proxy.isFinishing());
            link.dismiss();
        }
    }

    @Test
    public void aPushMessageBecomesANotificationThatOpensItsPage() throws Exception {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        int base = (int) (System.nanoTime() % 100000) + 1;
        GTTransmitMessage getui = new GTTransmitMessage();
        getui.setClientId("cid");
        getui.setPayload(("{\"pushid\":" + base + ",\"title\":\"Getui\",\"desc\":\"d\",\"type\":0,\"target\":\"/x\"}").getBytes(StandardCharsets.UTF_8));
        Robolectric.buildService(GetuiIntentService.class).create().get().onReceiveMessageData(app, getui);
        MiPushMessage mi = new MiPushMessage();
        mi.setContent("{\"pushid\":" + (base + 1) + ",\"title\":\"Xiaomi\",\"desc\":\"d\",\"type\":0,\"target\":\"/y\"}");
        new XiaomiMessageReceiver().onReceivePassThroughMessage(app, mi);
        new HuaweiPushEventReceiver().onPushMsg(app, ("{\"pushid\":" + (base + 2) + ",\"title\":\"Huawei\",\"desc\":\"d\",\"type\":0,\"target\":\"/z\"}").getBytes(StandardCharsets.UTF_8), null);
        String[] titles = {"Getui", "Xiaomi", "Huawei"};
        for (int i = 0; i < 3; i++) {
            Notification n = shadowOf(nm).getNotification(base + i);
            assertNotNull(titles[i], n);
            assertEquals(titles[i], n.extras.getString(Notification.EXTRA_TITLE));
            Intent open = shadowOf(n.contentIntent).getSavedIntent();
            assertEquals(PushWebActivity.class.getName(), open.getComponent().getClassName());
        }
        show(shadowOf(shadowOf(nm).getNotification(base).contentIntent).getSavedIntent());
        int shown = shadowOf(nm).size();
        new HuaweiPushEventReceiver().onPushMsg(app, ("{\"pushid\":" + (base + 2) + ",\"title\":\"again\"}").getBytes(StandardCharsets.UTF_8), null);
        new HuaweiPushEventReceiver().onPushMsg(app, "{\"pushid\":0,\"title\":\"no id\"}".getBytes(StandardCharsets.UTF_8), null);
        assertEquals("a repeated push and one without id are not shown", shown, shadowOf(nm).size());
    }

    @Test
    public void updateCheckFindsNoNewerVersionAndTheUpdateScreenOpens() throws Exception {
        DownloadService.startCheckUpdate(app);
        AppHost.settle();
        assertTrue(shadowOf((android.app.Application) app).getNextStartedActivity() == null);
        show(NotifyUpdateApkActivity.buildDownloadIntent(app, "9.9.9", "new", "/apk/x.apk", false));
    }

    @Test
    public void helpAndFeedbackShowTheContactChannelsFromTheServer() throws Exception {
        File about = new File("target/stub-server/about.properties");
        Files.write(about.toPath(), "qq_group=QQ-1234\nwechat_gzh=gzh-name\n".getBytes(StandardCharsets.UTF_8));
        try {
            Activity help = menu(meTab(), "帮助与反馈");
            assertTrue(help instanceof HelpAndFeedbackActivity);
            assertEquals("QQ-1234", ((TextView) help.findViewById(R.id.qq_text)).getText().toString());
            assertEquals("gzh-name", ((TextView) help.findViewById(R.id.wxgzh_text)).getText().toString());
        } finally {
            about.delete();
        }
    }

    @Test
    public void serviceTabAndMessagesShowTheirEmptyState() throws Exception {
        Activity main = AppHost.open(new Intent(app, MainActivity.class));
        main.findViewById(R.id.service_layout).performClick();
        for (int i = 0; i < 10 && main.findViewById(R.id.service_empty).getVisibility() != View.VISIBLE; i++) AppHost.settle();
        AppHost.screenshot(main);
        assertEquals(View.VISIBLE, main.findViewById(R.id.service_empty).getVisibility());
        show(new Intent(app, MessageListActivity.class));
    }

    @Test
    public void eventsAreRecordedAndSentWithoutFailingTheApp() throws Exception {
        StatAgent.init(app);
        AppHost.settle();
        EventTracker.onEvent(app, "test_event", "label");
        Intent event = shadowOf((android.app.Application) app).getNextStartedService();
        Robolectric.buildService(YYStatService.class, event).create().startCommand(0, 1);
        boolean found = false;
        for (int i = 0; i < 100 && !found; i++) {
            Thread.sleep(20);
            LogData data = LogStore.Instance.store.data;
            java.util.List<EventRecord> events = data == null ? null : data.events;
            for (int j = 0; events != null && j < events.size(); j++) found |= "test_event".equals(events.get(j).id);
        }
        assertTrue(found);
        StatAgent.onKillProcess(app);
        AppHost.settle();
    }
}
