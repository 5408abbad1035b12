/*
 * Pairs an attribute applier with the resource entry name it should read, and apply hands both,
 * plus the target view, to that applier. DEFAULT carries no entry name and instead passes the skin
 * resources to a SkinAware view's own apply.
 */
package com.g.a.attr;

import android.view.View;

import com.g.a.SkinResources;
import com.g.a.app.AttrApplier;
import com.g.a.app.SkinAware;

public class SkinAttr {
    /**
     * A single shared instance, appended by SkinActivity for every SkinAware view.
     */
    public static final SkinAttr DEFAULT = new SkinAttr(new ViewSkinApplier(), null);
    private String entryName;
    private AttrApplier applier;

    /**
     * Package-private, so instances come from SkinAttrParser or DEFAULT.
     */
    SkinAttr(AttrApplier applier, String entryName) {
        this.entryName = entryName;
        this.applier = applier;
    }

    public void apply(SkinResources skinResources, View view) {
        applier.apply(skinResources, view, entryName);
    }

    /**
     * Delegates the whole view to its own apply, so no entry name is used.
     */
    private static class ViewSkinApplier implements AttrApplier {
        @Override
        public void apply(SkinResources skinResources, View view, String entryName) {
            if (view instanceof SkinAware) {
                ((SkinAware) view).apply(skinResources);
            }
        }

        @Override
        public String name() {
            return "◠‿◠";
        }
    }
}
