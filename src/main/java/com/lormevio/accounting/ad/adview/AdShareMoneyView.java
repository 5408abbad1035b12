/*
 * Shows the user's daily share-money status in one tappable row and lets them join the draw or
 * claim a prize from it. The row fetches its status from the server when an ad list arrives and
 * again each time its window gains focus. Each fetch stores the status code in a field and updates
 * the button, the waiting label and the bonus amount. A tap on the button then uses that stored
 * code to send either the join request or the claim request, and the reply opens a result or
 * binding dialog. Unregistered users get a login toast and are sent to login instead. Any pending
 * request is disposed when the view is detached.
 */
package com.lormevio.accounting.ad.adview;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import com.lormevio.accounting.R;
import com.lormevio.accounting.advert.AdCallback;
import com.lormevio.accounting.ad.model.BonusAd;
import com.lormevio.accounting.data.BonusResponse;
import com.lormevio.accounting.jz.IdentityActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.LoginsActivity;
import com.lormevio.accounting.jz.ShareMoneyActivity;
import com.lormevio.accounting.jz.setup.CheckBphoneActivity;
import com.lormevio.accounting.net.ApiResponse;
import com.lormevio.accounting.ui.XGifView;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.util.Logger2;
import com.lormevio.accounting.util.PrefUtils;
import com.lormevio.accounting.util.StringUtil;
import com.lormevio.accounting.util.ToastCompat;
import com.g.a.SkinManager;

import java.util.List;

/**
 * The ad-loading callback, onAdsLoaded, is what first decides whether this row is hidden or starts
 * fetching its status.
 */
public class AdShareMoneyView extends LinearLayout implements AdCallback<BonusAd> {

    /**
     * Shown in the dialog after joining succeeds, with the "7天" part highlighted in color.
     */
    private static final String prizeExpireTip = "开奖后7天内不领奖默认弃奖哦";
    private TextView moneyNumberView;
    private TextView shareButton;
    private TextView waitMoneyView;
    /**
     * This is the last status code from a successful status fetch, and it is 0 until the first
     * one. Until then, taps on the button do nothing, because dispatchStatusAction only acts on
     * 1000 and 4000.
     */
    private int status;
    /**
     * Holds only the most recent request, since each of the three request methods overwrites it.
     * onDetachedFromWindow disposes whatever it holds at that moment.
     */
    private Disposable disposable;
    /**
     * The constructor's context, used to build the toasts and dialogs and to start activities.
     */
    private Context context;

    public AdShareMoneyView(Context context) {
        this(context, null);
    }

    public AdShareMoneyView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AdShareMoneyView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        setOrientation(HORIZONTAL);
        setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        // The background is looked up by name through the skin manager, so it follows the current
        // skin rather than a fixed resource.
        setBackgroundDrawable(SkinManager.getInstance().getResources().getDrawable("skin_bg_view_selector"));

