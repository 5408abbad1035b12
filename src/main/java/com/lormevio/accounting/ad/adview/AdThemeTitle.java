/*
 * Shows a title row above a group of ads. bindTheme fills it from an AdBase and decides its
 * visibility and click behaviour. If the ad has a theme target, the "more" text and arrow appear
 * and a tap logs an event and opens the ad through AdManager with its title. With no target, the
 * row has no click action and is hidden if the title is empty too. A "service" scene gets its own
 * text colors and background, and the height is fixed at 55dp unless set exactly.
 */
package com.lormevio.accounting.ad.adview;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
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
import com.lormevio.accounting.advert.AdManager;
import com.lormevio.accounting.ad.model.AdBase;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.EventTracker;
import com.g.a.SkinManager;

public class AdThemeTitle extends LinearLayout {

    private TextView titleView;
    private TextView moreView;
    private JZImageView arrowView;
    private View dividerView;
    private Context context;
    /**
     * This is the scene from the last bindTheme call, used by applyServiceTheme and, through the
     * click listener, as the event id.
     */
    private String scene;

    public AdThemeTitle(Context context) {
        super(context);
        init(context);
    }

    public AdThemeTitle(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AdThemeTitle(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AdThemeTitle(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A non-exact height, such as wrap_content, is replaced by 55dp converted to pixels. An
        // exact height is left as given.
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(AppUtils.dpToPx(getContext(),
                    55), MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private void init(Context context) {
        this.context = context;
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundDrawable(SkinManager.getInstance().getResources().getDrawable("skin_bg_view_selector"));
        LayoutInflater.from(getContext()).inflate(R.layout.ad_theme_title, this, true);

        titleView = (TextView) findViewById(R.id.content_title);
        moreView = (TextView) findViewById(R.id.content_more);
        arrowView = (JZImageView) findViewById(R.id.content_arrow);
        dividerView = findViewById(R.id.label);
    }

    /**
     * The ad must not be null, since it is dereferenced at once. Calling this again rebinds the
     * row fully, including visibility and the click listener.
     */
    public void bindTheme(final AdBase ad, final String scene) {
        this.scene = scene;
        // An ad flagged not to display hides the row and returns early. The earlier title, colors
        // and listener are then left as they were.
        if (!ad.isDisplay()) {
            setVisibility(GONE);
            return;
        }

        final String title = ad.getThemeName();
        final String themeTarget = ad.getThemeTarget();
        titleView.setText(title);
        // The colors are applied before the visibility is decided, so a "service" scene is
        // recolored even if the row then hides for an empty title.
        applyServiceTheme();

        // A non-empty theme target alone makes the row visible and clickable, even when the title
        // is empty.
        if (!TextUtils.isEmpty(themeTarget)) {
            moreView.setVisibility(VISIBLE);
            arrowView.setVisibility(VISIBLE);
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventTracker.onEvent(getContext(), scene, "广告主题", "url", ad.getTargetAndroid());
                    AdManager.openAdWithTitle(AdThemeTitle.this.getContext(), ad);
                }
            });
            setVisibility(VISIBLE);
        } else {
            moreView.setVisibility(GONE);
            arrowView.setVisibility(GONE);
            // Clearing the listener stops a row rebound without a target from still opening an ad
            // bound earlier.
            setOnClickListener(null);
            if (TextUtils.isEmpty(title)) {
                setVisibility(GONE);
            } else {
                setVisibility(VISIBLE);
            }
        }
    }

    private void applyServiceTheme() {
        // Unlike the text link, this theme uses three levels of text color: primary for the title,
        // second for "more" and the arrow, and third for the divider.
        if (TextUtils.equals(scene, "service")) {
            int primaryColor = ContextCompat.getColor(context, R.color.text_primary);
            int secondColor = ContextCompat.getColor(context, R.color.text_second);
            int thirdColor = ContextCompat.getColor(context, R.color.text_third);
            titleView.setTextColor(primaryColor);
            moreView.setTextColor(secondColor);
            arrowView.setImageColor(secondColor);
            dividerView.setBackgroundColor(thirdColor);

            setBackgroundResource(R.drawable.skin_bg_view_selector);
        }
    }
}
