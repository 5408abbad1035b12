/*
 * Shows the finished wish as a shareable card: its image, and a message built from the day count,
 * end date and name, under a white-tinted toolbar. Sharing starts from the button, or by itself
 * one second after setup. Both paths go through shareWish, which on first use screenshots the
 * window below the toolbar into a JPEG and wraps it in one ShareDialog. onActivityResult toasts
 * the share outcome and dismisses that dialog, and onDestroy cancels the pending automatic share.
 */
package com.lormevio.accounting.jz.wish;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.Wish;
import com.lormevio.accounting.dialog.ShareDialog;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.DateUtils;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.util.ImageUtil;
import com.lormevio.accounting.util.ShareImageUtil;
import com.lormevio.accounting.util.StatusBarUtil;
import com.lormevio.accounting.util.ToastCompat;
import com.squareup.picasso.Picasso;
import com.belnorex.yysharelib.ShareHelper;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Locale;

/**
 * 心愿分享页面
 */
public class WishShareActivity extends BaseActivity {

    /**
     * Built on the first share and reused, so every later share shows the same screenshot.
     */
    private ShareDialog shareDialog;

    private Runnable autoShareRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wish_share);
        initViews();
    }

    @Override
    protected boolean isSkinEnabled() {
        return false;
    }

    private void initViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setupToolbar(toolbar);
        int statusBarHeight = AppUtils.getStatusBarHeight(this);
        // Pushes the toolbar down by the status bar height, since the transparent status bar lets
        // the layout draw under it.
        toolbar.setPadding(0, statusBarHeight, 0, 0);
        StatusBarUtil.setTransparentStatusBar(this);
        Wish wish = getIntent().getParcelableExtra(WishFinishActivity.PARAM_WISH);
        ImageView wishImage = (ImageView) findViewById(R.id.wish_image);
        String wishImageName = wish.getWishImage();
        // Names with the wish_image prefix are bundled drawables looked up by name; any other name
        // loads through Picasso from its wish image URI, showing wish_image_def until it arrives.
        if (wishImageName.startsWith("wish_image")) {
            Drawable backgroundDrawable = AppUtils.getDrawableByName(this, wishImageName);
            wishImage.setImageDrawable(backgroundDrawable);
        } else {
            Picasso.with(this).load(ImageUtil.getWishImageUri(this, wishImageName)).placeholder(R.drawable.wish_image_def).into(wishImage);
        }
        TextView wishMsg = (TextView) findViewById(R.id.wish_msg);
        Date startDate = wish.getStartDate();
        Date endDate = wish.getEndDate();
        // Adds one so both ends count: a difference of 0 days reads as 1 day, and 9 as 10.
        int day = DateUtils.absDaysBetweenUnTruncated(startDate, endDate) + 1;
        String wishName = wish.getWishName();
        // Runs the escaped character through reencode before it ends the message.
        String emoji = reencode("\ud83d\udcb0", "UTF-8");
        wishMsg.setText(String.format(Locale.getDefault(), "历经%d天，\n在%s这一天，\n为自己的心愿\n“%s”\n存够了钱%s～", day, DateUtils.formatDateWithPattern(endDate, "yyyy年MM月dd日"), wishName, emoji));
        findViewById(R.id.btn_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareWish();
            }
        });
        Handler handler = JZApp.getDefaultUIHandler();
        // Opens the share flow by itself one second after setup, giving the layout time to draw so
        // the screenshot in takeScreenshot captures measured views and a real toolbar height.
        autoShareRunnable = new Runnable() {
            @Override
            public void run() {
                shareWish();
            }
        };
        handler.postDelayed(autoShareRunnable, 1000);
    }

    @Override
    protected void onDestroy() {
        // Drops the pending automatic share so it cannot open a dialog on a destroyed activity.
        if (autoShareRunnable != null) {
            JZApp.getDefaultUIHandler().removeCallbacks(autoShareRunnable);
        }
        super.onDestroy();
    }

    public void setupToolbar(Toolbar toolbar) {
        Drawable backIcon = ContextCompat.getDrawable(this, R.drawable.ic_toolbar_back_arrow);
        int textColor = ContextCompat.getColor(this, R.color.white);
        if (backIcon != null) {
            // mutate gives this drawable its own state, so the white tint does not reach other
            // users of the same resource.
            backIcon.mutate();
            backIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
            toolbar.setNavigationIcon(backIcon);
        }
        toolbar.setTitleTextColor(textColor);
    }

    private void shareWish() {
        // The screenshot is taken only here, so what is on screen at the first share, automatic or
        // tapped, is what every later share sends.
        if (shareDialog == null) {
            String imgPath = takeScreenshot();
            shareDialog = new ShareDialog(asContext(), imgPath);
            shareDialog.applyThemeColors();
        }
        shareDialog.showFromActivity(asContext());
        EventTracker.track(asContext(), "wish_share", "心愿分享");
    }

    /**
     * Returns an empty string when text is null or the charset is unsupported; otherwise it
     * decodes the text's default-charset bytes in the named charset.
     */
    public String reencode(String text, String charsetName) {
        if (text != null) {
            byte[] bytes = text.getBytes();
            try {
                return new String(bytes, charsetName);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else {
            return "";
        }
        return "";
    }

    /**
     * 处理分享结果回调
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Maps result codes to toasts: 0 success, 2 error, 1 cancelled, and any other code is only
        // logged; the dialog is dismissed in every case.
        ShareHelper.handleActivityResult(requestCode, resultCode, data, new ShareHelper.ShareCallback() {
            @Override
            public void onShareResult(int platformType, int errCode) {
                if (errCode == 0) {
                    ToastCompat.makeText(asContext(), "分享成功", Toast.LENGTH_SHORT).show();
                } else if (errCode == 2) {
                    ToastCompat.makeText(asContext(), "分享出错", Toast.LENGTH_SHORT).show();
                } else if (errCode == 1) {
                    ToastCompat.makeText(asContext(), "分享取消", Toast.LENGTH_SHORT).show();
                } else {
                    Log.e("share", "???????");
                }
                if (shareDialog != null) {
                    shareDialog.dismiss();
                }
            }
        });
        super.onActivityResult(requestCode, resultCode, data);
    }

    public String takeScreenshot() {
        //首先拿到根View
        View rootView = getWindow().getDecorView();
        rootView.setDrawingCacheEnabled(true);
        rootView.buildDrawingCache();
        //制作成bitmap
        int topHeight = AppUtils.getStatusBarHeight(this);
        Toolbar actionBarToolbar = (Toolbar) findViewById(R.id.toolbar);
        topHeight += actionBarToolbar.getHeight();
        WindowManager windowManager = getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        int screenWidth = display.getWidth();
        int screenHeight = display.getHeight();
        // Crops off the status bar and toolbar: with a 72 px status bar, a 168 px toolbar and a
        // 1920 px screen, the copy starts at y 240 and is 1680 px tall. If the toolbar is not laid
        // out yet, its height is 0 and it stays in the image.
        Bitmap rawBitmap = Bitmap.createBitmap(rootView.getDrawingCache(), 0, topHeight, screenWidth, screenHeight - topHeight);
        rootView.destroyDrawingCache();
        String path = ShareImageUtil.saveBitmap(this, "camera/wish_msg.jpg", rawBitmap);
        // After this only the saved file path outlives the call.
        rawBitmap.recycle();
        return path;
    }

}
