/*
 * Memoizes child view lookups per parent view, so repeated binds of a reused row skip
 * findViewById.
 */
package com.lormevio.accounting.adapter;

import android.util.SparseArray;
import android.view.View;

/**
 * 记录view中子view的类
 */
public final class ViewCache {

    private ViewCache() {
    }

    /**
     * 查找子View并缓存在parent view的tag中，之后直接从缓存返回。
     *
     * @param view 要查找的parent view
     * @param id   子View的id
     * @param <T>  子View的类名
     * @return 子View，找不到则返回null
     */
    @SuppressWarnings("unchecked")
    public static <T extends View> T findCachedView(View view, int id) {
        // The parent's plain tag holds the cache, so it must be unset or already be this
        // SparseArray, or the cast fails. A child that is not found is looked up again on every
        // call.
        SparseArray<View> holder = (SparseArray) view.getTag();
        if (holder == null) {
            holder = new SparseArray<>();
            view.setTag(holder);
        }
        View childView = holder.get(id);
        if (childView == null) {
            childView = view.findViewById(id);
            holder.put(id, childView);
        }
        return (T) childView;
    }
}
