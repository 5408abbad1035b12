/*
 * Checks the main screen's reports page and the year summary page, starting from a launched app.
 * openReports swipes the fragment pager to page 1 and returns its FormsFragment. chart returns
 * whichever pie or line fragment is currently in the chart container. rows unwraps the list
 * adapter to reach its ChartItems, points reads FormCurveView's private points by reflection, and
 * clickRow clicks a list position counted past the header views. The main test seeds records
 * through BudgetsTest and checks sums, shares and daily points. The other tests cover the list
 * footer, drawing under the target SDK's canvas rules, and the JsBridge answers on the summary
 * page.
 */
package com.lormevio.accounting.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.lormevio.accounting.AppHost;
import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.SimpleListAdapter;
import com.lormevio.accounting.data.ChartItem;
import com.lormevio.accounting.db.UserBillType;
import com.lormevio.accounting.jz.EndSummaryActivity;
import com.lormevio.accounting.jz.FormBillFlowActivity;
import com.lormevio.accounting.jz.FormCurveItemActivity;
import com.lormevio.accounting.jz.FormsFragment;
import com.lormevio.accounting.jz.FormsLineFragment;
import com.lormevio.accounting.jz.FormsPieFragment;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.MainActivity;
import com.lormevio.accounting.ui.FormCurveView;
import com.lormevio.accounting.util.AppConstants;
import com.lormevio.accounting.util.JsBridge;
import com.lormevio.accounting.ui.FormMonthPickerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

