/*
 * Bottom dialog that invites someone into a shared account book by sharing one link to WeChat or
 * QQ. The constructors wire the three buttons, and prepareShareContent builds the URL-encoded
 * query and the summary text that both share builders reuse. The dialog has to be opened with
 * showFromActivity or showFromFragment, because the share calls go through the host stored there;
 * plain show() throws, and dismiss clears the host. A click becomes a numeric target, and shareTo
 * then builds a WeChat webpage message or a QQ Bundle, hands it to ShareHelper and logs an
 * analytics event.
 */
package com.lormevio.accounting.dialog;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.View;

import com.lormevio.accounting.R;
import com.lormevio.accounting.jz.JZApp;
import com.tencent.connect.share.QQShare;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.belnorex.yysharelib.ShareHelper;
import com.lormevio.accounting.util.EventTracker;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;

/**
 * 暗号分享弹窗
 */

public class ShareBooksCodeDialog extends BottomDialog implements View.OnClickListener {
    /**
     * Base page of the invite link; the share builders append query to it unchanged.
     */
    private static final String SHARE_CODE_URL = "http://share.example/5/invite/index.html";

    private Context context;
    /**
     * Host recorded by whichever show method opened the dialog; shareTo checks activity first,
     * then fragment, and dismiss resets both to null.
     */
    private Activity activity;
    private Fragment fragment;
    /**
     * Both stay null until prepareShareContent runs, so with the one-argument constructor it must
     * be called before a share button is tapped, or SHARE_CODE_URL.concat(query) throws a
     * NullPointerException.
     */
    private String query, shareSummary;

    public ShareBooksCodeDialog(@NonNull Context context) {
        super(context);

        this.context = context;
        setContentView(R.layout.view_share_books_code_dialog);
        findViewById(R.id.share_weixin).setOnClickListener(this);
        findViewById(R.id.share_qq).setOnClickListener(this);
        findViewById(R.id.close).setOnClickListener(this);
    }

    public ShareBooksCodeDialog(@NonNull Context context, String name, String bookName,
                                String code, String pic, String endTime) {
        this(context);
        prepareShareContent(name, bookName, code, pic, endTime);
    }

    public void prepareShareContent(String name, String bookName, String code,
                                    String pic, String endTime) {
        // Each value is encoded so reserved characters cannot break the query, e.g. a book named
        // "Home & Car" becomes books=Home+%26+Car. The parameter order here differs from the
        // argument order.
        query = String.format("?name=%s&pic=%s&code=%s&books=%s&endtime=%s",
                urlEncode(name),
                urlEncode(pic),
                urlEncode(code),
                urlEncode(bookName),
                urlEncode(endTime));

        // The summary is display text, so it uses the raw, unencoded name and book name.
        shareSummary = String.format("%s邀请你加入【%s】，希望和你开启共享记账之旅，快来！", name, bookName);
    }

    /**
     * A null input makes URLEncoder throw, the catch returns the null, and String.format then
     * writes the text "null", e.g. pic=null.
     */
    private String urlEncode(String str) {
        String encoded;
        try {
            encoded = URLEncoder.encode(str, "utf-8");
        } catch (Exception ex) {
            encoded = str;
        }
        return encoded;
    }

    @Override
    public void onClick(View view) {
        // -1 means no share. The close button leaves it at -1 and only dismisses. 0 and 3 are the
        // only values shareTo handles.
        int shareTo = -1;
        switch (view.getId()) {
            case R.id.share_weixin:
                shareTo = 0;
                break;
            case R.id.share_qq:
                shareTo = 3;
                break;
            case R.id.close:
                dismiss();
                break;
        }

        if (shareTo != -1) {
            shareTo(shareTo);
        }
    }

    /**
     * 调用{@linkplain ShareBooksCodeDialog#showFromActivity(Activity)}
     * 或{@linkplain ShareBooksCodeDialog#showFromFragment(Fragment)}
     *
     * @deprecated
     */
    @Override
    public void show() {
        // Throwing forces callers onto the methods that record a host; without one, shareTo would
        // send nothing.
        throw new RuntimeException("call Show(Activity)");
    }

    public void showFromActivity(Activity activity) {
        this.activity = activity;
        // super.show() is called directly because this class's own show() throws.
        super.show();
    }

    public void showFromFragment(Fragment fragment) {
        this.fragment = fragment;
        super.show();
    }

    @Override
    public void dismiss() {
        // Dropping the host references keeps the closed dialog from holding the Activity or
        // Fragment.
        activity = null;
        fragment = null;
        super.dismiss();
    }

    /**
     * If no host was recorded, nothing is sent, but the analytics event is still logged.
     */
    private void shareTo(int selectedType) {
        switch (selectedType) {
            case 0://微信
                if (activity != null) {
                    ShareHelper.shareToWeixin(activity, createWxMessage(), false);
                } else if (fragment != null) {
                    ShareHelper.shareToWeixin(fragment, createWxMessage(), false);
                }
                EventTracker.onEvent(JZApp.getAppContext(), "sb_anhao_share_to_wx", "共享记账-暗号分享到微信");
                break;
            case 3://qq
                if (activity != null) {
                    ShareHelper.shareToQQ(activity, createQqParams());
                } else if (fragment != null) {
                    ShareHelper.shareToQQ(fragment, createQqParams());
                }
                EventTracker.onEvent(JZApp.getAppContext(), "sb_anhao_share_to_qq", "共享记账-暗号分享到QQ");
                break;
        }
    }

    private Bundle createQqParams() {
        Bundle params = new Bundle();
        params.putString(QQShare.SHARE_TO_QQ_TITLE, getAppName());
        params.putString(QQShare.SHARE_TO_QQ_SUMMARY, shareSummary);
        params.putString(QQShare.SHARE_TO_QQ_TARGET_URL, SHARE_CODE_URL.concat(query));
        params.putString(QQShare.SHARE_TO_QQ_IMAGE_URL,
                getContext().getResources().getString(R.string.share_logo));
        // The default QQ type is a link share made of title, summary, target URL and image URL.
        params.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE, QQShare.SHARE_TO_QQ_TYPE_DEFAULT);
        params.putString(QQShare.SHARE_TO_QQ_APP_NAME,
                getContext().getResources().getString(R.string.app_name));
        return params;
    }

    private String getAppName() {
        return getContext().getResources().getString(R.string.app_name);
    }

    /**
     * 创建微信分享内容
     */
    private WXMediaMessage createWxMessage() {

        WXWebpageObject webpageObject = new WXWebpageObject();
        webpageObject.webpageUrl = SHARE_CODE_URL.concat(query);
        WXMediaMessage wxMessage = new WXMediaMessage(webpageObject);
        wxMessage.title = getAppName();
        wxMessage.description = shareSummary;
        // The bundled logo is decoded on every share and recycled by toPngBytes once its PNG bytes
        // are taken.
        Bitmap thumb = BitmapFactory.decodeResource(getContext().getResources(),
                R.mipmap.ic_share_logo);
        wxMessage.thumbData = toPngBytes(thumb, true);
        return wxMessage;
    }

    //Util tools
    private static byte[] toPngBytes(Bitmap bitmap, boolean recycle) {
        // Encodes the bitmap as PNG; the quality argument of 100 has no effect because PNG is
        // lossless. With recycle true the bitmap is unusable afterwards. Closing a
        // ByteArrayOutputStream does nothing, so the catch only prints.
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
