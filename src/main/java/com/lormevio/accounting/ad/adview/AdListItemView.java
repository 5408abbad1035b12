package com.lormevio.accounting.ad.adview;

import android.content.Context;
import android.widget.LinearLayout;

import com.lormevio.accounting.ad.model.ListAd;
import com.lormevio.accounting.advert.AdCallback;

import java.util.List;

/**
 * Shows list rows: one entry per displayed ad, with its picture and texts; a tap opens the ad.
 */
public class AdListItemView extends LinearLayout implements AdCallback<ListAd> {

    public AdListItemView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    @Override
    public void onAdsLoaded(List<ListAd> ads, String source) {
        removeAllViews();
        if (ads != null) {
            for (ListAd ad : ads) {
                if (ad.isAdvertsDisplay()) {
                    addView(AdRows.row(getContext(), ad, ad.getImage(), ad.getName(), ad.getRemark()));
                }
            }
        }
        setVisibility(getChildCount() == 0 ? GONE : VISIBLE);
    }
}