/** Reports (MainFragment's second page) and the year summary, each from the app's start. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ReportsTest {

    @Before
    @After
    public void freshDevice() throws Exception {
        // Clears the device's state before and after each test, so records seeded by one test
        // never show in another's reports.
        AppHost.freshDevice();
    }

    /** MainFragment's reports page, shown as a person swipes to it. */
    private static FormsFragment openReports(MainActivity main) {
        ViewPager pages = main.findViewById(R.id.fragment_pager);
        // Page 1 is the reports page; settling lets the pager attach the fragment before the
        // fragments are searched by type.
        pages.setCurrentItem(1);
        AppHost.settle();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof FormsFragment) return (FormsFragment) f;
        }
        throw new AssertionError("no reports page");
    }

    private static Fragment chart(FormsFragment forms) {
        // The container's fragment is looked up on every call, because the pie and line buttons
        // swap it and an older reference would point at the chart that was replaced.
        return forms.getChildFragmentManager().findFragmentById(R.id.chart_container);
    }

    @SuppressWarnings("unchecked")
    private static List<ChartItem> rows(View chartRoot) {
        ListView list = chartRoot.findViewById(R.id.form_list);
        android.widget.ListAdapter adapter = list.getAdapter();
        // A list with header or footer views wraps its adapter in HeaderViewListAdapter;
        // unwrapping it reaches the SimpleListAdapter whose items are the chart rows.
        if (adapter instanceof android.widget.HeaderViewListAdapter) adapter = ((android.widget.HeaderViewListAdapter) adapter).getWrappedAdapter();
        return ((SimpleListAdapter<ChartItem>) adapter).getItems();
    }

    @SuppressWarnings("unchecked")
    private static List<FormCurveView.ChartPoint> points(View chartRoot) throws Exception {
        // points is private to FormCurveView, so reflection reads the list the curve draws from,
        // on the view with id form_curve.
        java.lang.reflect.Field f = FormCurveView.class.getDeclaredField("points");
        f.setAccessible(true);
        return (List<FormCurveView.ChartPoint>) f.get(chartRoot.findViewById(R.id.form_curve));
    }

    private static View clickRow(View chartRoot, int row) {
        ListView list = chartRoot.findViewById(R.id.form_list);
        // Rows are counted after the headers: with one header, row 0 is list position 1. A row
        // past the last item lands on the footer.
        int position = list.getHeaderViewsCount() + row;
        // performItemClick hands the list's item click listener the view built for that position
        // and that position's adapter id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        return list;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Three expenses of two types this month: the pie's shares, the curve's daily points and the type rows are their
     * sums; a type opens its records, a row of the curve page FormCurveItemActivity; income and an empty month show
     * the empty state; a new record is counted at once; another book (from the drawer) shows its own figures.
     */
    @Test
    public void monthPieAndCurveFromThreeRecordsOfTwoTypes() throws Exception {
        MainActivity main = AppHost.startMain();
        // Type 0 gets 100 and 50 today, and type 1 gets 30 on the 1st and 7 two months back. This
        // month's expenses therefore total 180, and the 7 falls outside the month.
        List<UserBillType> types = BudgetsTest.expenseTypes();
        Calendar today = Calendar.getInstance();
        Calendar first = Calendar.getInstance();
        first.set(Calendar.DAY_OF_MONTH, 1);
        Calendar before = Calendar.getInstance();
        before.add(Calendar.MONTH, -2);
        BudgetsTest.record(types.get(0).getBillId(), 100, today.getTime());
        BudgetsTest.record(types.get(0).getBillId(), 50, today.getTime());
        BudgetsTest.record(types.get(1).getBillId(), 30, first.getTime());
        BudgetsTest.record(types.get(1).getBillId(), 7, before.getTime());
        FormsFragment forms = openReports(main);
        View pie = chart(forms).getView();
        AppHost.screenshot(main);
        List<ChartItem> shares = rows(pie);
        assertEquals(2, shares.size());
        assertEquals(types.get(0).getName(), shares.get(0).getTitle());
        assertEquals(150, shares.get(0).getValue(), 0.001);
        // Each share is its type's sum over the month's 180: 150 / 180 ≈ 0.8333 here and 30 / 180
        // ≈ 0.1667 below.
        assertEquals(150 / 180f, shares.get(0).getPercent(), 0.0001);
        assertEquals(types.get(1).getName(), shares.get(1).getTitle());
        assertEquals(30, shares.get(1).getValue(), 0.001);
        assertEquals(30 / 180f, shares.get(1).getPercent(), 0.0001);
        assertEquals("180.00", text(pie, R.id.total_money));
        assertEquals("总支出", text(pie, R.id.total_money_desc));

        // Clicking the first type row opens FormBillFlowActivity, that type's records.
        clickRow(pie, 0);
        assertTrue(AppHost.next() instanceof FormBillFlowActivity);

        // There are no income records, so the income view shows the empty state with 0.00; the
        // test switches back to expenses before opening the line chart.
        pie.findViewById(R.id.recordType_in).performClick();
        AppHost.settle();
        assertEquals(View.VISIBLE, pie.findViewById(R.id.empty_list).getVisibility());
        assertEquals("总收入", text(pie, R.id.total_money_desc));
        assertEquals("0.00", text(pie, R.id.total_money));
        pie.findViewById(R.id.recordType_out).performClick();
        AppHost.settle();

        pie.findViewById(R.id.btn_line_type).performClick();
        AppHost.settle();
        View line = chart(forms).getView();
        // With the day cycle, the curve has one point per day of the current month, each labelled
        // with its day in two digits.
        line.findViewById(R.id.cycle_day).performClick();
        AppHost.settle();
        AppHost.screenshot(main);
        java.util.Map<String, Double> byDay = new java.util.HashMap<>();
        for (FormCurveView.ChartPoint p : points(line)) byDay.put(p.label, p.expense);
        assertEquals(today.getActualMaximum(Calendar.DAY_OF_MONTH), byDay.size());
        String day = String.format("%02d", today.get(Calendar.DAY_OF_MONTH));
        // If today is the 1st, all three records fall on day 01, so both lookups give 180.
        // Otherwise, for example on the 15th, point 15 gives 150 and point 01 gives 30.
        assertEquals(today.get(Calendar.DAY_OF_MONTH) == 1 ? 180 : 150, byDay.get(day), 0.001);
        assertEquals(today.get(Calendar.DAY_OF_MONTH) == 1 ? 180 : 30, byDay.get("01"), 0.001);
        double all = 0;
        for (double v : byDay.values()) all += v;
        // The daily points add up to 180 because the record two months back is not in this month.
        assertEquals(180, all, 0.001);
        // The line page's type list also starts with type 0 and its 150.
        assertEquals(150, rows(line).get(0).getValue(), 0.001);
        clickRow(line, 0);
        assertTrue(AppHost.next() instanceof FormCurveItemActivity);

        line.findViewById(R.id.btn_pie_type).performClick();
        AppHost.settle();
        pie = chart(forms).getView();
        FormMonthPickerView months = forms.getView().findViewById(R.id.date_picker);
        int pos = months.getCurrentPos();
        // The picker moves back one position at a time, passing over any position whose date has
        // month -1, until it reaches the previous month.
        do {
            months.setCurrentPos(--pos, false);
        } while (months.getCurrentDate().month == -1);
        AppHost.settle();
        // The previous month has no records (the 7 lies two months back), so the pie shows the
        // empty state with 0.00.
        assertEquals(View.VISIBLE, pie.findViewById(R.id.empty_list).getVisibility());
        assertEquals("0.00", text(pie, R.id.total_money));
        // Forward again is one step, but in January it is two, since a month -1 position sits
        // between December and January and was passed on the way back.
        months.setCurrentPos(months.getCurrentPos() + (today.get(Calendar.MONTH) == 0 ? 2 : 1), false);
        AppHost.settle();
        assertEquals("180.00", text(pie, R.id.total_money));
        BudgetsTest.record(types.get(1).getBillId(), 20, today.getTime());
        // The 20 shows without any settle or reopen: 180 + 20 = 200.
        assertEquals("a new record is counted", "200.00", text(pie, R.id.total_money));

        RecyclerView books = findBooks(main.getWindow().getDecorView());
        // The drawer's book list is laid out at 720 by 1280 px, which is 360 by 640 dp at xhdpi's
        // factor of 2, so its rows exist as children.
        books.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        books.layout(0, 0, 720, 1280);
        String book = JZApp.getCurrentUser().getUserExtra().getAccountBook().getBooksId();
        // Book rows are clicked in order, leaving out the last child, and the loop stops as soon
        // as the current book id changes.
        for (int i = 0; i < books.getChildCount() - 1 && book.equals(JZApp.getCurrentUser().getUserExtra().getAccountBook().getBooksId()); i++) {
            books.getChildAt(i).performClick();
            AppHost.settle();
        }
        assertFalse(book.equals(JZApp.getCurrentUser().getUserExtra().getAccountBook().getBooksId()));
        // The other book has none of the records, so the same pie view shows 0.00 and its empty
        // state.
        assertEquals("another book, no records", "0.00", text(pie, R.id.total_money));
        assertEquals(View.VISIBLE, pie.findViewById(R.id.empty_list).getVisibility());
    }

    /** A tap on the row under the pie's type list (its footer) opens nothing. */
    @Test
    public void aTapUnderThePieListOpensNothing() throws Exception {
        MainActivity main = AppHost.startMain();
        BudgetsTest.record(BudgetsTest.expenseTypes().get(0).getBillId(), 100, new Date());
        View pie = chart(openReports(main)).getView();
        assertEquals(1, rows(pie).size());
        // With only one type row, row 1 is the position after it, which is the footer.
        clickRow(pie, 1);
        AppHost.settle();
        // Nothing was started by the tap, so no activity is waiting to be taken.
        assertEquals(null, shadowOf(AppHost.app()).getNextStartedActivity());
    }

    /**
     * The reports page, month picker included, draws under the canvas rules of the app's target SDK, which a device's
     * start sets (ActivityThread.handleBindApplication) and Robolectric's doesn't.
     */
    @Test
    public void reportsPageDrawsUnderTheTargetSdksCanvasRules() throws Exception {
        MainActivity main = AppHost.startMain();
        FormsFragment forms = openReports(main);
        // A positive width shows the page, picker included, was laid out before it is drawn.
        assertTrue(forms.getView().findViewById(R.id.date_picker).getWidth() > 0);
        // The target SDK is set only around the screenshot, and the finally block resets it to 0,
        // so later tests in the sandbox don't draw under these rules.
        android.graphics.Compatibility.setTargetSdkVersion(AppHost.app().getApplicationInfo().targetSdkVersion);
        try {
            AppHost.screenshot(main);
        } finally {
            android.graphics.Compatibility.setTargetSdkVersion(0);
        }
    }

    /** The drawer's list of the user's own books (the home page's book button has the same id). */
    private static RecyclerView findBooks(View view) {
        // Depth-first search: the first view that has this id and is also a RecyclerView wins;
        // null if none does.
        if (view.getId() == R.id.account_books && view instanceof RecyclerView) return (RecyclerView) view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = findBooks(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * The year summary opens with the address the app gives it (the domain's /app/bill/index.html), its page comes from
     * the server replacement, and the bridge answers the page's questions (this year's range) from the records.
     */
    @Test
    public void yearSummaryPageFromTheServerAnsweredFromTheRecords() throws Exception {
        AppHost.startMain();
        List<UserBillType> types = BudgetsTest.expenseTypes();
        // Three records of 10, 11 and 12, alternating between two expense types, all dated today.
        for (int i = 0; i < 3; i++) BudgetsTest.record(types.get(i % 2).getBillId(), 10 + i, new Date());
        Activity summary = AppHost.open(EndSummaryActivity.tryCreateView(AppHost.app(), AppConstants.getDomain() + "/app/bill/index.html", "2017年账单"));
        WebView web = summary.findViewById(R.id.web_end_summary);
        String url = shadowOf(web).getLastLoadedUrl();
        // The WebView loaded the test server's base URL in place of the app's domain, so the page
        // is fetched from that server below.
        assertEquals(AppHost.server().baseUrl() + "/app/bill/index.html", url);
        java.net.HttpURLConnection page = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        assertEquals(200, page.getResponseCode());
        String html = new String(page.getInputStream().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        // The served page must call both bridge methods that are checked below.
        assertTrue(html, html.contains("android.getDateRangeHasAnalyseData(start, end)") && html.contains("android.getDateRangeAnalysedPercent(start, end)"));
        // The object registered under the name android is the JsBridge that answers those calls.
        JsBridge android = (JsBridge) shadowOf(web).getJavascriptInterface("android");
        int year = Calendar.getInstance().get(Calendar.YEAR);
        // This year has three records but none sorted yet, so both answers are 0; last year has no
        // records, so both answers are -1.
        assertEquals("three records, none sorted yet", 0, android.getDateRangeHasAnalyseData(year + "-01-01", year + "-12-31"));
        assertEquals(0f, android.getDateRangeAnalysedPercent(year + "-01-01", year + "-12-31"), 0.0001);
        assertEquals("no records last year", -1, android.getDateRangeHasAnalyseData((year - 1) + "-01-01", (year - 1) + "-12-31"));
        assertEquals(-1f, android.getDateRangeAnalysedPercent((year - 1) + "-01-01", (year - 1) + "-12-31"), 0.0001);
    }
}
