package com.lormevio.accounting.ad.adview;

import android.content.Context;
import android.widget.LinearLayout;

import com.lormevio.accounting.ad.model.YoudaoAd;
import com.lormevio.accounting.advert.AdCallback;

import java.util.List;

/**
 * Shows one native ad in the given YoudaoAd style; a tap opens the ad.
 */
public class AdYouDaoView extends LinearLayout implements AdCallback<YoudaoAd> {

    public AdYouDaoView(Context context, @YoudaoAd.Style int style) {
        super(context);
        // styles 1 and 3 lay the picture beside the text, the others above it
        setOrientation(style == YoudaoAd.STYLE_1 || style == YoudaoAd.STYLE_3 ? HORIZONTAL : VERTICAL);
    }

    @Override
    public void onAdsLoaded(List<YoudaoAd> ads, String source) {
        removeAllViews();
        // Only the first ad counts. If it is not flagged for display, the view stays empty even
        // when later ads are.
        if (ads != null && !ads.isEmpty() && ads.get(0).isAdvertsDisplay()) {
            YoudaoAd ad = ads.get(0);
            addView(AdRows.row(getContext(), ad, null, ad.getName(), ad.getThemeName()));
        }
        // Collapses when no ad was added, so it takes no space.
        setVisibility(getChildCount() == 0 ? GONE : VISIBLE);
    }
}
