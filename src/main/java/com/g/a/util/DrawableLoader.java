/*
 * Below Lollipop, builds vector and animated-vector drawables from XML resources through the
 * support compat classes; on Lollipop and later it always returns null. A byte per resource id
 * records what was found: 0 for not an XML file, 1 for vector, 2 for animated-vector, and -1 (the
 * lookup default) for unseen. Cached kinds skip parsing, so only the first call for an id reads
 * the XML. A caller may pass its own cache; with null, the shared static one is used.
 */
package com.g.a.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.graphics.drawable.AnimatedVectorDrawableCompat;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.TypedValue;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DrawableLoader {
    private static SparseArray<Byte> typeCache = new SparseArray<>();
    /**
     * Reused by every call instead of allocating a new TypedValue.
     */
    private static TypedValue tmpValue = new TypedValue();

    public static Drawable loadDrawable(SparseArray<Byte> cache, Context context, Resources resources, int resId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return null;
        }
        if (cache == null) {
            cache = typeCache;
        }


        byte type = cache.get(resId, (byte) -1);

        //quick return
        if (type == 0) {
            return null;
        }

        if (type == 1) {
            return VectorDrawableCompat.create(resources, resId, context.getTheme());
        }

        if (type == 2) {
            return AnimatedVectorDrawableCompat.create(context, resId);
        }

        if (type == -1) {
            TypedValue value = tmpValue;
            try {
                // With resolveRefs true, chained references resolve to the final file value. On
                // failure nothing is cached, so the next call tries again.
                resources.getValue(resId, value, true);
            } catch (Exception e) {
                return null;
            }

            // An XML drawable's value is its file path ending in ".xml"; any other file, such as a
            // PNG, is cached as 0 and returns null from then on.
            if (value.string != null && value.string.toString().endsWith(".xml")) {
                try {
                    XmlPullParser parser = resources.getXml(resId);
                    AttributeSet attrs = Xml.asAttributeSet(parser);

                    int eventType = 0;
                    // Skips prolog events until the root start tag, whose name decides the kind.
                    while ((eventType = parser.next()) != XmlPullParser.START_TAG
                            && eventType != XmlPullParser.END_DOCUMENT) {
                    }

                    if (eventType != XmlPullParser.START_TAG) {
                        throw new XmlPullParserException("No start tag found");
                    }

                    // Root tags other than vector or animated-vector return null without caching,
                    // so they are parsed again on later calls.
                    String name = parser.getName();
                    Drawable drawable = null;
                    if ("vector".equals(name)) {
                        cache.put(resId, (byte) 1);
                        drawable = VectorDrawableCompat.createFromXmlInner(resources, parser, attrs, context.getTheme());
                    } else if ("animated-vector".equals(name)) {
                        cache.put(resId, (byte) 2);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            drawable = AnimatedVectorDrawableCompat.createFromXmlInner(context, resources, parser, attrs, context.getTheme());
                        }
                    }
                    if (drawable != null) {
                        // Copies the resource's configuration-change mask onto the drawable.
                        drawable.setChangingConfigurations(value.changingConfigurations);
                    }
                    return drawable;
                } catch (Exception e) {
                    SkinLog.log("Exception while inflating drawable" + e.getMessage());
                    return null;
                }
            } else {
                cache.put(resId, (byte) 0);
            }
        }

        return null;
    }
}
