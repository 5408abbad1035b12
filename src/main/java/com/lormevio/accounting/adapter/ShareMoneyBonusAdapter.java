/*
 * Renders a timeline of game-award records, where each row's button label, colours and click
 * action depend on its status code. Tapping a row with status 1000 sends a participation request,
 * and tapping one with status 4000 sends a claim request. On success a short dialog is shown.
 * After a delay the dialog calls notifyItemChanged with a string payload, which the payload
 * overload of bindItemData uses to redraw only the button. The claim response is kept in
 * bonusDetail so that this later partial rebind can show the amount and update the external total
 * view.
 */
package com.lormevio.accounting.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.BonusResponse;
import com.lormevio.accounting.data.GameAwardRecord;
import com.lormevio.accounting.jz.IdentityActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.setup.CheckBphoneActivity;
import com.lormevio.accounting.net.ApiResponse;
import com.lormevio.accounting.ui.XGifView;
import com.lormevio.accounting.ui.recyclerview.PagingRecyclerAdapter;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.util.PrefUtils;
import com.lormevio.accounting.util.StringUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ShareMoneyBonusAdapter extends PagingRecyclerAdapter<GameAwardRecord> {

    /**
     * Holds the subscription from the most recent participate or claim request; each new request
     * overwrites it.
     */
    private io.reactivex.disposables.Disposable pendingRequest;

    /**
     * Shown in the participation dialog, where the substring "7天" is highlighted by
     * showPartSuccessDialog.
     */
    private static final String expiryWarning = "开奖后7天内不领奖默认弃奖哦";

    /**
     * Set only by the two-argument constructor; the obtain-money partial rebind writes the claimed
     * total into it.
     */
    private TextView countView;

    private static final String PART_SUCCESS_PARAM = "PARAM_PART_SUCCESS";

    private static final String OBTAIN_MONEY_PARAM = "PARAM_OBTAIN_MONEY";

    /**
     * Shared between claimBonus, which replaces it with the server's BonusDto, and the payload
     * rebind, which reads its bonus and total afterwards.
     */
    private BonusResponse.BonusDto bonusDetail = new BonusResponse.BonusDto();

    public ShareMoneyBonusAdapter(Context context, TextView countView) {
        super(context);
        this.countView = countView;
    }

    public ShareMoneyBonusAdapter(Context context) {
        super(context);
    }

    /**
     * Does the full rebind of one row: the striped background, the timeline node and connectors,
     * the amount and award cells, the date, and the status button with its click handler.
     */
    @Override
    public void bindItemData(final CommonViewHolder holder, final GameAwardRecord record, final int position) {

        LinearLayout rootLayout = (LinearLayout) holder.findView(R.id.rootView);
        // Parity stripes the rows, for example position 3 gives 1 and the divider colour; the same
        // value is reused below so the passive button states blend into the row.
        final int backgroundIdentifier = position % 2;
        switch (backgroundIdentifier) {
            case 0:
                rootLayout.setBackgroundResource(R.color.white);
                break;
            default:
                rootLayout.setBackgroundResource(R.color.item_bg_divider_color);
                break;
        }

        // The first row has no connector above it and uses the red node; all other rows reset
        // both, because holders are recycled.
        if (position == 0) {
            holder.findView(R.id.v_line_top).setVisibility(View.INVISIBLE);
            holder.findView(R.id.iv_point).setBackgroundResource(R.drawable.share_money_red_node_circle);
        } else {
            holder.findView(R.id.v_line_top).setVisibility(View.VISIBLE);
            holder.findView(R.id.iv_point).setBackgroundResource(R.drawable.share_money_node_circle);
        }

        // no bottom connector line on the second-to-last item
        if (position == getItemCount() - 2) {
            holder.findView(R.id.v_line_bottom).setVisibility(View.INVISIBLE);
        } else {
            holder.findView(R.id.v_line_bottom).setVisibility(View.VISIBLE);
        }

        TextView tvGameName = (TextView) holder.findView(R.id.tv_gamename);
        tvGameName.setText(record.getGameName());
        holder.setText(R.id.et_money, String.valueOf(record.getMoney()) + "元");


        TextView tvAllBonus = (TextView) holder.findView(R.id.tv_all_bonus);
        // Award values 0 and 1 show the draw label in bold with top padding and the award time.
        // Any other value shows the rounded bonus, so a bonus of 12.6 shows "13元". Both branches
        // set every property, so a recycled holder never keeps the other branch's style.
        if (record.getAward() == 0 || record.getAward() == 1) {
            tvAllBonus.setText("开奖");
            tvAllBonus.setTextSize(14f);

            tvAllBonus.setPadding(0, AppUtils.dpToPx(context, 10f), 0, 0);
            tvAllBonus.getPaint().setFakeBoldText(true);
            TextView tvMoney = (TextView) holder.findView(R.id.et_money);
            tvMoney.getPaint().setFakeBoldText(true);
            holder.setText(R.id.tv_awardtime, record.getAwardtime());
            holder.findView(R.id.tv_awardtime).setVisibility(View.VISIBLE);
        } else {
            holder.findView(R.id.tv_awardtime).setVisibility(View.INVISIBLE);
            tvAllBonus.setTextSize(16f);
            tvAllBonus.getPaint().setFakeBoldText(false);
            TextView tvMoney = (TextView) holder.findView(R.id.et_money);
            tvMoney.getPaint().setFakeBoldText(false);
            tvAllBonus.setPadding(0, 0, 0, 0);
            tvAllBonus.setText(String.format("%s元", String.valueOf(Math.round(record.getBonus()))));
        }

        // The stored date uses the yyyyMMddHHmmss pattern. It is reduced to a day string and
        // compared with today's day string, so any time on the current day shows the "today"
        // label. If the date is empty or fails to parse, tv_time is not touched and keeps whatever
        // the recycled holder last showed.
        if (StringUtil.isNotEmpty(record.getDate())) {
            TextView tvTime = (TextView) holder.findView(R.id.tv_time);
            // The formatters are created per bind rather than shared; SimpleDateFormat keeps
            // mutable parse state.
            SimpleDateFormat storedFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA);
            SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy.MM.dd", Locale.CHINA);
            try {
                Date date = storedFormat.parse(record.getDate());
                String nowDate = dayFormat.format(date);
                if (nowDate.equals(dayFormat.format(new Date()))) {
                    tvTime.setText("今天");
                    tvTime.setTextSize(14f);
                    tvTime.setTextColor(ContextCompat.getColor(context, R.color.text_primary));
                    tvGameName.setTextSize(14f);
                } else {
                    tvTime.setText(dayFormat.format(date));
                    tvTime.setTextSize(12f);
                    tvTime.setTextColor(ContextCompat.getColor(context, R.color.text_second));
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        final TextView btnBonus = (TextView) holder.findView(R.id.tv_bonus);
        // Status 1000 and 4000 are the actionable states with the red rounded button. Status 3000,
        // 5000 and 6000 are passive text on the row colour; 5000 shows the user's own bonus, such
        // as "+8.5". Any other code leaves the button as it was.
        switch (record.getStatus()) {
            case 1000:
                btnBonus.setText("参与分钱");
                btnBonus.setTextColor(ContextCompat.getColor(context, R.color.white));
                btnBonus.setBackgroundResource(R.drawable.bg_btn_red_corner);
                break;
            case 3000:
                btnBonus.setText("等待分钱");
                btnBonus.setTextColor(ContextCompat.getColor(context, R.color.red_color_ee4f4f));
                if (backgroundIdentifier == 0) {
                    btnBonus.setBackgroundResource(R.color.white);
                } else {
                    btnBonus.setBackgroundResource(R.color.item_bg_divider_color);
                }
                break;
            case 5000:
                btnBonus.setText(String.format("+%s", String.valueOf(record.getMyBonus())));
                btnBonus.setTextColor(ContextCompat.getColor(context, R.color.red_color_ee4f4f));

                if (backgroundIdentifier == 0) {
                    btnBonus.setBackgroundResource(R.color.white);
                } else {
                    btnBonus.setBackgroundResource(R.color.item_bg_divider_color);
                }
                break;
            case 6000:
                btnBonus.setText("未参与");
                btnBonus.setTextColor(ContextCompat.getColor(context, R.color.text_second));
                if (backgroundIdentifier == 0) {
                    btnBonus.setBackgroundResource(R.color.white);
                } else {
                    btnBonus.setBackgroundResource(R.color.item_bg_divider_color);
                }
                break;
            case 4000:
                btnBonus.setText("领取");
                btnBonus.setTextColor(ContextCompat.getColor(context, R.color.white));
                btnBonus.setBackgroundResource(R.drawable.bg_btn_red_corner);
                break;
            default:
                break;
        }

        // The status is read again at click time, not taken from the bind. Only 1000 (participate)
        // and 4000 (claim) trigger a request, and each first logs a tracking event. The position
        // passed on is the one captured at bind time.
        btnBonus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (record.getStatus()) {
                    case 1000:
                        EventTracker.onEvent(context, "wallet_sharemoneybetdetail", "点”分钱投注详情“");
                        checkBonusEligibility(position);
                        break;
                    case 4000:
                        EventTracker.onEvent(context, "wallet_getbonus", "点“领取分钱”");
                        claimBonus(record, position);
                        break;
                    default:
                        break;
                }
            }
        });

    }

    /**
     * Partial rebind for the payloads posted by the success dialogs; it reads only the first
     * payload element as a String. OBTAIN_MONEY_PARAM shows "+bonus" from bonusDetail, not from
     * the record, and then updates countView with the total. PART_SUCCESS_PARAM switches the
     * button to the waiting state. Both restyle the button to match the row parity.
     */
    @Override
    public void bindItemData(final CommonViewHolder holder, final GameAwardRecord record, final int position, List<Object> payload) {
        final TextView btnBonus = (TextView) holder.findView(R.id.tv_bonus);
        String payloadType = (String) payload.get(0);
        if (payloadType.equals(OBTAIN_MONEY_PARAM)) {
            btnBonus.setText(String.format("+%s", String.valueOf(bonusDetail.getBonus())));
            btnBonus.setTextColor(ContextCompat.getColor(ShareMoneyBonusAdapter.this.context, R.color.red_color_ee4f4f));

            int backgroundIdentifier = position % 2;

            if (backgroundIdentifier == 0) {
                btnBonus.setBackgroundResource(R.color.white);
            } else {
                btnBonus.setBackgroundResource(R.color.item_bg_divider_color);
            }
            countView.setText(String.valueOf(bonusDetail.getTotalBonus()));
        } else if (payloadType.equals(PART_SUCCESS_PARAM)) {
            btnBonus.setText("等待分钱");
            btnBonus.setTextColor(ContextCompat.getColor(ShareMoneyBonusAdapter.this.context, R.color.red_color_ee4f4f));
            int backgroundIdentifier = position % 2;
            if (backgroundIdentifier == 0) {
                btnBonus.setBackgroundResource(R.color.white);
            } else {
                btnBonus.setBackgroundResource(R.color.item_bg_divider_color);
            }
        }
    }

    @Override
    public int getItemLayout(int viewType) {
        return R.layout.item_share_money;
    }

    /**
     * Asks the server to join the lottery. Success opens the participation dialog, which later
     * marks the row as waiting. Code -4001 asks the user to bind a phone, -4002 opens the identity
     * dialog, and -4014 asks for both phone and identity. Other codes and any error are dropped
     * without feedback.
     */
    private void checkBonusEligibility(final int position) {
        pendingRequest = JZApp.getJzNetApi()
                .participateLottery()
                .compose(JZApp.workerSIOThreadChange())
                .subscribe(new io.reactivex.functions.Consumer<ApiResponse>() {
                    @Override
                    public void accept(ApiResponse response) throws Exception {
                        // Responses that arrive after the host Activity starts finishing are
                        // ignored, so no dialog is opened on a window that is going away.
                        if (isHostGone()) {
                            return;
                        }
                        if (response.isSuccess()) {
                            showPartSuccessDialog(position);
                        } else if (response.getCode() == -4001) {
                            showBindPhoneDialog(-4001, "为保证您的中奖权益，请绑定手机号再参与哦");
                        } else if (response.getCode() == -4002) {
                            ensureHeaderLayout();
                        } else if (response.getCode() == -4014) {
                            showBindPhoneDialog(-4014, "为保证您的中奖权益，请绑定手机号和身份证再参与哦");
                        }
                    }
                }, new io.reactivex.functions.Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {

                    }
                });
    }

    /**
     * Requests the bonus for the record's project id. On success the BonusDto is stored in
     * bonusDetail before the dialog opens, because the partial rebind posted when the dialog ends
     * reads the amount from there. Failures and error codes are ignored.
     */
    private void claimBonus(final GameAwardRecord record, final int position) {

        pendingRequest = JZApp.getJzNetApi()
                .getLotteryBonus(record.getProjId())
                .compose(JZApp.workerSIOThreadChange())
                .subscribe(new io.reactivex.functions.Consumer<ApiResponse<BonusResponse>>() {
                    @Override
                    public void accept(ApiResponse<BonusResponse> bonusResponse) throws Exception {
                        if (isHostGone()) {
                            return;
                        }
                        if (bonusResponse.isSuccess()) {
                            BonusResponse bonusResult = bonusResponse.getResult();
                            bonusDetail = bonusResult.getBonusDto();
                            showGetSuccessDialog(position);
                        }
                    }
                }, new io.reactivex.functions.Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {

                    }
                });
    }

    /**
     * Returns false for any non-Activity context, so callbacks always go ahead in that case.
     */
    private boolean isHostGone() {
        return context instanceof Activity && ((Activity) context).isFinishing();
    }

    /**
     * The positive button opens CheckBphoneActivity. Only the -4014 case first stores 3 under
     * "SP_BIND_JUMP1", so the -4001 case leaves that preference unchanged.
     */
    private void showBindPhoneDialog(final int errorCode, String message) {
        final Dialog dialog = new Dialog(context, R.style.dialog2);
        dialog.setContentView(R.layout.dialog_bind_phonenumber);
        TextView tvContent = (TextView) dialog.findViewById(R.id.tv_content);
        tvContent.setText(message);
        dialog.findViewById(R.id.btn_positive).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (errorCode == -4014) {
                    PrefUtils.putInt(context, "SP_BIND_JUMP1", 3);
                }
                context.startActivity(new Intent(context, CheckBphoneActivity.class));
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.btn_negative).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
        dialog.show();
    }

    /**
     * Shows the identity-binding dialog. Its positive button opens IdentityActivity, and either
     * button dismisses it.
     */
    private void ensureHeaderLayout() {
        final Dialog dialog = new Dialog(context, R.style.dialog2);
        dialog.setContentView(R.layout.dialog_bind_dentity);
        dialog.findViewById(R.id.btn_positive).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.startActivity(new Intent(context, IdentityActivity.class));
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.btn_negative).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
        dialog.show();
    }

    /**
     * Shows the participation confirmation for one second. It then posts the PART_SUCCESS_PARAM
     * partial rebind for the row and dismisses itself. new Handler() binds to the calling thread's
     * Looper, so this must be called from a thread that has one.
     */
    private void showPartSuccessDialog(final int position) {
        final Dialog partSuccessDialog = new Dialog(context, R.style.dialog2);
        partSuccessDialog.setContentView(R.layout.dialog_part_success);
        TextView warningText = (TextView) partSuccessDialog.findViewById(R.id.tv_warn);
        warningText.setText(StringUtil.buildHighlightText(context, expiryWarning, "7天", R.color.yellow_color_ff8a00, -1));
        partSuccessDialog.show();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                notifyItemChanged(position, PART_SUCCESS_PARAM);
                partSuccessDialog.dismiss();
            }
        }, 1000);
    }

    /**
     * Plays the wallet GIF once (auto-stop). When the GIF finishes it waits 500 ms, then posts the
     * OBTAIN_MONEY_PARAM partial rebind and dismisses the dialog. The listener is registered
     * before show(), so the finish callback is in place when playback starts.
     */
    private void showGetSuccessDialog(final int position) {
        final Dialog obtainSuccessDialog = new Dialog(context, R.style.dialog2);
        obtainSuccessDialog.setContentView(R.layout.dialog_get_success);
        XGifView getSuccessGifView = (XGifView) obtainSuccessDialog.findViewById(R.id.gif_view);
        getSuccessGifView.setAutoStop(true);
        getSuccessGifView.setResourceId(R.drawable.qianbao, new XGifView.OnFinishListener() {
            @Override
            public void onFinished() {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        notifyItemChanged(position, OBTAIN_MONEY_PARAM);
                        obtainSuccessDialog.dismiss();
                    }
                }, 500);
            }
        });
        obtainSuccessDialog.show();
    }
}
