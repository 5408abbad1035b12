/*
 * Shows a tabbed page of grouped ad positions, built from a JSON response cached by AdManager2.
 * Loading starts in onContentInflated and init, which fetch through the manager and start a
 * 10-second check that falls back to an empty state with a timeout or no-network toast; event-bus
 * ModeParam and ErrorEvent messages then drive parsing or the empty state. parseResults decodes
 * the bytes, makes one tab per group that has positions, and hands the whole group array plus a
 * group index to each ServicePagerFragment page. currentPage and pageChangeListener persist across
 * reloads, so the selected tab survives and the old listener can be removed.
 */
package com.lormevio.accounting.jz;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.functions.Consumer;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.TabPagerAdapter;
import com.lormevio.accounting.adapter.ViewCache;
import com.lormevio.accounting.advert.AdManager2;
import com.lormevio.accounting.event.ModeParam;
import com.lormevio.accounting.event.ErrorEvent;
import com.lormevio.accounting.util.Logger2;
import com.lormevio.accounting.util.ToastCompat;
import com.lormevio.accounting.util.AppUtils;
import com.jsoniter.JsonIterator;
import com.jsoniter.any.Any;

import java.util.ArrayList;
import java.util.List;

public class ServiceFragment extends BaseStateFragment implements View.OnClickListener {
    /**
     * Request code that ties the storage permission prompt to onRequestPermissionsResult; results
     * for any other code are passed to the superclass.
     */
    private static final int PERMISSION_REQUEST_CODE = 34;

    /**
     * Shared manager from AdManager2.getInstance(), holding the cached response bytes that
     * loadData and both 10-second checks read.
     */
    private AdManager2 dataManager;

    private View rootView;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private TabPagerAdapter pagerAdapter;
    /**
     * Listener added by the previous parse, kept so the next parse removes it instead of stacking
     * listeners on the pager.
     */
    private ViewPager.OnPageChangeListener pageChangeListener;

    private MainActivity activity;
    /**
     * Selected tab index; updated on page selection and clamped on each parse so a reload reopens
     * the same tab.
     */
    private int currentPage = 0;
    // 限制重新加载点击时间间隔
    long lastClickTime;
    /**
     * Minimum gap in milliseconds between accepted reload clicks; since lastClickTime starts at 0,
     * the first click always passes.
     */
    long clickIntervalMs = 5000;

    /**
     * Set by a reload click so showRefreshToast confirms the refresh once, after the next parse
     * that emits a result.
     */
    boolean refreshRequested = false;
    /**
     * Set by init; lets loadData parse cached bytes once even when the fragment does not have
     * focus.
     */
    boolean pendingRefresh = false;
    /**
     * Snapshot of the cached bytes taken by loadData; parseResults reads this field only when its
     * Single is subscribed.
     */
    private byte[] responseBytes;

