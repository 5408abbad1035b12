package com.lormevio.accounting.ad.adview;

import android.content.Context;
import android.widget.LinearLayout;

import com.lormevio.accounting.ad.model.GridAd;
import com.lormevio.accounting.advert.AdCallback;

import java.util.List;

/**
 * Shows a row of picture cells with titles: one entry per displayed ad, with its picture and texts; a tap opens the ad.
 */
public class AdGridView extends LinearLayout implements AdCallback<GridAd> {

    public AdGridView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
    }

    @Override
    public void onAdsLoaded(List<GridAd> ads, String source) {
        removeAllViews();
        if (ads != null) {
            for (GridAd ad : ads) {
                if (ad.isAdvertsDisplay()) {
                    addView(AdRows.row(getContext(), ad, ad.getImage(), ad.getTitle()), new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
                }
            }
        }
        setVisibility(getChildCount() == 0 ? GONE : VISIBLE);
    }
}
