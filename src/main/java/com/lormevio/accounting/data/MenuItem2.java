package com.lormevio.accounting.data;

import android.net.Uri;
import android.view.View;

/**
 * One row of the "mine" menu: a local icon (resId, 0 for rows whose icon is loaded from iconUri),
 * title, optional subtitle and label, a red dot (selected) and the click action. visible marks a
 * row drawn with a thin divider above it instead of a gap.
 */
public class MenuItem2 {
    private final int resId;
    private final int selectedResId;
    private final boolean visible;
    private final Uri iconUri;
    private final String subtitle;
    /**
     * selected and clickListener are the only fields that can change after construction; the rest
     * are final.
     */
    private boolean selected;
    private final String title;
    private final String label;
    private View.OnClickListener clickListener;

    /**
     * Nothing is checked here; every reference argument may be null.
     */
    public MenuItem2(int resId, int selectedResId, boolean visible, Uri iconUri, String subtitle, boolean selected,
                     String title, String label, View.OnClickListener clickListener) {
        this.resId = resId;
        this.selectedResId = selectedResId;
        this.visible = visible;
        this.iconUri = iconUri;
        this.subtitle = subtitle;
        this.selected = selected;
        this.title = title;
        this.label = label;
        this.clickListener = clickListener;
    }

    /**
     * Shorthand for a row with a local icon: iconUri and subtitle stay null and the red dot starts
     * off.
     */
    public MenuItem2(int resId, int selectedResId, boolean visible, String title, String label, View.OnClickListener clickListener) {
        this(resId, selectedResId, visible, null, null, false, title, label, clickListener);
    }

    public int getResId() {
        return resId;
    }

    public boolean isVisible() {
        return visible;
    }

    public Uri getIconUri() {
        return iconUri;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getTitle() {
        return title;
    }

    public String getLabel() {
        return label;
    }

    public View.OnClickListener getClickListener() {
        return clickListener;
    }

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }
}
