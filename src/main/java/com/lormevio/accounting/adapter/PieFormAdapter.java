/*
 * Lists pie-chart entries below a fixed header view, with the header at position 0 and entry i at
 * position i + 1. setData sorts the entries by percentage and stores the filter context (books,
 * members, date range, chart type, mode). It then notifies only the changed, inserted or removed
 * positions. isMemberMode and chartType decide whether every entry is bound as a member total row
 * with three amounts or as an item row with icon, percentage and amount. Tapping a row opens the
 * bill flow screen filtered to that member or category, and privacyMode can mask the amounts.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.ChartEntry;
import com.lormevio.accounting.data.FormMember;
import com.lormevio.accounting.db.AccountBook;
import com.lormevio.accounting.jz.Form2BillFlowActivity;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.ui.LetterDrawable;
import com.lormevio.accounting.util.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PieFormAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;
    private static final int TYPE_MEMBER_TOTAL = 2;
    /**
     * Entries in display order; adapter position p > 0 maps to items.get(p - 1).
     */
    private List<ChartEntry> items;
    private Context mContext;
    private boolean isIncome;
    private String title;
    private ArrayList<FormMember> members;
    private ArrayList<AccountBook> accountBooks;
    private boolean isMemberMode;
    /**
     * The value 2 with isMemberMode false switches every entry row to the member total layout. Any
     * value other than 2 makes bindPieItem show absolute amounts.
     */
    private int chartType;
    private Date startDate;
    private Date endDate;
    /**
     * 0 shows amounts and the arrow. 2 masks amounts with asterisks and hides the arrow. Any other
     * value shows amounts but hides the arrow.
     */
    private int privacyMode = 0;

    private View headerView;

    public PieFormAdapter(Context context, View headerView) {
        this.items = new ArrayList<>();
        this.mContext = context;
        this.headerView = headerView;
    }

    public void setData(boolean isIncome, String title, ArrayList<AccountBook> accountBooks, ArrayList<FormMember> members, Date startDate, @Nullable Date endDate, int chartType, boolean isMemberMode, List<ChartEntry> data) {
        // The old and new counts are captured before items is replaced; the notify calls at the
        // end use them.
        int startPos1 = items.size();
        int startPos2 = data.size();
        // Sorts the caller's list in place, highest percentage first, because the comparator
        // compares o2 against o1.
        Collections.sort(data, new Comparator<ChartEntry>() {
            @Override
            public int compare(ChartEntry o1, ChartEntry o2) {
                float m1 = o2.getPercent();
                float m2 = o1.getPercent();
                return Float.valueOf(m1).compareTo(m2);
            }
        });
        items.clear();
        items.addAll(data);
        this.accountBooks = accountBooks;
        this.members = members;
        this.startDate = startDate;
        this.endDate = endDate;
        this.chartType = chartType;
        this.isMemberMode = isMemberMode;
        this.title = title;
        this.isIncome = isIncome;
        // Positions present in both lists are reported as changed, and the surplus is inserted or
        // removed after them, offset by one for the header. Example: 3 old and 5 new entries
        // change positions 1 to 3 and insert 2 at position 4. 5 old and 2 new change 1 to 2 and
        // remove 3 starting at position 3.
        if (startPos1 <= startPos2) {
            notifyItemRangeChanged(1, startPos1);
            if (startPos1 != startPos2) {
                notifyItemRangeInserted(startPos1 + 1, startPos2 - startPos1);
            }
        }
        else {
            notifyItemRangeChanged(1, startPos2);
            notifyItemRangeRemoved(startPos2 + 1, startPos1 - startPos2);
        }
    }

    public void setPrivacyMode(int privacyMode) {
        // Setting the same mode does nothing. Otherwise every entry row rebinds so masking and the
        // arrow update, while the header is left untouched.
        if (this.privacyMode == privacyMode)
            return;
        this.privacyMode = privacyMode;
        notifyItemRangeChanged(1, items.size());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER) {
            // A View can have only one parent, and RecyclerView throws when given one that still
            // has a parent, so the header is detached from any previous parent first.
            if (headerView.getParent() != null) {
                ((ViewGroup) headerView.getParent()).removeView(headerView);
            }
            return new RecyclerView.ViewHolder(headerView) {
            };
        }
        else if (viewType == TYPE_MEMBER_TOTAL) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.list_form2_pie_member_total_item, parent, false);
            final PieTotalViewHolder holder = new PieTotalViewHolder(view);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition can be NO_POSITION, or past the data while updates are
                    // pending. The check also excludes the header at position 0.
                    int pos = holder.getAdapterPosition();
                    if (pos >= 1 && pos <= items.size()) {
                        ChartEntry item = items.get(pos - 1);
                        ArrayList<FormMember> ms = new ArrayList<>(1);
                        // Picks the first member whose memberName equals the entry name, and
                        // passes an empty list if none matches. members must be non-null by the
                        // time a row is tapped, because the loop iterates it.
                        for (FormMember m : members) {
                            if (m.memberName.equals(item.getName())) {
                                ms.add(m);
                                break;
                            }
                        }
                        Intent intent = Form2BillFlowActivity.createMemberIntent(mContext, isIncome, title, accountBooks, ms, startDate, endDate, item.getName(), chartType);
                        mContext.startActivity(intent);
                    }
                }
            });
            return holder;
        }
        else {
            View view = LayoutInflater.from(mContext).inflate(R.layout.list_form2_pie_item, parent, false);
            final PieItemViewHolder holder = new PieItemViewHolder(view);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = holder.getAdapterPosition();
                    if (pos >= 1 && pos <= items.size()) {
                        ChartEntry item = items.get(pos - 1);
                        Intent intent;

                        // Entries without a resource icon are treated as members and open the
                        // member-filtered flow. Resource-icon entries open a category flow with
                        // all members and the entry's index and title.
                        if (!item.isResourceIcon()) {
                            ArrayList<FormMember> ms = new ArrayList<>(1);
                            for (FormMember m : members) {
                                if (m.memberName.equals(item.getName())) {
                                    ms.add(m);
                                    break;
                                }
                            }
                            intent = Form2BillFlowActivity.createMemberIntent(mContext, isIncome, title, accountBooks, ms, startDate, endDate, item.getName(), chartType);
                        }
                        else {
                            intent = Form2BillFlowActivity.createCategoryIntent(mContext, isIncome, title, accountBooks, members, startDate, endDate, item.getIndex(), item.getTitle());
                        }
                        mContext.startActivity(intent);
                    }
                }
            });
            return holder;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int type = getItemViewType(position);
        if (type == TYPE_HEADER) {
            // Nothing is bound for the header, so its content stays as the caller set it.
            return;
        }
        else if (type == TYPE_MEMBER_TOTAL) {
            bindTotal((PieTotalViewHolder) holder, position);
        }
        else {
            bindPieItem((PieItemViewHolder) holder, position);
        }
    }

    private void bindTotal(PieTotalViewHolder holder, int position) {
        // Offset by one because position 0 is the header.
        ChartEntry item = items.get(position - 1);
        holder.icon.setImageDrawable(new LetterDrawable(item.getTitle(), item.getColor()));
        holder.icon.resetState();
        holder.icon.setStroke(item.getColor());
        holder.name.setText(item.getTitle());
        if (privacyMode == 2) {
            holder.inMoney.setText("*****");
            holder.outMoney.setText("*****");
            holder.money.setText("*****");
        }
        else {
            holder.inMoney.setText(AppUtils.formatMoneyWithSeparator(item.getAmount()));
            holder.outMoney.setText(AppUtils.formatMoneyWithSeparator(item.getDiscount()));
            holder.money.setText(AppUtils.formatMoneyWithSeparator(item.getValue()));
        }
    }

    private void bindPieItem(PieItemViewHolder holder, int position) {
        ChartEntry item = items.get(position - 1);
        if (!item.isResourceIcon()) {
            holder.icon.setImageDrawable(new LetterDrawable(item.getTitle(), item.getColor()));
            holder.icon.resetState();
            holder.icon.setStroke(item.getColor());
        }
        else {
            holder.icon.setImageState(new JZImageView.ImageStateBuilder().setColor(item.getColor()).setStroke(item.getColor()).setImageName(item.getColorHex()));
        }
        holder.name.setText(item.getTitle());
        // getPercent is a fraction; 0.375 prints as 37.5%.
        holder.percent.setText(String.format(Locale.getDefault(), "%.1f%%", item.getPercent() * 100f));
        // Amounts are shown as absolute values except for chartType 2, where the sign is kept; for
        // example, -120.5 shows as 120.5 unless chartType is 2.
        double money = chartType != 2 ? Math.abs(item.getValue()) : item.getValue();
        if (privacyMode == 2) {
            holder.money.setText("*****");
        }
        else {
            holder.money.setText(AppUtils.formatMoneyWithSeparator(money));
        }
        holder.arrowRight.setVisibility(privacyMode == 0 ? View.VISIBLE : View.INVISIBLE);
    }


    @Override
    public int getItemCount() {
        // One extra row for the header, so an empty entry list still shows the header.
        return items.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return TYPE_HEADER;
        }
        else if (!isMemberMode && chartType == 2) {
            return TYPE_MEMBER_TOTAL;
        }
        else {
            return TYPE_ITEM;
        }
    }

    static class PieItemViewHolder extends RecyclerView.ViewHolder {
        private JZImageView icon;
        private TextView name;
        private TextView percent;
        private TextView money;
        private View arrowRight;

        PieItemViewHolder(View itemView) {
            super(itemView);
            icon = (JZImageView) itemView.findViewById(R.id.type_icon);
            name = (TextView) itemView.findViewById(R.id.type_name);
            percent = (TextView) itemView.findViewById(R.id.type_percent);
            money = (TextView) itemView.findViewById(R.id.type_money);
            arrowRight = itemView.findViewById(R.id.arrow_right);
        }
    }

    static class PieTotalViewHolder extends RecyclerView.ViewHolder {
        private JZImageView icon;
        private TextView name;
        private TextView inMoney;
        private TextView outMoney;
        private TextView money;

        PieTotalViewHolder(View itemView) {
            super(itemView);
            icon = (JZImageView) itemView.findViewById(R.id.type_icon);
            name = (TextView) itemView.findViewById(R.id.type_name);
            inMoney = (TextView) itemView.findViewById(R.id.type_in_money);
            outMoney = (TextView) itemView.findViewById(R.id.type_out_money);
            money = (TextView) itemView.findViewById(R.id.type_money);
        }
    }
}
