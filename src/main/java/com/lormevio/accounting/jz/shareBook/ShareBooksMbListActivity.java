/*
 * Shows the members of the user's current shared book in a four-column grid and lets the user
 * leave that book. loadMembers reads member summaries for the current user and book from the DAO
 * on a worker thread and hands them to the one adapter. It runs at creation and again whenever the
 * event bus carries a TextTypeParam of type 1 or 2. Leaving goes confirmQuit → quitShareBooks
 * (network call) → handleQuitResult. That last step either finishes at once when no member comes
 * back or saves the returned charges first, and in both cases it then posts a type-1 TextTypeParam
 * and schedules a delayed sync.
 */
package com.lormevio.accounting.jz.shareBook;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import io.reactivex.functions.Consumer;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ShareBooksMemberAdapter;
import com.lormevio.accounting.dialog.CodeVerifyDialog;
import com.lormevio.accounting.event.TextTypeParam;
import com.lormevio.accounting.data.BannerInfo;
import com.lormevio.accounting.db.ShareBooks;
import com.lormevio.accounting.db.ShareBooksMember;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.net.ApiResponse;
import com.lormevio.accounting.net.data.ShareBooksChargeData;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.util.Logger2;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class ShareBooksMbListActivity extends BaseActivity {


    private ShareBooksMemberAdapter adapter;
    /**
     * Tag for Picasso requests tied to this screen; onDestroy cancels every pending request under
     * it.
     */
    public static final String ACTIVITY_TAG = "SHARE_BOOK_SMB_LIST_ACTIVITY";

    public static Intent newIntent(Context context) {
        return new Intent(context, ShareBooksMbListActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_books_mb_list);
        initViews();
        loadMembers();
        // Type 1 is also the type handleQuitResult posts after a successful leave, so a leave seen
        // while this screen is alive reloads the grid before the screen finishes.
        addSubscription(JZApp.getEBus().toObservable().subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) {
                if (o instanceof TextTypeParam) {
                    TextTypeParam bookType = (TextTypeParam) o;
                    if (bookType.type == 2 || bookType.type == 1)
                        loadMembers();
                }
            }
        }));
    }

    private void initViews() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        RecyclerView recycleView = (RecyclerView) findViewById(R.id.books_member);
        recycleView.setLayoutManager(new GridLayoutManager(this, 4));
        recycleView.setHasFixedSize(true);
        // 8 dp is converted to pixels once and applied to all four sides of every item, so two
        // neighbouring cells end up 16 dp apart and edge cells sit 8 dp in from the list.
        final int space = AppUtils.dpToPx(this, 8.0f);
        recycleView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                outRect.set(space, space, space, space);
            }
        });
        // The adapter is created only once, so the reloads in loadMembers always feed the
        // same instance.
        if (adapter == null) adapter = new ShareBooksMemberAdapter(this);
        recycleView.setAdapter(adapter);
        findViewById(R.id.exit_delete_book).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current shared book is read at click time, not captured earlier, and a user
                // with no current shared book gets no dialog.
                ShareBooks curShareBooks = JZApp.getCurrentUser().getUserExtra().getCurShareBooks();
                if (curShareBooks == null) return;
                String booksId = curShareBooks.getBooksId();
                confirmQuit(booksId);
                EventTracker.onEvent(JZApp.getAppContext(), "sb_quit_share_books", "共享记账--成员页-退出共享账本");
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Picasso.with(this).cancelTag(ACTIVITY_TAG);
    }

    /**
     * Without a current shared book this returns early and the adapter keeps whatever it last
     * showed. Otherwise the DAO query runs under workerSThreadChange, and the emitted list of
     * BannerInfo replaces the adapter's members.
     */
    private void loadMembers() {
        User user = JZApp.getCurrentUser();
        ShareBooks shareBooks = user.getUserExtra().getCurShareBooks();
        if (null == shareBooks) {
            return;
        }
        List<BannerInfo> DataList = new ArrayList<>();
        String userId = user.getUserId();
        String booksId = shareBooks.getBooksId();
        addSubscription(DaoManager2.getInstance().getShareBooksMemberDao().listShareMemberSummaries(this, userId, booksId).compose(JZApp.workerSThreadChange()).subscribe(new Consumer() {
            @Override
            public void accept(Object o) throws Exception {
                handleMembers((List<BannerInfo>) o);
            }

            public void handleMembers(List<BannerInfo> arrayList) throws Exception {
                adapter.setMembers(arrayList);
            }
        }));
    }

    /**
     * Only the dialog's confirm button triggers the network call; closing the dialog any other way
     * leaves the book untouched.
     */
    private void confirmQuit(final String booksId) {
        new CodeVerifyDialog(this).
                setDeleteButton("确认", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        quitShareBooks(ShareBooksMbListActivity.this, booksId);
                    }
                }).show();
    }

    /**
     * Checks connectivity first and shows a toast instead of calling the server when offline.
     * Otherwise it shows the progress dialog and asks the server to remove the current user from
     * booksId. A successful response with data goes to handleQuitResult, and a failed response
     * shows the server's message. The response path and the error path both dismiss the progress
     * dialog.
     */
    @SuppressLint("CheckResult")
    public static void quitShareBooks(final BaseActivity activity, String booksId) {
        if (!AppUtils.isNetworkAvailable(activity)) {
            activity.showToast(activity.getResources().getString(R.string.network_not_connected));
            return;
        }
        activity.showProgressDialog();
        final String userId = JZApp.getCurrentUser().getUserId();
        JZApp.getJzNetApi().removeMember(userId, booksId, String.valueOf(1)).compose(JZApp.workerSIOThreadChange()).subscribe(new Consumer() {
            @Override
            public void accept(Object o) throws Exception {
                handleResult((ApiResponse<ShareBooksChargeData>) o);
            }

            public void handleResult(ApiResponse<ShareBooksChargeData> response) throws Exception {
                // A success with null data only closes the progress dialog; no local data is
                // touched and the screen stays open.
                if (response.isSuccess()) {
                    ShareBooksChargeData data = response.getResult();
                    if (data != null) handleQuitResult(activity, data);
                } else {
                    activity.showToast(response.getMsg());
                }
                activity.dismissProgressDialog();
            }
        }, new Consumer() {
            @Override
            public void accept(Object o) throws Exception {
                handleError((Throwable) o);
            }

            public void handleError(Throwable throwable) throws Exception {
                new Logger2().d("deleteShareBooksMb failed->", throwable);
                activity.showToast("退出账本失败");
                activity.dismissProgressDialog();
            }
        });


    }

    /**
     * Local cleanup after the server confirms the leave. A null or empty member list means there
     * is nothing to save. In that case it posts a type-1 TextTypeParam with the id from the user's
     * current books type, finishes the given activity whatever its class, and schedules a delayed
     * sync.
     */
    @SuppressLint("CheckResult")
    private static void handleQuitResult(final BaseActivity activity, ShareBooksChargeData data) {
        final List<UserCharge> charges = data.getShareCharge();
        List<ShareBooksMember> member = data.getShareMember();
        if (member == null || member.size() == 0) {
            String booksId = JZApp.getCurrentUser().getBooksType().getBooksId();
            JZApp.getEBus().post(new TextTypeParam(booksId, 1));
            activity.finish();
            JZApp.doDelaySync();
            return;
        }
        final String userId = JZApp.getCurrentUser().getUserId();
        // Only the first returned member is used. It is written together with the returned charges
        // by saveShareMemberCharges, which emits an Integer count.
        final ShareBooksMember smb = member.get(0);
        if (smb == null) return;
        DaoManager2.getInstance().getShareBooksDao().saveShareMemberCharges(activity, userId, smb, charges)
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        handleDeleteCount((Integer) o);
                    }

                    public void handleDeleteCount(Integer deleteChargeCount) throws Exception {
                        // With a count of zero there is no toast, event or finish, but the delayed
                        // sync below still runs. Finishing is limited to this member list screen,
                        // so another BaseActivity that calls quitShareBooks stays open.
                        if (deleteChargeCount > 0) {
                            activity.showToast("退出账本成功! ");
                            String booksId = smb.getShareBooks().getBooksId();
                            JZApp.getEBus().post(new TextTypeParam(booksId, 1));
                            if (activity instanceof ShareBooksMbListActivity)
                                activity.finish();
                        }
                        JZApp.doDelaySync();
                    }
                });

    }
}
