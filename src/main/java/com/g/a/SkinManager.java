package com.g.a;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;

import com.g.a.app.AttrApplier;
import com.g.a.attr.SkinnableView;
import com.g.a.listener.SkinHost;
import com.g.a.listener.SkinLoadListener;
import com.g.a.util.SkinLog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads a skin package file (an APK holding only resources) and re-applies it to every registered
 * host. The chosen skin's path is kept in preferences and loaded again by init.
 */
public class SkinManager {
    private static final String PREFS = "skin_manager";
    private static final String KEY_SKIN_PATH = "skin_path";
    private static final SkinManager INSTANCE = new SkinManager();

    private final Map<SkinHost, List<SkinnableView>> hosts = new LinkedHashMap<>();
    private final Map<String, AttrApplier> customAppliers = new HashMap<>();
    private Context context;
    private SkinResources resources = new SkinResources(null, null, null);
    private String skinPath;
    private String skinPackage;

    private SkinManager() {
    }

    public static SkinManager getInstance() {
        return INSTANCE;
    }

    /**
     * Binds the manager to the app and loads the skin chosen last time, if its file is still there.
     */
    public void init(Context context) {
        this.context = context.getApplicationContext();
        resources = new SkinResources(this.context, null, null);
        String saved = prefs().getString(KEY_SKIN_PATH, null);
        if (saved != null && new File(saved).isFile()) {
            load(saved, null);
        }
    }

    public SkinResources getResources() {
        return resources;
    }

    public boolean isSkinApplied() {
        return skinPath != null;
    }

    public boolean isReady() {
        return isSkinApplied();
    }

    public String getCurSkinPackage() {
        return skinPackage;
    }

    public String getCurrentSavePos() {
        return skinPath;
    }

    public Map<String, AttrApplier> getCustomAppliers() {
        return customAppliers;
    }

    public void register(SkinHost host) {
        if (context == null && host instanceof Context) {
            init((Context) host);
        }
        if (!hosts.containsKey(host)) {
            hosts.put(host, null);
        }
    }

    public void unregister(SkinHost host) {
        hosts.remove(host);
    }

    public List<SkinnableView> getSkinnableViews(SkinHost host) {
        return hosts.get(host);
    }

    public void setSkinnableViews(SkinHost host, List<SkinnableView> views) {
        hosts.put(host, views);
    }

    public void applyTo(SkinHost host) {
        List<SkinnableView> views = hosts.get(host);
        if (views == null) {
            return;
        }
        for (SkinnableView view : new ArrayList<>(views)) {
            view.applySkin();
        }
    }

    /**
     * Loads the skin package at path and applies it everywhere; the listener (may be null) hears
     * the start, then the completion or the error.
     */
    public void load(final String path, SkinLoadListener listener) {
        final SkinLoadListener callback = listener != null ? listener : SkinLoadListener.EMPTY;
        callback.onLoadStart();
        try {
            if (context == null) {
                throw new IllegalStateException("SkinManager not initialised");
            }
            PackageInfo info = context.getPackageManager().getPackageArchiveInfo(path, 0);
            if (info == null) {
                throw new IllegalArgumentException("not a skin package: " + path);
            }
            AssetManager assets = AssetManager.class.newInstance();
            AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, path);
            Resources appRes = context.getResources();
            Resources skinRes = new Resources(assets, appRes.getDisplayMetrics(), appRes.getConfiguration());
            resources = new SkinResources(context, skinRes, info.packageName);
            skinPath = path;
            skinPackage = info.packageName;
            prefs().edit().putString(KEY_SKIN_PATH, path).apply();
        } catch (final Exception e) {
            SkinLog.log("load skin failed: " + e);
            runOnMain(new Runnable() {
                @Override
                public void run() {
                    callback.onLoadError(e);
                }
            });
            return;
        }
        runOnMain(new Runnable() {
            @Override
            public void run() {
                notifyHosts();
                callback.onLoadComplete();
            }
        });
    }

    /**
     * Drops the skin; hosts are re-applied with the app's own resources.
     */
    public void restoreDefaultTheme() {
        skinPath = null;
        skinPackage = null;
        resources = new SkinResources(context, null, null);
        if (context != null) {
            prefs().edit().remove(KEY_SKIN_PATH).apply();
        }
        runOnMain(new Runnable() {
            @Override
            public void run() {
                notifyHosts();
            }
        });
    }

    private void notifyHosts() {
        for (SkinHost host : new ArrayList<>(hosts.keySet())) {
            host.applySkin(true);
        }
    }

    private void runOnMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
