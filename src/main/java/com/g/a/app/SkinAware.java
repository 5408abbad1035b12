package com.g.a.app;

import com.g.a.SkinResources;

/**
 * A view that reads what it needs from the skin itself each time a skin is applied.
 */
public interface SkinAware {
    void apply(SkinResources skinResources);
}
