package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;

import io.reactivex.functions.Consumer;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.BookTypeAdapter;
import com.lormevio.accounting.event.MessageSource;

import java.util.LinkedHashMap;

/**
 * The list of book kinds (adapter.BookTypeAdapter). Picking one either returns it to
 * AddBookTypeActivity as "RESULT_PARENT_TYPE" or, from the drawer's add button, opens
 * AddBookTypeActivity to create a book of that kind.
 */
public class BooksParentListActivity extends BaseActivity {

    private static final String EXTRA_PARENT_TYPE = "PARAM_PARENT_TYPE";
    private static final String EXTRA_IS_SHARE = "PARAM_IS_SHARE";
    private static final String EXTRA_FOR_RESULT = "PARAM_FOR_RESULT";

    public static Intent newIntent(Context context, int parentType, boolean isShare, boolean forResult) {
        Intent intent = new Intent(context, BooksParentListActivity.class);
        intent.putExtra(EXTRA_PARENT_TYPE, parentType);
        intent.putExtra(EXTRA_IS_SHARE, isShare);
        intent.putExtra(EXTRA_FOR_RESULT, forResult);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_books_parent_list);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("选择账本类型");
        // The two resource arrays are paired by index.
        int[] parentTypes = getResources().getIntArray(R.array.booksTypeName_short_parentType);
        String[] names = getResources().getStringArray(R.array.booksTypeName_short);
        LinkedHashMap<Integer, String> types = new LinkedHashMap<>();
        // The loop stops at the shorter array, so surplus entries in the longer one are dropped. A
        // repeated parent type keeps its first position but takes the later name.
        for (int i = 0; i < parentTypes.length && i < names.length; i++) {
            types.put(parentTypes[i], names[i]);
        }
        BookTypeAdapter adapter = new BookTypeAdapter(this);
        adapter.setBookTypes(types);
        // -1 means no preselection. Any negative value leaves the list unselected.
        int parentType = getIntent().getIntExtra(EXTRA_PARENT_TYPE, -1);
        if (parentType >= 0) adapter.setSelectedId(parentType);
        RecyclerView list = (RecyclerView) findViewById(R.id.books_parent_list);
        list.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        list.setAdapter(adapter);
        // Any MessageSource posted on the app-wide bus while this screen lives is taken as a pick,
        // and its source field is read as the parent type.
        addSubscription(JZApp.getEBus().toObservable().subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) throws Exception {
                if (o instanceof MessageSource) {
                    onParentTypeSelected(((MessageSource) o).source);
                }
            }
        }));
    }

    private void onParentTypeSelected(int parentType) {
        // For a result, the type goes back under "RESULT_PARENT_TYPE". Otherwise
        // AddBookTypeActivity opens with the share flag to create a book of that kind.
        if (getIntent().getBooleanExtra(EXTRA_FOR_RESULT, false)) {
            Intent data = new Intent();
            data.putExtra("RESULT_PARENT_TYPE", parentType);
            setResult(RESULT_OK, data);
        } else {
            startActivity(AddBookTypeActivity.createIntent(this, null,
                    getIntent().getBooleanExtra(EXTRA_IS_SHARE, false), parentType));
        }
        // Both paths close the list. When AddBookTypeActivity is started, it replaces this screen
        // in the back stack.
        finish();
    }
}
