package com.lormevio.accounting.util;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.lormevio.accounting.ui.CodeView;
import com.lormevio.accounting.ui.JZImageView;

import java.util.HashMap;
import java.util.Map;

public class ViewAttrs {
    public static Map<String, com.g.a.b.b_2> buildHandlers(){
        Map<String, com.g.a.b.b_2> handlers = new HashMap<>();
        handlers.put("srcCompat", new com.g.a.b.b_2() {
            @Override
            public void a(com.g.a.c_2 resources, View view, String attrValue) {
                if (view instanceof ImageView){
                    Drawable drawable = com.g.a.d_2.a().e().a(attrValue);
                    if(drawable != null){
                        ((ImageView)view).setImageDrawable(drawable);
                    }
                }
            }

            @Override
            public String a() {
                return "srcCompat";
            }
        });

        handlers.put("jzStrokeColor", new com.g.a.b.b_2() {
            @Override
            public void a(com.g.a.c_2 resources, View view, String attrValue) {
                if (view instanceof JZImageView){
                    int color = resources.b(attrValue);
                    if (color != -1){
                        ((JZImageView)view).setStroke(color);
                    }
                }
            }

            @Override
            public String a() {
                return "jzStrokeColor";
            }
        });

        handlers.put("jzFillColor", new com.g.a.b.b_2() {
            @Override
            public void a(com.g.a.c_2 resources, View view, String attrValue) {
                if (view instanceof JZImageView){
                    int color = resources.b(attrValue);
                    if (color != -1){
                        ((JZImageView)view).setFill(color);
                    }
                }
            }

            @Override
            public String a() {
                return "jzFillColor";
            }
        });

        handlers.put("jzImageColor", new com.g.a.b.b_2() {
            @Override
            public void a(com.g.a.c_2 resources, View view, String attrValue) {
                if (view instanceof JZImageView){
                    int color = resources.b(attrValue);
                    if (color != -1){
                        ((JZImageView)view).setImageColor(color);
                    }
                }
            }

            @Override
            public String a() {
                return "jzImageColor";
            }
        });

        handlers.put("codeTextColor", new com.g.a.b.b_2() {
            @Override
            public void a(com.g.a.c_2 resources, View view, String attrValue) {
                if (view instanceof CodeView){
                    int color = resources.b(attrValue);
                    if (color != -1){
                        ((CodeView)view).setCodeTextColor(color);
                    }
                }
            }

            @Override
            public String a() {
                return "codeTextColor";
            }
        });

        return handlers;
    }
}
