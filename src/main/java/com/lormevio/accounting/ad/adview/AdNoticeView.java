package com.lormevio.accounting.ad.adview;

import android.content.Context;
import android.widget.LinearLayout;

import com.lormevio.accounting.ad.model.TileAd;
import com.lormevio.accounting.advert.AdCallback;

import java.util.List;

/**
 * Shows notices: one entry per displayed ad, with its picture and texts; a tap opens the ad.
 */
public class AdNoticeView extends LinearLayout implements AdCallback<TileAd> {

    public AdNoticeView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    @Override
    public void onAdsLoaded(List<TileAd> ads, String source) {
        removeAllViews();
        if (ads != null) {
            for (TileAd ad : ads) {
                if (ad.isAdvertsDisplay()) {
                    addView(AdRows.row(getContext(), ad, ad.getIcon(), ad.getText()));
                }
            }
        }
        setVisibility(getChildCount() == 0 ? GONE : VISIBLE);
    }
}