    public ServiceFragment() {
        dataManager = AdManager2.getInstance();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The subscription is held through addDisposable. Handlers return early until
        // onContentInflated has set rootView. ModeParam mode 0 reloads from the cache; mode 1 is
        // handled as a failed load: the dialog is closed, the empty state shown, and the toast
        // picks timeout or no-network by current connectivity. Other modes are ignored.
        addDisposable(JZApp.getEBus().toObservable()
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object o) throws Exception {
                        if (rootView == null) {
                            return;
                        }

                        if (o instanceof ErrorEvent) {
                            showEmptyState();
                        } else if (o instanceof ModeParam) {
                            ModeParam param = (ModeParam) o;
                            if (param.mode == 0) {
                                loadData();
                            } else if (param.mode == 1 && activity != null) {
                                activity.dismissProgressDialog();
                                showEmptyState();
                                activity.showToastResId(AppUtils.isNetworkAvailable(activity)
                                        ? R.string.timeout_hint : R.string.network_not_connected);
                            }
                        }
                    }
                }));
        return view;
    }

    @Override
    int getContentLayoutId() {
        return R.layout.fragment_service;
    }

    @Override
    void onContentInflated(final View view, @Nullable Bundle savedInstanceState) {
        // rootView must be set before adjustTitlePadding, which looks up the title layout under
        // it, and before showEmptyState or showContent, which do nothing while it is null.
        this.rootView = view;
        tabLayout = (TabLayout) view.findViewById(R.id.service_title);
        viewPager = (ViewPager) view.findViewById(R.id.service_pager);
        tabLayout.setupWithViewPager(viewPager);
        adjustTitlePadding();

        // The cast requires the host to be MainActivity; with no activity, nothing is loaded and
        // no click listeners are set.
        activity = (MainActivity) getActivity();
        if (activity == null) {
            return;
        }

        loadData();
        view.findViewById(R.id.service_empty).setOnClickListener(this);
        view.findViewById(R.id.load_data).setOnClickListener(this);
        requestStoragePermission();
    }

    private void requestStoragePermission() {
        // Asks only on API 23 and above, and only when read access is missing; both storage
        // permissions are requested together under PERMISSION_REQUEST_CODE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    PERMISSION_REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // Only the first result, read storage, is checked, and a grant starts a new fetch. A
            // denial does nothing further.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                fetchData();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void loadData() {
        // With focus, the cache is used at once if filled. Otherwise a 10-second check shows the
        // empty state and a timeout or no-network toast if the cache is still empty; that check
        // never parses late data itself, which needs loadData to run again, for example on a
        // ModeParam with mode 0.
        if (getNowHasFocus()) {
            activity.showProgressDialog();
            responseBytes = dataManager.getCachedBytes();
            if (responseBytes != null) {
                activity.dismissProgressDialog();
                parseResults();
            } else {
                JZApp.getDefaultUIHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (dataManager.getCachedBytes() == null) {
                            activity.dismissProgressDialog();
                            showEmptyState();
                            activity.showToastResId(AppUtils.isNetworkAvailable(activity)
                                    ? R.string.timeout_hint : R.string.network_not_connected);
                        }
                    }
                }, 10000);
            }
        } else if (pendingRefresh) {
            // Without focus, a refresh marked by init is consumed once: cached bytes are parsed
            // with no progress dialog, and nothing happens if the cache is empty.
            pendingRefresh = false;
            responseBytes = dataManager.getCachedBytes();
            if (responseBytes != null) {
                parseResults();
            }
        }
    }

    private void adjustTitlePadding() {
        // Pads the title layout by the status bar height when the activity tints the status bar,
        // and clears the padding otherwise; both changes are posted to the view's queue rather
        // than applied at once.
        final View root = ViewCache.findCachedView(rootView, R.id.title_layout);
        if (((BaseActivity) getActivity()).isStatusBarTintEnabled()) {
            root.post(new Runnable() {
                @Override
                public void run() {
                    root.setPadding(0, AppUtils.getStatusBarHeight(getContext()), 0, 0);
                }
            });
        } else {
            root.post(new Runnable() {
                @Override
                public void run() {
                    root.setPadding(0, 0, 0, 0);
                }
            });
        }
    }

    private void showEmptyState() {
        if (rootView == null) {
            return;
        }

        // Replaces every tab with one fixed tab; with a single tab, setupTabIndicator hides the
        // indicator, and the pager is hidden behind the clickable empty view.
        tabLayout.removeAllTabs();
        tabLayout.addTab(tabLayout.newTab().setText("发现"));
        setupTabIndicator();
        rootView.findViewById(R.id.service_pager).setVisibility(View.GONE);
        rootView.findViewById(R.id.service_empty).setVisibility(View.VISIBLE);
    }

    private void showContent() {
        if (rootView == null) {
            return;
        }

        rootView.findViewById(R.id.service_pager).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.service_empty).setVisibility(View.GONE);
    }

    private void parseResults() {
        addDisposable(Single.create(new SingleOnSubscribe<Pair<Any, List<String>>>() {
            @Override
            public void subscribe(SingleEmitter<Pair<Any, List<String>>> e) throws Exception {
                // Runs inside the Single, so the field is read at subscription; a response that
                // cannot be parsed throws and reaches the error consumer.
                Any results = JsonIterator.deserialize(responseBytes);
                List<String> tabs = new ArrayList<>();
                // 只有查询成功时才发出结果
                if (results.get("code").toInt() == 1
                        && results.get("desc").toString().equals("查询成功")) {
                    // From here on, results is the array of groups. It is passed whole to the
                    // pages, and each page picks its own group by its array index.
                    results = results.get("results");
                    if (results.size() > 0) {
                        for (int i = 0; i < results.size(); i++) {
                            // Groups with no positions get no tab, so tab indices can differ
                            // from array indices; groupIndex maps a tab to its group.
                            if (results.get(i).get("positions").size() > 0) {
                                // Tab titles come from each group's pname. Example: groups with 0,
                                // 2 and 3 positions give two tabs, for array indices 1 and 2.
                                tabs.add(results.get(i).get("pname").toString());
                            }
                        }
                    }

                    // Emits even with an empty tab list, which handleResult turns into the empty
                    // state. When the code or description check fails, nothing is emitted and the
                    // screen is left as it was.
                    e.onSuccess(Pair.create(results, tabs));
                }
            }
        }).compose(JZApp.workerSIOThreadChange()).subscribe(new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        handleResult((Pair<Any, List<String>>) o);
                    }

                    public void handleResult(Pair<Any, List<String>> result) throws Exception {
                        Any container = result.first;
                        final List<String> tabs = result.second;

                        // Old tabs are cleared first; setAdapter below repopulates them through
                        // setupWithViewPager, and the empty branch adds its single tab.
                        tabLayout.removeAllTabs();
                        if (tabs.size() == 0) {
                            showEmptyState();
                        } else {
                            showContent();
                            // Every tab uses the same page class; the adapter receives these class
                            // names together with the tab titles.
                            String[] fragments = new String[tabs.size()];
                            for (int i = 0; i < tabs.size(); i++) {
                                fragments[i] = ServicePagerFragment.class.getName();
                            }

                            FragmentManager fragmentManager = activity.getSupportFragmentManager();
                            pagerAdapter = new TabPagerAdapter(fragmentManager, activity, fragments, tabs);
                            viewPager.setAdapter(pagerAdapter);
                            // Each page is reset to not loaded so that setData below and the page
                            // listener fill it from the new container instead of keeping old ads.
                            for (int i = 0; i < pagerAdapter.getCount(); i++) {
                                ((ServicePagerFragment) pagerAdapter.getItem(i)).setLoaded(false);
                            }

                            // currentPage is kept across reloads. It is brought back below the new
                            // tab count so that getFragment does not fail.
                            if (currentPage >= tabs.size()) {
                                currentPage = tabs.size() - 1;
                            }
                            if (pageChangeListener != null) {
                                viewPager.removeOnPageChangeListener(pageChangeListener);
                            }
                            // The current page is made visible and filled here because the page
                            // listener is not attached while setCurrentItem runs.
                            viewPager.setCurrentItem(currentPage);
                            ServicePagerFragment pager = (ServicePagerFragment) pagerAdapter.getItem(currentPage);
                            pager.setUserVisibleHint(true);
                            pager.setData(container, groupIndex(container, currentPage));
                            final Any finalContainer = container;
                            ViewPager.SimpleOnPageChangeListener listener = new ViewPager.SimpleOnPageChangeListener() {
                                @Override
                                public void onPageSelected(int position) {
                                    // On each selection only the chosen page gets a visible hint,
                                    // and a page not yet loaded is filled from the container
                                    // captured by this parse, with its tab mapped to a group
                                    // index.
                                    currentPage = position;
                                    for (int i = 0; i < pagerAdapter.getCount(); i++) {
                                        pagerAdapter.getItem(i).setUserVisibleHint(i == currentPage);
                                    }

                                    Fragment fragment = pagerAdapter.getItem(position);
                                    if (fragment instanceof ServicePagerFragment) {
                                        ServicePagerFragment pager = (ServicePagerFragment) fragment;
                                        if (!pager.isLoaded()) {
                                            pager.setData(finalContainer, groupIndex(finalContainer, position));
                                        }
                                    }
                                }
                            };
                            // The listener from the previous parse was removed above; this one is
                            // kept so the next parse can remove it.
                            pageChangeListener = listener;
                            viewPager.addOnPageChangeListener(listener);

                            setupTabIndicator();
                        }

                        // Runs after both branches, so a user refresh is confirmed even when the
                        // result has no tabs.
                        showRefreshToast();
                    }
                }, new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        handleError((Throwable) o);
                    }

                    // Parse failures are logged, shown as a short toast and posted as ErrorEvent,
                    // which this fragment's own bus subscriber turns into the empty state.
                    public void handleError(Throwable e) throws Exception {
                        new Logger2().d("resolveData failed->", e);
                        ToastCompat.makeText(activity, "数据解析失败", Toast.LENGTH_SHORT).show();
                        JZApp.getEBus().post(new ErrorEvent());
                    }
                })
        );
    }

    /**
     * Walks the group array, counting only groups with positions; n starts at -1 so the first such
     * group is tab 0. Example: position sizes 0, 2, 3 map tab 0 to 1 and tab 1 to 2. If no group
     * matches, the tab index itself is returned.
     */
    private int groupIndex(Any results, int tab) {
        for (int i = 0, n = -1; i < results.size(); i++) {
            if (results.get(i).get("positions").size() > 0 && ++n == tab) {
                return i;
            }
        }
        return tab;
    }

    private void setupTabIndicator() {
        // With fewer than two tabs the indicator is hidden and selected and unselected text share
        // one color; otherwise every tab after the first gets a 78dp left margin, set on the views
        // held by the TabLayout's first child.
        if (tabLayout.getTabCount() < 2) {
            Context context = JZApp.getAppContext();
            tabLayout.setSelectedTabIndicatorHeight(0);
            tabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(
                    context, R.color.transparent));
            int textColor = ContextCompat.getColor(context, R.color.text_primary);
            tabLayout.setTabTextColors(textColor, textColor);
        } else {
            for (int i = 0; i < tabLayout.getTabCount(); i++) {
                if (i != 0) {
                    View tab = ((ViewGroup) tabLayout.getChildAt(0)).getChildAt(i);
                    ViewGroup.MarginLayoutParams p = ((ViewGroup.MarginLayoutParams) tab.getLayoutParams());
                    p.setMargins(AppUtils.dpToPx(getContext(), 78.0F), 0, 0, 0);
                    tab.requestLayout();
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks within clickIntervalMs of the last accepted click are dropped; an accepted click
        // on either the reload button or the empty view marks the refresh and starts a fetch.
        if (System.currentTimeMillis() - lastClickTime < clickIntervalMs) {
            return;
        }

        lastClickTime = System.currentTimeMillis();
        switch (v.getId()) {
            case R.id.load_data:
            case R.id.service_empty:
                refreshRequested = true;
                fetchData();
                break;
        }
    }

    private void fetchData() {
        // The progress dialog appears only with focus, but the load request and the 10-second
        // check run either way; this method itself never parses.
        if (getNowHasFocus()) {
            activity.showProgressDialog();
        }

        dataManager.loadAdData();
        JZApp.getDefaultUIHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Acts only when nothing was cached within 10 seconds, then shows the empty state
                // with a timeout or no-network toast.
                if (dataManager.getCachedBytes() == null) {
                    activity.dismissProgressDialog();
                    showEmptyState();
                    activity.showToastResId(AppUtils.isNetworkAvailable(activity)
                            ? R.string.timeout_hint : R.string.network_not_connected);
                }
            }
        }, 10000);
    }

    private void showRefreshToast() {
        // Shows once per reload click, then clears the flag.
        if (refreshRequested) {
            ToastCompat.makeText(activity, "页面已刷新", Toast.LENGTH_SHORT).show();
            refreshRequested = false;
        }
    }

    @Override
    protected void init() {
        // Skipped until the content view exists; after that it marks a pending refresh, reapplies
        // the title padding and starts a fetch.
        super.init();
        if (rootView == null) {
            return;
        }

        // 标记有待处理的刷新
        pendingRefresh = true;
        adjustTitlePadding();
        fetchData();
    }
}
