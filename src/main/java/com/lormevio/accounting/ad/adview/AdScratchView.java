package com.lormevio.accounting.ad.adview;

import android.content.Context;
import android.widget.LinearLayout;

import com.lormevio.accounting.ad.model.ScratchAd;
import com.lormevio.accounting.advert.AdCallback;

import java.util.List;

/**
 * Shows scratch-card offers: one entry per displayed ad, with its picture and texts; a tap opens the ad.
 */
public class AdScratchView extends LinearLayout implements AdCallback<ScratchAd> {

    public AdScratchView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    @Override
    public void onAdsLoaded(List<ScratchAd> ads, String source) {
        // Each load replaces every entry, so a later callback with fewer ads drops the earlier
        // ones.
        removeAllViews();
        if (ads != null) {
            for (ScratchAd ad : ads) {
                if (ad.isAdvertsDisplay()) {
                    addView(AdRows.row(getContext(), ad, ad.getImage(), ad.getTitle(), ad.getContent(), ad.getDescribe(), ad.getButton()));
                }
            }
        }
        // A null list, an empty one, or one with no ad flagged for display collapses the view.
        setVisibility(getChildCount() == 0 ? GONE : VISIBLE);
    }
}
