/*
 * Previews a saved share image and sends it to one of four targets. The image path comes from an
 * intent extra. Once the preview view is laid out, the bitmap is scaled to the view's width and
 * cropped to its height. onClick maps each button to a numeric type, and shareTo builds the
 * matching payload: a Weibo request, a direct WeChat intent, a WeChat media message or a QQ
 * bundle. Results that come back through onActivityResult go to ShareHelper, whose callback toasts
 * the outcome and closes the page.
 */
package com.lormevio.accounting.jz.shareBook;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.lormevio.accounting.R;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.ToastCompat;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.WeiboMessage;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.BaseRequest;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.belnorex.yysharelib.ShareHelper;

import java.io.File;
import java.util.UUID;

public class SharePreviewActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Assigned only when the preview runnable posted in initViews runs; shareTo and every payload
     * builder read the path from here.
     */
    private String filePath;
    private final static String EXTRA_FILE_PATH = "PARAM_FILE_PATH";

    public static Intent newIntent(Context context, String filePath) {
        Intent intent = new Intent(context, SharePreviewActivity.class);
        intent.putExtra(EXTRA_FILE_PATH, filePath);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_preview);
        initViews();
    }

    private void initViews() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        findViewById(R.id.share_weibo).setOnClickListener(this);
        findViewById(R.id.share_weixin).setOnClickListener(this);
        findViewById(R.id.share_pengyouquan).setOnClickListener(this);
        findViewById(R.id.share_qq).setOnClickListener(this);
        final ImageView preview = (ImageView) findViewById(R.id.share_preview);
        // Posting defers the work until the view has been laid out, so getWidth and getHeight
        // return its real size instead of zero.
        preview.post(new Runnable() {
            @Override
            public void run() {
                int width = preview.getWidth();
                int height = preview.getHeight();

                filePath = getIntent().getStringExtra(EXTRA_FILE_PATH);
                Bitmap bitmap = BitmapFactory.decodeFile(filePath);
                // The scale fits the bitmap's width to the view. For example, a 1080×1600 view and
                // a bitmap 2160 wide give scale 0.5. At most 1600 / 0.5 = 3200 rows are then taken
                // from the top of the source, and these scale down to fill the 1600 px height; a
                // shorter bitmap is used whole.
                float scale = width * 1.0f / bitmap.getWidth();
                Matrix matrix = new Matrix();
                matrix.postScale(scale, scale);
                Bitmap temp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), Math.min(bitmap.getHeight(), (int) (height / scale)), matrix, false);
                // createBitmap can return the source itself when nothing changes, so the source is
                // recycled only when a separate bitmap was produced.
                if (temp != bitmap)
                    bitmap.recycle();
                preview.setImageBitmap(temp);
            }
        });
    }

    @Override
    public void onClick(View v) {
        // The numbers are the type codes shareTo switches on: 0 and 1 are the two WeChat targets,
        // 2 is Weibo and 3 is QQ.
        switch (v.getId()) {

            case R.id.share_weibo:
                shareTo(2);
                break;

            case R.id.share_weixin:
                shareTo(0);
                break;

            case R.id.share_pengyouquan:
                shareTo(1);
                break;

            case R.id.share_qq:
                shareTo(3);
                break;

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        ShareHelper.handleActivityResult(requestCode, resultCode, data, new ShareHelper.ShareCallback() {
            @Override
            public void onShareResult(int shareType, int shareResult) {
                // Any result code, including one not listed here, ends with finish after its toast
                // or log line.
                if (shareResult == 0)
                    ToastCompat.makeText(asContext(), "分享成功", Toast.LENGTH_SHORT).show();
                else if (shareResult == 2)
                    ToastCompat.makeText(asContext(), "分享出错", Toast.LENGTH_SHORT).show();
                else if (shareResult == 1)
                    ToastCompat.makeText(asContext(), "分享取消", Toast.LENGTH_SHORT).show();
                else
                    logger.d("share", "???????");
                finish();//返回分享结果后，关闭预览页面
            }
        });
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Type 0 goes through this class's own intent-based shareToWeixin with the file path, while
     * type 1 goes through ShareHelper with a WXMediaMessage. Any other type does nothing.
     */
    private void shareTo(int type) {
        switch (type) {
            case 2://微博

                ShareHelper.shareToWeibo(this, buildWeiboRequest());
                break;
            case 0://微信好友

                shareToWeixin(filePath, false);
                break;
            case 1://微信朋友圈
                ShareHelper.shareToWeixin(this, buildImageMessage(), true);
                break;
            case 3://QQ
                Bundle params = buildQqParams();
                ShareHelper.shareToQQ(this, params);
                break;
        }
    }

    /**
     * Stops with a toast when the WeChat client is not installed. friendPlay picks the target
     * activity inside the WeChat package: the timeline screen when true, the image share screen
     * when false.
     */
    private void shareToWeixin(String filePath, boolean friendPlay) {
        if (!WXAPIFactory.createWXAPI(this.getApplicationContext(), "未配置", false).isWXAppInstalled()) {
            ToastCompat.makeText(this, "您还未安装微信客户端", Toast.LENGTH_SHORT).show();
            return;
        }
        String authority = getString(R.string.provider_authority);
        final int sdk_int = android.os.Build.VERSION.SDK_INT;
        Uri imgUri;
        if (sdk_int > 23) {
            try {
                imgUri = FileProvider.getUriForFile(this, authority, new File(filePath));//authority为用户提供者的authority
            } catch (Throwable t) {
                imgUri = Uri.fromFile(new File(filePath));
            }
        } else {
            imgUri = Uri.fromFile(new File(filePath));//从文件中创建uri
        }
        Intent intent = new Intent();
        ComponentName comp;
        if (friendPlay)
            comp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI");
        else
            comp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI");
        intent.setComponent(comp);
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, imgUri);
        intent.setType("image/jpeg");
        startActivity(Intent.createChooser(intent, "分享图片"));
    }

    /**
     * The image is referenced by its file path rather than embedded as bytes.
     */
    private WXMediaMessage buildImageMessage() {
        WXImageObject imgObj = new WXImageObject();
        imgObj.setImagePath(filePath);
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imgObj;
        return msg;
    }

    /**
     * Registers the app with the Weibo SDK and picks the request format from the client's reported
     * support level. At 10351 or higher it builds a multi-message request with a random
     * 32-character hex transaction id. Below that it builds a single-message request keyed by the
     * current time in milliseconds, with the app name as the image description.
     */
    private BaseRequest buildWeiboRequest() {
        IWeiboShareAPI mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(JZApp.getAppContext(), "未配置");
        mWeiboShareAPI.registerApp();
        if (mWeiboShareAPI.getWeiboAppSupportAPI() >= 10351) {
            WeiboMultiMessage message = new WeiboMultiMessage();

            ImageObject imageObject = new ImageObject();
            // On devices matched by AppUtils' device check and running API 23 or later, the image
            // is sent as a decoded bitmap instead of a path.
            if (AppUtils.isXiaomiDevice(this) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Bitmap source = BitmapFactory.decodeFile(filePath);
                // Bitmaps larger than 10 MiB are shrunk by dividing each side by the square root
                // of the size ratio, which divides the pixel count by that ratio. For example, 40
                // MiB gives scale sqrt(4) = 2, which halves width and height and lands near 10
                // MiB.
                if (source.getByteCount() > 10 * 1024 * 1024) {
                    double scale = Math.sqrt((1.0 * source.getByteCount()) / (10 * 1024 * 1024));
                    source = Bitmap.createScaledBitmap(source, (int) (source.getWidth() / scale), (int) (source.getHeight() / scale), true);
                }

                imageObject.setImageObject(source);
            } else imageObject.imagePath = filePath;
            message.imageObject = imageObject;
            SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
            request.multiMessage = message;
            request.transaction = UUID.randomUUID().toString().replace("-", "");
            return request;
        } else {
            ImageObject imageObject = new ImageObject();
            imageObject.imagePath = filePath;
            imageObject.description = asContext().getResources().getString(R.string.app_name);
            WeiboMessage message = new WeiboMessage();
            message.mediaObject = imageObject;
            SendMessageToWeiboRequest request = new SendMessageToWeiboRequest();
            request.transaction = String.valueOf(System.currentTimeMillis());
            request.message = message;
            return request;
        }
    }

    /**
     * The bundle passed to ShareHelper.shareToQQ carries the local image path, request type 5 and
     * the app name.
     */
    private Bundle buildQqParams() {
        Bundle bundle = new Bundle();
        bundle.putString("imageLocalUrl", filePath);
        bundle.putInt("req_type", 5);
        bundle.putString("appName", asContext().getResources().getString(R.string.app_name));
        return bundle;
    }
}
