/*
 * Supplies exactly two pages to a ViewPager: index 0 holds current wishes and index 1 the history,
 * as updateWishes shows. The type given to the constructor decides which page is a wish list and
 * which is an empty-state page with an add-wish button. Pages are built once in the constructor
 * and kept in a list; the pager's callbacks only attach and detach those same views.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.WishData;
import com.lormevio.accounting.jz.wish.AddWishActivity;
import com.lormevio.accounting.ui.recyclerview.ListDividerDecoration;

import java.util.ArrayList;
import java.util.List;

/**
 * 心愿页面的ViewPager适配器
 */

public class WishPagerAdapter extends PagerAdapter {

	private Context context;
	private List<View> pages;
	private int type;//0-无历史心愿 1-无当前心愿 其他-两页都为列表

	public WishPagerAdapter(Context context, int type) {
		this.context = context;
		this.type = type;
		if (pages == null) {
			pages = new ArrayList<>(2);
		}
		initPages();
	}

	/**
	 * Any earlier pages are cleared first. Type 0 makes page 1 the empty page, type 1 makes page 0
	 * the empty page, and any other value builds two list pages.
	 */
	private void initPages() {
		if (pages.size() > 0) {
			pages.clear();
		}
		if (type == 0) {
			pages.add(createRecyclerPage());
			pages.add(createEmptyPage());
		} else if (type == 1) {
			pages.add(createEmptyPage());
			pages.add(createRecyclerPage());
		} else {
			for (int i = 0; i < 2; i++) {
				pages.add(createRecyclerPage());
			}
		}
	}

	private RecyclerView createRecyclerPage() {
		RecyclerView recyclerView = new RecyclerView(context);
		recyclerView.setLayoutManager(new LinearLayoutManager(context));
		recyclerView.setVerticalScrollBarEnabled(false);

		Drawable drawable = com.g.a.SkinManager.getInstance().getResources().getDrawable
				("skin_bg_item_divider");
		if (drawable == null) {
			drawable = ContextCompat.getDrawable(context, R
					.drawable.skin_bg_item_divider);
		}
		// The divider colour comes from the skin drawable, else the app drawable; only a
		// ColorDrawable gives a colour, and any other drawable falls back to a light grey.
		int dividerColor = drawable instanceof ColorDrawable ? ((ColorDrawable) drawable).getColor() : 0xffdddddd;
		recyclerView.addItemDecoration(new ListDividerDecoration(ListDividerDecoration.VERTICAL, dividerColor));
		WishListAdapter wishListAdapter = new WishListAdapter(recyclerView);
		recyclerView.setAdapter(wishListAdapter);
		return recyclerView;
	}

	private View createEmptyPage() {
		LinearLayout view = (LinearLayout) LayoutInflater.from(context)
				.inflate(R.layout.view_wish_empty, null);
		TextView statusText = (TextView) view.findViewById(R.id.wish_status);
		// The empty-state text depends on type; for other types no text is set here.
		if (type == 1) {
			statusText.setText("暂无心愿清单");
		} else if (type == 0) {
			statusText.setText("暂无历史心愿");
		}
		TextView addWishTextView = (TextView) view.findViewById(R.id
				.add_wish);
		addWishTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				context.startActivity(AddWishActivity.createIntent(context, null));
			}
		});
		return view;
	}

	/**
	 * Null or empty lists are ignored. The chosen page must be a list page for the current type,
	 * since it is cast to RecyclerView, and wishes are added at the bottom of that page's adapter.
	 */
	public void updateWishes(List<WishData> wishList, boolean current) {
		if (wishList != null && wishList.size() > 0) {
			RecyclerView recyclerView = (RecyclerView) pages.get(current ? 0 :
					1);
			WishListAdapter adapter = (WishListAdapter) recyclerView
					.getAdapter();
			adapter.addItems(wishList, false);
		}
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// The stored view is added and returned as the key, which lets isViewFromObject compare by
		// identity.
		container.addView(pages.get(position));
		return pages.get(position);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// The view is detached but kept in pages, so instantiateItem reuses it with its adapter
		// and data.
		container.removeView(pages.get(position));
	}

	@Override
	public int getCount() {
		return 2;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}
