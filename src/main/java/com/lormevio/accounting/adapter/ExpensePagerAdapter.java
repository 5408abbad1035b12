/*
 * Serves the expense fragments passed to the constructor as pager pages, in the order given, and
 * titles the first page differently from all later ones.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.lormevio.accounting.jz.expense.BaseExpenseFragment;

public class ExpensePagerAdapter extends FragmentPagerAdapter {
    private Context context;
    /**
     * The varargs array itself; its length is the page count and position indexes it directly.
     */
    private BaseExpenseFragment[] fragments;

    public ExpensePagerAdapter(Context context,FragmentManager manager, BaseExpenseFragment...fragments){
        super(manager);
        this.context=context;
        this.fragments=fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments[position];
    }

    @Override
    public int getCount() {
        return fragments.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Position 0 gets the pending-reimbursement title; every other position gets the settled
        // title.
        switch (position){
            case 0:
                return "待报销";
            default:
                return "领款结清";
        }
    }
}
