/*
 * Feeds a RecyclerView that mixes date rows and charge rows, with an optional header view at
 * position 0. When a header is set, item index equals position minus one. getItemCount,
 * getItemViewType and onBindViewHolder all apply that same offset, so they must change together. A
 * charge row is drawn either from a ChargeItemData project summary or from an EChargeItemData
 * entry, each with its own text, icon padding and click target. Date rows show the formatted date
 * and hide the top divider for the first row.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.data.expense.DateItem;
import com.lormevio.accounting.data.expense.EChargeItemData;
import com.lormevio.accounting.data.expense.ExpenseItem;
import com.lormevio.accounting.jz.expense.ExpenseChargeDetailActivity;
import com.lormevio.accounting.jz.expense.ExpenseSettleActivity;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.AppUtils;
import com.g.a.SkinManager;
import com.g.a.SkinResources;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class ExpenseListAdapter extends RecyclerView.Adapter {

    /**
     * The view types are consecutive: header 352, date 353, charge 354.
     */
    private static final int TYPE_HEADER = 352;
    private static final int TYPE_DATE = TYPE_HEADER + 1;
    private static final int TYPE_CHARGE = TYPE_DATE + 1;

    private final Context context;
    private View headerView;
    /**
     * The adapter keeps its own list; setItems copies into it, so later edits to the caller's list
     * are not seen until setItems is called again.
     */
    private List<ExpenseItem> items = new ArrayList<>();
    /**
     * Formats as date, two spaces, then the abbreviated weekday name in the default locale.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd  EE");

    public ExpenseListAdapter(Context context) {
        this.context = context;
    }

    /**
     * Replaces the whole content; a null list throws NullPointerException from addAll after the
     * old items are already cleared.
     */
    public void setItems(List<ExpenseItem> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * The header takes position 0 and shifts every item down by one, which the insertion notice at
     * 0 reports to the RecyclerView.
     */
    public void setHeaderView(View headerView) {
        this.headerView = headerView;
        notifyItemInserted(0);
    }

    public View getHeaderView() {
        return headerView;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view;
        // TYPE_CHARGE is handled by default. The header case reuses headerView itself inside a
        // DateViewHolder, whose constructor skips the child lookups for it.
        switch (viewType) {
            case TYPE_DATE:
                view = inflater.inflate(R.layout.view_expense_date, parent, false);
                return new DateViewHolder(view);
            default:
                view = inflater.inflate(R.layout.view_expense_charge, parent, false);
                return new ChargeViewHolder(view);
            // Placing this label after default still works, because a switch jumps to the matching
            // label regardless of order.
            case TYPE_HEADER:
                return new DateViewHolder(headerView);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // item stays null only for the header position, and the header case binds nothing, so null
        // never reaches the binders.
        ExpenseItem item = null;
        if (headerView != null) {
            if (position > 0)
                item = items.get(position - 1);
        } else
            item = items.get(position);

        switch (getItemViewType(position)) {
            case TYPE_DATE:
                bindDateItem((DateItem) item, (DateViewHolder) holder);
                break;
            case TYPE_CHARGE:
                bindChargeItem(item, (ChargeViewHolder) holder);
                break;
            case TYPE_HEADER:
                break;
        }
    }

    private void bindChargeItem(final ExpenseItem item, ChargeViewHolder holder) {
        SkinResources sr = SkinManager.getInstance().getResources();
        int textColor = sr.getColor("skin_color_text_primary");
        // A ChargeItemData row is a project summary: its name gets a fixed suffix, the memo area
        // and extra text are hidden, and a click opens the settle screen for that project and
        // book.
        if (item instanceof ChargeItemData) {
            final ChargeItemData chargeItem = (ChargeItemData) item;
            holder.nameText.setText(chargeItem.getName() + "-全项目");
            holder.moneyText.setText(com.lormevio.accounting.util.AppUtils.formatMoneyWithSeparatorAndSign
                    (chargeItem.getMoney(), true, false));
            holder.memoLayout.setVisibility(View.GONE);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    context.startActivity(ExpenseSettleActivity.createMsgIntent(context, chargeItem.getProjectId(), chargeItem.getBooksId(), true));
                }
            });
            holder.icon.setImageState(new JZImageView.ImageStateBuilder().
                    imageName(chargeItem.getIcon()).imageColorString(chargeItem.getColor()));
            // Summary icons get 1dp padding, while entry icons below get 2dp.
            int padding = AppUtils.dpToPx(context, 1.0f);
            holder.icon.setPadding(padding, padding, padding, padding);
            holder.extraText.setVisibility(View.GONE);
        } else {
            // Every other charge item is assumed to be an EChargeItemData; any other ExpenseItem
            // subtype would throw ClassCastException here.
            final EChargeItemData eItem = (EChargeItemData) item;
            // A receiveState of 1 appends a received-payment label to the name.
            holder.nameText.setText(eItem.name + (eItem.receiveState == 1 ? "已领款" : ""));
            // The shown amount is money plus extraMoney, e.g. 100 and -20 display as 80.
            holder.moneyText.setText(AppUtils.formatMoneyWithSeparatorAndSign(eItem.getMoney() + eItem.extraMoney, true, false));
            // extraText is visible only when state is 1 and extraMoney is nonzero; the branch
            // below fills it in.
            holder.extraText.setVisibility(eItem.getState() != 1 || eItem.extraMoney == 0 ? View.GONE : View.VISIBLE);
            // Only state 1 sets extraText and the muted text color; in other states extraText
            // is hidden.
            if (eItem.getState() == 1) {
                textColor = sr.getColor("skin_color_text_second");
                if (eItem.extraMoney > 0) {
                    holder.extraText.setText("含补贴" + AppUtils.formatMoneyWithSeparatorAndSign(eItem.extraMoney, true, false));
                } else {
                    holder.extraText.setText("含坏账" + AppUtils.formatMoneyWithSeparatorAndSign(eItem.extraMoney, true, false));
                }
            }
            // The divider appears only when both an image and a memo exist, and the whole memo
            // layout is hidden when neither does.
            boolean hasImage = eItem.imageCount > 0;
            boolean hasMemo = !TextUtils.isEmpty(eItem.getMemo());
            if (hasImage && hasMemo)
                holder.divider.setVisibility(View.VISIBLE);
            else
                holder.divider.setVisibility(View.GONE);

            if (hasImage || hasMemo)
                holder.memoLayout.setVisibility(View.VISIBLE);
            else
                holder.memoLayout.setVisibility(View.GONE);

            holder.cameraButton.setVisibility(hasImage ? View.VISIBLE : View.GONE);
            holder.memoText.setVisibility(hasMemo ? View.VISIBLE : View.GONE);
            // The memo text is set even when hidden, so a recycled holder never keeps an earlier
            // row's memo.
            holder.memoText.setText(eItem.getMemo());

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    context.startActivity(ExpenseChargeDetailActivity.createIntent(context, eItem.getChargeId()));
                }
            });
            holder.icon.setImageState(new JZImageView.ImageStateBuilder()
                    .imageName(eItem.icon).imageColorString(eItem.color).strokeColorString(eItem.color));

            int padding = AppUtils.dpToPx(context, 2.0f);
            holder.icon.setPadding(padding, padding, padding, padding);
        }
        // Colours are applied after both branches on every bind, so recycled holders are reset.
        // Primary is the default; secondary is used only for EChargeItemData in state 1.
        holder.moneyText.setTextColor(textColor);
        holder.nameText.setTextColor(textColor);

    }

    private void bindDateItem(DateItem dateItem, DateViewHolder holder) {
        // The top divider is hidden at adapter positions 0 and 1, which covers the first row after
        // a header (1) and the first row without one (0).
        if (holder.getAdapterPosition() <= 1) {
            holder.topDivider.setVisibility(View.GONE);
        } else {
            holder.topDivider.setVisibility(View.VISIBLE);
        }
        holder.dateText.setText(dateFormat.format(dateItem.getDate()));
    }

    @Override
    public int getItemCount() {
        // The header adds one extra position on top of the items.
        if (headerView != null)
            return items.size() + 1;
        else
            return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        ExpenseItem item;
        // Uses the same header offset as onBindViewHolder; every item that is not a DateItem is
        // treated as a charge row.
        if (headerView == null) {
            item = items.get(position);
        } else {
            if (position == 0)
                return TYPE_HEADER;
            else
                item = items.get(position - 1);
        }

        if (item instanceof DateItem)
            return TYPE_DATE;
        else
            return TYPE_CHARGE;
    }

    /**
     * Looks up all child views once at creation and clears the row background to transparent.
     */
    static class ChargeViewHolder extends RecyclerView.ViewHolder {
        JZImageView icon;
        JZImageView cameraButton;
        TextView nameText;
        TextView moneyText;
        TextView memoText;
        TextView extraText;
        View divider;
        View memoLayout;

        public ChargeViewHolder(View itemView) {
            super(itemView);
            itemView.setBackgroundColor(Color.TRANSPARENT);
            icon = (JZImageView) itemView.findViewById(R.id.iv_bt);
            cameraButton = (JZImageView) itemView.findViewById(R.id.iv_camera);
            nameText = (TextView) itemView.findViewById(R.id.tv_cname);
            moneyText = (TextView) itemView.findViewById(R.id.tv_cmoney);
            memoText = (TextView) itemView.findViewById(R.id.tv_memo);
            divider = itemView.findViewById(R.id.div);
            memoLayout = itemView.findViewById(R.id.ll_memo);
            extraText = (TextView) itemView.findViewById(R.id.tv_extra);

        }
    }

    /**
     * This class is inner rather than static because its constructor compares against the
     * adapter's headerView. For the header, every field stays null and bindDateItem is never
     * called.
     */
    class DateViewHolder extends RecyclerView.ViewHolder {
        TextView dateText;
        View topDivider;

        public DateViewHolder(View itemView) {
            super(itemView);
            if (itemView == headerView)
                return;
            itemView.setBackgroundColor(Color.TRANSPARENT);
            dateText = (TextView) itemView.findViewById(R.id.tv_date);
            topDivider = itemView.findViewById(R.id.top_div);
            // The date layout's money text is always hidden in this list.
            View moneyText = itemView.findViewById(R.id.tv_dmoney);
            moneyText.setVisibility(View.GONE);
        }
    }

}
