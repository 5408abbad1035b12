package com.lormevio.accounting.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.lormevio.accounting.AppHost;
import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.AccountBookAdapter;
import com.lormevio.accounting.jz.AddBookTypeActivity;
import com.lormevio.accounting.jz.BooksParentListActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.MainActivity;
import com.lormevio.accounting.jz.StartActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Job 4: account books, from the drawer of MainActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BooksTest {

    /** The app's start as a person reaches MainActivity: the intro's begin, then the screens the app opens. */
    static MainActivity startMain() throws Exception {
        AppHost.server();
        Activity activity = AppHost.open(new Intent(AppHost.app(), StartActivity.class));
        View begin = activity.findViewById(R.id.intro_begin);
        if (begin != null) begin.performClick();
        // the first user is made by SyncService's worker; StartActivity waits for it
        for (int i = 0; i < 600 && shadowOf(AppHost.app()).peekNextStartedActivity() == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        for (Activity next; (next = AppHost.next()) != null; ) activity = next;
        return (MainActivity) activity;
    }

    /** Clicks the item at pos of a list, laid out as the screen shows it. */
    static void clickItem(RecyclerView list, int pos) {
        item(list, pos).performClick();
        AppHost.settle();
    }

    /** The view of the item at pos of a list, laid out as the screen shows it. */
    static View item(RecyclerView list, int pos) {
        assertTrue("item " + pos + " of " + list.getAdapter().getItemCount(), pos < list.getAdapter().getItemCount());
        list.scrollToPosition(pos);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        return list.findViewHolderForAdapterPosition(pos).itemView;
    }

    @Test
    public void addsABookFromTheDrawerAndSwitchesToIt() throws Exception {
        MainActivity main = startMain();
        RecyclerView books = ((View) main.findViewById(R.id.account_books_share).getParent()).findViewById(R.id.account_books);
        AccountBookAdapter adapter = (AccountBookAdapter) books.getAdapter();
        int before = adapter.getItemCount();
        assertTrue("the default book is listed", before >= 2);
        clickItem(books, before - 1);
        BooksParentListActivity parents = (BooksParentListActivity) AppHost.next();
        clickItem((RecyclerView) parents.findViewById(R.id.books_parent_list), 1);
        AddBookTypeActivity add = (AddBookTypeActivity) AppHost.next();
        add.findViewById(R.id.add_modify_book).performClick();
        assertEquals("请输入账本名称", ShadowToast.getTextOfLatestToast());
        ((EditText) add.findViewById(R.id.et_book_name)).setText("旅行");
        add.findViewById(R.id.add_modify_book).performClick();
        AppHost.settle();
        assertTrue(add.isFinishing());
        assertEquals(before + 1, adapter.getItemCount());
        assertEquals("旅行", JZApp.getCurrentUser().getUserExtra().getAccountBook().getName());
    }
}
