package com.lormevio.accounting.ad.adview;

import android.content.Context;
import android.widget.LinearLayout;

import com.lormevio.accounting.ad.model.XzbAd;
import com.lormevio.accounting.advert.AdCallback;

import java.util.List;

/**
 * Shows insurance offers: one entry per displayed ad, with its picture and texts; a tap opens the ad.
 */
public class AdXzbView extends LinearLayout implements AdCallback<XzbAd> {

    public AdXzbView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    @Override
    public void onAdsLoaded(List<XzbAd> ads, String source) {
        // Each load replaces every entry, so a later callback with fewer ads drops the earlier
        // ones.
        removeAllViews();
        if (ads != null) {
            for (XzbAd ad : ads) {
                if (ad.isAdvertsDisplay()) {
                    addView(AdRows.row(getContext(), ad, ad.getImage(), ad.getTitle(), ad.getInfo(), ad.getRemark(), ad.getCompany(), ad.getButton()));
                }
            }
        }
        // A null list, an empty one, or one with no ad flagged for display collapses the view.
        setVisibility(getChildCount() == 0 ? GONE : VISIBLE);
    }
}
