/*
 * Builds pager fragments by class name and remembers each live fragment's tag so that it can be
 * found again through the FragmentManager. instantiateItem records a tag and destroyItem clears
 * it, keeping fragmentTags in step with the pages the pager holds. updateFragmentVisibility and
 * updateFragmentsOnScroll use those tags to tell BaseStateFragment pages about focus and to
 * inflate or hide their content while swiping. Pages with no recorded tag or of another fragment
 * type are skipped.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.ViewGroup;

import com.lormevio.accounting.jz.BaseStateFragment;

public class FragmentTabAdapter extends android.support.v4.app.FragmentPagerAdapter {
    private String[] fragmentClasses;
    private Context context;
    private String[] fragmentTags;
    private final FragmentManager fragmentManager;

    public FragmentTabAdapter(Context context, FragmentManager fm, String... fragmentClassNames) {
        super(fm);
        this.fragmentManager = fm;
        this.context = context;
        this.fragmentClasses = fragmentClassNames;
        fragmentTags = new String[fragmentClassNames.length];
    }

    @Override
    public Fragment getItem(int position) {
        // Called by the base class only when no fragment exists yet for this position.
        return Fragment.instantiate(context, fragmentClasses[position]);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // super may hand back a fragment the manager already restored; its tag is recorded either
        // way.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        fragmentTags[position] = fragment.getTag();
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        fragmentTags[position] = null;
    }

    /**
     * Each live BaseStateFragment gets onFocusChanged(true) only when its index equals
     * selectedItem, and false otherwise.
     */
    public void updateFragmentVisibility(int selectedItem) {
        for (int i = 0; i < fragmentClasses.length; i++) {
            if (fragmentTags[i] != null) {
                Fragment fragment = fragmentManager.findFragmentByTag(fragmentTags[i]);
                if (fragment != null && fragment instanceof BaseStateFragment) {
                    ((BaseStateFragment) fragment).onFocusChanged(i == selectedItem);
                }
            }
        }
    }

    /**
     * positionOffset is how far the swipe has moved from page position toward the next one. The
     * current page inflates its content while the offset is below 1. Once the swipe settles at
     * offset 0, the previous and next pages hide their loading state. While the offset is above 0,
     * the next page inflates its content.
     */
    public void updateFragmentsOnScroll(int position, float positionOffset) {
        if (fragmentTags[position] != null) {
            Fragment fragment = fragmentManager.findFragmentByTag(fragmentTags[position]);
            if (fragment != null && fragment instanceof BaseStateFragment) {
                if (positionOffset >= 1){
                    ((BaseStateFragment) fragment).hideLoading();
                }else{
                    ((BaseStateFragment) fragment).inflateContent();
                }
            }
        }

        if (position > 0 && positionOffset == 0) {
            Fragment fragment = fragmentManager.findFragmentByTag(fragmentTags[position - 1]);
            if (fragment != null && fragment instanceof BaseStateFragment) {
                ((BaseStateFragment) fragment).hideLoading();
            }
        }

        if (position < fragmentClasses.length - 1 && fragmentTags[position + 1] != null) {
            Fragment fragment = fragmentManager.findFragmentByTag(fragmentTags[position + 1]);
            if (fragment != null && fragment instanceof BaseStateFragment) {
                if (positionOffset == 0) {
                    ((BaseStateFragment) fragment).hideLoading();
                } else {
                    ((BaseStateFragment) fragment).inflateContent();
                }
            }
        }
    }

    @Override
    public int getCount() {
        return fragmentClasses.length;
    }

    public String getFragmentTag(int position) {
        return fragmentTags[position];
    }
}