        // The layout is inflated with attachToRoot set to true, so its children become children of
        // this LinearLayout, and the findViewById calls below find them.
        LayoutInflater.from(context).inflate(R.layout.ad_sharemoney_view, this, true);
        moneyNumberView = (TextView) findViewById(R.id.tv_money_number);
        shareButton = (TextView) findViewById(R.id.tv_share_money);
        waitMoneyView = (TextView) findViewById(R.id.tv_wait_money);
        shareButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                EventTracker.onEvent(getContext(), "wallet_sharemoney", "点“参与分钱”");
                // The registration check happens before the status dispatch, so an unregistered
                // user never sends the join or claim request.
                if (JZApp.getCurrentUser().isUserRegistered()) {
                    dispatchStatusAction();
                } else {
                    // The toast lasts 1000 ms, and the login screen opens after the same 1000 ms
                    // delay, so the message is seen before the screen changes.
                    ToastCompat.showForDuration(Toast.makeText(context, "请先登录", Toast.LENGTH_LONG), 1000);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            context.startActivity(LoginsActivity.createTypeIntent(context, 0, false));
                        }
                    }, 1000);
                }
            }
        });
        // A tap anywhere else on the row opens the detail screen. Taps on the clickable button go
        // to the button's own listener instead.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!JZApp.getCurrentUser().isUserRegistered()) {
                    ToastCompat.showForDuration(Toast.makeText(context, "请先登录", Toast.LENGTH_LONG), 1000);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            context.startActivity(LoginsActivity.createTypeIntent(context, 0, false));
                        }
                    }, 1000);
                    return;
                }
                EventTracker.onEvent(context, "wallet_sharemoneydetail", "点“天天分钱详情页”");
                context.startActivity(new Intent(context, ShareMoneyActivity.class));
            }
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        // The status is refreshed on every focus gain, so returning from the login, phone-binding
        // or identity screens, or closing a dialog, shows the server's current state.
        if (hasWindowFocus) {
            requestStatus();
        }
        super.onWindowFocusChanged(hasWindowFocus);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Disposing stops a pending reply from touching these views after detach. Setting the
        // field to null makes a second detach a no-op.
        if (disposable != null) {
            disposable.dispose();
            disposable = null;
        }
    }

    private void dispatchStatusAction() {
        // Only 1000 (join) and 4000 (won but not claimed) lead anywhere. For example, status 3000
        // does nothing here, and requestStatus hides the button in that state anyway.
        switch (status) {
            case 1000: { //参加
                requestShare();
                break;
            }
            case 4000: {//已中奖，未领奖
                getMoney();
                break;
            }
        }
    }

    /**
     * 参与分钱请求
     */
    private void requestShare() {
        // The request runs through the app's thread transformer. Request errors reach the empty
        // error consumer and are dropped.
        disposable = JZApp.getJzNetApi()
                .participateLottery()
                .compose(JZApp.workerSIOThreadChange())
                .subscribe(new Consumer<ApiResponse>() {
                    @Override
                    public void accept(ApiResponse response) throws Exception {
                        // Success only shows the auto-closing dialog, and the status is not
                        // refetched here. When that dialog closes, the window regains focus and
                        // onWindowFocusChanged refetches it.
                        if (response.isSuccess()) {
                            EventTracker.onEvent(getContext(), "wallet_sharemoney_success", "参与分钱成功");
                            showShareSuccessDialog();
                        } else if (response.getCode() == -4001) {
                            showBindDialog(-4001, "为保证您的中奖权益，请绑定手机号再参与哦");
                        } else if (response.getCode() == -4002) {
                            showIdentityDialog();
                        } else if (response.getCode() == -4014) {
                            showBindDialog(-4014, "为保证您的中奖权益，请绑定手机号和身份证再参与哦");
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // 请求失败时不做处理
                    }
                });
    }

    /**
     * 领奖请求
     */
    private void getMoney() {
        // Claim request. Failures show nothing.
        disposable = JZApp.getJzNetApi()
                .getLotteryBonus(null)
                .compose(JZApp.workerSIOThreadChange())
                .subscribe(new Consumer<ApiResponse<BonusResponse>>() {
                    @Override
                    public void accept(ApiResponse<BonusResponse> response) throws Exception {
                        // A non-success claim reply is dropped silently. Only a success opens the
                        // animated dialog, which refetches the status after the animation ends.
                        if (response.isSuccess()) {
                            showGetSuccessDialog();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        new Logger2().error(throwable.getMessage());
                    }
                });
    }

    @Override
    public void onAdsLoaded(List<BonusAd> ads, String scene) {
        // A null or empty list hides the row. Otherwise only the first ad's display flag is
        // checked, and if it allows display, the status fetch fills the row.
        if (ads == null || ads.size() == 0) {
            setVisibility(View.GONE);
        } else {
            if (!ads.get(0).isAdvertsDisplay()) {
                setVisibility(View.GONE);
            } else {
                requestStatus();
            }
        }
    }

    private void requestStatus() {
        // Each call replaces the held subscription. A failed request is only logged, and the row
        // keeps its previous state.
        disposable = JZApp.getJzNetApi().getServerMessage()
                .compose(JZApp.workerSIOThreadChange())
                .subscribe(new Consumer<ApiResponse<BonusAd>>() {
                    @Override
                    public void accept(ApiResponse<BonusAd> response) throws Exception {
                        if (response.isSuccess()) {
                            // The code is stored before the views are updated, so a later tap
                            // dispatches on the newest status.
                            status = response.getResult().getStatus();
                            // An empty bonus string leaves the amount view's previous text and
                            // visibility untouched.
                            if (StringUtil.isNotEmpty(response.getResult().getTotalMyBonus())) {
                                moneyNumberView.setVisibility(View.VISIBLE);
                                moneyNumberView.setText(response.getResult().getTotalMyBonus());
                            }
                            // Traced: 1000 shows the button as "参与分钱", 3000 shows the waiting
                            // label and hides the button, and 4000 shows the button as "领取". Any
                            // other code leaves both views as they were.
                            switch (response.getResult().getStatus()) {
                                case 1000: { //参加
                                    shareButton.setVisibility(View.VISIBLE);
                                    waitMoneyView.setVisibility(View.GONE);
                                    shareButton.setText("参与分钱");
                                    break;
                                }
                                case 3000: {//已参加，未中奖
                                    waitMoneyView.setVisibility(View.VISIBLE);
                                    shareButton.setVisibility(View.GONE);
                                    break;
                                }
                                case 4000: {//已中奖，未领奖
                                    shareButton.setVisibility(View.VISIBLE);
                                    waitMoneyView.setVisibility(View.GONE);
                                    shareButton.setText("领取");
                                    break;
                                }
                            }
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        new Logger2().error(throwable.getMessage());
                    }
                });
    }

    /**
     * 绑定手机号弹框
     */
    private void showBindDialog(final int code, String content) {
        // A dialog styled with dialog2. Its content text comes from the caller, so one layout
        // serves both binding cases.
        final Dialog dialog = new Dialog(context, R.style.dialog2);
        dialog.setContentView(R.layout.dialog_bind_phonenumber);
        TextView contentView = (TextView) dialog.findViewById(R.id.tv_content);
        contentView.setText(content);
        dialog.findViewById(R.id.btn_positive).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the -4014 case stores 3 under "SP_BIND_JUMP1" before opening the phone
                // check. The -4001 case opens it without writing anything.
                if (code == -4014) {
                    PrefUtils.putInt(context, "SP_BIND_JUMP1", 3);
                }
                context.startActivity(new Intent(getContext(), CheckBphoneActivity.class));
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.btn_negative).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * 绑定身份证弹框
     */
    private void showIdentityDialog() {
        // Same two-button pattern as showBindDialog, but with a fixed layout and a positive button
        // that opens the identity screen.
        final Dialog dialog = new Dialog(context, R.style.dialog2);
        dialog.setContentView(R.layout.dialog_bind_dentity);
        dialog.findViewById(R.id.btn_positive).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                context.startActivity(new Intent(getContext(), IdentityActivity.class));
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.btn_negative).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * 参与分钱控制弹框
     */
    private void showShareSuccessDialog() {
        // This dialog has no buttons wired and closes itself 1000 ms after it is shown.
        final Dialog dialog = new Dialog(context, R.style.dialog2);
        dialog.setContentView(R.layout.dialog_part_success);
        TextView warnView = (TextView) dialog.findViewById(R.id.tv_warn);
        // Highlights the "7天" substring of the tip in the orange color resource, passing -1 as the
        // last argument.
        warnView.setText(StringUtil.buildHighlightText(context, prizeExpireTip, "7天", R.color.yellow_color_ff8a00
                , -1));
        dialog.show();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
            }
        }, 1000);
    }

    /**
     * 领取成功控制弹框
     */
    private void showGetSuccessDialog() {
        final Dialog dialog = new Dialog(context, R.style.dialog2);
        dialog.setContentView(R.layout.dialog_get_success);
        XGifView gifView = (XGifView) dialog.findViewById(R.id.gif_view);
        // With auto-stop on, the animation ends on its own and calls onFinished. After a further
        // 500 ms, the status is refetched and the dialog closes, so the button switches from "领取"
        // only after the animation.
        gifView.setAutoStop(true);
        gifView.setResourceId(R.drawable.qianbao, new XGifView.OnFinishListener() {
            @Override
            public void onFinished() {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        requestStatus();
                        dialog.dismiss();
                    }
                }, 500);
            }
        });
        dialog.show();

    }
}
