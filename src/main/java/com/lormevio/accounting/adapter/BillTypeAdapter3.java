/*
 * Shows the bill categories plus one extra trailing cell that opens the screen for adding a
 * category. Positions 0 to size-1 map to types and position size is the add cell, which is why
 * getItemCount adds one and both bind and click code test for the last position. Selection is a
 * single index. selectType finds a category by bill id, and setSelectedIndex rebinds both the new
 * and the old cell so the check mark moves. Tapping a category selects it and then calls the
 * listener. Tapping the add cell starts an activity for a result, which needs the context to be an
 * Activity.
 */
package com.lormevio.accounting.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.UserBillType;
import com.lormevio.accounting.jz.AddUserBillTypeActivity;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Function:具体显示billtype的adapter
 */

public class BillTypeAdapter3 extends RecyclerView.Adapter {

	private List<UserBillType> types = new ArrayList<>();
	private Context context;
	private int bookId;
	/**
	 * Index into types of the checked category, or -1 when nothing is selected. It starts at 0, so
	 * the first category shows as selected until something else is chosen.
	 */
	private int selectedIndex;
	private final OnCategorySelectedListener listener;

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindItem((BillTypeViewHolder) holder, position);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createHolder(parent, viewType);
	}

	public BillTypeAdapter3(Context context, int bookId, OnCategorySelectedListener listener) {
		this.listener = listener;
		this.context = context;
		this.bookId = bookId;

	}

	/**
	 * Null is ignored, but an empty list clears the categories and leaves only the add cell.
	 * selectedIndex is not reset, so getSelectedType may then return null.
	 */
	public void setTypes(List<UserBillType> datas) {
		if (datas == null) {
			return;
		}
		if (types.size() > 0) {
			types.clear();
		}
		types.addAll(datas);
		notifyDataSetChanged();

	}

	public void addType(UserBillType newtype) {
		if (newtype != null) {
			types.add(newtype);
			// The new item sits at the last index of types, just before the trailing "add" cell.
			notifyItemInserted(types.size() - 1);
		}
	}

	public UserBillType getSelectedType() {
		// Covers both -1 and an index left past the end after setTypes.
		if (selectedIndex < 0 || selectedIndex >= types.size()) {
			return null;
		}
		return types.get(selectedIndex);
	}

	/**
	 * Matching uses equals on bill ids, not object identity, so a fresh copy of a stored type
	 * still selects its cell. If no id matches, the selection is cleared to -1 and the method
	 * returns false. The given type and every stored bill id must be non-null.
	 */
	public boolean selectType(UserBillType type) {
		String billId = type.getBillId();
		for (int i = 0; i < types.size(); i++) {
			if (types.get(i).getBillId().equals(billId)) {
				setSelectedIndex(i);
				return true;
			}
		}
		setSelectedIndex(-1);
		return false;
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

	/**
	 * Notifies the new cell and then the old one, and skips -1 on either side. For example, moving
	 * from 2 to 5 rebinds cells 5 and 2.
	 */
	public void setSelectedIndex(int position) {
		int sel = selectedIndex;
		selectedIndex = position;
		if (selectedIndex >= 0) {
			notifyItemChanged(selectedIndex);
		}
		if (sel >= 0) {
			notifyItemChanged(sel);
		}
	}

	@Override
	public int getItemCount() {
		// One more than the number of categories, for the trailing add cell. With no categories
		// the count is 1.
		return types.size() + 1;
	}


	public BillTypeViewHolder createHolder(ViewGroup parent, int viewType) {
		final ViewGroup viewGroup = parent;
		View itemView = LayoutInflater.from(context).inflate(R.layout.list_charge_category_normal, viewGroup, false);
		final BillTypeViewHolder holder = new BillTypeViewHolder(itemView);
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final int position = holder.getAdapterPosition();
				// The last cell opens the add screen; it reads types.get(0), or passes no books id
				// when there are no types. Request code 53 must match the activity's result handling.
				if (position == types.size()) {
					String booksId = types.isEmpty() ? null : types.get(0).getBooksId();
					((Activity) context).startActivityForResult(AddUserBillTypeActivity.getStartIntent(context, bookId, booksId),
							53);
				} else {
					selectType(types.get(position));
					if (null != listener) {
						listener.onCategorySelected();
					}
				}
			}
		});
		return holder;
	}

	public void bindItem(BillTypeViewHolder holder, int position) {
		// Padding is set on every bind because holders are recycled between both kinds of cell.
		// The add cell gets 0 and a category cell gets 2dp.
		int offset = 0;
		if (position == getItemCount()-1) {
			holder.okView.setVisibility(View.GONE);
			// Clears the category's tinted state so the plain add icon shows on a recycled holder.
			holder.iconView.resetImageState();
			holder.iconView.setImageResource(R.drawable.ic_add);
			holder.nameView.setText("添加类别");
		}else{
			// INVISIBLE keeps the check mark's space, so a cell's layout is the same whether or
			// not it is selected.
			holder.okView.setVisibility(selectedIndex == position ? View.VISIBLE : View.INVISIBLE);
			UserBillType t = types.get(position);
			holder.iconView.setImageState(new JZImageView.ImageState().imageName(t.getIcon()).imageColor(t.getColor()).backgroundColor(t.getColor()));
			offset = AppUtils.dip2px(context, 2.0F);
			holder.nameView.setText(t.getName());
		}
		holder.iconView.setPadding(offset, offset, offset, offset);
	}

	public interface OnCategorySelectedListener {
		void onCategorySelected();
	}

	static class BillTypeViewHolder extends RecyclerView.ViewHolder {
		JZImageView iconView;
		TextView nameView;
		ImageView okView;

		public BillTypeViewHolder(View itemView) {
			super(itemView);
			iconView = (JZImageView) itemView.findViewById(R.id.type_icon);
			nameView = (TextView) itemView.findViewById(R.id.type_name);
			okView = (ImageView) itemView.findViewById(R.id.type_ok);
		}
	}
}
