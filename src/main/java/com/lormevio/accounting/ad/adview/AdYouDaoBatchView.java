package com.lormevio.accounting.ad.adview;

import android.content.Context;
import android.widget.LinearLayout;

import com.lormevio.accounting.ad.model.YoudaoAd;
import com.lormevio.accounting.advert.AdCallback;

import java.util.List;

/**
 * Shows several native ads: one entry per displayed ad, with its picture and texts; a tap opens the ad.
 */
public class AdYouDaoBatchView extends LinearLayout implements AdCallback<YoudaoAd> {

    public AdYouDaoBatchView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    @Override
    public void onAdsLoaded(List<YoudaoAd> ads, String source) {
        // Every load rebuilds the entries; ads not flagged for display are skipped.
        removeAllViews();
        if (ads != null) {
            for (YoudaoAd ad : ads) {
                if (ad.isAdvertsDisplay()) {
                    // No picture is passed for these ads, so each entry shows only the name.
                    addView(AdRows.row(getContext(), ad, null, ad.getName()));
                }
            }
        }
        // Collapses when nothing was added, so a null or empty list takes no space.
        setVisibility(getChildCount() == 0 ? GONE : VISIBLE);
    }
}
