/*
 * Bottom dialog with four share targets (WeChat friend, WeChat Moments, QQ and Weibo) for one of
 * three content modes picked by the constructor: a local image file, a web page given by title,
 * summary, target URL and optional thumbnail URL, or, when neither flag is set, a fixed promotion
 * of the app built from the SHARE_URL resource. A click maps to a TYPE_ constant. shareTo then
 * builds the matching WeChat message, QQ Bundle or Weibo request from the mode flags and sends it
 * through ShareHelper with the host recorded by showFromActivity or showFromFragment, after which
 * the optional ShareListener hears which target was chosen. In web-page mode the remote thumbnail
 * is fetched in the background into a field that the WeChat builder reads later.
 */
package com.lormevio.accounting.dialog;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.IntDef;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lormevio.accounting.R;
import com.lormevio.accounting.util.ToastCompat;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.EventTracker;
import com.belnorex.yysharelib.ShareHelper;
import com.lormevio.accounting.jz.JZApp;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMessage;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.BaseRequest;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.utils.Utility;
import com.squareup.picasso.Picasso;
import com.tencent.connect.share.QQShare;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.UUID;

/**
 * 分享弹窗
 */

public class ShareDialog extends BottomDialog implements View.OnClickListener {
    /**
     * Lint-only annotation (SOURCE retention) that limits shareTo and onShareSelected arguments to
     * the four TYPE_ constants.
     */
    @IntDef({TYPE_WEIXIN, TYPE_WEIXIN_TIMELINE, TYPE_QQ, TYPE_WEIBO})
    @Retention(RetentionPolicy.SOURCE)
    public @interface ShareType {

    }

    /**
     * These values reach ShareListener callers, so changing them changes what listeners receive.
     */
    public static final int TYPE_WEIXIN = 1;
    public static final int TYPE_WEIXIN_TIMELINE = 2;
    public static final int TYPE_QQ = 3;
    public static final int TYPE_WEIBO = 4;

    private Context context;
    private ShareListener listener;
    /**
     * Mode flags. Each builder tests isImageShare before isWebShare, and when both are false the
     * promotion content is sent.
     */
    private boolean isImageShare = false;
    private boolean isWebShare = false;
    private String imagePath;
    private String title;
    private String summary;
    private String targetUrl;
    private String thumbUrl;
    /**
     * Written by the background load in loadThumbnail and read on a later WeChat share. It stays
     * null until the download finishes, or for good if it fails.
     */
    private Bitmap thumbBitmap;
    private Activity activity;
    private Fragment fragment;

    /**
     * Only the web-page constructor calls this, and it returns at once when thumbUrl is null or
     * empty. Picasso's get() blocks, so it runs inside an Observable passed through
     * JZApp.workerIOThreadChange(). The emitter never emits or completes; the only effect is the
     * thumbBitmap field.
     */
    private void loadThumbnail() {
        if (TextUtils.isEmpty(thumbUrl)) {
            return;
        }

        io.reactivex.Observable
                .create(new io.reactivex.ObservableOnSubscribe<Bitmap>() {
                    @Override
                    public void subscribe(io.reactivex.ObservableEmitter<Bitmap> emitter) throws Exception {
                        try {
                            thumbBitmap = Picasso.with(getContext()).load(thumbUrl).get();
                        } catch (Exception e) {
                            // On failure thumbBitmap stays null and the bundled logo is used.
                            e.printStackTrace();
                        }
                    }
                })
                .compose(JZApp.workerIOThreadChange())
                .subscribe();
    }

    public ShareDialog(Context context) {
        // The cast is needed because a bare null would match both the ShareListener and the String
        // (imagePath) two-argument constructors.
        this(context, (ShareListener) null);
    }

    public ShareDialog(Context context, ShareListener listener) {
        super(context);

        this.context = context;
        this.listener = listener;
        setContentView(R.layout.view_share);
        findViewById(R.id.share_weibo).setOnClickListener(this);
        findViewById(R.id.share_weixin).setOnClickListener(this);
        findViewById(R.id.share_pengyouquan).setOnClickListener(this);
        findViewById(R.id.share_qq).setOnClickListener(this);
        findViewById(R.id.close).setOnClickListener(this);
    }

    /**
     * Replaces any listener given to a constructor; null stops the callbacks.
     */
    public void setShareListener(ShareListener listener) {
        this.listener = listener;
    }

