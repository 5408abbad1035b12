/*
 * Pages a set of fragments, keeping their tab titles in a second list that is filled in step by
 * addFragment.
 */
package com.lormevio.accounting.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class SkinPagerAdapter extends FragmentPagerAdapter {
    private final List<Fragment> fragments = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();

    public SkinPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * Appends to both lists together, so page i keeps title i. It does not notify, so pages must
     * be added before the adapter is attached, or notifyDataSetChanged must be called afterwards.
     */
    public void addFragment(Fragment fragment, String title) {
        fragments.add(fragment);
        titles.add(title);
    }

    @Override
    public Fragment getItem(int i) {
        return fragments.get(i);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }
}
