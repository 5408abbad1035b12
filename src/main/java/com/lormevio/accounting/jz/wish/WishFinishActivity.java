/*
 * Shows the completion screen for a wish: its cover image, a message counting the days from start
 * to end date, and buttons to share or request a gift. The wish arrives as a parcelable under
 * PARAM_WISH and is passed under the same key to the share screen. The gift request shows a
 * progress dialog first, runs on the IO scheduler, and dismisses the dialog in both the success
 * and error consumers.
 */
package com.lormevio.accounting.jz.wish;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import io.reactivex.functions.Consumer;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.Wish;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.net.ApiResponse;
import com.lormevio.accounting.net.data.GiftData;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.DateUtils;
import com.lormevio.accounting.util.ImageUtil;
import com.lormevio.accounting.util.StatusBarUtil;
import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Locale;

public class WishFinishActivity extends BaseActivity implements View.OnClickListener {


    private Wish wish;


    @Override
    protected boolean isSkinEnabled() {
        return false;
    }

    /**
     * Its value differs from WishDetailActivity.PARAM_WISH, so each screen must be opened through
     * its own key or createIntent.
     */
    public static String PARAM_WISH = "param_wish";

    public static Intent createIntent(Context context, Wish wish) {
        Intent intent = new Intent(context, WishFinishActivity.class);
        intent.putExtra(PARAM_WISH, wish);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_finish_wish);
        initViews();
    }


    private void initViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        applyToolbarStyle(toolbar);
        // The status bar is made transparent next, so the toolbar is padded down by the status-bar
        // height to keep its contents below it.
        toolbar.setPadding(0, AppUtils.getStatusBarHeight(this), 0, 0);
        StatusBarUtil.setTransparentStatusBar(this);
        // The wish must be present in the intent; every later step reads it without a null check.
        wish = getIntent().getParcelableExtra(PARAM_WISH);
        ImageView wishImage = (ImageView) findViewById(R.id.wish_image);
        String cover = wish.getWishImage();
        // Same rule as the detail screen: names with the wish image prefix are bundled drawables,
        // and anything else is loaded through Picasso.
        if (cover.startsWith(WishDetailActivity.WISH_IMAGE_PREFIX)) {
            wishImage.setImageDrawable(AppUtils.getDrawableByName(this, cover));
        } else {
            Picasso.with(this)
                    .load(ImageUtil.getWishImageUri(this, cover))
                    .placeholder(R.drawable.wish_image_def)
                    .into(wishImage);
        }

        TextView wishMsg = (TextView) findViewById(R.id.wish_msg);
        Date startDate = wish.getStartDate();
        Date endDate = wish.getEndDate();
        // One is added so the count includes both ends. For example, a DateUtils difference of 2
        // becomes 3 days, and a wish started and finished on the same day reads as 1 day.
        int days = DateUtils.absDaysBetweenUnTruncated(startDate, endDate) + 1;
        String wishName = wish.getWishName();
        // The fixed string is passed through reencode before being placed at the end of the
        // message.
        String content = reencode("\uD83D\uDCB0", "UTF-8");
        String successDate = DateUtils.formatDateWithPattern(endDate, "yyyy年MM月dd日");
        wishMsg.setText(String.format(Locale.getDefault(), "历经%d天，\n在%s这一天，\n为自己的心愿\n“%s”\n存够了钱%s～", days, successDate, wishName, content));
        findViewById(R.id.btn_share).setOnClickListener(this);
        findViewById(R.id.get_gift).setOnClickListener(this);

    }

    /**
     * The back arrow is mutated before tinting so the white filter does not change other users of
     * the same drawable. The title text gets the same white.
     */
    public void applyToolbarStyle(Toolbar toolbar) {
        Drawable navIcon = ContextCompat.getDrawable(this, R.drawable.ic_toolbar_back_arrow);
        int pressedColor = ContextCompat.getColor(this, R.color.white);
        if (navIcon != null) {
            navIcon.mutate();
            navIcon.setColorFilter(pressedColor, PorterDuff.Mode.SRC_IN);
            toolbar.setNavigationIcon(navIcon);
        }
        toolbar.setTitleTextColor(pressedColor);
    }

    /**
     * Encodes with the platform default charset and decodes with charsetName. A null text or an
     * unsupported charset returns the empty string. When both charsets are the same, the result
     * equals the input.
     */
    public String reencode(String text, String charsetName) {
        String content = "";
        if (text != null) {
            byte[] bytes = text.getBytes();
            try {
                content = new String(bytes, charsetName);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return content;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_share:
                Intent intent = new Intent(this, WishShareActivity.class);
                intent.putExtra(PARAM_WISH, wish);
                startActivity(intent);
                break;
            case R.id.get_gift:
                requestGift();
                break;
        }

    }

    /**
     * On success, the trimmed link opens in a web page titled "领取礼物". A failed response shows a
     * toast and logs its code and message; a thrown error shows the same toast and logs the
     * throwable.
     */
    private void requestGift() {
        showProgressDialog();
        JZApp.getJzNetApi().getGifts(wish.getWishName())
                .compose(JZApp.workerSIOThreadChange())
                .subscribe(new Consumer<ApiResponse<GiftData>>() {
                    @Override
                    public void accept(ApiResponse<GiftData> giftData) throws Exception {
                        if (giftData.isSuccess()) {
                            String gift = giftData.getResult().getLink().trim();
                            AppUtils.openWebPage(asContext(), "领取礼物", gift);
                        } else {
                            showToast("请求失败");
                            logger.d("code is" + giftData.getCode(), "message is" + giftData.getMsg());
                        }
                        dismissProgressDialog();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        showToast("请求失败");
                        logger.d("getGift failed->", throwable);
                        dismissProgressDialog();
                    }
                });
    }

}
