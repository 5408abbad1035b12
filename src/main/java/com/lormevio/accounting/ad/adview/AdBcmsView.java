package com.lormevio.accounting.ad.adview;

import android.content.Context;
import android.widget.LinearLayout;

import com.lormevio.accounting.ad.model.BcmsAd;
import com.lormevio.accounting.advert.AdCallback;

import java.util.List;

/**
 * Shows bank card offers: one entry per displayed ad, with its picture and texts; a tap opens the ad.
 */
public class AdBcmsView extends LinearLayout implements AdCallback<BcmsAd> {

    public AdBcmsView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    @Override
    public void onAdsLoaded(List<BcmsAd> ads, String source) {
        removeAllViews();
        if (ads != null) {
            for (BcmsAd ad : ads) {
                if (ad.isAdvertsDisplay()) {
                    addView(AdRows.row(getContext(), ad, ad.getIcon(), ad.getName2(), ad.getValue(), ad.getExplain(), ad.getButton()));
                }
            }
        }
        setVisibility(getChildCount() == 0 ? GONE : VISIBLE);
    }
}
