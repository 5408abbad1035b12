/*
 * Shows one day's charge records in a RecyclerView, with a summary header always in row 0 and each
 * record one row after its list index. updateData replaces the records together with the day's
 * date, income and expense totals, then refreshes the whole list. The header row reads those
 * totals and the date, while each record row is bound from its own ChargeItemData. View type 0 is
 * the header and 1 is a record, and both are inflated and bound in this class. Tapping a record
 * opens its detail screen by charge id.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.jz.ChargeDetailActivity;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.AppUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DayListAdapter extends RecyclerView.Adapter {
    /**
     * Indexed one behind adapter positions because of the header: position 3 shows items.get(2).
     */
    private List<ChargeItemData> items = new ArrayList<>();
    /**
     * Starts as the current time, and the totals start at zero, so before the first update the
     * header reads as today's bill with zero amounts.
     */
    private Date date = new Date();
    private double income;
    private double expense;
    private Context context;

    public DayListAdapter(Context context) {
        this.context = context;
    }

    public void updateData(List<ChargeItemData> items, Date date, double income, double expense) {
        // A null list is ignored, leaving the previous records, date and totals on screen.
        if (items == null) {
            return;
        }
        this.items.clear();
        this.items.addAll(items);
        this.date = date;
        this.income = income;
        this.expense = expense;
        notifyDataSetChanged();
    }

    public Date getDate() {
        return date;
    }

    public double getIncome() {
        return income;
    }

    public double getExpense() {
        return expense;
    }

    @Override
    public int getItemCount() {
        // One extra row for the header, so a day with no records still shows it; 3 records give 4
        // rows.
        return items.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? 0 : 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            View view = LayoutInflater.from(context).inflate(R.layout.list_fund_account_date_money, parent, false);
            return new FundHeaderHolder(view);
        } else {
            View view = LayoutInflater.from(context).inflate(R.layout.list_day_charge_record, parent, false);
            final RecordHolder holder = new RecordHolder(view);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A negative adapter position means the row is being removed or not yet laid
                    // out, so the click is dropped rather than reading the wrong record.
                    if (holder.getAdapterPosition() < 0) {
                        return;
                    }

                    // Subtracting one skips the header row to reach the tapped record.
                    context.startActivity(ChargeDetailActivity.createIntent(context, items.get(holder.getAdapterPosition() - 1).getChargeId()));
                }
            });
            return holder;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == 0) {
            FundHeaderHolder headerHolder = (FundHeaderHolder) holder;
            bindFundHeader(headerHolder, position);
        } else {
            RecordHolder recordHolder = (RecordHolder) holder;
            bindRecord(recordHolder, position);
        }
    }

    private void bindFundHeader(FundHeaderHolder holder, int position) {
        holder.incomeText.setText("收入: " + AppUtils.formatMoneyWithSeparator(income));
        holder.expenseText.setText("支出: " + AppUtils.formatMoneyWithSeparator(expense));

        Calendar today = Calendar.getInstance();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        // Day of month, year and month must all match the current date for the today label;
        // otherwise the date is shown as yyyy.MM.dd followed by the bill label.
        if (calendar.get(Calendar.DATE) == today.get(Calendar.DATE)
                && calendar.get(Calendar.YEAR) == today.get(Calendar.YEAR)
                && calendar.get(Calendar.MONTH) == today.get(Calendar.MONTH)) {
            holder.dateText.setText("今日账单");
        } else {
            SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd", Locale.CHINA);
            holder.dateText.setText(format.format(date) + "账单");
        }

        // Net is income minus expense; zero or more picks the income color and anything below
        // picks the expense color, so 100 in and 150 out gives -50 and the expense color.
        double total = income - expense;
        int color = com.g.a.SkinManager.getInstance().getResources().getColor(total >= 0 ? "skin_color_form_curve_view_in_color" : "skin_color_form_curve_view_out_color");
        // 皮肤中没有该颜色时使用默认颜色
        if (color == -1) {
            if (total >= 0) {
                color = ContextCompat.getColor(context, R.color.skin_color_form_curve_view_in_color);
            } else {
                color = ContextCompat.getColor(context, R.color.skin_color_form_curve_view_out_color);
            }
        }
        holder.totalText.setTextColor(color);
        holder.totalText.setText(AppUtils.formatMoneyWithSeparatorAndSign(total, true, false));
    }

    private void bindRecord(RecordHolder holder, int position) {
        // The full divider shows only when the day has exactly one record, because getItemCount
        // counts the header too (1 record + header = 2).
        holder.divider.setVisibility(getItemCount() == 2 ? View.VISIBLE : View.GONE);
        // The last row hides its bottom divider and the first record, at position 1, hides its top
        // one; INVISIBLE keeps their space, unlike GONE.
        holder.dividerBottom.setVisibility(position + 1 == getItemCount() ? View.INVISIBLE : View.VISIBLE);
        holder.dividerTop.setVisibility(position == 1 ? View.INVISIBLE : View.VISIBLE);

        ChargeItemData data = items.get(position - 1);
        holder.time.setText(data.getTimeString());
        holder.typeName.setText(data.getTypeName());
        // Type 0 shows its amount as positive and any other type as negative, so a type 1 record
        // of 30 shows as -30.
        double money = data.getType() == 0 ? data.getMoney() : -data.getMoney();
        holder.money.setText(AppUtils.formatMoneyWithSeparatorAndSign(money, true, false));
        holder.typeIcon.setImageState(new JZImageView.ImageStateBuilder().imageName(data.getTypeIcon()).imageColor(data.getTypeColor()).strokeColor(data.getTypeColor()));

        // Account name and memo are joined with " | " only when both are present; either alone is
        // shown without the separator.
        StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(data.getAccountName())) {
            sb.append(data.getAccountName());
        }

        if (!TextUtils.isEmpty(data.getMemo())) {
            if (sb.length() > 0) {
                sb.append(" | ");
            }
            sb.append(data.getMemo());
        }

        // The extra line is hidden only when there is no account, no memo and no image URL;
        // otherwise the picture marker shows only if an image URL is set.
        if (sb.length() == 0 && TextUtils.isEmpty(data.getImageUrl())) {
            holder.extraLayout.setVisibility(View.GONE);
        } else {
            holder.extraLayout.setVisibility(View.VISIBLE);
            holder.accountMemo.setText(sb);
            holder.markPicture.setVisibility(TextUtils.isEmpty(data.getImageUrl()) ? View.GONE : View.VISIBLE);

            // The memo divider appears only when both the picture marker and a memo show; an
            // account name alone beside the picture gets no divider.
            if (holder.markPicture.getVisibility() == View.VISIBLE && !TextUtils.isEmpty(data.getMemo())) {
                holder.dividerMemo.setVisibility(View.VISIBLE);
            } else {
                holder.dividerMemo.setVisibility(View.GONE);
            }
        }
    }

    private static class FundHeaderHolder extends RecyclerView.ViewHolder {
        private TextView dateText;
        private TextView totalText;
        private TextView incomeText;
        private TextView expenseText;

        FundHeaderHolder(View itemView) {
            super(itemView);
            dateText = (TextView) itemView.findViewById(R.id.date);
            totalText = (TextView) itemView.findViewById(R.id.day_total);
            incomeText = (TextView) itemView.findViewById(R.id.day_in);
            expenseText = (TextView) itemView.findViewById(R.id.day_out);
        }
    }

    private static class RecordHolder extends RecyclerView.ViewHolder {
        View divider;
        View dividerTop;
        View dividerBottom;

        JZImageView typeIcon;

        TextView typeName;
        TextView money;
        TextView time;
        View markPicture;

        TextView accountMemo;
        View extraLayout;
        View dividerMemo;

        RecordHolder(View itemView) {
            super(itemView);
            divider = itemView.findViewById(R.id.divider);
            dividerTop = itemView.findViewById(R.id.divider_top);
            dividerBottom = itemView.findViewById(R.id.divider_bottom);
            typeIcon = (JZImageView) itemView.findViewById(R.id.type_icon);
            typeName = (TextView) itemView.findViewById(R.id.type_name);
            money = (TextView) itemView.findViewById(R.id.money);
            time = (TextView) itemView.findViewById(R.id.time_to_minutes);
            markPicture = itemView.findViewById(R.id.mark_picture);
            accountMemo = (TextView) itemView.findViewById(R.id.account_memo);
            extraLayout = itemView.findViewById(R.id.ll_extra);
            dividerMemo = itemView.findViewById(R.id.divider_memo);
        }
    }
}
