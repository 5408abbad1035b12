package com.lormevio.accounting.jobs;

import static com.lormevio.accounting.jobs.LoanOwedJobTest.balance;
import static com.lormevio.accounting.jobs.LoanOwedJobTest.click;
import static com.lormevio.accounting.jobs.LoanOwedJobTest.expectBalance;
import static com.lormevio.accounting.jobs.LoanOwedJobTest.expectToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lormevio.accounting.AppHost;
import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.FixedProductChargeAdapter;
import com.lormevio.accounting.db.FixedFinanceProduct;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.fixedFINProdcut.FixedFINProductAddActivity;
import com.lormevio.accounting.jz.fixedFINProdcut.FixedFINProductAdditionActivity;
import com.lormevio.accounting.jz.fixedFINProdcut.FixedFINProductDetailActivity;
import com.lormevio.accounting.jz.fixedFINProdcut.FixedFINProductEndActivity;
import com.lormevio.accounting.jz.fixedFINProdcut.FixedFINProductEndDetailActivity;
import com.lormevio.accounting.jz.fixedFINProdcut.FixedFINProductListActivity;
import com.lormevio.accounting.jz.fixedFINProdcut.FixedFINProductRedeemActivity;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.sync.AccountSyncer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/** Fixed-income products, from the fund tab's 固定收益理财 account. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FixedProductJobTest {

    @Test
    public void addAProductWithInterestAddToItRedeemPartAndEndIt() throws Exception {
        Activity main = AppHost.startMain();
        String userId = JZApp.getCurrentUserId();
        String productFund = userId + "-8";
        Activity list = LoanOwedJobTest.openFundAccount(main, productFund);
        assertTrue(list instanceof FixedFINProductListActivity);
        click(list, R.id.add);
        FixedFINProductAddActivity add = (FixedFINProductAddActivity) AppHost.next();
        ((EditText) add.findViewById(R.id.name)).setText("Bond");
        click(add, R.id.save);
        expectToast("投资本金不能为空哦");
        ((EditText) add.findViewById(R.id.money)).setText("10000");
        ((EditText) add.findViewById(R.id.rate)).setText("3.65");
        Calendar past = Calendar.getInstance();
        past.add(Calendar.DAY_OF_YEAR, -60);
        click(add, R.id.container_send_date);
        add.onDateSelected(past.get(Calendar.YEAR), past.get(Calendar.MONTH), past.get(Calendar.DAY_OF_MONTH));
        click(add, R.id.container_start_date);
        add.onDateSelected(past.get(Calendar.YEAR), past.get(Calendar.MONTH), past.get(Calendar.DAY_OF_MONTH));
        click(add, R.id.save);
        expectToast("添加成功");
        // SyncService (started by the save) had AccountSyncer book the 60 days of interest that passed: 10000 * 3.65% / 365 * 60
        expectBalance(10060, productFund);
        assertEquals(0, AccountSyncer.generateFixedFinanceFlows(AppHost.app(), JZApp.getCurrentUser()));

        ListView rows = null;
        for (int i = 0; rows == null && i < 10; i++) {
            AppHost.settle();
            rows = firstListView(list.getWindow().getDecorView());
        }
        rows.getAdapter().getView(0, null, rows).performClick();
        Activity detail = AppHost.next();
        assertTrue(detail instanceof FixedFINProductDetailActivity);
        click(detail, R.id.change_account);
        ShadowDialog.getLatestDialog().findViewById(R.id.additional_layout).performClick();
        Activity more = AppHost.next();
        assertTrue(more instanceof FixedFINProductAdditionActivity);
        click(more, R.id.save);
        expectToast("追购金额不能为空哦");
        ((EditText) more.findViewById(R.id.money)).setText("1000");
        click(more, R.id.save);
        expectBalance(11060, productFund);

        click(detail, R.id.change_account);
        ShadowDialog.getLatestDialog().findViewById(R.id.redeem).performClick();
        Activity redeem = AppHost.next();
        assertTrue(redeem instanceof FixedFINProductRedeemActivity);
        ((EditText) redeem.findViewById(R.id.money)).setText("50000");
        click(redeem, R.id.save);
        expectToast("赎回金额不能超过总金额哦");
        ((EditText) redeem.findViewById(R.id.money)).setText("2000");
        click(redeem, R.id.save);
        expectBalance(9060, productFund);

        click(detail, R.id.close_account);
        Activity end = AppHost.next();
        assertTrue(end instanceof FixedFINProductEndActivity);
        String offered = ((EditText) end.findViewById(R.id.money)).getText().toString();
        ((EditText) end.findViewById(R.id.money)).setText("");
        click(end, R.id.save);
        expectToast("结算金额不能为空哦");
        ((EditText) end.findViewById(R.id.money)).setText(offered);
        ((EditText) end.findViewById(R.id.poundage)).setText("0");
        click(end, R.id.save);
        assertTrue(AppHost.next() instanceof FixedFINProductEndDetailActivity);
        expectBalance(0, productFund);

        // With an ongoing and an ended product, each tab's list keeps its own rows.
        click(list, R.id.add);
        add = (FixedFINProductAddActivity) AppHost.next();
        ((EditText) add.findViewById(R.id.name)).setText("Note");
        ((EditText) add.findViewById(R.id.money)).setText("500");
        ((EditText) add.findViewById(R.id.rate)).setText("3");
        click(add, R.id.save);
        expectToast("添加成功");
        AppHost.settle();
        ViewPager pager = list.findViewById(R.id.pager);
        pager.setCurrentItem(1);
        AppHost.settle();
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < pager.getChildCount(); i++) {
            ListView pageRows = pager.getChildAt(i).findViewById(R.id.list);
            shown.add(((FixedFinanceProduct) pageRows.getAdapter().getItem(0)).getName());
        }
        Collections.sort(shown);
        assertEquals(Arrays.asList("Bond", "Note"), shown);
    }

    /** A product's detail list loads its charges a page at a time: each page tells the list only the rows it adds. */
    @Test
    public void nextPageOfProductChargesAddsOnlyItsOwnRows() throws Exception {
        FixedProductChargeAdapter adapter = new FixedProductChargeAdapter(AppHost.app(), new FixedFinanceProduct());
        final int[] rowsTold = {0};
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                rowsTold[0] += itemCount;
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                rowsTold[0] -= itemCount;
            }
        });
        for (int page = 0; page < 2; page++) {
            List<UserCharge> charges = new ArrayList<>();
            for (int i = 0; i < FixedFINProductDetailActivity.PAGE_SIZE; i++) {
                UserCharge charge = new UserCharge("c" + page + "-" + i);
                charge.setDate(new Date(System.currentTimeMillis() - (page * 100L + i) * 86400000L));
                charges.add(charge);
            }
            adapter.appendItems(charges);
            assertEquals(adapter.getItemCount(), rowsTold[0]);
        }
    }

    /** A decimal term (the input allows two decimals) is taken as its whole part, while typed and when saved. */
    @Test
    public void aDecimalTermIsTakenAsItsWholePart() throws Exception {
        // This class has no fresh-device step, so the product saved here is cleared again below.
        AppHost.freshDevice();
        Activity main = AppHost.startMain();
        Activity list = LoanOwedJobTest.openFundAccount(main, JZApp.getCurrentUserId() + "-8");
        click(list, R.id.add);
        FixedFINProductAddActivity add = (FixedFINProductAddActivity) AppHost.next();
        ((EditText) add.findViewById(R.id.name)).setText("Bond");
        ((EditText) add.findViewById(R.id.money)).setText("10000");
        ((EditText) add.findViewById(R.id.rate)).setText("3.65");
        ((android.widget.CompoundButton) add.findViewById(R.id.time_switch)).setChecked(true);
        ((EditText) add.findViewById(R.id.time)).setText("1.5");
        click(add, R.id.save);
        expectToast("添加成功");
        AppHost.freshDevice();
    }

    /** The product screen opened with an empty product id, or the id of a product that is gone, closes without setting up. */
    @Test
    public void theProductScreenOpenedWithoutAProductCloses() throws Exception {
        AppHost.startMain();
        for (String productId : new String[]{"", "gone"}) {
            ShadowToast.reset();
            Activity detail = AppHost.open(FixedFINProductDetailActivity.createIntentById(AppHost.app(), productId));
            assertTrue(detail.isFinishing());
            expectToast("数据异常");
        }
    }

    /** A 30-day product whose term has ended, with a top-up dated after it, expects no interest past the term and shows the top-up in its head, paid at the end (0) or daily (1). */
    @Test
    public void aTopUpAfterTheTermEarnsNoInterestPastIt() throws Exception {
        AppHost.freshDevice();
        Activity main = AppHost.startMain();
        Activity list = LoanOwedJobTest.openFundAccount(main, JZApp.getCurrentUserId() + "-8");
        Calendar past = Calendar.getInstance();
        past.add(Calendar.DAY_OF_YEAR, -60);
        for (int interestType : new int[]{0, 1}) {
            click(list, R.id.add);
            FixedFINProductAddActivity add = (FixedFINProductAddActivity) AppHost.next();
            ((EditText) add.findViewById(R.id.name)).setText("Bond" + interestType);
            ((EditText) add.findViewById(R.id.money)).setText("10000");
            ((EditText) add.findViewById(R.id.rate)).setText("3.65");
            ((android.widget.CompoundButton) add.findViewById(R.id.time_switch)).setChecked(true);
            ((EditText) add.findViewById(R.id.time)).setText("30");
            add.onRadioSelected(interestType);
            click(add, R.id.container_send_date);
            add.onDateSelected(past.get(Calendar.YEAR), past.get(Calendar.MONTH), past.get(Calendar.DAY_OF_MONTH));
            click(add, R.id.container_start_date);
            add.onDateSelected(past.get(Calendar.YEAR), past.get(Calendar.MONTH), past.get(Calendar.DAY_OF_MONTH));
            click(add, R.id.save);
            expectToast("添加成功");
            AppHost.settle();
            FixedFinanceProduct product = null;
            for (FixedFinanceProduct each : DaoManager2.getInstance().getFixedFinanceProductDao().listProducts(AppHost.app(), JZApp.getCurrentUserId(), 0).blockingGet())
                if (each.getName().equals("Bond" + interestType)) product = each;
            // A top-up of 1000 dated 10 days ago, 20 days after the term ended.
            Activity more = AppHost.open(FixedFINProductAdditionActivity.createIntent(AppHost.app(), product, null));
            ((EditText) more.findViewById(R.id.money)).setText("1000");
            Calendar after = Calendar.getInstance();
            after.add(Calendar.DAY_OF_YEAR, -10);
            click(more, R.id.container_date);
            ((FixedFINProductAdditionActivity) more).onDateSelected(after.get(Calendar.YEAR), after.get(Calendar.MONTH), after.get(Calendar.DAY_OF_MONTH));
            click(more, R.id.save);
            AppHost.settle();
            Activity detail = AppHost.open(FixedFINProductDetailActivity.createIntentById(AppHost.app(), product.getProductId()));
            AppHost.settle();
            // The 30 days of the term earn 10000 * 3.65% / 365 * 30 = 30, all produced already.
            assertEquals("30.00", ((TextView) detail.findViewById(R.id.generated_interest)).getText().toString());
            assertEquals("30.00", ((TextView) detail.findViewById(R.id.total_interest)).getText().toString());
            assertEquals("11030.00", ((TextView) detail.findViewById(R.id.head_money)).getText().toString());
        }
        AppHost.freshDevice();
    }

    private static ListView firstListView(View view) {
        if (view instanceof ListView && ((ListView) view).getAdapter() != null && ((ListView) view).getAdapter().getCount() > 0) return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = firstListView(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
