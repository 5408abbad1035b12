package com.lormevio.accounting.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lormevio.accounting.AppHost;
import com.lormevio.accounting.R;
import com.lormevio.accounting.jz.ActivityListActivity;
import com.lormevio.accounting.jz.FocusTopicActivity;
import com.lormevio.accounting.jz.HelpAndFeedbackActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.MessageListActivity;
import com.lormevio.accounting.jz.ShareMoneyActivity;
import com.lormevio.accounting.jz.SupportUsActivity;
import com.lormevio.accounting.jz.TopicDetailActivity;
import com.lormevio.accounting.jz.TopicListActivity;
import com.lormevio.accounting.jz.WalletActivity;
import com.lormevio.accounting.jz.tree.AccountTreeActivity;
import com.lormevio.accounting.ui.recyclerview.PagingRecyclerAdapter;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import com.lormevio.accounting.jz.MainActivity;
import com.lormevio.accounting.jz.WebActivity;
import com.lormevio.accounting.util.AppConstants;
import org.robolectric.android.controller.ActivityController;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import java.nio.charset.StandardCharsets;

/** The content platform's screens (topics, campaigns, lottery, wallet, tree, tips, feedback, service tab) on the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ContentJobsTest {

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
        emptyFirstPage(show(new Intent(app, FocusTopicActivity.class)).findViewById(R.id.paging_rv_topic));
        emptyFirstPage(show(new Intent(app, TopicListActivity.class)).findViewById(R.id.topic_list));
        ViewGroup comments = show(TopicDetailActivity.createIntent(app, "1")).findViewById(R.id.viewpager);
        assertEquals(2, comments.getChildCount());
        for (int i = 0; i < 2; i++) emptyFirstPage(comments.getChildAt(i).findViewById(R.id.rv_list));
        emptyFirstPage(show(ActivityListActivity.createIntent(app, 1)).findViewById(R.id.activity_list));
        Activity lottery = show(new Intent(app, ShareMoneyActivity.class));
        assertEquals("0.00", ((TextView) lottery.findViewById(R.id.tv_totalBonus)).getText().toString());
        // "not available": the wallet shows no total
        assertEquals("", ((TextView) show(WalletActivity.newIntent(app)).findViewById(R.id.tv_totalMoney)).getText().toString());
        // the "please wait" of followed topics, topic, lottery history and wallet closes when the server answers
        for (Dialog dialog : ShadowDialog.getShownDialogs()) assertFalse(dialog.isShowing());
    }

    /** The list took the server's empty first page: no rows, and the page it asks for next is 2. */
    private static void emptyFirstPage(View list) {
        PagingRecyclerAdapter<?> adapter = (PagingRecyclerAdapter<?>) ((RecyclerView) list).getAdapter();
        assertEquals(0, adapter.getItemCount());
        assertEquals(2, adapter.getPageInfo().getPageIndex());
    }

    @Test
    public void accountTreeWatersAndOpensThePrizePageOnTheAppsDomain() throws Exception {
        Activity tree = show(new Intent(app, AccountTreeActivity.class));
        tree.findViewById(R.id.iv_prize).performClick();
        Intent web = shadowOf(tree).getNextStartedActivity();
        String url = web.getStringExtra(WebActivity.EXTRA_URL);
        // the app's prize page address (AppConstants takes it from the domain setting as it stands when the class loads)
        assertEquals(AppConstants.PRIZE_PAGE_URL, url);
        // a link on the page's own host loads in the page; a link to another site opens in the browser
        Activity prize = AppHost.open(web);
        android.webkit.WebView page = prize.findViewById(R.id.alipay_web_view);
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url + "?rules");
        assertEquals(url + "?rules", page.getUrl());
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://elsewhere.example/");
        assertEquals(url + "?rules", page.getUrl());
        assertEquals("https://elsewhere.example/", shadowOf(prize).getNextStartedActivity().getDataString());
        tree.findViewById(R.id.iv_help).performClick();
        assertNotNull(AppHost.next());
        // a user not yet registered waters without the server: the watering plays 2 s, then the added day floats up and fades
        tree.findViewById(R.id.iv_bottle).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        AppHost.screenshot(tree);
        assertEquals(View.GONE, tree.findViewById(R.id.watering).getVisibility());
        assertEquals(0f, tree.findViewById(R.id.tv_day_add).getAlpha(), 0f);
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
    public void theMainScreenOpensWithoutACrashWhenTheServerCannotBeReached() throws Exception {
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler platform = Thread.getDefaultUncaughtExceptionHandler();
        // what the platform would end the process for
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        AppConstants.setDomain("http://127.0.0.1:1");
        try {
            AppHost.open(new Intent(app, MainActivity.class));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(platform);
            AppHost.server();
        }
        assertEquals("[]", crashes.toString());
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
}
