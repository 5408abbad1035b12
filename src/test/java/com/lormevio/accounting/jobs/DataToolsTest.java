package com.lormevio.accounting.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.lormevio.accounting.AppHost;
import com.lormevio.accounting.R;
import com.lormevio.accounting.jz.setup.DataExportActivity;
import com.lormevio.accounting.stubserver.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Job 22 (issue 20): the data tools of the settings, against the server replacement. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DataToolsTest {

    @Before
    public void setUp() throws Exception {
        AccountsTest.freshDevice();
    }

    @Test(timeout = 120000)
    public void exportMailsTheRecordsAndRefusesABadAddress() throws Exception {
        StubServer server = AppHost.server();
        AccountsTest.register(server, AccountsTest.newPhone(), "abc123");
        Activity export = AppHost.open(new Intent(AppHost.app(), DataExportActivity.class));
        EditText email = export.findViewById(R.id.email_address);
        email.setText("someone");
        export.findViewById(R.id.commit).performClick();
        assertEquals("邮箱格式不正确", ShadowToast.getTextOfLatestToast());

        String[] before = server.mailDir().list();
        email.setText("someone@example.com");
        export.findViewById(R.id.commit).performClick();
        AppHost.settle();
        assertEquals("数据已导出，请稍后检查您的邮箱！", ShadowToast.getTextOfLatestToast());
        assertTrue(export.isFinishing());
        File[] mails = server.mailDir().listFiles();
        assertTrue("the server wrote the mail", mails != null && mails.length > (before == null ? 0 : before.length));
    }
}
