/*
 * Hosts a two-page ViewPager, built from AccountFragment and FormsFragment, under a TabLayout, and
 * shows a one-time tooltip over the second tab. onCreateView wires the pager, the tabs and the bus
 * listener, then calls checkFormHint. checkFormHint posts its work to the root view, asks
 * canShowFormHint, counts the current user's charges through the DAO and calls showFormHint when
 * there are at least three. canShowFormHint also walks up the view tree to find an outer pager and
 * a drawer. Once showFormHint writes the FORM_HINT_KEY preference, every later check returns at
 * its first line.
 */
package com.lormevio.accounting.jz;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.PopupWindow;

import io.reactivex.functions.Consumer;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.AccountReportPagerAdapter;
import com.lormevio.accounting.adapter.ViewCache;
import com.lormevio.accounting.event.AccountBooksEvent;
import com.lormevio.accounting.event.AccountTabEvent;
import com.lormevio.accounting.event.UserChargeParam;
import com.lormevio.accounting.event.UserUpdateParam;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.ui.TooltipPopup;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.util.PrefUtils;

public class MainFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Preference flag that becomes true after the tooltip is shown; checkFormHint and
     * canShowFormHint both test it first.
     */
    public static final String FORM_HINT_KEY = "SP_MAIN_FORM_HINT";
    private ViewPager pager;
    private TabLayout tabLayout;
    private View rootView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated before updateTitlePadding because that method returns early while rootView is
        // null.
        rootView = inflater.inflate(R.layout.fragment_main, container, false);
        updateTitlePadding();
        // Without an activity there is no fragment manager for the adapter, so no view is returned
        // and pager and tabLayout stay unset.
        if (getActivity() == null) {
            return null;
        }

        pager = (ViewPager) rootView.findViewById(R.id.fragment_pager);
        tabLayout = (TabLayout) rootView.findViewById(R.id.pager_title);
        FragmentManager fm = getActivity().getSupportFragmentManager();
        // Page 0 is the one that bus events and the hint checks treat as the home page; page 1 is
        // the tab the tooltip points at.
        String[] pagerClasses = {AccountFragment.class.getName(), FormsFragment.class.getName()};
        final AccountReportPagerAdapter adapter = new AccountReportPagerAdapter(fm, getActivity(), pagerClasses);
        pager.setAdapter(adapter);
        tabLayout.setupWithViewPager(pager);
        updateTabColors();
        // Child 0 of the TabLayout is the strip that holds the tab views, the same lookup
        // showFormHint uses. Every tab after the first gets a 78dp left margin.
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            if (i != 0) {
                View tab = ((ViewGroup) tabLayout.getChildAt(0)).getChildAt(i);
                ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) tab.getLayoutParams();
                p.setMargins(AppUtils.dpToPx(getActivity(), 78.0F), 0, 0, 0);
                tab.requestLayout();
            }
        }
        // Tells the newly selected page that it has focus, but only when that page is a
        // BaseStateFragment.
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                final Fragment f = adapter.getItem(position);
                if (f instanceof BaseStateFragment) {
                    ((BaseStateFragment) f).onFocusChanged(true);
                }
            }
        });
        // AccountTabEvent jumps back to page 0. UserUpdateParam, or UserChargeParam with position
        // 0, reruns the hint check because the charge count may have changed.
        addDisposable(JZApp.getEBus().toObservable().subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object param) {
                if (param instanceof AccountTabEvent) {
                    if (pager.getCurrentItem() != 0) {
                        pager.setCurrentItem(0);
                    }
                } else if (param instanceof UserUpdateParam) {
                    checkFormHint();
                } else if (param instanceof UserChargeParam && ((UserChargeParam) param).position == 0) {
                    checkFormHint();
                }
            }
        }));
        checkFormHint();
        return rootView;
    }

    /**
     * The cheap preference test runs right away. The rest is posted to rootView so that it runs
     * from the UI queue once the view has been attached.
     */
    private void checkFormHint() {
        if (PrefUtils.getBoolean(getContext(), FORM_HINT_KEY, false)) {
            return;
        }
        rootView.post(new Runnable() {
            @Override
            public void run() {
                if (!canShowFormHint()) {
                    return;
                }
                addDisposable(DaoManager2.getInstance().getUserChargeDao().countChargesForUser(getContext(), JZApp.getCurrentUserId())
                        .compose(JZApp.<Integer>workerSThreadChange()).subscribe(new Consumer<Integer>() {
                            @Override
                            public void accept(Integer integer) throws Exception {
                                // The fragment may have paused or changed page while the count
                                // query ran, so the state is checked again before acting on the
                                // result.
                                if (!isResumed() || pager.getCurrentItem() != 0) {
                                    return;
                                }

                                // For example, a count of 2 does nothing, while a count of 3 calls
                                // showFormHint, which runs canShowFormHint once more.
                                if (integer >= 3) {
                                    showFormHint();
                                }
                            }
                        }));
            }
        });
    }

    /**
     * Returns true only when the hint is unshown, the fragment is resumed and visible, it is on
     * page 0, and any outer pager is on page 0. As side effects it may add a listener to the outer
     * pager and close an enclosing drawer.
     */
    private boolean canShowFormHint() {
        if (PrefUtils.getBoolean(getContext(), FORM_HINT_KEY, false) || !isResumed() || !isVisible() || pager.getCurrentItem() != 0) {
            return false;
        }
        //找到外围的viewpager
        ViewParent parent = rootView.getParent();
        // Walks up the ancestors to the first ViewPager whose id is R.id.pager.
        ViewPager outPager = null;
        while (parent instanceof ViewGroup) {
            if (((View) parent).getId() == R.id.pager && parent instanceof ViewPager) {
                outPager = (ViewPager) parent;
                break;
            }
            parent = parent.getParent();
        }

        // When no outer pager is found, this only logs and carries on as though the outer page
        // were showing.
        if (outPager == null) {
            logger.d("this code need update!!!", new RuntimeException());
        } else if (outPager.getCurrentItem() != 0) {
            //当主页不显示时，就等主页切换到显示时，进行数量判断和提示
            outPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

                @Override
                public void onPageSelected(int position) {
                    // When the outer pager returns to page 0, the full check runs again from
                    // checkFormHint.
                    if (position == 0) {
                        checkFormHint();
                    }
                }
            });
            return false;
        }

        // A second walk that starts at rootView itself. Reaching the top without finding
        // drawer_layout returns true; otherwise that ancestor is cast to DrawerLayout and its
        // drawers are closed before returning true.
        View v = rootView;
        parent = (ViewParent) v;
        do {
            parent = parent.getParent();
            if (parent == null) {
                return true;
            } else if (parent instanceof View && ((View) parent).getId() == R.id.drawer_layout) {
                break;
            }
        } while (true);
        //关闭抽屉
        ((DrawerLayout) parent).closeDrawers();
        return true;
    }

    private void showFormHint() {
        try {
            if (!canShowFormHint()) {
                return;
            }
            // Index 1 in the tab strip is the second tab, the FormsFragment page.
            View formTq = ((ViewGroup) tabLayout.getChildAt(0)).getChildAt(1);
            TooltipPopup tooltipPopup = new TooltipPopup(getContext(), "这里可查看收支报表", 1);
            // Anchored 10dp above the tab's centre.
            tooltipPopup.showAt(formTq, 0, -AppUtils.dpToPx(getContext(), 10.0F), Gravity.CENTER);
            tooltipPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {

                }
            });
            // The flag is written only after showAt returns. If an exception is thrown earlier,
            // the flag stays unset and a later check can try again.
            PrefUtils.putBoolean(getContext(), FORM_HINT_KEY, true);
        } catch (Exception e) {
            logger.d("showFormHint failed!", e);
        }
    }

    /**
     * The index goes straight to the pager, so this only works after onCreateView has assigned
     * pager.
     */
    public void setCurrentPage(int index) {
        pager.setCurrentItem(index);
    }

    /**
     * Called from both onCreateView and init. When status bar tinting is on, the top padding
     * equals the status bar height; otherwise it is zero. The padding is posted so it is applied
     * from the view's queue. The activity is assumed to be a BaseActivity.
     */
    private void updateTitlePadding() {
        if (rootView == null || getActivity() == null){
            return;
        }
        final View titleLayout = ViewCache.findCachedView(rootView, R.id.title_layout);
        if (((BaseActivity) getActivity()).isStatusBarTintEnabled()) {
            titleLayout.post(new Runnable() {
                @Override
                public void run() {
                    titleLayout.setPadding(0, AppUtils.getStatusBarHeight(getContext()), 0, 0);
                }
            });
        } else {
            titleLayout.post(new Runnable() {
                @Override
                public void run() {
                    titleLayout.setPadding(0, 0, 0, 0);
                }
            });
        }

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // account_books is the only id handled: it records a tracking event and posts an
        // AccountBooksEvent to the bus.
        if (id == R.id.account_books) {
            EventTracker.trackEvent(getContext(), "open_account_books", "首页-打开账本");
            AccountBooksEvent event = new AccountBooksEvent();
            JZApp.getEBus().post(event);
        }
    }

    @Override
    protected void init() {
        // Reapplies the padding and the tab colours; both return early while rootView is still
        // null.
        super.init();
        updateTitlePadding();
        updateTabColors();
    }

    private void updateTabColors() {
        if (rootView == null) {
            return;
        }
        // setTabTextColors takes the unselected colour first and the selected colour second.
        int normal = AppUtils.getThemeColor(getContext(), R.color.skin_color_text_primary);
        int select = AppUtils.getThemeColor(getContext(), R.color.skin_color_text_third);
        tabLayout.setTabTextColors(normal, select);
    }

}
