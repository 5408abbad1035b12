/*
 * Generic RecyclerView adapter that keeps its own item list, inflates each row from the layout a
 * subclass returns from getItemLayout, and passes the item at a position to the subclass's
 * bindItemData. The list is filled through setItems/applyItems and edited in place by insert,
 * remove and replace, and each edit is followed by the matching RecyclerView notification. One
 * item-click listener serves every row. It looks the item up by the holder's current adapter
 * position at click time, so clicks follow later list edits. Partial rebinds with payloads go to a
 * payload-aware bindItemData overload, which does nothing unless a subclass overrides it.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * 通用的{@link android.support.v7.widget.RecyclerView.Adapter}.
 */
public abstract class BaseRecyclerAdapter<E> extends RecyclerView.Adapter {
	/**
	 * The adapter owns this list and only changes it in place. getItems returns this same
	 * reference, and changes made through it send no notification to the RecyclerView.
	 */
	private final List<E> items;
	private OnItemClickListener<E> itemClickListener;
	private OnListChangedListener changeListener;
	protected Context context;
	
	/**
	 * Every public constructor chains here, so the list exists before setItems runs.
	 */
	private BaseRecyclerAdapter() {
		items = new ArrayList<>();
	}
	
	public BaseRecyclerAdapter(Context context) {
		this();
		this.context = context;
	}
	
	public BaseRecyclerAdapter(List<E> items, Context context) {
		this();
		// setItems ignores a null or empty list, and the adapter then starts empty.
		setItems(items);
		this.context = context;
	}
	
	@Override
	public CommonViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createHolder(parent, viewType);
	}
	
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
		// The cast holds because onCreateViewHolder only returns CommonViewHolder.
		bindItem((CommonViewHolder) viewHolder, position);
	}

	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List payloads) {
		bindItem((CommonViewHolder) holder, position, payloads);
	}
	
	@Override
	public int getItemCount() {
		return items.size();
	}
	
	public List<E> getItems() {
		return items;
	}
	
	public void setItems(List<E> items) {
		setItems(items, false);
	}
	
	public void setItems(List<E> items, boolean append) {
		applyItems(items, append);
	}
	
	/**
	 * Null or empty input does nothing: it neither clears the current items nor notifies, so
	 * clear() is the way to empty the adapter. Otherwise append adds to the end and replace clears
	 * first. Both paths end with a full notifyDataSetChanged.
	 */
	public void applyItems(List<E> items, boolean append) {
		if (isEmptyList(items)) {
			return;
		}
		
		if (append) {
			this.items.addAll(items);
		} else {
			if (!isEmptyList(this.items)) {
				this.items.clear();
			}
			this.items.addAll(items);
		}
		
		notifyDataSetChanged();
	}
	
	public boolean isEmptyList(List<E> list) {
		return list == null || list.isEmpty();
	}
	
	public boolean isEmpty() {
		return isEmptyList(items);
	}
	
	/**
	 * With 3 items, positions 0 to 2 are valid, and -1 and 3 are not.
	 */
	private boolean isValidPosition(int pos) {
		return pos >= 0 && pos < items.size();
	}
	
	public void clear() {
		items.clear();
		notifyDataSetChanged();
	}
	
	/**
	 * Unlike isValidPosition, this accepts pos equal to size, so an item can be added at the end.
	 * With 3 items, pos 3 adds a fourth.
	 */
	public void insertItem(int pos, E item) {
		if (pos < 0 || pos > items.size()) {
			return;
		}
		
		items.add(pos, item);
		notifyItemInserted(pos);
	}
	
	/**
	 * Out-of-range positions, including the -1 that removeItem(E) passes for an absent item, do
	 * nothing and notify no one. The change listener sees the list after the removal but before
	 * notifyItemRemoved reaches the RecyclerView.
	 */
	public void removeItem(int pos) {
		if (!isValidPosition(pos)) {
			return;
		}
		items.remove(pos);
		if (null != changeListener) {
			changeListener.onListChanged(items);
		}
		notifyItemRemoved(pos);
	}
	
	public void removeItem(E item) {
		// indexOf compares with equals and returns the first match.
		int pos = items.indexOf(item);
		removeItem(pos);
	}
	
	/**
	 * Removing and then adding at the same index keeps the size and order, so one
	 * notifyItemChanged is enough. The list-changed listener is not called here.
	 */
	public void replaceItem(int pos, E newItem) {
		if (!isValidPosition(pos)) {
			return;
		}
		
		items.remove(pos);
		items.add(pos, newItem);
		notifyItemChanged(pos);
	}
	
	public E getItem(int pos) {
		// Returns null both for an out-of-range position and for a null item stored in the list.
		return isValidPosition(pos) ? items.get(pos) : null;
	}
	
	public void setOnItemClickListener(OnItemClickListener<E> listener) {
		this.itemClickListener = listener;
	}
	
	public void setOnListChangedListener(OnListChangedListener listener) {
		this.changeListener = listener;
	}

	/**
	 * 创建ViewHolder并设置条目点击事件
	 */
	public CommonViewHolder createHolder(ViewGroup parent, int viewType) {
		View itemView = LayoutInflater.from(parent.getContext()).inflate(
				getItemLayout(viewType), parent, false);
		final CommonViewHolder holder = new CommonViewHolder(itemView);
		holder.itemView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (null == itemClickListener) {
					return;
				}
				// The position is read at click time rather than captured at creation, because a
				// holder is reused for different rows.
				int pos = holder.getAdapterPosition();
				if (pos < 0 || pos >= items.size()) {
					return;
				}
				E item = items.get(pos);
				itemClickListener.onItemClick(item, pos);
			}
		});
		return holder;
	}

	/**
	 * 子类将通过该方法的实现来返回创建ViewHolder需要的布局资源ID.
	 */
	@LayoutRes
	public abstract int getItemLayout(int viewType);
	
	/**
	 * 子类通过该方法绑定条目数据
	 */
	public abstract void bindItemData(CommonViewHolder holder, final E item, final int pos);
	
	public void bindItem(CommonViewHolder holder, int pos) {
		// Out-of-range positions and null items are skipped, and the holder's views keep their
		// previous content.
		if (!isValidPosition(pos)) return;
		final E item = items.get(pos);
		if (item == null) {
			return;
		}
		bindItemData(holder, item, pos);
		// Replaces the listener set in createHolder with one that finds the clicked item the same
		// way, by adapter position at click time.
		holder.itemView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (null == itemClickListener) {
					return;
				}
				int adapterPosition = holder.getAdapterPosition();
				if (adapterPosition < 0 || adapterPosition >= items.size()) {
					return;
				}
				E clickedItem = items.get(adapterPosition);
				itemClickListener.onItemClick(clickedItem, adapterPosition);
			}
		});
	}

	public void bindItemData(CommonViewHolder holder, final E item, final int pos, List<Object> payload) {}

	public void bindItem(@NonNull CommonViewHolder holder, int pos, @NonNull List<Object> payload) {
		// An empty payload list means a full rebind. A non-empty list goes to the payload overload
		// with the item at pos, and null items are skipped.
		if (payload.isEmpty()) {
			bindItem(holder, pos);
		} else {
			E item = items.get(pos);
			if (item != null) {
				bindItemData(holder, item, pos, payload);
			}
		}
	}

	public interface OnItemClickListener<E> {
		public void onItemClick(E data, int position);
	}
	
	/**
	 * Only removeItem(int) calls this, and removeItem(E) reaches it through that method.
	 */
	public interface OnListChangedListener {
		public void onListChanged(List items);
	}
}
