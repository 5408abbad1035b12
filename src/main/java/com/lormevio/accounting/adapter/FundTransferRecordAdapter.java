/*
 * Shows fund transfer records in a RecyclerView under month titles. setRecords flattens the
 * records into one list that mixes month title strings with record objects. The class of each
 * element alone decides its view type, its holder and how it is bound. Tapping a record logs an
 * event and opens that record's detail screen.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.FundTransferMergeData;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.jz.FundTransferDetailActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.EventTracker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FundTransferRecordAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Raw list that holds String titles and FundTransferMergeData records side by side; anything
     * that is not a record is treated as a title.
     */
    private List items = new ArrayList();
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault());
    private Context context;

    private final static int TYPE_RECORD = 0;
    private final static int TYPE_TITLE = 1;

    public FundTransferRecordAdapter(Context context) {
        this.context = context;
    }

    /**
     * A null list is ignored, which leaves the current rows in place and posts no change.
     */
    public void setRecords(List<FundTransferMergeData> records) {
        if (records == null) {
            return;
        }
        if (items.size() > 0) {
            items.clear();
        }
        // Titles use the date of the transfer's outgoing charge, formatted with the Chinese
        // locale.
        SimpleDateFormat monthFormat = new SimpleDateFormat("yyyy年MM月", Locale.CHINA);
        for (FundTransferMergeData record : records) {
            String title = monthFormat.format(record.getFromCharge().getDate());
            // The check searches the whole list, so each month gets one title, placed before its
            // first record. A record from a month already seen is added after whatever came before
            // it.
            if (!items.contains(title)) {
                items.add(title);
            }
            items.add(record);
        }
        notifyDataSetChanged();
    }

    private boolean isTitlePosition(int position) {
        return !(items.get(position) instanceof FundTransferMergeData);
    }

    @Override
    public int getItemViewType(int position) {
        return isTitlePosition(position) ? TYPE_TITLE : TYPE_RECORD;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_RECORD) {
            View root = LayoutInflater.from(context).inflate(R.layout.list_fund_transfet_record_item, parent, false);
            return new RecordViewHolder(root);
        } else {
            View root = LayoutInflater.from(context).inflate(R.layout.list_fund_transfer_record_title, parent, false);
            return new TitleViewHolder(root);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // This is the same test as isTitlePosition, so the holder created for this position
        // matches the cast below.
        if (items.get(position) instanceof FundTransferMergeData) {
            RecordViewHolder recordHolder = (RecordViewHolder) holder;
            final FundTransferMergeData record = (FundTransferMergeData) items.get(position);
            final UserCharge fromCharge = record.getFromCharge();
            final UserCharge toCharge = record.getToCharge();
            String time = dateFormat.format(fromCharge.getDate());
            recordHolder.timeText.setText(time);
            // The icon is the receiving account's. When a skin is applied it is tinted with the
            // theme's secondary text color; otherwise it is drawn by name only.
            String icon = toCharge.getFundAccount().getIcon();
            if (com.g.a.SkinManager.getInstance().isSkinApplied()) {
                recordHolder.iconView.setImageState(new JZImageView.ImageStateBuilder().name(icon).colorInt(AppUtils.getThemeColor(context, R.color.skin_color_text_second)));
            } else {
                recordHolder.iconView.setImageName(icon);
            }

            // The amount, like the date, comes from the outgoing charge.
            recordHolder.moneyText.setText(AppUtils.formatMoneyWithSeparatorAndSign(fromCharge.getMoney(), false, false));

            String fromTo = fromCharge.getFundAccount().getAccountName() + "转到" + toCharge.getFundAccount().getAccountName();
            recordHolder.fromToText.setText(fromTo);
            // The memo and its extra divider are shown or hidden together.
            if (TextUtils.isEmpty(fromCharge.getMemo())) {
                recordHolder.memoText.setVisibility(View.GONE);
                recordHolder.extraDivider.setVisibility(View.GONE);
            } else {
                recordHolder.extraDivider.setVisibility(View.VISIBLE);
                recordHolder.memoText.setVisibility(View.VISIBLE);
                recordHolder.memoText.setText(fromCharge.getMemo());
            }

            // The listener is set on every bind, so a recycled row opens the record it now shows,
            // which is captured as final above.
            recordHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventTracker.trackEvent(JZApp.getAppContext(), "fund_transform_detail", "转账详情");
                    context.startActivity(FundTransferDetailActivity.newIntent(context, record));
                }
            });
        } else {
            ((TitleViewHolder) holder).monthText.setText(((String) items.get(position)));
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class TitleViewHolder extends RecyclerView.ViewHolder {

        TextView monthText;

        public TitleViewHolder(View itemView) {
            super(itemView);
            monthText = (TextView) itemView.findViewById(R.id.transfer_month);
        }
    }


    static class RecordViewHolder extends RecyclerView.ViewHolder {

        TextView timeText;
        JZImageView iconView;
        TextView moneyText;
        TextView memoText;
        TextView fromToText;
        View extraDivider;

        public RecordViewHolder(View itemView) {
            super(itemView);
            timeText = (TextView) itemView.findViewById(R.id.transfer_time);
            iconView = (JZImageView) itemView.findViewById(R.id.transfer_to_img);
            moneyText = (TextView) itemView.findViewById(R.id.transfer_money);
            memoText = (TextView) itemView.findViewById(R.id.transfer_memo);
            fromToText = (TextView) itemView.findViewById(R.id.transfer_from_to);
            extraDivider = itemView.findViewById(R.id.extra_div);
        }
    }
}
