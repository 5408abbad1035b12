/*
 * Shows the members of the current user's active shared book in a four-column grid and lets the
 * user leave that book. Members come from the share-books member service and go straight into the
 * adapter. A bus listener reloads them whenever a BooksChangeEvent of type 1 or 2 arrives. Leaving
 * runs from a confirm dialog into the static exitShareBooks, which calls the quit API. On a
 * successful response, saveExitShareBooksData writes the returned member and charges locally,
 * posts a type 1 BooksChangeEvent and closes this screen when it was the caller.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ShareBooksMemberAdapter;
import com.lormevio.accounting.core.DataManager;
import com.lormevio.accounting.event.BooksChangeEvent;
import com.lormevio.accounting.dialog.ConfirmDialog;
import com.lormevio.accounting.data.ShareBookMemberItem;
import com.lormevio.accounting.db.ShareBooks;
import com.lormevio.accounting.db.ShareBooksMember;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.utils.Analytics;
import com.lormevio.accounting.utils.CalendarUtils;
import com.lormevio.accounting.net.ApiResponse;
import com.lormevio.accounting.net.data.ExitShareBooksData;
import com.squareup.picasso.Picasso;

import e.Subscriber;
import e.d.Action1;

import java.util.ArrayList;
import java.util.List;

public class ShareBooksMbListActivity extends BaseActivity {

    /**
     * Created once in initViews and reused afterwards; bindMembers only swaps the member list it
     * shows.
     */
    private ShareBooksMemberAdapter memberAdapter;
    public static final String PICASSO_TAG = "SHARE_BOOK_SMB_LIST_ACTIVITY";

    public static Intent newIntent(Context context) {
        return new Intent(context, ShareBooksMbListActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_books_mb_list);
        initViews();
        loadMembers();
        // Registered after the first loadMembers call, so this listener covers later changes only.
        // Type 1 is also the type saveExitShareBooksData posts after a successful exit, so an open
        // member screen reloads then.
        addSubscription(JZApp.getEBus().toObservable().g(new Action1<Object>() {
            @Override
            public void call(Object o) {
                if (o instanceof BooksChangeEvent) {
                    BooksChangeEvent changeEvent = (BooksChangeEvent) o;
                    if (changeEvent.type == 2 || changeEvent.type == 1) {
                        loadMembers();
                    }
                }
            }
        }));
    }

    private void initViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        RecyclerView mbRecyclerView = (RecyclerView) findViewById(R.id.books_member);
        mbRecyclerView.setLayoutManager(new GridLayoutManager(this, 4));
        mbRecyclerView.setHasFixedSize(true);

        // With 8dp on every side of each cell, two neighbouring members end up 16dp apart while
        // the grid's outer edge gets 8dp.
        final int padding = CalendarUtils.dip2px(this, 8f);
        mbRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                outRect.left = padding;
                outRect.top = padding;
                outRect.right = padding;
                outRect.bottom = padding;
            }
        });

        // The null check keeps an existing adapter, and the members it holds, if initViews were
        // run again.
        if (memberAdapter == null) {
            memberAdapter = new ShareBooksMemberAdapter(this);
        }
        mbRecyclerView.setAdapter(memberAdapter);

        findViewById(R.id.exit_delete_book).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The book is read at tap time, so the id sent to the quit call is the one current
                // when the user taps; with no current shared book the tap does nothing and no
                // event is logged.
                ShareBooks shareBooks = JZApp.getCurrentUser().getUserExtra().getCurShareBooks();
                if (shareBooks == null) {
                    return;
                }
                String booksId = shareBooks.getBooksId();
                showExitConfirm(booksId);
                Analytics.onEvent(JZApp.getAppContext(), "sb_quit_share_books", "共享记账--成员页-退出共享账本");
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Picasso.a(this).a((Object) PICASSO_TAG);
    }

    /**
     * Does nothing when there is no current shared book. Results arrive through onNext and go
     * directly to the adapter; a failure is only logged, so the grid keeps whatever it showed
     * before.
     */
    private void loadMembers() {
        User user = JZApp.getCurrentUser();
        final ShareBooks shareBooks = user.getUserExtra().getCurShareBooks();
        if (shareBooks != null) {
            List<ShareBookMemberItem> members = new ArrayList<>();
            String userId = user.getUserId();
            String booksId = shareBooks.getBooksId();
            addSubscription(DataManager.getInstance().getShareBooksMemberService().loadBooksMembers(this, userId, booksId)
                    .a(JZApp.workerThreadChange())
                    .b(new Subscriber<List<ShareBookMemberItem>>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            logger.d("loadBooksMembers failed->", e);
                        }

                        @Override
                        public void onNext(List<ShareBookMemberItem> memberItems) {
                            bindMembers(memberItems);
                        }
                    }));
        }
    }

    private void bindMembers(List<ShareBookMemberItem> members) {
        memberAdapter.setMembers(members);
    }

    /**
     * Leaving only starts from the OK button; closing the dialog any other way leaves the book
     * untouched.
     */
    private void showExitConfirm(final String booksId) {
        new ConfirmDialog(this).setOkButton("确认", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitShareBooks(ShareBooksMbListActivity.this, booksId);
            }
        }).show();
    }

    /**
     * Static and typed on BaseActivity so any screen can use it; only when the caller is this
     * activity does a successful exit end by finishing it. The connectivity check returns with a
     * toast before the loading dialog is shown, so no dialog is left open on that path.
     */
    public static void exitShareBooks(final BaseActivity activity, final String booksId) {
        if (!CalendarUtils.isNetworkConnected(activity)) {
            activity.showToast(activity.getResources().getString(R.string.network_not_connected));
            return;
        }
        // The loading dialog is closed again by onCompleted or by onError, whichever ends the
        // stream.
        activity.showLoadingDialog();
        User user = JZApp.getCurrentUser();
        final String userId = user.getUserId();
        JZApp.getJzNetApi().quitShareBooks(userId, booksId, String.valueOf(1))
                .a(JZApp.workerIOThreadChange())
                .b(new Subscriber<ApiResponse<ExitShareBooksData>>() {
                    @Override
                    public void onCompleted() {
                        activity.dismissLoadingDialog();
                    }

                    @Override
                    public void onError(Throwable e) {
                        activity.logger.d("deleteShareBooksMb failed->", e);
                        activity.showToast("退出账本失败");
                        activity.dismissLoadingDialog();
                    }

                    @Override
                    public void onNext(ApiResponse<ExitShareBooksData> response) {
                        // A rejected response shows the server's description; an accepted one with
                        // no result body is dropped without any message.
                        if (response.isSuccess()) {
                            ExitShareBooksData exitShareBooksData = response.getResult();
                            if (exitShareBooksData != null) {
                                saveExitShareBooksData(activity, exitShareBooksData);
                            }
                        } else {
                            activity.showToast(response.getDesc());
                        }
                    }
                });
    }

    /**
     * Needs a non-empty member list and a non-null charge list, and uses only the first member; if
     * any of these is missing the method returns with nothing saved and no message shown.
     */
    private static void saveExitShareBooksData(final BaseActivity activity, ExitShareBooksData data) {
        List<UserCharge> charges = data.getUserCharges();
        List<ShareBooksMember> members = data.getShareBooksMembers();
        if (members == null || members.size() == 0 || charges == null) {
            return;
        }
        String userId = JZApp.getCurrentUser().getUserId();
        final ShareBooksMember member = members.get(0);
        if (member == null) {
            return;
        }
        DataManager.getInstance().getShareBooksService().generateExitShareBooksData(activity, userId, member, charges)
                .a(JZApp.workerThreadChange())
                .b(new Subscriber<Integer>() {
                    @Override
                    public void onCompleted() {
                        // Sync is scheduled once the local write completes, whatever count it
                        // returned.
                        JZApp.doDelaySync();
                    }

                    @Override
                    public void onError(Throwable e) {
                        activity.logger.d("generateExitShareBooksData failed->", e);
                    }

                    @Override
                    public void onNext(Integer i) {
                        // A count of 0 means nothing was written, so no toast, event or finish
                        // follows.
                        if (i > 0) {
                            activity.showToast("退出账本成功! ");
                            // Type 1 makes the listener registered in onCreate reload members on
                            // any member screen that is still open.
                            JZApp.getEBus().post(new BooksChangeEvent(member.getShareBooks().getBooksId(), 1));
                            if (activity instanceof ShareBooksMbListActivity) {
                                activity.finish();
                            }
                        }
                    }
                });
    }

}
