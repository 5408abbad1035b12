package com.lormevio.accounting.ad.adview;

import android.content.Context;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lormevio.accounting.ad.model.RollAd;
import com.lormevio.accounting.advert.AdCallback;

import java.util.List;

/**
 * Row of ad pictures that scrolls sideways; a tap on a picture opens its ad.
 */
public class AdHScrollView extends HorizontalScrollView implements AdCallback<RollAd> {
    private final LinearLayout row;

    public AdHScrollView(Context context) {
        super(context);
        setHorizontalScrollBarEnabled(false);
        row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        addView(row);
    }

    @Override
    public void onAdsLoaded(List<RollAd> ads, String source) {
        row.removeAllViews();
        float density = getResources().getDisplayMetrics().density;
        if (ads != null) {
            for (RollAd ad : ads) {
                if (ad.isAdvertsDisplay()) {
                    ImageView picture = AdRows.picture(getContext(), ad.getImage());
                    AdRows.openOnClick(picture, ad);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int) (140 * density), (int) (80 * density));
                    lp.leftMargin = (int) (10 * density);
                    row.addView(picture, lp);
                }
            }
        }
        setVisibility(row.getChildCount() == 0 ? GONE : VISIBLE);
    }
}
