package com.g.a;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.g.a.util.DrawableLoader;
import com.g.a.util.SkinLog;

/**
 * Looks resources up by entry name, first in the loaded skin package, then in the app's own
 * resources. A color that neither has is -1; a drawable or color list is null.
 */
public class SkinResources {
    private final Context context;
    private final Resources skinResources;
    private final String skinPackage;

    SkinResources(Context context, Resources skinResources, String skinPackage) {
        this.context = context;
        this.skinResources = skinResources;
        this.skinPackage = skinPackage;
    }

    public int getColor(String name) {
        if (skinResources != null) {
            int id = skinResources.getIdentifier(name, "color", skinPackage);
            if (id != 0) {
                return skinResources.getColor(id);
            }
        }
        if (context != null) {
            Resources res = context.getResources();
            int id = res.getIdentifier(name, "color", context.getPackageName());
            if (id != 0) {
                return res.getColor(id);
            }
        }
        return -1;
    }

    public ColorStateList getColorStateList(String name) {
        if (skinResources != null) {
            int id = skinResources.getIdentifier(name, "color", skinPackage);
            if (id != 0) {
                return skinResources.getColorStateList(id);
            }
        }
        if (context != null) {
            Resources res = context.getResources();
            int id = res.getIdentifier(name, "color", context.getPackageName());
            if (id != 0) {
                return res.getColorStateList(id);
            }
        }
        return null;
    }

    public Drawable getDrawable(String name) {
        if (skinResources != null) {
            Drawable drawable = loadDrawable(skinResources, skinPackage, name);
            if (drawable != null) {
                return drawable;
            }
        }
        if (context != null) {
            return loadDrawable(context.getResources(), context.getPackageName(), name);
        }
        return null;
    }

    public String getString(String name) {
        if (skinResources != null) {
            int id = skinResources.getIdentifier(name, "string", skinPackage);
            if (id != 0) {
                return skinResources.getString(id);
            }
        }
        if (context != null) {
            Resources res = context.getResources();
            int id = res.getIdentifier(name, "string", context.getPackageName());
            if (id != 0) {
                return res.getString(id);
            }
        }
        return null;
    }

    /**
     * Drawables may also be given as mipmaps or plain colors (a divider named skin_color_*).
     */
    private Drawable loadDrawable(Resources res, String packageName, String name) {
        for (String type : new String[]{"drawable", "mipmap", "color"}) {
            int id = res.getIdentifier(name, type, packageName);
            if (id == 0) {
                continue;
            }
            try {
                Drawable drawable = DrawableLoader.loadDrawable(null, context, res, id);
                return drawable != null ? drawable : res.getDrawable(id);
            } catch (Resources.NotFoundException e) {
                SkinLog.log("drawable not found: " + name);
            }
        }
        return null;
    }
}
