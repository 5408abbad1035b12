/*
 * Shows the app's contact channels (a WeChat official account, a Weibo account, a QQ group and a
 * WeChat group), fetched from the server when the view is created, and lets the user act on each
 * one. loadAboutUs passes a successful result to showAboutUs, which fills the four text views and
 * stores the QQ group key and Weibo id in fields that later clicks read. Tapping a row logs an
 * analytics event and then either joins the QQ group or copies that row's text to the clipboard
 * and offers to open the matching app. bindViews must run before the request, since the result
 * handler writes into the views it looks up.
 */
package com.lormevio.accounting.jz;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import com.lormevio.accounting.R;
import com.lormevio.accounting.dialog.TwoButtonDialog;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.util.PrefUtils;
import com.lormevio.accounting.net.ApiResponse;
import com.lormevio.accounting.net.data.AboutUsData;

public class FeedBackFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Type tags passed from onClick to showCopyDialog; they pick which text is copied, which
     * message is shown and which app the positive button opens.
     */
    public static final String WXGZH_TYPE = "TYPE_WXGZH";
    public static final String WEIBO_TYPE = "TYPE_WEIBO";
    public static final String WEIXIN_TYPE = "TYPE_WEIXIN";
    /**
     * Key handed to AppUtils.joinQqGroup; it stays null until a response carries a non-empty
     * Android group key.
     */
    String qqGroupKey;
    String weiboUid = "1234567890";

    private TextView wxgzhText;
    private TextView weiboText;
    private TextView weixinText;
    private TextView qqText;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_feedback, container, false);
        bindViews(v);
        // Runs on every view creation, so a recreated view requests the data again; the resulting
        // disposable is handed to addDisposable.
        loadAboutUs();
        return v;
    }

    private void bindViews(View v) {
        wxgzhText = (TextView) v.findViewById(R.id.wxgzh_text);
        weiboText = (TextView) v.findViewById(R.id.weibo_text);
        weixinText = (TextView) v.findViewById(R.id.weixin_text);
        qqText = (TextView) v.findViewById(R.id.qq_text);

        setClickListenersByIds(v, new int[]{R.id.wxgzh, R.id.weibo, R.id.qq, R.id.weixin});
    }

    private void loadAboutUs() {
        // With no connection it only shows a toast and returns, so the views keep their layout
        // text and the fields keep their initial values.
        if (!AppUtils.isNetworkAvailable(getContext())) {
            Toast.makeText(getContext(), R.string.network_not_connected, Toast.LENGTH_LONG).show();
            return;
        }
        String accessToken = PrefUtils.getString(getContext(), "accessToken");
        Disposable disposable = JZApp.getJzNetApi().getAboutUs("com.jz.rj", accessToken).compose(JZApp.workerSIOThreadChange()).subscribe(new Consumer<ApiResponse<AboutUsData>>() {
            @Override
            public void accept(ApiResponse<AboutUsData> response) throws Exception {
                // A response that is not ok is dropped without notice, and a failure is only
                // logged, so in either case the screen keeps what it already shows.
                if (response.isOk()) {
                    showAboutUs(response.getResult());
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                logger.d("getDataAboutUs failed->", throwable);
            }
        });
        addDisposable(disposable);
    }


    private void showAboutUs(AboutUsData data) {
        if (data == null) {
            return;
        }

        wxgzhText.setText(data.getWechatGzh());
        weiboText.setText(data.getSinaBlog());
        qqText.setText(data.getQqGroup());
        weixinText.setText(data.getWechatGroup());

        // Only non-empty values replace the key and uid, so an empty field in a later response
        // leaves the earlier value in place; the key is also saved to preferences.
        if (!TextUtils.isEmpty(data.getGroupKeyAndroid())) {
            qqGroupKey = data.getGroupKeyAndroid();
            PrefUtils.putString(getContext(), "SP_JOIN_QQ_GROUP_KEY", qqGroupKey);
        }
        if (!TextUtils.isEmpty(data.getSinaBlogId())) {
            weiboUid = data.getSinaBlogId();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.wxgzh:
                EventTracker.onEvent(getContext(), "aboutus_weixin", "关于我们-微信公众号");
                showCopyDialog(WXGZH_TYPE);
                break;
            case R.id.weibo:
                EventTracker.onEvent(getContext(), "aboutus_sina", "关于我们-新浪微博");
                showCopyDialog(WEIBO_TYPE);
                break;
            case R.id.qq:
                EventTracker.onEvent(getContext(), "aboutus_qq_group", "关于我们-QQ群");
                // Unlike the other rows this copies nothing; it passes the current key, which is
                // still null if no response has supplied one.
                AppUtils.joinQqGroup(getContext(), qqGroupKey);
                break;
            case R.id.weixin:
                EventTracker.onEvent(getContext(), "aboutus_weixin_group", "关于我们-微信群");
                showCopyDialog(WEIXIN_TYPE);
                break;
        }
    }

    private void showCopyDialog(final String type) {
        ClipboardManager cmb = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        String message = null;
        String positiveButtonText = null;
        if (type.equals(WXGZH_TYPE)) {
            // Each branch copies the text currently shown in its row, so before a successful
            // response the layout's own text is what gets copied.
            cmb.setPrimaryClip(ClipData.newPlainText("公众号", wxgzhText.getText()));
            message = "已复制微信公众号\n有鱼记账，帮你打理好你的小家！";
            positiveButtonText = "打开微信";
        } else if (type.equals(WEIBO_TYPE)) {
            cmb.setPrimaryClip(ClipData.newPlainText("微博账号", weiboText.getText()));
            message = "已复制微博账号\n关注后，一起愉快玩耍！";
            positiveButtonText = "打开微博";
        } else if (type.equals(WEIXIN_TYPE)) {
            cmb.setPrimaryClip(ClipData.newPlainText("微信群号", weixinText.getText()));
            message = "已复制鱼仔微信\n添加鱼仔，邀你加入官方微信群";
            positiveButtonText = "打开微信";
        }
        // Show the configured app name instead of the default one
        message = message.replace("有鱼记账", getResources().getString(R.string.app_name));
        new TwoButtonDialog(getContext())
                .setMessage(message)
                .setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // Both WeChat types launch WeChat through its launch intent; any other
                            // type opens the Weibo profile link through a chooser, and any
                            // exception while starting either app becomes a toast worded by type.
                            if (type.equals(WXGZH_TYPE) || type.equals(WEIXIN_TYPE)) {
                                startActivity(getActivity().getPackageManager().getLaunchIntentForPackage("com.tencent.mm"));
                            } else {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(String.format("sinaweibo://userinfo?uid=%s", weiboUid)));
                                Intent chooser = Intent.createChooser(intent, "Weibo");
                                startActivity(chooser);
                            }
                        } catch (Exception e) {
                            Toast.makeText(getContext(), type.equals(WEIBO_TYPE) ? "未安装微博" : "未安装微信", Toast.LENGTH_LONG).show();
                        }
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }
}
