package com.lormevio.accounting.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Pages of the intro: one picture each (drawables intro_page_1, intro_page_2); each page's view
 * id is its position. The picture of the page turned to fades in.
 */
public class IntroPagerAdapter extends PagerAdapter {
    private static final int PAGE_COUNT = 2;
    private final Context context;
    /**
     * Holds only pages that currently exist; destroyItem clears the slot of a removed page.
     */
    private final ImageView[] pages = new ImageView[PAGE_COUNT];

    public IntroPagerAdapter(Context context) {
        this.context = context;
    }

    public void setCurrentPage(int position) {
        // position must be 0 or 1. A page that has not been built, or was destroyed, gets no fade.
        ImageView page = pages[position];
        if (page != null) {
            // The alpha is reset first so that the fade always runs from 0, even on a page already
            // visible.
            page.setAlpha(0f);
            page.animate().alpha(1f).setDuration(400).start();
        }
    }

    @Override
    public int getCount() {
        return PAGE_COUNT;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView page = new ImageView(context);
        page.setId(position);
        page.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Position 0 looks up intro_page_1 and position 1 looks up intro_page_2. A missing
        // drawable gives 0, which leaves the page blank.
        int image = context.getResources().getIdentifier("intro_page_" + (position + 1), "drawable",
                context.getPackageName());
        if (image != 0) {
            page.setImageResource(image);
        }
        pages[position] = page;
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The pager no longer shows this view, so it is dropped here and setCurrentPage skips it.
        pages[position] = null;
        container.removeView((View) object);
    }
}
