package com.lormevio.accounting.jz;

import android.support.v4.app.Fragment;
import android.view.View;

import com.lormevio.accounting.util.Logger2;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

/**
 * Base of the app's fragments: keeps the Rx subscriptions of the view and offers init, which the
 * host calls again when the skin changes.
 */
public abstract class BaseFragment extends Fragment {
    protected Logger2 logger = new Logger2(getClass().getSimpleName());
    private final CompositeDisposable disposables = new CompositeDisposable();

    /** (Re)applies what depends on the skin; the host calls it again after a skin change. */
    protected void init() {
    }

    public void addDisposable(Disposable disposable) {
        disposables.add(disposable);
    }

    /** Sets this fragment (a View.OnClickListener) as click listener of the views with the ids. */
    protected void setClickListenersByIds(View root, int[] ids) {
        for (int id : ids) {
            // Every subclass that calls this must implement View.OnClickListener, and every id
            // must exist under root; otherwise the cast or the missing view throws.
            root.findViewById(id).setOnClickListener((View.OnClickListener) this);
        }
    }

    @Override
    public void onDestroyView() {
        // clear() rather than dispose(), so the same CompositeDisposable still accepts
        // subscriptions when the view is created again.
        disposables.clear();
        super.onDestroyView();
    }
}
