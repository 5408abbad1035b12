/*
 * A screen that moves the records of one account book into another. setupViews fills the source
 * card from the intent extra, and loadBooks gathers the user's personal and shared books into
 * bookList for the two choosers. Choosing a book (applyBookCard, then showBookSummary) sets
 * sourceBook or targetBook and shows its record count; the source count decides hasFlowRecords.
 * startMerge hands the two book ids to SyncService and starts progressView. The outcome comes back
 * as an IdLabelParam on the app event bus, which updates the button, both summaries and
 * migrationDone.
 */
package com.lormevio.accounting.jz.setup;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.LinearLayoutCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import io.reactivex.Single;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.BookSelectAdapter;
import com.lormevio.accounting.db.AccountBook;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.ShareBooks;
import com.lormevio.accounting.event.IdLabelParam;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.sync.SyncService;
import com.lormevio.accounting.ui.MergeBookProgressView;
import com.lormevio.accounting.ui.ShadowGradientDrawable;
import com.lormevio.accounting.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 账本迁移页面。显示两个账本，一个是源账本，数据迁移到目标账本里。
 */
public class MigrateBookActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Extra key shared by createIntent (writer) and setupViews (reader) for the initial source
     * book.
     */
    private static final String ACCOUNT_BOOK_PARAM = "PARAM_ACCOUNT_BOOK";

    /**
     * Current picks for each card, set only in applyBookCard; startMerge refuses to run while
     * either is null.
     */
    private AccountBook sourceBook, targetBook;
    /**
     * Personal books first, then shared books, filled asynchronously by loadBooks; both choosers
     * copy from it.
     */
    private List<AccountBook> bookList;
    /**
     * Set from the record count of the most recently summarised source book; startMerge stops with
     * a toast when it is false, including while the count query is still running.
     */
    private boolean hasFlowRecords;
    /**
     * Becomes true only on a success event; afterwards btn_next closes the screen instead of
     * merging again.
     */
    private boolean migrationDone;
    /**
     * Looked up and started in startMerge; the event handler uses this reference to finish the
     * animation.
     */
    private MergeBookProgressView progressView;

    {
        // Instance initializer, so the list exists before any asynchronous load appends to it.
        bookList = new ArrayList<>();
    }

    /**
     * The book is put as a Parcelable so setupViews can read it back with getParcelableExtra.
     */
    public static Intent createIntent(Context context, AccountBook accountBook) {
        Intent intent = new Intent(context, MigrateBookActivity.class);
        intent.putExtra(ACCOUNT_BOOK_PARAM, (Parcelable) accountBook);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_migrate_book);

        setupViews();

        loadBooks();

        // Listens for the merge result posted after SyncService runs; code 1 means success, any
        // other code shows its label as the error.
        addSubscription(JZApp.getEBus().toObservable(IdLabelParam.class).subscribe(new Consumer<IdLabelParam>() {
            @Override
            public void accept(IdLabelParam idLabelParam) throws Exception {
                dismissProgressDialog();
                TextView next = (TextView) findViewById(R.id.btn_next);
                // On failure the cards are left as they were; only the button text and progress
                // animation change.
                if (idLabelParam.code != 1) {
                    showToast(idLabelParam.label);
                    next.setText("迁移失败");
                    progressView.setOk();
                    progressView.finishProgress();
                } else if (idLabelParam.code == 1) {
                    next.setText("迁移成功");
                    showBookSummary(sourceBook, true);
                    showBookSummary(targetBook, false);
                    migrationDone = true;
                    progressView.setOk();
                    progressView.finishProgress();
                }
            }
        }));
    }

    /**
     * Chains two queries: personal book types, then shared books, each appended to bookList in
     * turn; on error only a log is written.
     */
    private void loadBooks() {
        final String usrid = JZApp.getCurrentUser().getUserId();
        addSubscription(DaoManager2.getInstance().getBooksTypeDao().queryBooksTypesForUser(this, usrid).flatMap(new Function<List<BooksType>, Single<List<ShareBooks>>>() {
            @Override
            public Single<List<ShareBooks>> apply(List<BooksType> booksTypes) throws Exception {
                // Runs before the shared-book query, which keeps personal books ahead of shared
                // ones in bookList.
                bookList.addAll(booksTypes);
                return DaoManager2.getInstance().getShareBooksDao().listShareBooks(getApplicationContext(), usrid);
            }
        }).compose(JZApp.workerSThreadChange()).subscribe(new Consumer<List<ShareBooks>>() {
            @Override
            public void accept(List<ShareBooks> shareBooks) throws Exception {
                bookList.addAll(shareBooks);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                logger.d("load books failed.", throwable);
            }
        }));
    }

    /**
     * Swaps the hint for the info panel of one card, labels the book personal or shared by its
     * runtime type, then counts its records asynchronously.
     */
    private void showBookSummary(AccountBook book, final boolean isSource) {
        findViewById(isSource ? R.id.book_hint1 : R.id.book_hint2).setVisibility(View.GONE);
        findViewById(isSource ? R.id.book_info1 : R.id.book_info2).setVisibility(View.VISIBLE);
        String bookType = book instanceof BooksType ? "个人账本" : "共享账本";
        ((TextView) findViewById(isSource ? com.lormevio.accounting.R.id.tv_book_property : com.lormevio.accounting.R.id.tv_book_property2))
                .setText(bookType);

        String userid = JZApp.getCurrentUser().getUserId();
        // Counts records by book id for the current user; the text is set when the count arrives,
        // e.g. 12 gives "12条".
        addSubscription(DaoManager2.getInstance().getReportQueryDao().countByKey(this, userid, book.getBooksId())
                .compose(JZApp.workerSThreadChange()).subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        // Only the source count controls whether merging is allowed.
                        if (isSource) {
                            hasFlowRecords = integer > 0;
                        }
                        ((TextView) findViewById(isSource ? R.id.flow_count : R.id.flow_count2)).setText(integer + "条");
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.d("count book charge failed ", throwable);
                    }
                }));

    }

    /**
     * A source book passed in the intent is applied to the source card at once; without one both
     * cards start empty.
     */
    private void setupViews() {

        AccountBook bk = getIntent().getParcelableExtra(ACCOUNT_BOOK_PARAM);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        if (bk != null) {
            applyBookCard(bk, true);
            showBookSummary(bk, true);
        }
        findViewById(R.id.rl_choose_book).setOnClickListener(this);
        findViewById(R.id.rl_choose_book1).setOnClickListener(this);
        findViewById(R.id.btn_next).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // This row picks the target book, so the current source is left out of its choices.
            case R.id.rl_choose_book:
                showBookChooser(sourceBook, false);
                break;
            // This row picks the source book, leaving the current target out of its choices.
            case R.id.rl_choose_book1:
                showBookChooser(targetBook, true);
                break;
            case R.id.btn_next:
                if (migrationDone) {
                    finish();
                    return;
                }
                startMerge();
                break;
        }
    }

    /**
     * Requires both books chosen and at least one record in the source before it starts the
     * service.
     */
    private void startMerge() {

        if (sourceBook == null || targetBook == null) {
            showToast("请选择导出和导入账本!");
            return;
        }

        if (!hasFlowRecords) {
            showToast("无流水,无需合并");
            return;
        }
        // The view hides itself when its finishing animation ends.
        progressView = findViewById(R.id.merge_progress);
        progressView.startProgress();
        progressView.setOnAnimatorEndListener(new MergeBookProgressView.OnAnimatorEndListener() {
            @Override
            public void onAnimatorEnd() {
                progressView.setVisibility(View.GONE);
            }
        });
        progressView.setVisibility(View.VISIBLE);
        // The result arrives later through the event bus subscription set up in onCreate.
        SyncService.startMergeAccountBook(this, JZApp.getCurrentUser().getUserId(), sourceBook.getBooksId(), targetBook.getBooksId());
    }

    /**
     * Offers every loaded book except the one on the other card, with the current pick for this
     * card passed in as the adapter's selection.
     */
    private void showBookChooser(AccountBook ignore, final boolean isSource) {
        // Nothing happens while bookList is still empty, for example before loadBooks has
        // finished.
        if (bookList.size() <= 0) return;
        List<AccountBook> booksToChoose = new ArrayList<>();
        booksToChoose.addAll(bookList);
        if (ignore != null) {
            // remove drops the first element equal to ignore, so the same book cannot be both
            // source and target.
            booksToChoose.remove(ignore);
        }
        if (booksToChoose.size() <= 0) {
            showToast("无账本可选!");
            return;
        }
        final Dialog dialog = new Dialog(this, R.style.dialog2);
        int width = AppUtils.dpToPx(this, 280);
        final int height;
        // 53dp per row plus one extra row, capped at five rows: 2 books give dpToPx(159)+4, and 4
        // or more give dpToPx(265)+4.
        if (booksToChoose.size() >= 4) {
            height = AppUtils.dpToPx(this, 53 * 5) + 4;
        } else {
            height = AppUtils.dpToPx(this, 53 * (booksToChoose.size() + 1)) + 4;
        }
        LinearLayoutCompat.LayoutParams params = new LinearLayoutCompat.LayoutParams(width, height);

        View root = LayoutInflater.from(this).inflate(R.layout.dialog_choose_book, null, false);

        dialog.setContentView(root, params);

        RecyclerView recyclerView = dialog.findViewById(R.id.rv_books);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setHasFixedSize(true);
        // Picking a book closes the dialog and refreshes the chosen card and its summary.
        recyclerView.setAdapter(new BookSelectAdapter(this, isSource ? sourceBook : targetBook, booksToChoose, new BookSelectAdapter.OnBookSelectedListener() {
            @Override
            public void onBookSelected(AccountBook book) {
                dialog.dismiss();
                applyBookCard(book, isSource);
                showBookSummary(book, isSource);
            }
        }));

        dialog.show();
    }

    /**
     * Records the book as source or target and repaints that card with its gradient colours and
     * its name.
     */
    private void applyBookCard(AccountBook book, boolean forSource) {
        if (forSource) {
            sourceBook = book;
        } else {
            targetBook = book;
        }
        // The first two parsed colours become the gradient's start and end.
        final int[] colors = AppUtils.parseGradientColors(book.getColor());
        ShadowGradientDrawable drawable = new ShadowGradientDrawable(this, colors[0],
                colors[1], false, true);
        int radius = (int) asContext().getResources().getDimension(com.lormevio.accounting.R.dimen.def_corner_radius);
        drawable.setShadowSize(0);
        drawable.setCornerRadius(radius);
        View cardView = findViewById(forSource ? R.id.bg_book1 : R.id.bg_book2);
        cardView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        cardView.setBackgroundDrawable(drawable);

        TextView tvBookName = (TextView) findViewById(forSource ? R.id.tv_bkname1 : R.id.tv_bkname2);
        String screenName = book.getName();
        if (!TextUtils.isEmpty(screenName)) {
            // A newline goes before every character except low surrogates, so the name reads one
            // character per line and surrogate pairs stay together: "ABC" becomes "A\nB\nC".
            StringBuffer buffer = new StringBuffer();
            for (char c : screenName.toCharArray()) {
                if (buffer.length() > 0 && !Character.isLowSurrogate(c)) {
                    buffer.append("\n");
                }
                buffer.append(c);
            }
            tvBookName.setText(buffer);
            tvBookName.setTextColor(getResources().getColor(R.color.white));
        }
    }

}
