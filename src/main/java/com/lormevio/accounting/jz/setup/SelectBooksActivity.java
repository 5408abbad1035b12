/*
 * A screen that lets the user pick any number of personal and shared account books and returns
 * them to the caller. Two three-column grids each get an AccountBookAdapter2. loadBooks first
 * marks the books passed in through the intent as selected, then queries book types and shared
 * books and fills the grids. Select-all toggles both adapters together. Next merges both
 * selections into a result intent under SEL_BOOKS_PARAM.
 */
package com.lormevio.accounting.jz.setup;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import io.reactivex.SingleSource;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.AccountBookAdapter2;
import com.lormevio.accounting.adapter.ViewCache;
import com.lormevio.accounting.db.AccountBook;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.ShareBooks;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择账本页面。
 */
public class SelectBooksActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Key for both the incoming preselected list and the returned selection.
     */
    public static final String SEL_BOOKS_PARAM = "PARAM_SEL_BOOKS";

    private View rootView;
    /**
     * As wired in setupBookList and loadBooks, personalAdapter backs the account_books_share grid
     * and holds ShareBooks, while shareAdapter backs account_books and holds BooksType entries.
     */
    private AccountBookAdapter2 personalAdapter;
    private AccountBookAdapter2 shareAdapter;

    /**
     * Read from the intent in loadBooks; it may be null when no selection was passed.
     */
    private ArrayList<AccountBook> selectedBooks;

    /**
     * Passed as a Serializable ArrayList, which loadBooks reads back with getSerializableExtra.
     */
    public static Intent createIntent(Context context, ArrayList<AccountBook> selecteds){
        Intent intent = new Intent(context, SelectBooksActivity.class);
        intent.putExtra(SEL_BOOKS_PARAM, selecteds);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_books);

        setupViews();

        loadBooks();
    }

    private void setupViews(){

        rootView = findViewById(R.id.rootview);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The share flag decides which adapter field the grid is bound to, so this call must run
        // before loadBooks uses either field.
        setupBookList((RecyclerView) ViewCache.findCachedView(rootView, R.id.account_books),false);
        setupBookList((RecyclerView) ViewCache.findCachedView(rootView, R.id.account_books_share),true);

        ViewCache.findCachedView(rootView, R.id.sel_all_nor).setOnClickListener(this);
        ViewCache.findCachedView(rootView, R.id.btn_next).setOnClickListener(this);
    }



    private void setupBookList(RecyclerView recyclerView,boolean isShare) {
        recyclerView.setNestedScrollingEnabled(false);

        // Three books per row, with nested scrolling off so the grid scrolls with its parent.
        GridLayoutManager layoutManager =  new GridLayoutManager(this, 3);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Each item gets 22dp on the left and right and half of that, after integer division,
        // above and below.
        final int margin = AppUtils.dpToPx(this, 22);
        RecyclerView.ItemDecoration decoration = new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                outRect.left = margin;
                outRect.top = margin / 2;
                outRect.right = margin;
                outRect.bottom = margin / 2;
            }
        };
        recyclerView.addItemDecoration(decoration);
        AccountBookAdapter2 adapter = new AccountBookAdapter2(this);

        // isShare true stores the adapter in personalAdapter, false in shareAdapter; the grid is
        // then bound to that same field.
        if (isShare) {
            personalAdapter = adapter;
        } else {
            shareAdapter = adapter;
        }
        recyclerView.setAdapter(isShare?personalAdapter:shareAdapter);
    }

    private void loadBooks(){
        selectedBooks = (ArrayList<AccountBook>) getIntent().getSerializableExtra(SEL_BOOKS_PARAM);
        ArrayList<AccountBook> personalBooks = new ArrayList<>();
        ArrayList<AccountBook> shareBooks = new ArrayList<>();
        // ShareBooks go to personalAdapter's selection and all other books to shareAdapter's,
        // matching what each adapter is filled with below.
        if (null != selectedBooks && selectedBooks.size() > 0) {
            for (AccountBook book : selectedBooks) {
                // Preselection is set before the items load, so the adapters get the chosen books
                // ahead of their data.
                if (book instanceof ShareBooks) {
                    personalBooks.add(book);
                } else {
                    shareBooks.add(book);
                }
            }
            personalAdapter.setSelectedBooks(personalBooks);
            shareAdapter.setSelectedBooks(shareBooks);
        }

        final List<AccountBook> booksTypes = new ArrayList<>();
        final List<AccountBook> shareBooksList = new ArrayList<>();

        final String userid = JZApp.getCurrentUserId();
        final Context context = getApplicationContext();
        final DaoManager2 daoManager = DaoManager2.getInstance();


        // Book types are buffered first and the shared-book query runs next; both grids are filled
        // together only when the second query succeeds, and on error only a log is written.
        addSubscription(daoManager.getBooksTypeDao().queryBooksTypesForUser(context, userid).flatMap(new Function<List<BooksType>, SingleSource<List<ShareBooks>>>() {
            @Override
            public SingleSource<List<ShareBooks>> apply(List<BooksType> loadedBooksTypes) throws Exception {
                booksTypes.addAll(loadedBooksTypes);
                return daoManager.getShareBooksDao().listShareBooks(context, userid);
            }
        }).compose(JZApp.workerSThreadChange()).subscribe(new Consumer<List<ShareBooks>>() {
            @Override
            public void accept(List<ShareBooks> shareBookses) throws Exception {
                // 合成2个表的账本
                shareBooksList.addAll(shareBookses);
                // The shared-books header is hidden when the user has no shared books.
                personalAdapter.setItems(shareBooksList);
                findViewById(R.id.ll_share_title).setVisibility(shareBookses.size() > 0 ? View.VISIBLE : View.GONE);
                shareAdapter.setItems(booksTypes);
                refreshSelectAllButton();
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                logger.d("loadAccountBooks failed ", throwable);
            }
        }));
    }

    /**
     * The label reads "取消" only when both adapters report every book selected, and "全选" otherwise.
     */
    private void refreshSelectAllButton(){
        TextView sl = (TextView) ViewCache.findCachedView(rootView, R.id.sel_all_nor);
        if (personalAdapter.isAllSelected() && shareAdapter.isAllSelected()){
            sl.setText("取消");
        } else {
            sl.setText("全选");
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.sel_all_nor:
                // If either grid still has an unselected book, both grids are fully selected;
                // otherwise both are cleared.
                boolean allSelected = ! (personalAdapter.isAllSelected() && shareAdapter.isAllSelected());
                personalAdapter.selectAll(allSelected);
                shareAdapter.selectAll(allSelected);
                refreshSelectAllButton();
                break;
            case R.id.btn_next:
                // Books from shareAdapter come first in the result, then books from
                // personalAdapter.
                ArrayList<AccountBook> selList = shareAdapter.getSelectedBooks();
                selList.addAll(personalAdapter.getSelectedBooks());
                if (selList.size() == 0) {
                    showToast("请至少选择一个账本");
                } else {
                    Intent intent = new Intent();
                    intent.putExtra(SEL_BOOKS_PARAM, selList);
                    setResult(RESULT_OK, intent);
                    finish();
                }
                break;
        }
    }
}
