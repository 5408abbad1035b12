package com.lormevio.accounting.ad.adview;

import android.content.Context;
import android.widget.LinearLayout;

import com.lormevio.accounting.ad.model.CheckAd;
import com.lormevio.accounting.advert.AdCallback;

import java.util.List;

/**
 * Shows check-in offers: one entry per displayed ad, with its picture and texts; a tap opens the ad.
 */
public class AdCheckView extends LinearLayout implements AdCallback<CheckAd> {

    public AdCheckView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    @Override
    public void onAdsLoaded(List<CheckAd> ads, String source) {
        removeAllViews();
        if (ads != null) {
            for (CheckAd ad : ads) {
                if (ad.isAdvertsDisplay()) {
                    addView(AdRows.row(getContext(), ad, null, ad.getContent(), ad.getRemarks(), ad.getDescribe(), ad.getButton()));
                }
            }
        }
        setVisibility(getChildCount() == 0 ? GONE : VISIBLE);
    }
}
