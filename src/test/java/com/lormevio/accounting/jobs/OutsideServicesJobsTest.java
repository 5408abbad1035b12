package com.lormevio.accounting.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.lormevio.accounting.AppHost;
import com.lormevio.accounting.R;
import com.lormevio.accounting.jz.HelpAndFeedbackActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.NotifyUpdateApkActivity;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import com.belnorex.yystat.LogStore;
import com.belnorex.yystat.StatAgent;
import com.belnorex.yystat.YYStatService;
import com.belnorex.yystat.model.EventRecord;
import com.belnorex.yystat.model.LogData;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.dialog.ShareDialog;
import com.lormevio.accounting.jz.DownloadService;
import com.lormevio.accounting.tinker.CheckTinkerPatchService;
import com.tencent.tinker.lib.tinker.Tinker;
import java.io.File;
import java.nio.file.Files;
import static org.junit.Assert.assertArrayEquals;

import java.nio.charset.StandardCharsets;

/** Push, update and download, hot patch, share and telemetry, run on their stand-ins. */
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
        String[] targets = {"/x", "/y", "/z"};
        for (int i = 0; i < 3; i++) {
            Notification n = shadowOf(nm).getNotification(base + i);
            assertNotNull(titles[i], n);
            assertEquals(titles[i], n.extras.getString(Notification.EXTRA_TITLE));
            Intent open = shadowOf(n.contentIntent).getSavedIntent();
            assertEquals(PushWebActivity.class.getName(), open.getComponent().getClassName());
            // each notification opens its own push's page, not the page of the one that came last
            assertEquals(targets[i], open.getStringExtra("WEBPAGE_URL"));
        }
        show(shadowOf(shadowOf(nm).getNotification(base).contentIntent).getSavedIntent());
        int shown = shadowOf(nm).size();
        new HuaweiPushEventReceiver().onPushMsg(app, ("{\"pushid\":" + (base + 2) + ",\"title\":\"again\"}").getBytes(StandardCharsets.UTF_8), null);
        new HuaweiPushEventReceiver().onPushMsg(app, "{\"pushid\":0,\"title\":\"no id\"}".getBytes(StandardCharsets.UTF_8), null);
        assertEquals("a repeated push and one without id are not shown", shown, shadowOf(nm).size());
        // a push Xiaomi already showed as its own notification is not shown again when it comes through another vendor
        MiPushMessage arrived = new MiPushMessage();
        arrived.setContent("d");
        arrived.getExtra().put("yy_content", "{\"pushid\":" + (base + 3) + ",\"title\":\"Xiaomi\",\"desc\":\"d\",\"type\":0,\"target\":\"/w\"}");
        new XiaomiMessageReceiver().onNotificationMessageArrived(app, arrived);
        new HuaweiPushEventReceiver().onPushMsg(app, ("{\"pushid\":" + (base + 3) + ",\"title\":\"Huawei\",\"desc\":\"d\",\"type\":0,\"target\":\"/w\"}").getBytes(StandardCharsets.UTF_8), null);
        assertEquals("a push Xiaomi showed is not shown twice", shown, shadowOf(nm).size());
    }

    @Test
    public void aPushPageKeepsTheLinkFollowedWhenTheUserComesBack() throws Exception {
        String page = AppHost.server().baseUrl() + "/x";
        String link = AppHost.server().baseUrl() + "/y";
        ActivityController<PushWebActivity> controller = Robolectric.buildActivity(PushWebActivity.class,
                PushWebActivity.newIntent(app, "push", page)).setup();
        WebView web = controller.get().findViewById(R.id.alipay_web_view);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link);
        controller.pause().stop().restart().start().resume();
        assertEquals(link, web.getUrl());
    }

    @Test
    public void updateCheckFindsNoNewerVersionAndTheUpdateScreenOpens() throws Exception {
        DownloadService.startCheckUpdate(app);
        AppHost.settle();
        assertTrue(shadowOf((android.app.Application) app).getNextStartedActivity() == null);
        show(NotifyUpdateApkActivity.buildDownloadIntent(app, "9.9.9", "new", "/apk/x.apk", false));
    }

    @Test
    public void aStoredForcedUpdateToATwoDigitMinorVersionIsShownAtStart() throws Exception {
        com.lormevio.accounting.util.PrefUtils.putBoolean(app, "forceUpdate", true);
        com.lormevio.accounting.util.PrefUtils.putString(app, "forceUpdateVer", "3.10.0");
        com.lormevio.accounting.util.PrefUtils.putString(app, "forceUpdateMsg", "forced 3.10.0");
        com.lormevio.accounting.util.PrefUtils.putString(app, "forceUpdateUrl", AppHost.server().baseUrl() + "/apk/x.apk");
        AppHost.startMain();
        boolean shown = false;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView message = dialog.findViewById(R.id.dialog_message);
            shown |= dialog.isShowing() && message != null && "forced 3.10.0".contentEquals(message.getText());
        }
        assertTrue(shown);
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
