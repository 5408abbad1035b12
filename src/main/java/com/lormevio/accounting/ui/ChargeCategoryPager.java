/*
 * Shows a ListAdapter's items as a grid split across ViewPager pages. The inner adapter builds
 * each page as a vertical LinearLayout of rows, and each row holds equal-weight FrameLayout slots
 * that wrap one item view apiece. setAdapter(ListAdapter) connects the list adapter to a new inner
 * adapter and to a shared DataSetObserver. That observer rebinds every attached page, found by its
 * Integer tag, whenever the list data changes. setPageLineCount and setMaxHeight change the rows
 * per page and trigger the same rebind, and onMeasure sizes the pager to its first child's height
 * unless the height is exact.
 */
package com.lormevio.accounting.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import com.lormevio.accounting.R;

/**
 * 通过ListAdapter提供的内容, 以ViewPager的方式分页显示
 */
public class ChargeCategoryPager extends ViewPager {

    /**
     * Becomes the inner adapter's slot count per row (columns), not its row count. It is read from
     * the lineCount attribute when the view is inflated with attributes, else it stays 3, and it
     * is used only when setAdapter builds the adapter.
     */
    private int lineCount = 3;
    private ListPagerAdapter pagerAdapter;
    private DataSetObserver dataObserver = new DataSetObserver() {

        @Override
        public void onChanged() {
            // Pages that are not currently attached give null and are skipped; instantiateItem
            // binds them fresh later. Rebinding comes before notifyDataSetChanged so that
            // getItemPosition can then drop pages past the new end.
            if (pagerAdapter != null) {
                for (int i = 0; i < pagerAdapter.getCount(); i++) {
                    ViewGroup page = (ViewGroup) findViewWithTag(i);
                    if (page != null) {
                        pagerAdapter.bindPage(page, i);
                    }
                }
                pagerAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onInvalidated() {
            onChanged();
        }
    };

    public ChargeCategoryPager(Context context) {
        super(context);
    }

    public ChargeCategoryPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        final TypedArray attributeSet = context.getTheme().obtainStyledAttributes(attrs,
                R.styleable.ChargeCategoryPager, 0, 0);
        lineCount = attributeSet.getInteger(R.styleable.ChargeCategoryPager_lineCount, 3);
        attributeSet.recycle();
    }

    /**
     * 根据显示的布局指定每页行数
     */
    public void setPageLineCount(int lineCount) {
        // Reads pagerAdapter, so setAdapter(ListAdapter) must run first. Pages are rebound only
        // when the page size really changes.
        if (pagerAdapter.updateLineCount(lineCount)) {
            dataObserver.onChanged();
        }
    }

    public void setMaxHeight(int maxHeight) {
        // Fits whole rows into the height: 400 px with a 120 px item height gives 3. A height
        // under one item gives 0, which updateLineCount raises to 1.
        int itemHeight = getResources().getDimensionPixelSize(R.dimen.numKeyboardItemHeight);
        setPageLineCount(maxHeight / itemHeight);
    }

    public void setAdapter(@NonNull ListAdapter adapter) {
        if (pagerAdapter != null) {
            pagerAdapter.getListAdapter().unregisterDataSetObserver(dataObserver);
        }
        adapter.registerDataSetObserver(dataObserver);
        pagerAdapter = new ListPagerAdapter(adapter, getContext(), lineCount);
        // Calls ViewPager's implementation directly, going past the throwing override below.
        super.setAdapter(pagerAdapter);
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        throw new RuntimeException("不要使用PagerAdapter, 用ListAdapter");
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        View child = getChildAt(0);
        if (child != null) {
            child.measure(widthMeasureSpec, heightMeasureSpec);
        }

        final int maxHeightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int maxHeightSize = MeasureSpec.getSize(heightMeasureSpec);
        int height = maxHeightSize;
        // EXACTLY keeps the spec size. Otherwise the first child's height is used, capped under
        // AT_MOST: a 320 px child with AT_MOST 250 gives 250. No child gives 0.
        if (maxHeightMode != MeasureSpec.EXACTLY) {
            height = child == null ? 0 : child.getMeasuredHeight();
            if (maxHeightMode == MeasureSpec.AT_MOST) {
                height = Math.min(height, maxHeightSize);
            }
        }
        setMeasuredDimension(getMeasuredWidth(), height);
    }

    private static class ListPagerAdapter extends PagerAdapter {

        ListAdapter listAdapter;
        Context context;

        final int columns;
        int pageSize;

        ListPagerAdapter(@NonNull ListAdapter listAdapter, @NonNull Context context, int columns) {
            this.listAdapter = listAdapter;
            this.context = context;
            this.columns = columns;
            this.pageSize = columns;
        }

        /**
         * pageSize becomes columns times the line count, e.g. 3 columns and 2 lines give 6.
         * Returns whether it changed so callers can skip rebinding.
         */
        boolean updateLineCount(int lineCount) {
            if (lineCount < 1)
                lineCount = 1;
            if (columns * lineCount != pageSize) {
                pageSize = lineCount * columns;
                return true;
            }

            return false;
        }

        public ListAdapter getListAdapter() {
            return listAdapter;
        }

        /**
         * Ceiling division, e.g. 10 items and pageSize 6 give 2 pages. An empty adapter gives 0.
         */
        @Override
        public int getCount() {
            // 最后一页不满时也算一页
            return (listAdapter.getCount() + pageSize - 1) / pageSize;
        }

        @Override
        public int getItemPosition(Object object) {
            // Pages whose tag is at or past the current count report POSITION_NONE, so the
            // ViewPager destroys them. Other pages stay and rely on the observer's rebind.
            int position = (int) ((View) object).getTag();
            return position >= getCount() ? POSITION_NONE : POSITION_UNCHANGED;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            LinearLayout pageLayout = new LinearLayout(context);
            pageLayout.setOrientation(LinearLayout.VERTICAL);
            bindPage(pageLayout, position);
            container.addView(pageLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            pageLayout.setTag(position);
            return pageLayout;
        }

        /**
         * First grows or trims the page to pageSize / columns rows. Then it fills slots starting
         * from index position * pageSize, passing a slot's existing child to getView as the view
         * to reuse.
         */
        public void bindPage(ViewGroup pageLayout, int position) {
            int pageLayoutRows = pageSize / columns;
            if (pageLayout.getChildCount() != pageLayoutRows) {// 行数不一致时调整行数
                while (pageLayout.getChildCount() < pageLayoutRows) {
                    pageLayout.addView(createPageRow(), ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                }
                while (pageLayout.getChildCount() > pageLayoutRows) {
                    pageLayout.removeViewAt(pageLayout.getChildCount() - 1);
                }
            }

            int pageCount = getCount();// 更新
            int datasetCount = listAdapter.getCount();
            if (position == pageCount - 1) {
                int index;
                for (index = position * pageSize; index < datasetCount; index++) {
                    ViewGroup slotContainer = findItemContainer(pageLayout, index);
                    slotContainer.setVisibility(View.VISIBLE);
                    if (slotContainer.getChildCount() > 0) {// do update
                        listAdapter.getView(index, slotContainer.getChildAt(0), slotContainer);
                    } else {// not created
                        slotContainer.addView(listAdapter.getView(index, null, slotContainer));
                    }
                }

                // E.g. 10 items, pageSize 6, page 1: indices 6 to 9 fill slots 0 to 3, index stops
                // at 10, and slots 4 and 5 go GONE. An exactly full last page ends with index
                // equal to pageCount * pageSize. This check stops index % pageSize, which would
                // then be 0, from hiding every slot.
                if (index < pageCount * pageSize) {
                    for (index = index % pageSize; index < pageSize; index++) {
                        findItemContainer(pageLayout, index).setVisibility(View.GONE);
                    }
                }
            } else {
                for (int i = 0; i < pageSize; i++) {
                    int index = i + pageSize * position;
                    ViewGroup slotContainer = findItemContainer(pageLayout, index);
                    slotContainer.setVisibility(View.VISIBLE);
                    if (slotContainer.getChildCount() > 0) {// do update
                        listAdapter.getView(index, slotContainer.getChildAt(0), slotContainer);
                    } else {// not created
                        slotContainer.addView(listAdapter.getView(index, null, slotContainer));
                    }
                }
            }
        }

        private ViewGroup createPageRow() {
            LinearLayout pageRow = new LinearLayout(context);
            pageRow.setOrientation(LinearLayout.HORIZONTAL);
            for (int i = 0; i < columns; i++) {
                FrameLayout frameLayout = new FrameLayout(context);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
                layoutParams.weight = 1f;
                pageRow.addView(frameLayout, layoutParams);
            }
            return pageRow;
        }

        /**
         * E.g. pageSize 6 and columns 3: index 10 gives page offset 4, row 1, slot 1. The page
         * must already have its rows from bindPage.
         */
        private ViewGroup findItemContainer(ViewGroup pageLayout, int index) {
            int position = index % pageSize;
            int row = position / columns;
            int offsetInRow = position % columns;

            ViewGroup pageRow = (ViewGroup) pageLayout.getChildAt(row);
            return (ViewGroup) pageRow.getChildAt(offsetInRow);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
