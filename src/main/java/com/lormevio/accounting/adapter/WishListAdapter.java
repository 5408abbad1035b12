/*
 * Binds wish rows in a RecyclerView that can be reordered by dragging, with swiping off. Each row
 * shows the wish image, name, saving progress, saved and target amounts, and either a save button
 * or a status label. The logger flag links the two callbacks: onItemMove sets it when an item
 * actually moves, and onItemClear, run when the drag ends, renumbers every wish in list order and
 * saves them in the background.
 */
package com.lormevio.accounting.adapter;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.WishData;
import com.lormevio.accounting.db.Wish;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.wish.WishDetailActivity;
import com.lormevio.accounting.jz.wish.WishRecordActivity;
import com.lormevio.accounting.jz.wish.WishSaveMoneyActivity;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.ui.WishProgressView;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.ImageUtil;
import com.lormevio.accounting.util.Logger2;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class WishListAdapter extends BaseSortableAdapter<WishData, WishListAdapter.WishViewHolder> {

	private Logger2 logger2 = new Logger2();

	public WishListAdapter(RecyclerView recyclerView) {
		super(recyclerView);
		// Swiping is turned off, so the touch callback only supports drag reordering.
		getTouchCallback().setSwipeEnable(false);
	}

	@Override
	public WishViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return inflateViewHolder(parent, viewType);
	}

	public WishViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(getContext()).inflate(R.layout
				.view_wish_list_item, parent, false);
		return new WishViewHolder(this, view);
	}

	@Override
	public void onBindViewHolder(WishViewHolder holder, int position) {
		bindWish((WishViewHolder) holder, position);
	}

	public void bindWish(WishViewHolder holder, int position) {
		WishData data = (WishData) getItems().get(position);
		final Wish wish = data.getWish();
		final double savedMoney = data.getSavedMoney();

		String wishImage = wish.getWishImage();
		// Names starting with wish_image load an app drawable by name; any other value is treated
		// as an image path and loaded with Picasso, showing the default picture until it arrives.
		if (isWishImage(wishImage)) {
			holder.imageView.setImageDrawable(AppUtils.getDrawableByName(getContext(), wishImage));
		} else {
			Picasso.with(getContext())
					.load(ImageUtil.getWishImageUri(getContext(), wishImage))
					.placeholder(R.drawable.wish_image_def)
					.into(holder.imageView);
		}
		holder.nameText.setText(wish.getWishName());
		// Example: saved 150 of a 100 target gives 1.5, which is shown as 1; a zero target with
		// money saved gives infinity, also capped to 1.
		float progress = (float) (savedMoney / wish.getWishMoney());
		progress = progress > 1 ? 1f : progress;//已存入比例大于100%时记为100%
		holder.progressView.setProgress(progress);
		holder.progressView.startProgressAnimation();
		holder.existMoneyText.setText(String.format("已存入：%s", AppUtils.formatMoneyWithSeparator
				(savedMoney)));
		holder.targetMoneyText.setText(String.format("目标金额：%s", AppUtils.formatMoneyWithSeparator
				(wish.getWishMoney())));

		// Status 0 shows the save button and hides the status label; any other status shows a
		// label instead.
		if (wish.getStatus() == 0) {
			holder.saveMoneyButton.setVisibility(View.VISIBLE);
			holder.statusText.setVisibility(View.GONE);

			Drawable bgDrawable = AppUtils.getRoundRectDrawable(getContext(), R.color.text_third,
					12);
			holder.saveMoneyButton.setBackgroundDrawable(bgDrawable);
		} else {
			holder.saveMoneyButton.setVisibility(View.GONE);
			holder.statusText.setVisibility(View.VISIBLE);
			// Saved equal to target shows the completed label, more than target the exceeded
			// label, and less than target the stopped label.
			if (savedMoney >= wish.getWishMoney()) {
				holder.statusText.setText(savedMoney == wish.getWishMoney() ?
						"已完成" : "超额完成");
			} else {
				holder.statusText.setText("已终止");
			}
		}
		holder.saveMoneyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The status is checked again in the listener before opening the save screen.
				if (wish.getStatus() == 0) {
					Intent intent = WishSaveMoneyActivity.createIntent(getContext(), wish, savedMoney, null, true, WishRecordActivity.class.getName());
					getContext().startActivity(intent);
				}
			}
		});
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = WishDetailActivity.createIntent(getContext(),
						wish, savedMoney, false, false);
				getContext().startActivity(intent);
			}
		});
	}

	/**
	 * wishImage must not be null, since startsWith is called on it directly.
	 */
	private boolean isWishImage(String wishImage) {
		return wishImage.startsWith("wish_image");
	}

	@Override
	public boolean onItemMove(int fromPosition, int toPosition) {
		// A target past the last item is refused, so the drag cannot move a wish out of range.
		if (toPosition >= getItems().size()) {
			return false;
		}
		if (toPosition != fromPosition) {
			logger = true;
		}
		return super.onItemMove(fromPosition, toPosition);
	}

	/**
	 * Set to true by onItemMove when a move changes position; onItemClear reads it to decide
	 * whether to save the order.
	 */
	private boolean logger;

	public class WishViewHolder extends BaseViewHolder {

		private ImageView imageView;
		private TextView nameText;
		private WishProgressView progressView;
		private TextView existMoneyText;
		private TextView targetMoneyText;
		private TextView saveMoneyButton;
		private TextView statusText;

		public WishViewHolder(BaseSortableAdapter adapter, View itemView) {
			super(adapter, itemView);
			imageView = (ImageView) itemView.findViewById(R.id.wish_image);
			nameText = (TextView) itemView.findViewById(R.id.wish_name);
			saveMoneyButton = (TextView) itemView.findViewById(R.id.save_money);
			statusText = (TextView) itemView.findViewById(R.id.wish_status);
			progressView = (WishProgressView) itemView.findViewById(R.id
					.wish_progress);
			existMoneyText = (TextView) itemView.findViewById(R.id.exist_money);
			targetMoneyText = (TextView) itemView.findViewById(R.id
					.target_money);

		}

		@Override
		public void onItemSelected() {
			itemView.setScaleX(1.1f);
			itemView.setScaleY(1.1f);
		}

		/**
		 * Scale is restored before the order is saved. Orders start at 1 and follow the current
		 * list order, so every wish is written, not only the moved ones.
		 */
		@Override
		public void onItemClear() {
			itemView.setScaleX(1f);
			itemView.setScaleY(1f);
			super.onItemClear();
			if (logger) {
				List<Wish> wishes = new ArrayList<>(getItems().size());
				int order = 1;
				for (WishData wishData : getItems()) {
					Wish wish = wishData.getWish();
					wish.setOrder(order++);
					wishes.add(wish);
				}
				saveOrder(wishes);
			}
		}

		/**
		 * Writes the wishes with the application context on the thread setup from
		 * workerSIOThreadChange; only success is handled, by logging the number of changed rows.
		 */
		private void saveOrder(List<Wish> wishes) {
			DaoManager2.getInstance().getWishDao().updateWishList(JZApp.getAppContext(),
					wishes)
					.compose(JZApp.workerSIOThreadChange())
					.subscribe(new io.reactivex.functions.Consumer<Integer>() {
						@Override
						public void accept(Integer integer) throws Exception {
							logger2.debug("saveWishOrder ok, change count %d",
									integer);
						}
					});
		}
	}
}
