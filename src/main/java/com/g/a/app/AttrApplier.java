/*
 * Implementations receive the skin resources, a target view and an entry name; name() identifies
 * the applier.
 */
package com.g.a.app;

import android.view.View;

import com.g.a.SkinResources;

/**
 * Applies one skin resource, named by its entry name, to one attribute of a view.
 */
public interface AttrApplier {
    void apply(SkinResources skinResources, View view, String entryName);

    String name();
}
