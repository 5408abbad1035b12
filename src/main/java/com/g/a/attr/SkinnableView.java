/*
 * Holds a view through a SoftReference together with its skin attributes. applySkin reads the
 * current SkinResources from SkinManager and applies each attribute in list order, and does
 * nothing once the view has been reclaimed.
 */
package com.g.a.attr;

import android.view.View;

import com.g.a.SkinManager;
import com.g.a.SkinResources;

import java.lang.ref.SoftReference;
import java.util.List;

public class SkinnableView {
    private SoftReference<View> viewRef;
    private List<SkinAttr> attrs;

    public SkinnableView(View view, List<SkinAttr> attrs) {
        viewRef = new SoftReference<>(view);
        this.attrs = attrs;
    }

    public void applySkin() {
        View view = viewRef.get();
        if (view == null) {
            return;
        }
        SkinResources skinResources = SkinManager.getInstance().getResources();
        for (SkinAttr attr : attrs) {
            attr.apply(skinResources, view);
        }
    }

}
