package com.lormevio.accounting.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.UserBillType;
import com.lormevio.accounting.event.BillTypeSelectEvent;
import com.lormevio.accounting.jz.AddUserBillTypeActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.AppUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class BillTypeAdapter extends RecyclerView.Adapter {

    public static final int VIEW_TYPE_ITEM = 0;
    public static final int VIEW_TYPE_ADD = 1;

    private static final String ALL_KEY = "all";

    private Context context;
    /**
     * The adapter's own list; setBillTypes copies into it rather than keeping the caller's list.
     */
    private List<UserBillType> billTypes = new ArrayList<>();

    /**
     * Ids in the order they were selected, which is the order getSelectedBillIds joins them in.
     */
    private List<String> selectedBillIds = new LinkedList<>();
    private Set<Integer> selectedPositions = new HashSet<>();

    public BillTypeAdapter(Context context) {
        this.context = context;
    }

    /**
     * A null or empty list is ignored and the previous types and selection stay as they were.
     */
    public void setBillTypes(List<UserBillType> billTypes) {
        if (billTypes == null || billTypes.size() == 0) {
            return;
        }
        if (this.billTypes.size() > 0) {
            this.billTypes.clear();
        }
        this.billTypes.addAll(billTypes);
        notifyDataSetChanged();
    }

    public void addBillType(UserBillType billType) {
        if (billType == null) {
            return;
        }

        billTypes.add(billType);

        // indexOf gives the first equal element, which is the new item unless an equal type is
        // already in the list.
        selectedPositions.add(billTypes.indexOf(billType));

        selectedBillIds.add(billType.getBillId());

        // The new item sits at billTypes.size() - 1, just before the add cell; the first type also
        // brings the add cell in, so two rows are inserted then.
        notifyItemRangeInserted(billTypes.size() - 1, billTypes.size() == 1 ? 2 : 1);
    }


    /**
     * Rebuilds both selection stores from ids, which is either "all", a comma-separated id list,
     * or empty. Ids that match no bill type are dropped. With two types whose ids are "3" and "7",
     * the string "7,9" selects position 1 and stores id "7".
     */
    public void selectBillTypes(String ids) {
        if (selectedPositions.size() > 0) {
            selectedPositions.clear();
        }

        if (selectedBillIds.size() > 0) {
            selectedBillIds.clear();
        }

        if (TextUtils.isEmpty(ids)) {
            // No real position is -1, so an empty string shows every row unselected.
            selectedPositions.add(-1);
        } else {

            if (ids.equals(ALL_KEY)) {
                for (int i = 0; i < billTypes.size(); i++) {
                    selectedPositions.add(i);
                    selectedBillIds.add(billTypes.get(i).getBillId());
                }
            } else {
                String[] billIds = ids.split(",");
                for (int i = 0; i < billTypes.size(); i++) {
                    for (int j = 0; j < billIds.length; j++) {
                        if (billTypes.get(i).getBillId().equals(billIds[j])) {
                            selectedPositions.add(i);
                            selectedBillIds.add(billTypes.get(i).getBillId());
                        }
                    }
                }
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Joins the selected ids with commas in selection order, so ids "3" then "7" give "3,7". The
     * size check for "all" runs before the empty check, so with no types and no selection the
     * result is "all", not null.
     */
    public String getSelectedBillIds() {

        // When everything is selected the "all" entry is returned; the id list keeps the real ids,
        // so a later toggle still starts from them.
        if (selectedBillIds.size() == billTypes.size()) {
            return ALL_KEY;
        }

        if (selectedBillIds.size() == 0) {
            return null;
        }

        String result = "";
        for (int i = 0; i < selectedBillIds.size(); i++) {
            if (i < selectedBillIds.size() - 1) {
                result += selectedBillIds.get(i) + ",";
            } else {
                result += selectedBillIds.get(i);
            }
        }

        return result;
    }

    /**
     * viewType is fixed per holder, so the click listener decides from it whether this is the add
     * cell or a bill type row.
     */
    public BillTypeViewHolder createItemHolder(ViewGroup parent, final int viewType) {
        View view = LayoutInflater.from(context)
                .inflate(R.layout.list_bill_type_item, parent, false);
        final BillTypeViewHolder holder = new BillTypeViewHolder(view);

        holder.selectIcon.setVisibility(viewType == VIEW_TYPE_ADD ? View.GONE : View.VISIBLE);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(viewType == VIEW_TYPE_ADD){
                    //add bill type
                    ((Activity)context).startActivityForResult(AddUserBillTypeActivity.createIntent(context,1),1);
                }else{
                    // Uses the holder's current adapter position, which is negative while the
                    // holder is being removed.
                    int position = holder.getAdapterPosition();
                    if(position < 0 || position > billTypes.size()){
                        return;
                    }

                    String billId = billTypes.get(position).getBillId();
                    if (selectedBillIds.contains(billId)) {

                        selectedBillIds.remove(billId);
                        selectedPositions.remove(position);

                    } else {
                        selectedBillIds.add(billId);
                        selectedPositions.add(position);
                    }

                    notifyItemChanged(position);

                    // Ids are counted: after an empty selection the positions also hold -1.
                    if (selectedBillIds.size() == billTypes.size()) {
                        JZApp.getEBus().post(new BillTypeSelectEvent(true));
                    }else{
                        JZApp.getEBus().post(new BillTypeSelectEvent(false));
                    }
                }
            }
        });

        return holder;
    }

    /**
     * Uses the holder's adapter position instead of the position argument. The last position is
     * always the add cell, which gets only the add icon; its name and select mark are left as the
     * layout sets them.
     */
    public void bindItemHolder(BillTypeViewHolder holder, int position) {

        int iPos = holder.getAdapterPosition();
        if (iPos == getItemCount() - 1) {
            holder.icon.setImageResource(R.drawable.ic_add);
            holder.icon.setImageColor(AppUtils.getThemeColor(context,R.color.skin_color_text_second));
        } else {
            UserBillType billType = billTypes.get(iPos);
            holder.icon.setImageState(new JZImageView.ImageStateBuilder().setIcon(billType.getIcon()).setColor(billType.getColor()));
            holder.name.setText(billType.getName());
            holder.selectIcon.setImageResource(selectedPositions.contains(iPos) ? R.drawable.ic_book_edit_sel : R.drawable.ic_book_edit_nol);
        }
    }

    @Override
    public int getItemCount() {
        // With no types, neither a type row nor the add cell is shown; otherwise there is one
        // extra row for the add cell.
        return billTypes.size() == 0 ? 0 : billTypes.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return position == getItemCount() - 1 ? VIEW_TYPE_ADD : VIEW_TYPE_ITEM;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItemHolder(((BillTypeViewHolder) holder), position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    class BillTypeViewHolder extends RecyclerView.ViewHolder {

        JZImageView icon;
        TextView name;
        ImageView selectIcon;

        public BillTypeViewHolder(View itemView) {
            super(itemView);
            icon = (JZImageView) itemView.findViewById(R.id.type_icon);
            name = (TextView) itemView.findViewById(R.id.type_name);
            selectIcon = (ImageView) itemView.findViewById(R.id.select_ok);
        }
    }

}