    /**
     * Web-page mode. The thumbnail download starts here, so a WeChat share tapped before it
     * finishes uses the bundled logo instead.
     */
    public ShareDialog(Context context, String title, String summary, String targetUrl,
                       String thumbUrl) {
        this(context);
        this.title = title;
        this.summary = summary;
        this.targetUrl = targetUrl;
        this.thumbUrl = thumbUrl;

        this.isWebShare = true;

        loadThumbnail();
    }

    public ShareDialog(Context context, String imagePath) {
        this(context, imagePath, null);
    }

    /**
     * Image mode. this(context) first sets listener to null, so the listener given here is
     * assigned afterwards.
     */
    public ShareDialog(Context context, String imagePath, ShareListener listener) {
        this(context);
        this.imagePath = imagePath;
        this.isImageShare = true;
        this.listener = listener;
    }

    /**
     * Re-colours the sheet background, the four labels and the close button from color resources.
     * It overrides the layout's colours, so call it after construction and before showing.
     */
    public void applyThemeColors() {
        View rootView = findViewById(R.id.root_view);
        TextView weixinText = (TextView) findViewById(R.id.text_weixin);
        TextView pyquanText = (TextView) findViewById(R.id.text_pyquan);
        TextView qqText = (TextView) findViewById(R.id.text_qq);
        TextView weiboText = (TextView) findViewById(R.id.text_weibo);
        TextView quxiaoText = (TextView) findViewById(R.id.close);

        int whiteColor = ContextCompat.getColor(context, R.color.white);
        int prColor = ContextCompat.getColor(context, R.color.text_primary);
        int cancelBtnTextColor = ContextCompat.getColor(context, R.color.text_second);
        int cancelBtnBgColor = ContextCompat.getColor(context, R.color.skin_color_add_record_option_bg);

        rootView.setBackgroundColor(whiteColor);
        weixinText.setTextColor(prColor);
        pyquanText.setTextColor(prColor);
        qqText.setTextColor(prColor);
        weiboText.setTextColor(prColor);
        quxiaoText.setTextColor(cancelBtnTextColor);
        quxiaoText.setBackgroundColor(cancelBtnBgColor);

    }

    /**
     * The calendar analytics events fire only when imagePath is non-empty. Each share runs before
     * the listener is notified, and the listener is notified even when no host was recorded and
     * nothing was sent.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.share_weixin:
                if (!TextUtils.isEmpty(imagePath)) {
                    EventTracker.onEvent(context, "calendar_share_Weixin", "日历分享_微信好友");
                }
                shareTo(TYPE_WEIXIN);
                if (listener != null) {
                    listener.onShareSelected(TYPE_WEIXIN);
                }
                break;
            case R.id.share_pengyouquan:
                if (!TextUtils.isEmpty(imagePath)) {
                    EventTracker.onEvent(context, "calendar_share_weixin_cycle", "日历分享_朋友圈");
                }
                shareTo(TYPE_WEIXIN_TIMELINE);
                if (listener != null) {
                    listener.onShareSelected(TYPE_WEIXIN_TIMELINE);
                }
                break;
            case R.id.share_qq:
                if (!TextUtils.isEmpty(imagePath)) {
                    EventTracker.onEvent(context, "calendar_share_QQ", "日历分享_QQ");
                }
                shareTo(TYPE_QQ);
                if (listener != null) {
                    listener.onShareSelected(TYPE_QQ);
                }
                break;
            case R.id.share_weibo:
                if (!TextUtils.isEmpty(imagePath)) {
                    EventTracker.onEvent(context, "calendar_share_weibo", "日历分享_微博");
                }
                shareTo(TYPE_WEIBO);
                if (listener != null) {
                    listener.onShareSelected(TYPE_WEIBO);
                }
                break;
            case R.id.close:
                dismiss();
                break;
        }
    }

    /**
     * 调用{@linkplain ShareDialog#showFromActivity(Activity)}
     * 或{@linkplain ShareDialog#showFromFragment(Fragment)}
     *
     * @deprecated
     */
    @Override
    public void show() {
        // show() throws so that a host is always recorded before the dialog appears.
        throw new RuntimeException("call Show(Activity)");
    }

    public void showFromActivity(Activity activity) {
        // super.show() bypasses the throwing override.
        this.activity = activity;
        super.show();
    }

    public void showFromFragment(Fragment fragment) {
        this.fragment = fragment;
        super.show();
    }

    @Override
    public void dismiss() {
        // Dropping the hosts keeps the closed dialog from holding an Activity or Fragment.
        activity = null;
        fragment = null;
        super.dismiss();
    }

