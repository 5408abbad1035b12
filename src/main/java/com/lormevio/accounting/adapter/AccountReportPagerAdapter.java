/*
 * A FragmentPagerAdapter that shows one page for each fragment class name it is given. It records
 * the tag the fragment manager gives each page's fragment when the page is instantiated. getItem
 * then returns that existing fragment instead of building a new one. The tag is forgotten when the
 * page is destroyed. Titles are fixed strings chosen by position.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.ViewGroup;

public class AccountReportPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {

    private Context context;
    private FragmentManager fragmentManager;
    private String[] fragmentTags;
    private String[] fragmentClasses;

    public AccountReportPagerAdapter(FragmentManager manager, Context context, String[] fragmentClasses) {
        super(manager);
        fragmentManager = manager;
        this.context = context;
        this.fragmentClasses = fragmentClasses;
        // Tags line up with fragmentClasses by position. Each entry stays null until
        // instantiateItem records a tag for that page.
        fragmentTags = new String[fragmentClasses.length];
    }

    @Override
    public Fragment getItem(int position) {
        // reuse a fragment the manager still holds under its remembered tag
        Fragment fragment = fragmentManager.findFragmentByTag(fragmentTags[position]);
        if (fragment == null) {
            // Built from the class name at the same position when the manager holds no fragment
            // under the recorded tag.
            return Fragment.instantiate(context, fragmentClasses[position]);
        }
        return fragment;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        // Remembering the tag lets a later getItem for this position find the fragment the manager
        // already holds.
        fragmentTags[position] = fragment.getTag();
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        // Cleared so getItem stops looking up a fragment that belonged to a destroyed page.
        fragmentTags[position] = null;
    }

    @Override
    public int getCount() {
        return fragmentClasses.length;
    }

    @android.support.annotation.Nullable
    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case 0:
                return "记账";
            case 1:
                return "报表";
        }
        // Any position other than 0 or 1 falls back to the same title as position 0.
        return "记账";
    }


}
