/*
 * Drives a two-tab pager of loan lists, tabs 0 and 1. Each tab's PageHolder pairs a
 * LoanOwedAdapter with its lazily inflated page view and its paging flags. Callers push rows with
 * setRecords, sums with updateTotals and ads with loadAds/updateAds. Changes that can empty or
 * fill a list go through updateEmptyView, which swaps the list summary for an empty panel; ads
 * appear in that panel only on tab 0. Scrolling near a list's end sets that tab's loading flag and
 * calls OnLoadMoreListener, and the next setRecords clears the flag. The mode field picks the
 * labels and sign rules used in updateTotals.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.ad.model.AdTemplate;
import com.lormevio.accounting.ad.view.AdView;
import com.lormevio.accounting.data.LoanItem;
import com.lormevio.accounting.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class LoanOwedPagerAdapter extends PagerAdapter {

    private Context context;
    /**
     * Only two holders are added. A holder's list index equals its tabType, so a tab type can
     * index this list directly.
     */
    private List<PageHolder> pages = new ArrayList<>(3);
    private int mode;

    private OnLoadMoreListener loadMoreListener;

    public LoanOwedPagerAdapter(Context context, int mode, OnLoadMoreListener listener) {
        this.context = context;
        this.mode = mode;
        this.loadMoreListener = listener;

        pages.add(new PageHolder(new LoanOwedAdapter(context, mode), 0));
        pages.add(new PageHolder(new LoanOwedAdapter(context, mode), 1));
    }

    public boolean hasData(int type) {
        // type must be 0 or 1; any other index makes List.get throw IndexOutOfBoundsException.
        return pages.get(type).adapter.getItemCount() > 0;
    }

    public boolean applyFilter(int type, String accountId) {
        return pages.get(type).adapter.containsLoan(accountId);
    }

    public boolean removeItem(int type, String loanId) {
        PageHolder page = pages.get(type);
        // The empty view is refreshed only after an actual removal, which may have emptied the
        // list.
        if (page.adapter.removeLoan(loanId)) {
            updateEmptyView(page);
            return true;
        }
        return false;
    }

    /**
     * adItems and adKeyword feed only the empty panel that updateEmptyView builds for tab 0.
     */
    private List<AdTemplate> adItems;
    private String adKeyword;
    private int sortOrder;

    public void loadAds(List<AdTemplate> items, String height) {
        // These ads go into tab 0's list adapter, separately from adItems, which are used in the
        // empty panel.
        pages.get(0).adapter.setAds(items, height);
    }

    public void updateAds(List<AdTemplate> items, String keyword) {
        adItems = items;
        adKeyword = keyword;
        // Only tab 0 is refreshed, since no other tab shows ads in its empty panel.
        updateEmptyView(pages.get(0));
    }

    public int getItemCount(int type) {
        return pages.get(type).adapter.getItemCount();
    }

    public void setRecords(List<LoanItem> items, int type, boolean append, boolean hasMore) {
        PageHolder page = pages.get(type);
        // Clearing loading lets the scroll listener ask for another page. A false hasMore stops
        // further requests for this tab.
        page.loading = false;
        page.hasMore = hasMore;
        page.adapter.loadItems(items, append);
        updateEmptyView(page);
    }

    // total holds the money of each tab at i, its interest at i + 2 and its bad debts at i + 4
    public void updateTotals(List<Double> total) {
        if (total == null) {
            return;
        }
        // Tabs whose view is not inflated yet are skipped. With two tabs the list needs at least
        // six entries, indices 0 to 5. For example, tab 1 reads money at 1, interest at 3 and bad
        // debts at 5.
        for (int i = 0; i < pages.size(); i++) {
            View view = pages.get(i).view;
            int type = pages.get(i).tabType;
            if (view != null) {
                double yuEMoney = total.get(i);
                double yuEInterest = total.get(i + 2);
                double yuEBadDebts = total.get(i + 4);

                TextView textView_total_money = (TextView) view.findViewById(R.id.total_money);
                TextView textView_total_interest = (TextView) view.findViewById(R.id.total_interest);
                TextView textView_total_baddebts = (TextView) view.findViewById(R.id.total_baddebts);
                StringBuilder builder = new StringBuilder();
                StringBuilder interestBuilder = new StringBuilder();
                StringBuilder badDebtsBuilder = new StringBuilder();
                if (mode == 0) {
                    builder.append(type == 0 ? "累计剩余借出款：" : "累计收款：");
                } else {
                    builder.append(type == 0 ? "累计欠款：" : "累计还款：");
                }

                if (type == 0) {
                    // In mode 1 the money is negated. For example, 200 is passed as -200 to the
                    // signed formatter.
                    double yuE = (mode == 0) ? yuEMoney : -yuEMoney;
                    builder.append(AppUtils.formatMoneyWithSeparatorAndSign(yuE, true, false));
                } else {
                    // Tab 1 nets the three sums. For example, 1000 + 50 - 200 gives 850, shown
                    // without a sign.
                    double yuE = yuEMoney + yuEInterest - yuEBadDebts;
                    builder.append(AppUtils.formatMoneyWithSeparator(yuE));
                }

                interestBuilder.append(mode == 0 ? "利息收入：" : "利息支出：");
                badDebtsBuilder.append(mode == 0 ? "坏账损失：" : "欠款减免：");

                // Interest is negated in mode 1 and bad debts in mode 0. In mode 0, interest 50
                // and bad debts 200 are passed as 50 and -200.
                yuEInterest = mode == 0 ? yuEInterest : -yuEInterest;
                yuEBadDebts = mode == 1 ? yuEBadDebts : -yuEBadDebts;

                String strInterest = AppUtils.formatMoneyWithSeparatorAndSign(yuEInterest, true, false);
                String strBadDebts = AppUtils.formatMoneyWithSeparatorAndSign(yuEBadDebts, true, false);
                interestBuilder.append(strInterest);
                badDebtsBuilder.append(strBadDebts);
                textView_total_money.setText(builder.toString());
                textView_total_interest.setText(interestBuilder.toString());
                textView_total_baddebts.setText(badDebtsBuilder.toString());
                // A line is hidden when its value is zero after the sign flip; -0.0 also compares
                // equal to 0.
                textView_total_interest.setVisibility(yuEInterest == 0 ? View.GONE : View.VISIBLE);
                textView_total_baddebts.setVisibility(yuEBadDebts == 0 ? View.GONE : View.VISIBLE);

                FrameLayout layout_money = (FrameLayout) view.findViewById(R.id.money_layout);
                RelativeLayout.LayoutParams param_layout = (RelativeLayout.LayoutParams) layout_money.getLayoutParams();
                // The summary area is 50dp only when both extra lines show, and 35dp otherwise.
                if (textView_total_interest.getVisibility() == View.VISIBLE
                    && textView_total_baddebts.getVisibility() == View.VISIBLE) {
                    param_layout.height = AppUtils.dpToPx(context, 50.0F);
                } else {
                    param_layout.height = AppUtils.dpToPx(context, 35.0F);
                }
                layout_money.setLayoutParams(param_layout);
            }
        }
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        final PageHolder holder = pages.get(position);
        // Each page view is inflated once and kept in the holder, together with its adapter and
        // scroll listener. destroyItem only detaches it, so later instantiations reuse it.
        if (holder.view == null) {
            RecyclerView listView = (RecyclerView) (holder.view = LayoutInflater.from(context)
                    .inflate(R.layout.list_loan_owed_list_data, container, false))
                    .findViewById(R.id.data_list);
            listView.setAdapter(holder.adapter);
            final LinearLayoutManager layoutManager = new LinearLayoutManager(context);
            listView.setLayoutManager(layoutManager);
            listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    // This guard stops duplicate requests while one is pending or after setRecords
                    // reported no more rows.
                    if (holder.loading || !holder.hasMore) {
                        return;
                    }
                    int visibleItemCount = layoutManager.getChildCount();
                    int totalItemCount = layoutManager.getItemCount();
                    int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                    // request the next page once the list is scrolled near its end
                    if (firstVisibleItem + visibleItemCount >= totalItemCount - 3 && loadMoreListener != null) {
                        // For example, with 20 items, first visible 12 and 5 visible, 17 >= 17
                        // fires. The listener receives the mode, the tab index and the current
                        // item count.
                        holder.loading = true;
                        loadMoreListener.onLoadMore(mode, position, holder.adapter.getItemCount());
                    }
                }
            });
        }
        // Refreshed before attaching, since data may have changed while the page was detached.
        updateEmptyView(holder);
        container.addView(holder.view);
        return holder.view;
    }

    private void updateEmptyView(PageHolder holder) {
        // A tab without a view is left alone. Its state is applied when instantiateItem later
        // inflates it.
        if (holder.view == null) {
            return;
        }
        View parent = holder.view;
        final View emptyView = parent.findViewById(R.id.empty_list);
        // An empty list hides the summary and shows the panel. Tab 0 shows ads only when adItems
        // is non-empty; otherwise the ad view gets null and the text hint shows instead.
        if (holder.adapter.getItemCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            parent.findViewById(R.id.money_layout).setVisibility(View.GONE);
            AdView adView = (AdView) emptyView.findViewById(R.id.ad_loan_owed_empty);
            View hintView = emptyView.findViewById(R.id.empty_hint);
            if (holder.tabType == 0) {
                if (adItems != null && adItems.size() > 0) {

                    adView.showAds(adItems, adKeyword);
                    hintView.setVisibility(View.GONE);
                } else {
                    adView.showAds((List<AdTemplate>) null, adKeyword);
                    hintView.setVisibility(View.VISIBLE);
                }
            } else {
                adView.showAds((List<AdTemplate>) null, adKeyword);
                hintView.setVisibility(View.VISIBLE);
            }
        } else if (holder.adapter.getItemCount() > 0 && emptyView.getVisibility() == View.VISIBLE) {
            emptyView.setVisibility(View.GONE);
            parent.findViewById(R.id.money_layout).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The view is only detached; the holder keeps it for reuse.
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as the key, so identity is enough.
        return view == object;
    }


    private static final class PageHolder {


        View view;
        final LoanOwedAdapter adapter;
        /**
         * Set by setRecords. While false, scrolling never triggers onLoadMore.
         */
        boolean hasMore;
        /**
         * True from a load-more request until the next setRecords for this tab.
         */
        boolean loading;
        int tabType;

        PageHolder(LoanOwedAdapter adapter, int type) {
            this.adapter = adapter;
            tabType = type;
        }

    }

    public interface OnLoadMoreListener {
        /**
         * type receives the adapter's mode, tabIndex the page position, and size the item count
         * already loaded.
         */
        void onLoadMore(int type, int tabIndex, int size);
    }
}
