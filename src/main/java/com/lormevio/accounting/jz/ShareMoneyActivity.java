/*
 * Shows the user's bonus total and a paged list of game award records. Page 1 loads on creation
 * and later pages load when the list asks for them. initViews wires the PagingRecyclerView to
 * ShareMoneyBonusAdapter and routes its load-more callback back into loadHistory, so one fetch
 * path serves both the first page and appended pages. Each successful response updates the total
 * text, passes paging data to the adapter and sets items. Tapping a record opens its bet detail,
 * and the rule link opens a web page.
 */
package com.lormevio.accounting.jz;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.TextView;

import io.reactivex.functions.Consumer;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.BaseRecyclerAdapter;
import com.lormevio.accounting.adapter.ShareMoneyBonusAdapter;
import com.lormevio.accounting.data.GameAwardRecord;
import com.lormevio.accounting.data.PagedList;
import com.lormevio.accounting.net.ApiResponse;
import com.lormevio.accounting.ui.ScrollLayout.ScrollableLayout;
import com.lormevio.accounting.ui.recyclerview.PagingRecyclerView;
import com.lormevio.accounting.util.AppUtils;

import java.util.List;

public class ShareMoneyActivity extends BaseActivity implements View.OnClickListener {

    private ScrollableLayout scrollLayout;
    private TextView totalBonusView;
    private PagingRecyclerView historyList;
    private ShareMoneyBonusAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_money);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        initViews();

        // Starts at page 1, so this first fetch shows the progress dialog and replays the list's
        // entry animation.
        loadHistory(1);
    }

    @Override
    protected boolean isSkinEnabled() {
        // 皮肤不可用
        return false;
    }

    private void initViews() {
        scrollLayout = findViewById(R.id.head_scrollView);
        totalBonusView = findViewById(R.id.tv_totalBonus);
        historyList = findViewById(R.id.rv_history);
        // The layout animation is replayed only after a first-page load (see loadHistory), so
        // appended pages do not animate the whole list again.
        LayoutAnimationController animationController = AnimationUtils.loadLayoutAnimation(this, R.anim.layout_animation_from_right);
        historyList.setLayoutAnimation(animationController);
        historyList.setLayoutManager(new LinearLayoutManager(this));
        adapter = new ShareMoneyBonusAdapter(this, totalBonusView);
        adapter.enableLoadMore();
        historyList.setAdapter(adapter);
        // The PagingRecyclerView supplies the page number, which goes straight to loadHistory; any
        // value other than 1 is treated there as a load-more.
        historyList.setOnLoadMoreListener(new PagingRecyclerView.OnLoadMoreListener() {
            @Override
            public void onLoadMore(int nextPage) {
                loadHistory(nextPage);
            }
        });
        adapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener<GameAwardRecord>() {
            @Override
            public void onItemClick(GameAwardRecord data, int position) {
                // The record's project id and game id choose which bet detail the next screen
                // shows.
                Intent intent = BetDetailActivity.tryCreateView(ShareMoneyActivity.this, data.getProjId(), data.getGameId());
                startActivity(intent);
            }
        });
        // Hands the history list to the header layout's helper as its scrollable view.
        scrollLayout.getHelper().setScrollableView(historyList);

        // Only the rule text view is registered; onClick dispatches by view id.
        int[] clicks = {R.id.tv_rule};
        setOnClickListenersById(clicks);
    }

    /**
     * Page 1 is a fresh load that shows a blocking progress dialog; any other page counts as a
     * load-more (next is true). Every request asks for 10 records per page.
     */
    private void loadHistory(final int page) {
        final boolean next = page != 1;
        if (page == 1) {
            showProgressDialog();
        }
        // The subscription is handed to addSubscription, and the response is consumed after the
        // thread switch applied by compose.
        addSubscription(JZApp.getJzNetApi().getLotteryHistory(10, page)
                .compose(JZApp.<ApiResponse<PagedList<GameAwardRecord>>>workerSIOThreadChange())
                .subscribe(new Consumer<ApiResponse<PagedList<GameAwardRecord>>>() {
                       @Override
                       public void accept(ApiResponse<PagedList<GameAwardRecord>> response) throws Exception {
                           // The dialog is dismissed on every outcome, including unsuccessful
                           // responses and load-more calls that never showed it.
                           dismissProgressDialog();
                           if (response.isSuccess()) {
                               float myBonus = response.getResult().getTotalMyBonus();
                               // Formats the total to two decimals, e.g. 3.5f shows as 3.50 under
                               // the default locale.
                               totalBonusView.setText(String.format("%.2f", myBonus));
                               // Paging data from the result goes to the adapter on every
                               // successful response, even when the returned list is empty.
                               adapter.applyPagingResult(response.getResult());
                               List<GameAwardRecord> items = response.getResult().getList();
                               // A null or empty list leaves the current items untouched;
                               // otherwise next tells the adapter whether this is a first page or
                               // a later one.
                               if (items != null) {
                                   if (items.size() > 0) {
                                       adapter.setItems(items, next);
                                   }
                               }
                               // Only first-page loads replay the entry animation.
                               if (!next) {
                                   historyList.startLayoutAnimation();
                               }
                           }
                       }
                   }, new Consumer<Throwable>() {

                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // An error only closes the dialog; nothing is shown to the user and the
                        // list keeps its previous items.
                        dismissProgressDialog();
                    }
                }));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_rule:
                AppUtils.openWebPage(this, "活动规则", "http://accounting.example/5/hd/ttfq/index.html");
                break;
        }
    }
}
