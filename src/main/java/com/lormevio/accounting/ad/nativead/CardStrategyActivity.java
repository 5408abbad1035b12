package com.lormevio.accounting.ad.nativead;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lormevio.accounting.ad.model.ItemAd;
import com.lormevio.accounting.advert.AdManager;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.net.ApiResponse;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.functions.Consumer;

/**
 * List of credit card strategy articles; a tap opens the article.
 */
public class CardStrategyActivity extends BaseActivity {
    /**
     * Only one page of this size is requested; no further pages are loaded.
     */
    private static final int PAGE_SIZE = 20;
    private final List<ItemAd> items = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("信用卡攻略");
        ListView listView = new ListView(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // items and the adapter rows are filled in the same order, so a list position
                // indexes straight into items.
                AdManager.openAd(CardStrategyActivity.this, items.get(position));
            }
        });
        setContentView(listView);
        loadStrategies();
    }

    private void loadStrategies() {
        addSubscription(JZApp.getJzNetApi().getCreditStrategies(0, PAGE_SIZE, 1)
                .compose(JZApp.<ApiResponse<NativeAdList>>workerSIOThreadChange())
                .subscribe(new Consumer<ApiResponse<NativeAdList>>() {
                    @Override
                    public void accept(ApiResponse<NativeAdList> response) throws Exception {
                        NativeAdList result = response.getResult();
                        // A response without a result or list keeps the rows already shown instead
                        // of clearing them.
                        if (result == null || result.getList() == null) {
                            return;
                        }
                        // items and the adapter titles are rebuilt together so that positions keep
                        // matching for taps.
                        items.clear();
                        items.addAll(result.getList());
                        adapter.clear();
                        for (ItemAd item : items) {
                            adapter.add(item.getTitle());
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // A failure only shows a toast; the list keeps what it showed before.
                        showToast("加载失败");
                    }
                }));
    }
}
