package com.lormevio.accounting.ad.adview;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lormevio.accounting.ad.model.AdPosition;
import com.lormevio.accounting.ad.model.AdTemplate;
import com.lormevio.accounting.ad.view.AdView;

import java.util.ArrayList;
import java.util.List;

/**
 * Ad positions as pages: a row of tabs with the positions' names, and below it the ad templates
 * of the picked position.
 */
public class AdPagerView extends LinearLayout {
    private final LinearLayout tabs;
    private final LinearLayout page;
    private final List<AdPosition> positions = new ArrayList<>();
    private String adPos;
    private int current;

    public AdPagerView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        tabs = new LinearLayout(context);
        tabs.setOrientation(HORIZONTAL);
        addView(tabs, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        page = new LinearLayout(context);
        page.setOrientation(VERTICAL);
        addView(page, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setAds(List<AdPosition> ads) {
        positions.clear();
        if (ads != null) {
            positions.addAll(ads);
        }
        current = 0;
        refresh();
    }

    /**
     * The position name the ads are shown and counted under.
     */
    public void setAdPos(String adPos) {
        this.adPos = adPos;
        refresh();
    }

    private void refresh() {
        tabs.removeAllViews();
        float density = getResources().getDisplayMetrics().density;
        for (int i = 0; i < positions.size(); i++) {
            TextView tab = new TextView(getContext());
            tab.setText(positions.get(i).getName());
            tab.setGravity(Gravity.CENTER);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            tab.setTextColor(i == current ? 0xff333333 : 0xff999999);
            tab.setPadding(0, (int) (10 * density), 0, (int) (10 * density));
            final int index = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    current = index;
                    refresh();
                }
            });
            tabs.addView(tab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        page.removeAllViews();
        if (current >= positions.size() || positions.get(current).getAds() == null) {
            return;
        }
        for (AdTemplate template : positions.get(current).getAds()) {
            if (template.getType() == null) {
                continue;
            }
            showGroup(AdView.createAdView(getContext(), template));
        }
    }

    @SuppressWarnings("unchecked")
    private void showGroup(AdView.AdGroup group) {
        if (group == null || !(group.view instanceof View)) {
            return;
        }
        group.view.onAdsLoaded(group.ads, adPos);
        page.addView((View) group.view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }
}