    /**
     * For the WeChat friend target in image mode, shareImageToWeixin is used instead of a
     * ShareHelper message, whichever host is set. Moments always goes through createWxMessage,
     * which wraps the image in a WXImageObject when in image mode. Weibo passes fragment whenever
     * activity is null.
     */
    private void shareTo(@ShareType int selectedType) {
        switch (selectedType) {
            case TYPE_WEIXIN://微信
                if (activity != null) {
                    if (isImageShare) {
                        shareImageToWeixin(imagePath, false);
                    } else {
                        ShareHelper.shareToWeixin(activity, createWxMessage(), false);
                    }
                } else if (fragment != null) {
                    if (isImageShare) {
                        shareImageToWeixin(imagePath, false);
                    } else {
                        ShareHelper.shareToWeixin(fragment, createWxMessage(), false);
                    }
                }
                break;

            case TYPE_QQ://qq
                if (activity != null) {
                    ShareHelper.shareToQQ(activity, createQqBundle());
                } else if (fragment != null) {
                    ShareHelper.shareToQQ(fragment, createQqBundle());
                }
                break;
            case TYPE_WEIXIN_TIMELINE: {
                if (activity != null) {
                    ShareHelper.shareToWeixin(activity, createWxMessage(), true);
                } else if (fragment != null) {
                    ShareHelper.shareToWeixin(fragment, createWxMessage(), true);
                }
            }
            break;

            case TYPE_WEIBO: {
                if (activity != null) {
                    ShareHelper.shareToWeibo(activity, createWeiboRequest());
                } else {
                    ShareHelper.shareToWeibo(fragment, createWeiboRequest());
                }
            }
            break;
        }
    }

