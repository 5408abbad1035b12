/*
 * Builds a table of skin attribute handlers, keyed by attribute name, that re-apply a skinned
 * image or colour to a view. Each handler first checks the view's type and ignores views that
 * don't match. It then resolves the attribute's value through skin resources and only calls the
 * view's setter when that lookup finds something. Callers look up a handler by attribute name and
 * pass it the resources, the view and the attribute value.
 */
package com.lormevio.accounting.util;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.lormevio.accounting.ui.CodeView;
import com.lormevio.accounting.ui.JZImageView;

import java.util.HashMap;
import java.util.Map;

public class ViewAttrs {
    /**
     * Returns a new HashMap on each call, holding five handlers whose keys are the same strings
     * their name() methods return.
     */
    public static Map<String, com.g.a.app.AttrApplier> buildHandlers(){
        Map<String, com.g.a.app.AttrApplier> handlers = new HashMap<>();
        handlers.put("srcCompat", new com.g.a.app.AttrApplier() {
            @Override
            public void apply(com.g.a.SkinResources resources, View view, String attrValue) {
                if (view instanceof ImageView){
                    // The drawable comes from the SkinManager singleton's resources, not from the
                    // resources argument passed to apply.
                    Drawable drawable = com.g.a.SkinManager.getInstance().getResources().getDrawable(attrValue);
                    if(drawable != null){
                        ((ImageView)view).setImageDrawable(drawable);
                    }
                }
            }

            @Override
            public String name() {
                // Must stay equal to the map key above, since a caller may use either the key or
                // name() to identify the attribute.
                return "srcCompat";
            }
        });

        handlers.put("jzStrokeColor", new com.g.a.app.AttrApplier() {
            @Override
            public void apply(com.g.a.SkinResources resources, View view, String attrValue) {
                if (view instanceof JZImageView){
                    // resources.getColor returns -1 here when the value gives no colour, and the
                    // check below then leaves the view as it is.
                    int color = resources.getColor(attrValue);
                    if (color != -1){
                        ((JZImageView)view).setStroke(color);
                    }
                }
            }

            @Override
            public String name() {
                return "jzStrokeColor";
            }
        });

        handlers.put("jzFillColor", new com.g.a.app.AttrApplier() {
            @Override
            public void apply(com.g.a.SkinResources resources, View view, String attrValue) {
                if (view instanceof JZImageView){
                    int color = resources.getColor(attrValue);
                    if (color != -1){
                        ((JZImageView)view).setFill(color);
                    }
                }
            }

            @Override
            public String name() {
                return "jzFillColor";
            }
        });

        handlers.put("jzImageColor", new com.g.a.app.AttrApplier() {
            @Override
            public void apply(com.g.a.SkinResources resources, View view, String attrValue) {
                if (view instanceof JZImageView){
                    int color = resources.getColor(attrValue);
                    if (color != -1){
                        ((JZImageView)view).setImageColor(color);
                    }
                }
            }

            @Override
            public String name() {
                return "jzImageColor";
            }
        });

        // The attribute is handled only for CodeView; any other view type with codeTextColor is
        // left unchanged.
        handlers.put("codeTextColor", new com.g.a.app.AttrApplier() {
            @Override
            public void apply(com.g.a.SkinResources resources, View view, String attrValue) {
                if (view instanceof CodeView){
                    int color = resources.getColor(attrValue);
                    if (color != -1){
                        ((CodeView)view).setCodeTextColor(color);
                    }
                }
            }

            @Override
            public String name() {
                return "codeTextColor";
            }
        });

        return handlers;
    }
}
