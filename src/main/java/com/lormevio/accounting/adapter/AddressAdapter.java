/*
 * Backs a single-choice list of places for a record. Row 0 is always a fixed placeholder entry
 * with no unit. Row 1 holds the current location when one was given, and later rows come from
 * setAddresses. selectedIndex decides which row shows the check mark. Clicks move it, redraw both
 * rows and run the callback, and getSelectedAddress turns it into a value, with the placeholder
 * giving null.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.AmountKey;

import java.util.ArrayList;
import java.util.List;

public class AddressAdapter extends RecyclerView.Adapter<AddressAdapter.AddressViewHolder> {

    static class AddressViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        TextView addressView;
        View checkView;

        AddressViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.address_name);
            addressView = (TextView) itemView.findViewById(R.id.address_address);
            checkView = itemView.findViewById(R.id.address_check);
        }
    }

    private Context context;

    /**
     * Location passed in at construction; setAddresses compares it by reference to tell whether
     * row 1 still holds it.
     */
    private AmountKey location;

    private List<AmountKey> addresses = new ArrayList<>();

    private AmountKey noLocation;

    /**
     * Row with the check mark: 0 is the placeholder and -1 means nothing is checked. Reads stay in
     * range through getSelectedAddress.
     */
    private int selectedIndex = 0;

    private Runnable onSelectionChanged;

    public AddressAdapter(Context context, AmountKey location, Runnable onSelectionChanged) {
        this.context = context;
        // Built once and reused, so every rebuilt list starts with the same object; its null unit
        // hides the second text line in onBindViewHolder.
        noLocation = new AmountKey(0, 0, "不显示地理位置", null);
        this.location = location;
        this.onSelectionChanged = onSelectionChanged;
        addresses.add(noLocation);
        if (this.location != null) {
            addresses.add(this.location);
            selectedIndex = 1;
        }
    }

    /**
     * Rebuilds the rows as placeholder, then the kept location if keepCurrent, then the given
     * list. When the location is kept it is first removed from the caller's list, so that list is
     * changed in place and an equal entry is not shown twice.
     */
    public void setAddresses(List<AmountKey> addresses, boolean keepCurrent) {
        // Must be read before the clear below, since it inspects the old row 1.
        boolean hadLocation = location != null && this.addresses.size() > 1 && this.addresses.get(1) == location;
        this.addresses.clear();
        this.addresses.add(noLocation);
        if (keepCurrent && location != null) {
            this.addresses.add(location);
            if (addresses != null) {
                addresses.remove(location);
            }
        }

        if (addresses != null) {
            this.addresses.addAll(addresses);
        }

        // With the location checked, selection follows it to its new row, or -1 when it was not kept.
        if (location != null && hadLocation && selectedIndex == 1)
            selectedIndex = this.addresses.indexOf(location);
        else if (selectedIndex != 0) {
            // Any other positive selection, such as a search result at row 3, becomes -1 because
            // its row may now hold another address. A checked placeholder stays at 0 and -1 stays
            // -1.
            if ((hadLocation != keepCurrent || location != null && selectedIndex > 0)
                    || (location == null && selectedIndex > 0)) {
                selectedIndex = -1;
            }
        }
        // Full refresh, since the row count and every position after row 0 can change.
        notifyDataSetChanged();
    }

    public AmountKey getSelectedAddress() {
        // Index 0 and -1 both give null, so choosing the placeholder reads the same as having
        // nothing chosen.
        if (selectedIndex > 0 && selectedIndex < addresses.size())
            return addresses.get(selectedIndex);
        return null;
    }

    @NonNull
    @Override
    public AddressViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(context).inflate(R.layout.list_add_record_address, parent, false);
        final AddressViewHolder holder = new AddressViewHolder(view);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getAdapterPosition is negative while the row is being removed or the data is
                // pending, so such clicks are dropped.
                int position = holder.getAdapterPosition();
                if (position < 0 || position >= addresses.size())
                    return;
                int old = selectedIndex;
                selectedIndex = position;

                // The old row is redrawn so its check mark clears before the new row shows it.
                if (old >= 0 && old <= addresses.size()) {
                    notifyItemChanged(old);
                }
                notifyItemChanged(selectedIndex);


                if (onSelectionChanged != null) {
                    onSelectionChanged.run();
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull AddressViewHolder holder, int position) {
        AmountKey address = addresses.get(position);
        holder.nameView.setText(address.name);
        // Rows without a unit, like the placeholder, collapse the second line.
        if (!TextUtils.isEmpty(address.unit)) {
            holder.addressView.setVisibility(View.VISIBLE);
            holder.addressView.setText(address.unit);
        } else {
            holder.addressView.setVisibility(View.GONE);
        }
        if (position == selectedIndex) {
            holder.checkView.setVisibility(View.VISIBLE);
        } else {
            holder.checkView.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return addresses.size();
    }
}
