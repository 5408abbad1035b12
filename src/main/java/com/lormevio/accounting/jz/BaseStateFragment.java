/*
 * Defers building a page's real layout. onCreateView returns a frame holding only a progress bar,
 * and the subclass layout is inflated into it the first time the page is focused while its view
 * exists. Focus can arrive before or after the view is created; nowHasFocus carries it across.
 * onContentInflated then runs once per created view, receiving the state saved in onCreateView.
 */
package com.lormevio.accounting.jz;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * A page of a pager whose content is inflated only when the page gets focus or starts to scroll
 * into view; until then a loading indicator stands in for it.
 */
public abstract class BaseStateFragment extends BaseFragment {
    private FrameLayout container;
    private View loadingView;
    private View contentView;
    private Bundle savedState;
    private boolean nowHasFocus;

    abstract int getContentLayoutId();

    abstract void onContentInflated(View contentView, @Nullable Bundle savedInstanceState);

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, @Nullable Bundle savedInstanceState) {
        container = new FrameLayout(inflater.getContext());
        loadingView = new ProgressBar(inflater.getContext());
        container.addView(loadingView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // A new view means the old content is gone and must be inflated again; the state is kept
        // for that later call.
        contentView = null;
        savedState = savedInstanceState;
        // Focus that arrived before the view existed is honoured here.
        if (nowHasFocus) {
            inflateContent();
        }
        return container;
    }

    @Override
    public void onDestroyView() {
        // With container null, inflateContent does nothing until the next onCreateView.
        container = null;
        contentView = null;
        super.onDestroyView();
    }

    /** The page became the selected one (true) or another page did (false). */
    public void onFocusChanged(boolean focused) {
        nowHasFocus = focused;
        if (focused) {
            inflateContent();
        }
    }

    public boolean getNowHasFocus() {
        return nowHasFocus;
    }

    /** Inflates the content if not done yet. */
    public void inflateContent() {
        // Guards against calls made before the view exists, after it is destroyed, or a second
        // time for the same view.
        if (container == null || contentView != null) {
            return;
        }
        contentView = LayoutInflater.from(container.getContext()).inflate(getContentLayoutId(), container, false);
        container.addView(contentView);
        hideLoading();
        onContentInflated(contentView, savedState);
    }

    public void hideLoading() {
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
    }
}
