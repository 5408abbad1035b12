package com.lormevio.accounting.ad.adview;

import android.content.Context;
import android.widget.LinearLayout;

import com.lormevio.accounting.ad.model.BlockAd;
import com.lormevio.accounting.advert.AdCallback;

import java.util.List;

/**
 * Shows picture blocks: one entry per displayed ad, with its picture and texts; a tap opens the ad.
 */
public class AdBlockView extends LinearLayout implements AdCallback<BlockAd> {

    public AdBlockView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    @Override
    public void onAdsLoaded(List<BlockAd> ads, String source) {
        removeAllViews();
        if (ads != null) {
            for (BlockAd ad : ads) {
                if (ad.isAdvertsDisplay()) {
                    addView(AdRows.row(getContext(), ad, ad.getImage(), ad.getName()));
                }
            }
        }
        setVisibility(getChildCount() == 0 ? GONE : VISIBLE);
    }
}
