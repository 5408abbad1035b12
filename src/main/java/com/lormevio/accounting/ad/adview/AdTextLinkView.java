/*
 * Shows a single line of ad text with an arrow and opens the ad when the row is tapped.
 * onAdsLoaded looks only at the first ad and hides the row if the list is empty, the ad is flagged
 * not to display, or its text is empty. Otherwise it shows the text, applies the "service" scene
 * colors and sets a click listener that logs an event and hands the ad to AdManager. The height is
 * fixed at 36dp unless the parent gives an exact height.
 */
package com.lormevio.accounting.ad.adview;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.advert.AdCallback;
import com.lormevio.accounting.advert.AdManager;
import com.lormevio.accounting.ad.model.TextAd;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.EventTracker;
import com.g.a.SkinManager;

import java.util.List;

public class AdTextLinkView extends LinearLayout implements AdCallback<TextAd> {

    private TextView titleView;
    private JZImageView arrowView;
    private Context context;
    /**
     * This is the scene from the last onAdsLoaded call. applyServiceTheme reads it, and it is also
     * the event id sent on a click.
     */
    private String scene;

    public AdTextLinkView(Context context) {
        super(context);
        init(context);
    }

    public AdTextLinkView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AdTextLinkView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }


    private void init(Context context) {
        this.context = context;
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        setBackgroundDrawable(SkinManager.getInstance().getResources().getDrawable("skin_bg_transparent_view_selector"));
        LayoutInflater.from(context).inflate(R.layout.ad_text_link, this, true);

        titleView = (TextView) findViewById(R.id.ad_link_text);
        arrowView = (JZImageView) findViewById(R.id.ad_link_arrow);
    }

    @Override
    public void onAdsLoaded(List<TextAd> ads, final String scene) {
        this.scene = scene;
        // The scene is stored before this check, so it is updated even when the row ends up
        // hidden.
        if (ads == null || ads.size() == 0) {
            setVisibility(View.GONE);
            return;
        }

        // Only the first ad is ever used, and any others in the list are ignored.
        final TextAd ad = ads.get(0);

        if(!ad.isAdvertsDisplay()){
            setVisibility(GONE);
            return;
        }

        if (TextUtils.isEmpty(ad.getText())) {
            setVisibility(View.GONE);
            return;
        }
        setVisibility(View.VISIBLE);
        titleView.setText(ad.getText());
        applyServiceTheme();
        // Each load replaces the listener, and the new one captures that load's ad and scene, so a
        // tap always opens the latest ad.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                EventTracker.onEvent(getContext(), scene, "文本链接广告", "url", ad.getTargetAndroid());
                AdManager.openAd(AdTextLinkView.this.getContext(), ad);
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Example: a wrap_content height arrives as AT_MOST or UNSPECIFIED and becomes an exact
        // 36dp in pixels. An exact height from the parent is kept.
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(AppUtils.dpToPx(getContext(), 36),
                    MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private void applyServiceTheme() {
        // Only the "service" scene recolors the title and arrow to one shared text color and swaps
        // in the skin_bg_view_selector drawable. Other scenes keep the colors from the layout and
        // the transparent background.
        if (TextUtils.equals(scene, "service")) {
            int contentColor = ContextCompat.getColor(context, R.color.text_primary);
            contentColor = ContextCompat.getColor(context, R.color.text_second);
            contentColor = ContextCompat.getColor(context, R.color.text_third);
            titleView.setTextColor(contentColor);
            arrowView.setImageColor(contentColor);

            setBackgroundResource(R.drawable.skin_bg_view_selector);
        }
    }
}
