package com.g.a.listener;

/**
 * A screen registered with SkinManager; it is told to re-apply the skin when the skin changes.
 */
public interface SkinHost {
    void applySkin(boolean supportApplyAttrs);
}
