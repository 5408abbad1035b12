/*
 * Turns a view's layout attributes into a list of SkinAttr. An attribute is kept only if its value
 * is a resource reference, the referenced entry's name starts with "skin", and an applier is found
 * for the attribute name. Appliers for the android namespace come from a built-in table, and those
 * for any other namespace come from SkinManager's custom appliers. Each of the six built-in
 * appliers reads the named resource from SkinResources and does nothing when it is missing or the
 * view is not the matching type.
 */
package com.g.a.attr;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.g.a.SkinManager;
import com.g.a.SkinResources;
import com.g.a.app.AttrApplier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SkinAttrParser {
    /**
     * The AttributeSet is cast to XmlResourceParser to read namespaces, so it must come from an
     * XML layout parser. The result keeps the attributes' order and is empty when none qualify.
     */
    public static List<SkinAttr> parseAttrs(AttributeSet attrs, Context context) {
        List<SkinAttr> result = new ArrayList<>();
        int count = attrs.getAttributeCount();
        for (int i = 0; i < count; i++) {
            String attrName = attrs.getAttributeName(i);
            String namespace = ((XmlResourceParser) attrs).getAttributeNamespace(i);
            String attrValue = attrs.getAttributeValue(i);
            // In a compiled layout a reference reads as "@" plus a decimal id, e.g. "@2131165184";
            // literal values such as "#ffffff" or "16sp" are skipped.
            if (!attrValue.startsWith("@")) {
                continue;
            }
            int resId;
            try {
                // A non-numeric remainder throws and the attribute is skipped, and so is an id of
                // 0.
                resId = Integer.parseInt(attrValue.substring(1));
                if (resId == 0) {
                    continue;
                }
            } catch (NumberFormatException e) {
                continue;
            }
            // The entry name drops type and package, so a reference to @color/skin_title gives
            // "skin_title", which passes the prefix check below.
            String entryName = context.getResources().getResourceEntryName(resId);
            if (!entryName.startsWith("skin")) {
                continue;
            }

            AttrApplier applier = null;
            // Only android: attributes use the built-in table; app-namespace attributes are looked
            // up among the custom appliers by local name.
            if ("http://schemas.android.com/apk/res/android".equals(namespace)) {
                applier = AttrAppliers.APPLIERS.get(attrName);
            } else {
                applier = SkinManager.getInstance().getCustomAppliers().get(attrName);
            }
            if (applier != null) {
                result.add(new SkinAttr(applier, entryName));
            }
        }
        return result;
    }

    private static class AttrAppliers {
        /**
         * Built once in the static block and keyed by the android attribute name that each applier
         * handles.
         */
        private static final Map<String, AttrApplier> APPLIERS;

        static {
            Map<String, AttrApplier> result = new HashMap<>();
            // Applies to any View, replacing its background with the skin's drawable.
            result.put("background", new AttrApplier() {
                @Override
                public void apply(SkinResources skinResources, View view, String entryName) {
                    Drawable drawable = skinResources.getDrawable(entryName);
                    if (drawable == null) {
                        return;
                    }
                    view.setBackgroundDrawable(drawable);
                }

                @Override
                public String name() {
                    return "background";
                }
            });

            // A ColorStateList is used so colors for pressed, disabled and other states come from
            // the skin too.
            result.put("textColor", new AttrApplier() {
                @Override
                public void apply(SkinResources skinResources, View view, String entryName) {
                    if (view instanceof TextView) {
                        ColorStateList color = skinResources.getColorStateList(entryName);
                        if (color == null) {
                            return;
                        }
                        ((TextView) view).setTextColor(color);
                    }
                }

                @Override
                public String name() {
                    return "textColor";
                }
            });

            // Only ImageView takes a src; for other views the attribute is ignored.
            result.put("src", new AttrApplier() {
                @Override
                public void apply(SkinResources skinResources, View view, String entryName) {
                    if (view instanceof ImageView) {
                        Drawable drawable = skinResources.getDrawable(entryName);
                        if (drawable == null) {
                            return;
                        }
                        ((ImageView) view).setImageDrawable(drawable);
                    }
                }

                @Override
                public String name() {
                    return "src";
                }
            });

            result.put("textColorHint", new AttrApplier() {
                @Override
                public void apply(SkinResources skinResources, View view, String entryName) {
                    if (view instanceof TextView) {
                        ColorStateList color = skinResources.getColorStateList(entryName);
                        if (color != null) {
                            ((TextView) view).setHintTextColor(color);
                        }
                    }
                }

                @Override
                public String name() {
                    return "textColorHint";
                }
            });

            // AbsListView covers both ListView and GridView selectors.
            result.put("listSelector", new AttrApplier() {
                @Override
                public void apply(SkinResources skinResources, View view, String entryName) {
                    if (view instanceof AbsListView) {
                        Drawable drawable = skinResources.getDrawable(entryName);
                        if (drawable != null) {
                            ((AbsListView) view).setSelector(drawable);
                        }
                    }
                }

                @Override
                public String name() {
                    return "listSelector";
                }
            });

            // Restricted to ListView, since dividers are set on ListView rather than AbsListView.
            result.put("divider", new AttrApplier() {
                @Override
                public void apply(SkinResources skinResources, View view, String entryName) {
                    if (view instanceof ListView) {
                        Drawable drawable = skinResources.getDrawable(entryName);
                        if (drawable != null) {
                            ((ListView) view).setDivider(drawable);
                        }
                    }

                }

                @Override
                public String name() {
                    return "divider";
                }
            });

            APPLIERS = result;
        }
    }
}