    /**
     * Sends the image file straight to a WeChat activity with an ACTION_SEND intent, after first
     * checking through the WeChat SDK that the app is installed. The only caller passes toTimeline
     * false, so the ShareImgUI component is used.
     */
    private void shareImageToWeixin(String imagePath, boolean toTimeline) {
        String appId = "未配置";
        IWXAPI api = WXAPIFactory.createWXAPI(context.getApplicationContext(), appId, false);
        if (!api.isWXAppInstalled()) {
            ToastCompat.makeText(context, "您还未安装微信客户端", Toast.LENGTH_SHORT).show();
            return;
        }

        Uri uri;
        String authority = context.getString(R.string.provider_authority);
        // Above M, meaning API 24 and later, a content URI from FileProvider is used. Any
        // Throwable from it, such as a path outside the provider's configured roots, falls back to
        // a plain file URI.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            try {
                uri = FileProvider.getUriForFile(context, authority, new File(imagePath));
            } catch (Throwable e) {
                uri = Uri.fromFile(new File(imagePath));
            }
        } else {
            uri = Uri.fromFile(new File(imagePath));
        }
        Intent intent = new Intent();
        if (toTimeline) {
            ComponentName comp = new ComponentName(
                    "com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI");
            intent.setComponent(comp);
        } else {
            ComponentName comp = new ComponentName(
                    "com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI");
            intent.setComponent(comp);
        }
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.setType("image/jpeg");
        // The explicit component picks the WeChat screen, and the chooser titled 分享图片 wraps that
        // intent.
        context.startActivity(Intent.createChooser(intent, "分享图片"));
    }

    /**
     * QQ parameters per mode. Image mode sends only the local file path with the image type. Web
     * mode passes thumbUrl itself as the image URL, so it never needs the downloaded bitmap, and
     * falls back to the share_logo string when thumbUrl is empty. The app name is added in every
     * mode.
     */
    private Bundle createQqBundle() {
        Bundle params = new Bundle();
        if (isImageShare) {
            params.putString(QQShare.SHARE_TO_QQ_IMAGE_LOCAL_URL, imagePath);
            params.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE, QQShare.SHARE_TO_QQ_TYPE_IMAGE);
        } else if (isWebShare) {
            params.putString(QQShare.SHARE_TO_QQ_TITLE, title);
            params.putString(QQShare.SHARE_TO_QQ_SUMMARY, summary);
            params.putString(QQShare.SHARE_TO_QQ_TARGET_URL, targetUrl);
            if (TextUtils.isEmpty(thumbUrl)) {
                params.putString(QQShare.SHARE_TO_QQ_IMAGE_URL,
                        getContext().getResources().getString(R.string.share_logo));
            } else {
                params.putString(QQShare.SHARE_TO_QQ_IMAGE_URL, thumbUrl);
            }
            params.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE, QQShare.SHARE_TO_QQ_TYPE_DEFAULT);
        } else {
            params.putString(QQShare.SHARE_TO_QQ_TITLE, getAppDescription());
            params.putString(QQShare.SHARE_TO_QQ_SUMMARY, "财务管理第一步，从记录消费生活开始");
            params.putString(QQShare.SHARE_TO_QQ_TARGET_URL,
                    getContext().getString(R.string.SHARE_URL));
            params.putString(QQShare.SHARE_TO_QQ_IMAGE_URL,
                    getContext().getResources().getString(R.string.share_logo));
            params.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE, QQShare.SHARE_TO_QQ_TYPE_DEFAULT);
        }
        params.putString(QQShare.SHARE_TO_QQ_APP_NAME,
                getContext().getResources().getString(R.string.app_name));
        return params;
    }

    /**
     * Package-private, so other classes in this package can reuse the same title text.
     */
    String getAppDescription() {
        return getContext().getResources().getString(R.string.app_name)+",一种快速实现财务自由的方式~";
    }

    /**
     * 创建微信分享内容
     */
    private WXMediaMessage createWxMessage() {
        // Builds the WeChat message per mode: an image object from the file path, a webpage with
        // the caller's title and summary, or the promotion webpage at SHARE_URL with fixed text
        // and the logo thumbnail.
        WXMediaMessage wxMessage;

        if (isImageShare) {
            WXImageObject imageObject = new WXImageObject();
            imageObject.setImagePath(imagePath);
            wxMessage = new WXMediaMessage();
            wxMessage.mediaObject = imageObject;
        } else if (isWebShare) {
            WXWebpageObject webpageObject = new WXWebpageObject();
            webpageObject.webpageUrl = targetUrl;
            wxMessage = new WXMediaMessage(webpageObject);
            wxMessage.title = title;
            wxMessage.description = summary;
            Bitmap thumb = BitmapFactory.decodeResource(getContext().getResources(),
                    R.mipmap.ic_share_logo);
            // Thumbnail choice in web mode: with no thumbUrl, or with a thumbUrl whose download
            // has not finished or has failed, the logo PNG bytes are used; only a loaded
            // thumbBitmap is passed to setThumbImage.
            if (TextUtils.isEmpty(thumbUrl)) {
                wxMessage.thumbData = toPngBytes(thumb, true);
            } else if (thumbBitmap == null) {
                wxMessage.thumbData = toPngBytes(thumb, true);
            } else {
                wxMessage.setThumbImage(thumbBitmap);
            }
        } else {
            WXWebpageObject webpageObject = new WXWebpageObject();
            webpageObject.webpageUrl = getContext().getString(R.string.SHARE_URL);
            wxMessage = new WXMediaMessage(webpageObject);
            wxMessage.title = getAppDescription();
            wxMessage.description = "财务管理第一步，从记录消费生活开始";
            Bitmap thumb = BitmapFactory.decodeResource(getContext().getResources(),
                    R.mipmap.ic_share_logo);
            wxMessage.thumbData = toPngBytes(thumb, true);
        }

        return wxMessage;
    }

    /**
     * Builds the Weibo request after registering the app. Clients whose getWeiboAppSupportAPI()
     * value is at least 10351 get a multi-message request with text and image objects; other
     * clients get a single-media request with the transaction set to the current time in
     * milliseconds.
     */
    private BaseRequest createWeiboRequest() {

        IWeiboShareAPI weiBoShareApi = WeiboShareSDK.createWeiboAPI(JZApp.getAppContext(),
                "未配置");
        weiBoShareApi.registerApp();
        BaseRequest request = null;
        if (weiBoShareApi.getWeiboAppSupportAPI() >= 10351) {
            WeiboMultiMessage weiboMessage = new WeiboMultiMessage();

            ImageObject imageObject = new ImageObject();
            if (isImageShare) {
                // A decoded bitmap is sent only when AppUtils.shouldShareBitmap agrees and the
                // device runs API 23 or later; otherwise only the file path is set.
                if (AppUtils.shouldShareBitmap(context) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
                    if (bitmap.getByteCount() > 10 * 1024 * 1024) { // 超过10M压缩
                        // Byte count grows with pixel area, so dividing both sides by the square
                        // root of the ratio brings the result back near 10 MiB. For example, a
                        // 4000x3000 ARGB_8888 image holds 48,000,000 bytes, the ratio is about
                        // 4.58, the scale is about 2.14, and the result is 1869x1402, or
                        // 10,481,352 bytes.
                        double scale = Math.sqrt(1.0 * bitmap.getByteCount() / (10 * 1024 * 1024));
                        bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() / scale),
                                (int) (bitmap.getHeight() / scale), true);
                    }
                    imageObject.setImageObject(bitmap);
                } else {
                    imageObject.imagePath = imagePath;
                }
            } else if (isWebShare) {
                TextObject textObject = new TextObject();
                // The three parts are joined with no separators between them.
                textObject.text = title + summary + targetUrl;
                weiboMessage.textObject = textObject;

                Bitmap bmp = BitmapFactory.decodeResource(getContext().getResources(),
                        R.mipmap.bg_weibo_share);
                imageObject.setImageObject(bmp);
                bmp.recycle();
            } else {
                TextObject textObject = new TextObject();
                String appName = activity != null ? activity.getResources().getString(R
                        .string.app_name) : fragment.getResources().getString(R.string.app_name);
                textObject.text = appName + "——财务管理第一步，从记录消费生活开始！" +
                        " " + getContext().getString(R.string.SHARE_URL);
                weiboMessage.textObject = textObject;

                Bitmap bmp = BitmapFactory.decodeResource(getContext().getResources(),
                        R.mipmap.bg_weibo_share);
                imageObject.setImageObject(bmp);
                bmp.recycle();
            }

            weiboMessage.imageObject = imageObject;
            SendMultiMessageToWeiboRequest requests = new SendMultiMessageToWeiboRequest();
            requests.multiMessage = weiboMessage;
            // A random UUID with its dashes removed gives a 32-character hex transaction id.
            requests.transaction = UUID.randomUUID().toString().replace("-", "");
            request = requests;
        } else {
            if (isImageShare) {
                ImageObject imageObject = new ImageObject();
                imageObject.imagePath = imagePath;
                imageObject.description = getContext().getResources().getString(R.string.app_name);
                WeiboMessage message = new WeiboMessage();
                message.mediaObject = imageObject;
                SendMessageToWeiboRequest requests = new SendMessageToWeiboRequest();
                requests.transaction = String.valueOf(System.currentTimeMillis());
                requests.message = message;
                request = requests;
            } else if (isWebShare) {
                WebpageObject webpageObject = new WebpageObject();
                // Each webpage object gets a fresh GUID from the Weibo SDK as its identifier.
                webpageObject.identify = Utility.generateGUID();
                webpageObject.title = title;
                webpageObject.actionUrl = targetUrl;
                webpageObject.setThumbImage(BitmapFactory.decodeResource(
                        getContext().getResources(), R.mipmap.ic_share_logo));
                webpageObject.description = summary;

                WeiboMessage message = new WeiboMessage();
                message.mediaObject = webpageObject;
                webpageObject.defaultText = title;
                SendMessageToWeiboRequest requests = new SendMessageToWeiboRequest();
                requests.transaction = String.valueOf(System.currentTimeMillis());
                requests.message = message;
                request = requests;
            } else {
                WebpageObject webpageObject = new WebpageObject();
                webpageObject.identify = Utility.generateGUID();
                String appName = activity != null ? activity.getResources().getString(R.string
                        .app_name) : fragment.getResources().getString(R.string.app_name);
                webpageObject.title = appName + "——财务管理第一步，从记录消费生活开始！";
                webpageObject.actionUrl = getContext().getString(R.string.SHARE_URL);
                webpageObject.setThumbImage(BitmapFactory.decodeResource(
                        getContext().getResources(), R.mipmap.ic_share_logo));
                webpageObject.description =
                        getContext().getResources().getString(R.string.app_name);

                WeiboMessage message = new WeiboMessage();
                message.mediaObject = webpageObject;
                webpageObject.defaultText = getAppDescription();
                SendMessageToWeiboRequest requests = new SendMessageToWeiboRequest();
                requests.transaction = String.valueOf(System.currentTimeMillis());
                requests.message = message;
                request = requests;
            }
        }

        return request;
    }

    /**
     * Called after shareTo returns, with the TYPE_ constant of the tapped target; closing the
     * dialog does not call it.
     */
    public interface ShareListener {
        void onShareSelected(@ShareType int selectedType);
    }

    //Util tools
    public static byte[] toPngBytes(Bitmap bitmap, boolean recycle) {
        // Public static copy of the PNG helper. With recycle true the bitmap cannot be used
        // afterwards. The quality value has no effect on PNG output, and closing the byte stream
        // does nothing.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        if (recycle) {
            bitmap.recycle();
        }
        byte[] bytes = out.toByteArray();
        int length = bytes.length;
        try {
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bytes;
    }

}
