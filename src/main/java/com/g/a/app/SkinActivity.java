/*
 * Hooks view inflation for this activity so skin attributes can be recorded as each view is built.
 * A LayoutInflater factory sends every tag to createView, which first asks the AppCompat
 * delegate's createView (found once by reflection) and otherwise builds the view reflectively from
 * its tag name. The view's layout attributes are then parsed into skin attributes, and views with
 * any are wrapped as SkinnableView in a per-activity list kept by SkinManager. They are skinned at
 * once if a skin is ready, or later through applySkin. The factory is installed before
 * super.onCreate, and the activity is registered with SkinManager there and unregistered in
 * onDestroy.
 */
package com.g.a.app;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.support.v4.view.LayoutInflaterCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.g.a.SkinManager;
import com.g.a.attr.SkinAttr;
import com.g.a.attr.SkinAttrParser;
import com.g.a.attr.SkinnableView;
import com.g.a.listener.SkinHost;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class SkinActivity extends AppCompatActivity implements SkinHost {

    /**
     * Parameter types of the two-argument View constructor that inflation calls; every cached
     * constructor is looked up with this signature.
     */
    static final Class<?>[] CONSTRUCTOR_SIGNATURE = new Class[]{Context.class, AttributeSet.class};
    /**
     * Shared by all instances and keyed by the bare tag name, so "TextView" maps to the
     * constructor of android.widget.TextView found on first use.
     */
    private static final Map<String, Constructor<? extends View>> CONSTRUCTOR_CACHE = new ArrayMap<>();
    static final Class<?>[] CREATE_VIEW_SIGNATURE = new Class[]{View.class, String.class, Context.class, AttributeSet.class};
    /**
     * Looked up on the first delegate's class and then reused for every later call, in any
     * activity.
     */
    private static Method createViewMethod;

    /**
     * Scratch argument array for newInstance; createViewFromTag fills it before building a view
     * and clears it afterwards.
     */
    private final Object[] constructorArgs = new Object[2];

    /**
     * Returns null when neither the delegate nor the tag lookup builds a view, leaving creation to
     * the inflater itself.
     */
    public View createView(View parent, final String name, Context context,
            AttributeSet attrs) {
        AppCompatDelegate delegate = getDelegate();
        View v = null;
        try {
            if (createViewMethod == null) {
                createViewMethod = delegate.getClass()
                        .getMethod("createView", CREATE_VIEW_SIGNATURE);
            }
            v = (View) createViewMethod.invoke(delegate, parent, name, context, attrs);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (v == null) {
            v = createViewFromTag(context, name, attrs);
        }

        if (v != null) {
            List<SkinAttr> skinAttrs = SkinAttrParser.parseAttrs(attrs, context);
            // A SkinAware view gets DEFAULT appended so its own apply runs with its other
            // attributes. This also makes the list non-empty, so such a view is tracked even with
            // no skin-named attributes.
            if (v instanceof SkinAware) {
                skinAttrs.add(SkinAttr.DEFAULT);
            }
            if (!skinAttrs.isEmpty()) {
                addSkinAttrs(v, skinAttrs);
            }
        }

        return v;
    }

    /**
     * Fetches this activity's list from SkinManager or starts an empty one, and appends the
     * wrapped view.
     */
    private void addSkinAttrs(View v, List<SkinAttr> skinAttrs) {
        if (skinAttrs.size() == 0) {
            return;
        }
        List<SkinnableView> skinnableViews = SkinManager.getInstance().getSkinnableViews(this);
        if (skinnableViews == null) {
            skinnableViews = new LinkedList<>();
        }
        // Storing the list back makes a newly created list the one SkinManager holds for this
        // activity.
        SkinManager.getInstance().setSkinnableViews(this, skinnableViews);
        SkinnableView skinnableView = new SkinnableView(v, skinAttrs);
        skinnableViews.add(skinnableView);

        // Before a skin is ready the view is only recorded; it is skinned on a later applyTo.
        if (SkinManager.getInstance().isReady()) {
            skinnableView.applySkin();
        }
    }

    /**
     * A <view class="..."> tag takes its class from the class attribute. A name without a dot gets
     * a platform prefix: "View" becomes android.view.View and "Button" becomes
     * android.widget.Button. A dotted name such as a custom view class is loaded as written.
     */
    private View createViewFromTag(Context context, String name, AttributeSet attrs) {
        if (name.equals("view")) {
            name = attrs.getAttributeValue(null, "class");
        }
        try {
            constructorArgs[0] = context;
            constructorArgs[1] = attrs;

            if (-1 == name.indexOf('.')) {
                if ("View".equals(name)) {
                    return tryCreateView(context, name, "android.view.");
                }
                return tryCreateView(context, name, "android.widget.");
            } else {
                return tryCreateView(context, name, null);
            }
        } catch (Exception e) {
            // Return null and let the LayoutInflater try
            return null;
        } finally {
            // Don't retain references on context.
            constructorArgs[0] = null;
            constructorArgs[1] = null;
        }
    }

    /**
     * On a cache miss the class is loaded with the context's class loader, and its constructor is
     * cached under the unprefixed name. Any failure (unknown class, no matching constructor,
     * constructor throwing) returns null.
     */
    private View tryCreateView(Context context, String name, String prefix) {
        Constructor<? extends View> constructor = CONSTRUCTOR_CACHE.get(name);
        try {
            if (constructor == null) {
                // Class not found in the cache, see if it's real, and try to
                // add it
                Class<? extends View> clazz = context
                        .getClassLoader()
                        .loadClass(prefix != null ? (prefix + name) : name)
                        .asSubclass(View.class);

                constructor = clazz.getConstructor(CONSTRUCTOR_SIGNATURE);
                CONSTRUCTOR_CACHE.put(name, constructor);
            }

            constructor.setAccessible(true);
            return constructor.newInstance(constructorArgs);
        } catch (Exception e) {
            // Return null and let the LayoutInflater try
            return null;
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Lets vector drawables be used from resources through AppCompat on API 20 and below.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH) {
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        }

        if (isSkinEnabled()) {
            // Set before super.onCreate so this factory is in place before AppCompat's own setup
            // runs on the same inflater.
            LayoutInflaterCompat.setFactory2(LayoutInflater.from(this), new LayoutInflater.Factory2() {
                @Override
                public View onCreateView(View parent, String name, Context context,
                        AttributeSet attrs) {
                    return SkinActivity.this.createView(parent, name, context, attrs);
                }

                @Override
                public View onCreateView(String name, Context context, AttributeSet attrs) {
                    return SkinActivity.this.createView(null, name, context, attrs);
                }
            });

            SkinManager.getInstance().register(this);
        }

        super.onCreate(savedInstanceState);
    }

    @Override

    protected void onDestroy() {
        super.onDestroy();
        SkinManager.getInstance().unregister(this);
    }

    @Override
    public void applySkin(boolean supportApplyAttrs) {
        if (!isSkinEnabled()) {
            return;
        }
        SkinManager.getInstance().applyTo(this);
    }

    /**
     * Subclasses can return false to skip the factory and registration, which also turns applySkin
     * into a no-op.
     */
    protected boolean isSkinEnabled() {
        return true;
    }
}
