/*
 * Pages tab fragments named by class name through a FragmentPagerAdapter. It remembers the tag of
 * each fragment it creates, so getItem can return a fragment the FragmentManager still holds
 * instead of making a new one. Tags are recorded in instantiateItem and cleared in destroyItem,
 * and page titles come from the given list.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import java.util.List;

public class TabPagerAdapter extends FragmentPagerAdapter {


    private Context context;
    private FragmentManager fragmentManager;
    private List<String> titles;
    private String[] fragmentClasses;

    /**
     * One slot per page, null until instantiateItem records the tag of the fragment shown at that
     * position.
     */
    private String[] fragmentTags;

    public TabPagerAdapter(FragmentManager fm, Context context, String[] fragmentClasses, List<String> titles) {
        super(fm);
        this.fragmentManager = fm;
        this.context = context;
        this.fragmentClasses = fragmentClasses;
        this.titles = titles;
        this.fragmentTags = new String[fragmentClasses.length];
    }

    @Override
    public Fragment getItem(int position) {
        // Returns the fragment found under the stored tag, and only otherwise builds a new one
        // from the class name at this position.
        Fragment fragment = fragmentManager.findFragmentByTag(fragmentTags[position]);
        if (fragment == null) {
            fragment = Fragment.instantiate(context, fragmentClasses[position]);
        }
        return fragment;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        fragmentTags[position] = fragment.getTag();
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        // Clears the tag so a later getItem for this position does not look up the destroyed
        // page's fragment.
        fragmentTags[position] = null;
    }

    @Override
    public int getCount() {
        return fragmentClasses.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // An empty title list gives every page the same fixed title; otherwise the list must have
        // an entry for each page position.
        if(titles.size() == 0) return "发现";
        return titles.get(position);
    }
}
