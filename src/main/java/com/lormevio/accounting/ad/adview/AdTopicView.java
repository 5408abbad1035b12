package com.lormevio.accounting.ad.adview;

import android.content.Context;
import android.widget.LinearLayout;

import com.lormevio.accounting.ad.model.ItemAd;
import com.lormevio.accounting.advert.AdCallback;

import java.util.List;

/**
 * Shows topics: one entry per displayed ad, with its picture and texts; a tap opens the ad.
 */
public class AdTopicView extends LinearLayout implements AdCallback<ItemAd> {

    public AdTopicView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    @Override
    public void onAdsLoaded(List<ItemAd> ads, String source) {
        // Every load rebuilds the entries from scratch; ads not flagged for display are skipped.
        removeAllViews();
        if (ads != null) {
            for (ItemAd ad : ads) {
                if (ad.isAdvertsDisplay()) {
                    addView(AdRows.row(getContext(), ad, ad.getBgImage(), ad.getTitle(), ad.getSubHead()));
                }
            }
        }
        // Collapses when nothing was added, so a null, empty or all-hidden list takes no space.
        setVisibility(getChildCount() == 0 ? GONE : VISIBLE);
    }
}
