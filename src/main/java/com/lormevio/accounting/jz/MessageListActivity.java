/*
 * Shows paged announcements. onCreate loads page 1 using the stored latest message id, and
 * EndlessScrollListener asks for the next page when the last row becomes visible. loadMessages
 * reads the cache when offline and the network otherwise. Page 1 replaces the list and stores both
 * the first aid and the total page count; later pages are appended. Each call also reloads the set
 * of read ids into the adapter.
 */
package com.lormevio.accounting.jz;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;

import io.reactivex.functions.Consumer;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.MessageListAdapter;
import com.lormevio.accounting.net.data.MessageListData;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.MessageManager;
import com.lormevio.accounting.util.PrefUtils;
import com.squareup.picasso.Picasso;

import java.util.List;
import java.util.Set;

public class MessageListActivity extends BaseActivity {

    private MessageListAdapter messageAdapter;
    /**
     * Set only from a page-1 response and 0 until that arrives, so no further page loads before
     * then.
     */
    private int totalPages;
    private MessageManager messageManager = MessageManager.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_list);
        initViews();
        // Defaults to "0" when no id has been stored yet.
        String latestId = PrefUtils.getString(this, "SP_LATEST_MESSAGE_AID", "0");
        loadMessages(latestId, 1);
    }

    private void initViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        RecyclerView messageList = (RecyclerView) findViewById(R.id.message_list);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        messageList.setLayoutManager(layoutManager);
        messageList.setHasFixedSize(true);
        messageAdapter = new MessageListAdapter(this);
        messageList.setAdapter(messageAdapter);
        // The page passed in is the listener's currentPage, the last page loaded, and this asks
        // for page + 1 while page <= totalPages. For example, with totalPages 3, page 1 requests
        // page 2. Returning false leaves currentPage unchanged so the next scroll to the end tries
        // again.
        messageList.addOnScrollListener(new EndlessScrollListener(layoutManager) {
            @Override
            public boolean onLoadMore(int page) {
                if (!AppUtils.isNetworkAvailable(asContext())) {
                    showToast("断网啦！请检查您的网络状况...");
                    return false;
                }
                if (page <= totalPages) {
                    // Read again on every call because a page-1 response may have stored a newer
                    // id.
                    String latestId = PrefUtils.getString(MessageListActivity.this, "SP_LATEST_MESSAGE_AID", "0");
                    loadMessages(latestId, page + 1);
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels Picasso loads with this tag so none continue after the activity is gone.
        Picasso.with(this).cancelTag("MessageListAdapter");
    }

    private void loadMessages(String latestMessageId, final int page) {
        io.reactivex.Single<MessageListData> messagesSingle;
        // Offline, only page 1 can be served, from the cache; later pages show a toast and return
        // before any progress dialog appears.
        if (!AppUtils.isNetworkAvailable(this)) {//没网，加载缓存的消息
            if (page > 1) {
                showToast("断网啦！请检查您的网络状况...");
                return;
            }
            messagesSingle = messageManager.readCache(this);
        } else {
            messagesSingle = messageManager.requestMessages(this, latestMessageId, page);
        }
        showProgressDialog();
        addSubscription(messagesSingle.compose(JZApp.<MessageListData>workerSIOThreadChange()).subscribe(new Consumer<MessageListData>() {
            @Override
            public void accept(MessageListData messageList) {
                dismissProgressDialog();
                if (page == 1) {
                    List<MessageListData.Announcement> messages = messageList.getResults().getAnnouncements();
                    if (messages.size() > 0) {
                        // The first announcement's aid becomes the stored latest id; for example,
                        // a first aid of 120 is saved as "120".
                        int latestId = messages.get(0).getAid();
                        PrefUtils.putString(asContext(), "SP_LATEST_MESSAGE_AID", String.valueOf(latestId));
                    }
                    totalPages = messageList.getTp();
                    List<MessageListData.Announcement> msgList = messageList.getResults().getAnnouncements();
                    messageAdapter.setMessages(msgList);
                } else {
                    messageAdapter.appendMessages(messageList.getResults().getAnnouncements());
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) {
                dismissProgressDialog();
                logger.d("get messageList failed->", throwable);
            }
        }));
        // Runs on every call, including each later page, so the read set is refetched each time.
        addSubscription(messageManager.loadClickedIds(this).compose(JZApp.<Set<String>>workerIOThreadChange()).subscribe(new Consumer<Set<String>>() {
            @Override
            public void accept(Set<String> ids) throws Exception {
                messageAdapter.setReadIds(ids);
            }
        }));
    }

    /**
     * Tracks paging from scroll events. loading starts as true, so nothing fires until the item
     * count first exceeds previousTotal. For example, 20 rows after page 1 clears loading and sets
     * previousTotal to 20. Scrolling to position 19 then calls onLoadMore(1); if that returns
     * true, currentPage becomes 2 and loading waits for more than 20 rows.
     */
    static abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {
        private int previousTotal = 0;
        private boolean loading = true;
        private int currentPage = 1;
        private LinearLayoutManager layoutManager;

        EndlessScrollListener(LinearLayoutManager layoutManager) {
            this.layoutManager = layoutManager;
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            int totalItemCount = layoutManager.getItemCount();
            int lastVisibleItem = layoutManager.findLastVisibleItemPosition();

            if (loading) {
                if (totalItemCount > previousTotal) {
                    loading = false;
                    previousTotal = totalItemCount;
                }
            }
            // Fires only when the last visible position is exactly the final row.
            if (!loading && (lastVisibleItem + 1) == totalItemCount) {
                if (onLoadMore(currentPage)) {
                    currentPage++;
                    loading = true;
                }
            }
        }

        public abstract boolean onLoadMore(int page);
    }

}
