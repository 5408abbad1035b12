package com.lormevio.accounting.jz.expense;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ExpensePagerAdapter;
import com.lormevio.accounting.jz.BaseActivity;

/**
 * The reimbursement (报销) account: two pages of expense.BaseExpenseFragment, pending and settled,
 * plus adding an expense and managing projects. Opened from the fund account lists.
 */
public class ExpenseActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_expense);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("报销");
        ViewPager pager = (ViewPager) findViewById(R.id.expense_pager);
        TabLayout tabs = (TabLayout) findViewById(R.id.expense_tabs);
        // The pages follow the argument order: newInstance(false) is the first page and
        // newInstance(true) the second.
        pager.setAdapter(new ExpensePagerAdapter(this, getSupportFragmentManager(),
                BaseExpenseFragment.newInstance(false), BaseExpenseFragment.newInstance(true)));
        // The tab titles come from the pager adapter.
        tabs.setupWithViewPager(pager);
        findViewById(R.id.expense_add).setOnClickListener(this);
        findViewById(R.id.expense_manage).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only the add and manage buttons register this listener.
        switch (v.getId()) {
            case R.id.expense_add:
                startActivity(new Intent(this, ExpenseEditActivity.class));
                break;
            case R.id.expense_manage:
                startActivity(new Intent(this, EPManageActivity.class));
                break;
        }
    }
}
