package com.lormevio.accounting.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.lormevio.accounting.AppHost;
import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.SimpleListAdapter;
import com.lormevio.accounting.data.ChartItem;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.UserBillType;
import com.lormevio.accounting.jz.FormBillFlowActivity;
import com.lormevio.accounting.jz.FormCurveItemActivity;
import com.lormevio.accounting.jz.FormsFragment;
import com.lormevio.accounting.jz.FormsLineFragment;
import com.lormevio.accounting.jz.FormsPieFragment;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Date;
import java.util.List;

/** Issue 18: reports (MainFragment's second page) and the year summary, each from the app's start. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ReportsTest {

    @Before
    public void freshDevice() throws Exception {
        DBHelper.getInstance(AppHost.app()).close();
        java.lang.reflect.Field helper = DBHelper.class.getDeclaredField("mHelper");
        helper.setAccessible(true);
        helper.set(null, null);
        AppHost.app().deleteDatabase("jz.db");
        PreferenceManager.getDefaultSharedPreferences(AppHost.app()).edit().clear().commit();
        JZApp.setCurrentUser(null);
    }

    /** MainFragment's reports page, shown as a person swipes to it. */
    private static FormsFragment openReports(MainActivity main) {
        ViewPager pages = main.findViewById(R.id.fragment_pager);
        pages.setCurrentItem(1);
        AppHost.settle();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof FormsFragment) return (FormsFragment) f;
        }
        throw new AssertionError("no reports page");
    }

    private static Fragment chart(FormsFragment forms) {
        return forms.getChildFragmentManager().findFragmentById(R.id.chart_container);
    }

    @SuppressWarnings("unchecked")
    private static List<ChartItem> rows(View chartRoot) {
        ListView list = chartRoot.findViewById(R.id.form_list);
        android.widget.ListAdapter adapter = list.getAdapter();
        if (adapter instanceof android.widget.HeaderViewListAdapter) adapter = ((android.widget.HeaderViewListAdapter) adapter).getWrappedAdapter();
        return ((SimpleListAdapter<ChartItem>) adapter).getItems();
    }

    @Test
    public void explore() throws Exception {
        MainActivity main = BudgetsTest.startMain();
        List<UserBillType> types = BudgetsTest.expenseTypes();
        BudgetsTest.record(types.get(0).getBillId(), 100, new Date());
        BudgetsTest.record(types.get(0).getBillId(), 50, new Date());
        BudgetsTest.record(types.get(1).getBillId(), 30, new Date());
        FormsFragment forms = openReports(main);
        AppHost.screenshot(main);
        Fragment pie = chart(forms);
        System.out.println("chart=" + pie);
        for (ChartItem item : rows(pie.getView())) System.out.println("row " + item.getTitle() + " " + item.getValue() + " " + item.getPercent());
    }
}
