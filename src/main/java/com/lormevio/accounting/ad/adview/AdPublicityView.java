package com.lormevio.accounting.ad.adview;

import android.content.Context;
import android.widget.LinearLayout;

import com.lormevio.accounting.ad.model.PublicityAd;
import com.lormevio.accounting.advert.AdCallback;

import java.util.List;

/**
 * Shows publicity texts: one entry per displayed ad, with its picture and texts; a tap opens the ad.
 */
public class AdPublicityView extends LinearLayout implements AdCallback<PublicityAd> {

    public AdPublicityView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    @Override
    public void onAdsLoaded(List<PublicityAd> ads, String source) {
        removeAllViews();
        if (ads != null) {
            for (PublicityAd ad : ads) {
                if (ad.isAdvertsDisplay()) {
                    addView(AdRows.row(getContext(), ad, null, ad.getLeftTop(), ad.getLeftBelow(), ad.getRightTop(), ad.getRightBelow()));
                }
            }
        }
        setVisibility(getChildCount() == 0 ? GONE : VISIBLE);
    }
}
