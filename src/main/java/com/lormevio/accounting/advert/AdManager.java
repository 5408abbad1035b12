package com.lormevio.accounting.advert;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.ViewGroup;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import com.lormevio.accounting.AppConfig2;
import com.lormevio.accounting.tinker.app.BaseBuildInfo;
import com.lormevio.accounting.ad.model.AdBase;
import com.lormevio.accounting.ad.model.AdTemplate;
import com.lormevio.accounting.ad.nativead.CardStrategyActivity;
import com.lormevio.accounting.jz.EndSummaryActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.MainActivity;
import com.lormevio.accounting.jz.WebActivity;
import com.lormevio.accounting.net.ApiResponse;
import com.lormevio.accounting.ui.XGifView;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.DateUtils;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.util.Optional;
import com.jsoniter.JsonIterator;
import com.jsoniter.annotation.JsonIgnore;
import com.jsoniter.annotation.JsonProperty;
import com.jsoniter.annotation.JsonWrapper;
import com.jsoniter.any.Any;
import com.jsoniter.output.JsonStream;
import com.jsoniter.spi.TypeLiteral;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AdManager {

    public static final String KEY_MAP_LNG = "mapLng";
    public static final String KEY_MAP_LAT = "mapLat";
    public static final String KEY_MAP_KEYWORD = "mapKeyword";
    /**
     * Package names probed in openMap in this order; the first one installed is launched.
     */
    private static final String BAIDU_MAP_PACKAGE = "com.baidu.BaiduMap";
    private static final String AMAP_PACKAGE = "com.autonavi.minimap";

    /**
     * 先读取缓存的广告，再在有网络时从服务器获取
     *
     * @param position 广告位
     * @return 符合规则的广告信息
     */
    public static Observable<Optional<List<AdTemplate>>> loadAds(final String position) {
        final Context context = JZApp.getAppContext();
        // Outside debug builds, once install time is more than three days (259,200,000 ms) ago, a
        // single empty Optional is emitted and neither cache nor network is touched.
        if (!AppConfig2.DEBUG && AppUtils.getInstallTimeElapsed(context) > 3 * 24 * 3600 * 1000) {
            //安装超过3天后不再加载广告
            return Observable.just(Optional.<List<AdTemplate>>empty());
        }

        // Runs on the subscribing thread. Subscribers get zero, one or two values (cached, then
        // network) followed by completion.
        return Observable.create(new ObservableOnSubscribe<Optional<List<AdTemplate>>>() {
            @Override
            public void subscribe(ObservableEmitter<Optional<List<AdTemplate>>> e) throws Exception {
                // This composite key goes to the server with the request, while the local cache
                // file is named by position alone.
                String cacheKey = buildCacheKey(position);
                ApiResponse<List<AdTemplate>> response = readCachedAds(context, position);
                // A missing, unreadable or failed cached reply emits nothing here, so the first
                // value then comes from the network.
                if (response != null && response.isSuccess()) {
                    List<AdTemplate> data = filterAds(response.getData(), position);
                    if (data != null) {
                        // Sorts ascending by order, so orders 3, 1, 2 come out as 1, 2, 3. A null
                        // result from filterAds skips sorting and is emitted as an empty Optional.
                        Collections.sort(data, new Comparator<AdTemplate>() {
                            @Override
                            public int compare(AdTemplate g1, AdTemplate g2) {
                                return g1.getOrder() - g2.getOrder();
                            }
                        });
                    }

                    e.onNext(Optional.ofNullable(data));
                }

                // When offline, the cached value, if any, is the only one emitted before
                // completion.
                if (AppUtils.isNetworkAvailable(JZApp.getAppContext())) {
                    // blockingGet waits for the reply on the subscribing thread.
                    response = JZApp.getJzNetApi().queryAdverts(position, cacheKey).blockingGet();
                    if (response != null && response.isSuccess()) {
                        // The raw reply is cached before filtering, so its rules are checked again
                        // against date, version and permission each time the cache is read.
                        cacheAds(JZApp.getAppContext(), response, position);

                        List<AdTemplate> data = filterAds(response.getData(), position);
                        if (data != null) {
                            Collections.sort(data, new Comparator<AdTemplate>() {
                                @Override
                                public int compare(AdTemplate g1, AdTemplate g2) {
                                    return g1.getOrder() - g2.getOrder();
                                }
                            });
                        }
                        e.onNext(Optional.ofNullable(data));
                    }
                }

                e.onComplete();
            }
        });
    }

    public static String buildCacheKey(String position) {
        Context context = JZApp.getAppContext();
        String version = AppUtils.getSourceString(context);
        // Placement "p" gives "p-android-3.6.1-<source string>-<source>".
        return position
                + "-android-"
                + "3.6.1".replace("_dev", "")
                + "-"
                + version
                + "-"
                + AppUtils.getSourceInfo(context).getSource();
    }

    /**
     * 反馈广告曝光和点击的接口，加上有道前缀
     */
    public static void reportYoudaoEvent(Context c, String event, String id) {
        EventTracker.trackEvent(c, event, null, "有道ID", id);
    }

    public static void openAd(Context context, AdBase ad) {
        // Uses the Android target with the advert name as page title, no share data, and the
        // advert's extras.
        openLink(context, ad.getName(), ad.getTargetAndroid(), null, null, ad.getExtras());
    }

    /**
     * 打开广告的主题链接，广告名称作为分享内容
     */
    public static void openAdWithTitle(Context context, AdBase ad) {
        openLink(context, ad.getName(), ad.getThemeTarget(), ad.getName(), null, ad.getExtras());
    }

    /**
     * 分享时, 网页显示用此方法
     *
     * @param shareContent 分享的内容
     * @param shareImageUrl 分享的图片
     */
    public static void openAdWithExtras(Context context, AdBase ad, String shareContent, String shareImageUrl) {
        openLink(context, ad.getName(), ad.getTargetAndroid(), shareContent, shareImageUrl, ad.getExtras());
    }

    /**
     * 打开广告指定的link
     *
     * @param shareContent   分享的内容
     * @param shareImageUrl  分享的图片
     * @param adjustedExtras 额外的参数，和link里的合并在一起
     */
    public static void openLink(Context context, String title, String link, String shareContent, String shareImageUrl,
                                Map<String, String> adjustedExtras) {
        // A null or empty link does nothing.
        if (TextUtils.isEmpty(link)) {
            return;
        }

        if (link.startsWith("jz://")) {
            // The host picks the route: cardStrategy opens that screen, map launches a map app,
            // and any other host goes through AppUtils.parseJumpIntent.
            Uri uri = Uri.parse(link);
            if ("cardStrategy".equals(uri.getHost())) {
                Intent intent = new Intent(context, CardStrategyActivity.class);
                context.startActivity(intent);
            } else if ("map".equals(uri.getHost())) {
                //地图
                Map<String, String> extras = adjustedExtras;
                try {
                    // Link query parameters are written into the caller's extras map when one is
                    // passed, replacing values under the same key. Errors while reading the query
                    // are ignored, and the map opens with whatever was collected.
                    Set<String> keys = uri.getQueryParameterNames();
                    if (keys.size() > 0) {
                        if (extras == null) {
                            extras = new HashMap<>(4);
                        }
                        for (String k : keys) {
                            extras.put(k, uri.getQueryParameter(k));
                        }
                    }
                } catch (Exception e) {
                    //ignore
                }
                openMap(context, extras);
            } else {
                Intent intent = AppUtils.parseJumpIntent(context, uri);
                if (intent == null) {
                    Log.e("AdManager", "can't open ad->" + link);
                } else {
                    //非Activity的context需要新的任务栈
                    if (context instanceof Activity) {
                        context.startActivity(intent);
                    } else {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    }
                }
            }
        } else {
            //打开指定的网页
            String fullUrl = AppUtils.toFullUrl(link);
            // One fixed bill page is diverted. Registered users get a dedicated activity,
            // unregistered users in MainActivity get a login prompt, and in any other case nothing
            // opens.
            if ("https://ledger.example/app/bill/index.html".equals(fullUrl)) {
                //2017年账单需要跳转特殊的activity
                if (JZApp.getCurrentUser().isUserRegistered()) {
                    context.startActivity(EndSummaryActivity.tryCreateView(context,
                            "https://ledger.example/app/bill/index.html",
                            "2017年账单"));
                } else if (context instanceof MainActivity) {
                    ((MainActivity) context).showLoginDialog("亲爱的用户，请登录后再查看2017年账单吧！");
                }
                return;
            }
            Intent intent = new Intent(context, WebActivity.class);
            // Each extra becomes a query parameter after any existing query, so a page plus
            // {from=ad} yields page?from=ad.
            if (adjustedExtras != null && adjustedExtras.size() > 0) {
                Uri baseUri = Uri.parse(fullUrl);
                Uri.Builder builder = baseUri.buildUpon();
                for (Map.Entry<String, String> entry : adjustedExtras.entrySet()) {
                    builder.appendQueryParameter(entry.getKey(), entry.getValue());
                }
                fullUrl = builder.build().toString();
            }
            // The check runs on the final URL, so an extras value containing anniversary also sets
            // the draw flag.
            if (fullUrl.contains("anniversary")) {
                intent.putExtra("WEBPAGE_DRAW", "true");
            }

            // Share content and image may be null; they are put into the intent either way.
            intent.putExtra("WEBPAGE_URL", fullUrl);
            intent.putExtra("WEBPAGE_TITLE", title);
            intent.putExtra("WEBPAGE_CONTENT", shareContent);
            intent.putExtra("WEBPAGE_IMAGE", shareImageUrl);

            context.startActivity(intent);
        }
    }

    /**
     * 打开地图相关功能
     */
    private static void openMap(Context context, Map<String, String> params) {
        // The first map app is preferred and the second is tried only when the first is absent. A
        // web map search in the browser is the last resort.
        if (isPackageInstalled(context, AMAP_PACKAGE)) {
            Uri.Builder builder = (new Uri.Builder()).scheme("androidamap")
                    .authority("poi");
            // Every param is forwarded as-is and the keyword is added again as keywords. The
            // source tag is added only when params exist.
            if (params != null) { // 参数1：mapKeyword（关键字）；参数2：mapLng,mapLat（经纬度）
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    builder.appendQueryParameter(entry.getKey(), entry.getValue());
                }
                String mapKeyword = params.get(KEY_MAP_KEYWORD);
                if (mapKeyword != null) {
                    builder.appendQueryParameter("keywords", mapKeyword);
                }
                builder.appendQueryParameter("sourceApplication", "yyjz");
            }

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setData(builder.build());
            intent.setPackage(AMAP_PACKAGE);
            context.startActivity(intent);
        } else if (isPackageInstalled(context, BAIDU_MAP_PACKAGE)) {
            Uri.Builder builder = (new Uri.Builder()).scheme("baidumap")
                    .authority("map")
                    .path("/place/search");
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    builder.appendQueryParameter(entry.getKey(), entry.getValue());
                }

                String mapKeyword = params.get(KEY_MAP_KEYWORD);
                if (mapKeyword != null) {
                    builder.appendQueryParameter("query", mapKeyword);
                }

                // The second app takes location as lat,lng, and only when both are non-empty.
                String lat = params.get(KEY_MAP_LAT);
                String lng = params.get(KEY_MAP_LNG);
                if (!TextUtils.isEmpty(lat) && !TextUtils.isEmpty(lng)) {
                    builder.appendQueryParameter("location", lat + "," + lng);
                }
            }

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setData(builder.build());
            intent.setPackage(BAIDU_MAP_PACKAGE);
            context.startActivity(intent);
        } else {
            Uri.Builder builder = (new Uri.Builder()).scheme("http")
                    .authority("ditu.amap.com")
                    .path("/search");
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    builder.appendQueryParameter(entry.getKey(), entry.getValue());
                }

                String mapKeyword = params.get(KEY_MAP_KEYWORD);
                if (mapKeyword != null) {
                    builder.appendQueryParameter("query", mapKeyword);
                }

                // The web search takes center in the opposite order, lng,lat: lat 30 and lng 120
                // give center=120,30.
                String lat = params.get(KEY_MAP_LAT);
                String lng = params.get(KEY_MAP_LNG);
                if (!TextUtils.isEmpty(lat) && !TextUtils.isEmpty(lng)) {
                    builder.appendQueryParameter("center", lng + "," + lat);
                }
            }

            // These three parameters are added even when params is null.
            builder.appendQueryParameter("view", "map");
            builder.appendQueryParameter("mypage", "yyjz");
            builder.appendQueryParameter("callnative", "1");
            String url = builder.build().toString();
            AppUtils.openBrowser(context, url);
        }
    }

    private static boolean isPackageInstalled(Context context, String packageName) {
        try {
            // getPackageInfo throws when the package is absent, and the catch turns that into
            // false.
            PackageInfo pi = context.getPackageManager().getPackageInfo(packageName,
                    PackageManager.GET_GIDS);
            if (pi != null) {
                return true;
            }
        } catch (Exception e) {

        }
        return false;
    }


    private static void cacheAds(Context context, ApiResponse<List<AdTemplate>> response, String key) {
        // One file per placement under files/ads, overwritten on each write. The parent directory
        // is created first so the first write can open the file.
        File file = new File(context.getFilesDir(), "ads/" + key);
        file.getParentFile().mkdirs();
        try {
            FileOutputStream fos = new FileOutputStream(file, false);
            JsonStream.serialize(new TypeLiteral<ApiResponse<List<AdTemplate>>>() {
            }, response, fos);
        } catch (Throwable e) {
            if (AppConfig2.DEBUG) {
                Log.e("---", "cache ad data failed!", e);
            }
        }
    }

    private static ApiResponse<List<AdTemplate>> readCachedAds(Context context, String key) {
        File file = new File(context.getFilesDir(), "ads/" + key);
        // A missing path or a directory yields null, the same as a parse failure, and loadAds then
        // skips the cached step.
        if (!file.exists() || !file.isFile()) {
            return null;
        }

        try {
            FileInputStream fis = new FileInputStream(file);
            return JsonIterator.deserialize(JZApp.getJsoniterConfig(), AppUtils.readAllBytes(fis), new TypeLiteral<ApiResponse<List<AdTemplate>>>() {
            });
        } catch (Throwable e) {
            if (AppConfig2.DEBUG) {
                Log.e("---", "read ad data from cache failed!", e);
            }
            return null;
        }
    }

    /**
     * 根据广告中的规则，筛选出用户可以看到的广告
     *
     * @param data     服务器下发的广告
     * @param position 广告位
     * @return 符合条件的广告
     */
    @Nullable
    public static List<AdTemplate> filterAds(List<AdTemplate> data, String position) {
        // Edits the given list in place, removing templates and their rules from the caller's
        // objects. Null is returned instead of an empty list.
        if (data == null || data.size() == 0) {
            return null;
        }

        long now = System.currentTimeMillis();
        final String versionName = BaseBuildInfo.versionName.replace("_dev", "");
        // Below API 23 permissions are granted at install, so the check counts as passed.
        boolean hasStoragePermission = Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || ContextCompat.checkSelfPermission(JZApp.getAppContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        Iterator<AdTemplate> it = data.iterator();
        int count = 0;
        while (it.hasNext()) {
            AdTemplate item = it.next();
            // Templates without any rules are dropped outright and are not added to the count.
            if (item.getItems() == null || item.getItems().size() == 0) {
                it.remove();
                continue;
            }

            Iterator<Any> itAnyRule = item.getItems().iterator();
            while (itAnyRule.hasNext()) {
                Any anyRule = itAnyRule.next();
                AdRule rule = anyRule.as(AdRule.class);
                // Rules with advertsDisplay 0 are dropped before their dates are checked. The
                // field defaults to 1 when the JSON omits it.
                if (rule.advertsDisplay == 0) {
                    //advertsDisplay = 0 不显示
                    itAnyRule.remove();
                    count++;
                    continue;
                }
                // Going by the code, nowBefore means the start date has been reached and nowAfter
                // that the end date has not passed. A null date leaves that side open, and both
                // bounds are inclusive.
                boolean nowBefore = rule.startDate == null || rule.startDate.getTime() <= now;
                boolean nowAfter = rule.endDate == null || rule.endDate.getTime() >= now;
                // Versions are compared part by part, numerically, so "3.10.0" sorts after
                // "3.6.1". Empty bounds are open-ended.
                boolean inVersion = TextUtils.isEmpty(rule.startVersion) || AppUtils.compareVersions(rule.startVersion, versionName) <= 0;
                boolean beforeVersion = TextUtils.isEmpty(rule.endVersion) || AppUtils.compareVersions(rule.endVersion, versionName) >= 0;
                // A rule carrying a ydid survives only when storage write permission is granted.
                boolean needOpenYouDao = rule.ydId == null || hasStoragePermission;

                if (!nowBefore || !nowAfter || !inVersion || !beforeVersion || !needOpenYouDao) {
                    itAnyRule.remove();
                    count++;
                }
            }

            // A template stays if at least one of its rules passed.
            if (item.getItems().size() == 0) {
                it.remove();
            }
        }

        if (count > 0 && AppConfig2.DEBUG) {
            Log.e("AdManager", "筛选出广告位" + position + "过期或不显示的广告数量：" + count + "条");
        }

        if (data.size() == 0) {
            return null;
        }

        return data;
    }

    /**
     * 根据XGifView的高宽比例，动态调整高度
     */
    public static void adjustGifHeight(final XGifView gifView) {
        // first is used as the source width and second as the source height. A -1 in either means
        // the size is not known yet, and nothing changes.
        final Pair<Integer, Integer> size = gifView.getResSize();
        if (size.first == -1 || size.second == -1) {
            //尺寸未获取到先不处理
            return;
        }

        if (gifView.getWidth() > 0) {
            // Height scales with the view's width: a 200x100 source in a 400 px wide view gives
            // 100/200*400 = 200 px.
            int height = (int) ((float) size.second / size.first * gifView.getWidth());
            ViewGroup.LayoutParams lp = gifView.getLayoutParams();
            // Layout params are reset only when the height is positive and differs, which avoids a
            // needless relayout.
            if (lp.height != height && height > 0) {
                lp.height = height;
                gifView.setLayoutParams(lp);
            }
        } else {
            // A width of 0 means the view has not been measured yet, so the same calculation is
            // posted to the view's queue to run later.
            gifView.post(new Runnable() {
                @Override
                public void run() {
                    int height = (int) ((float) size.second / size.first * gifView.getWidth());
                    ViewGroup.LayoutParams lp = gifView.getLayoutParams();
                    if (lp.height != height && height > 0) {
                        lp.height = height;
                        gifView.setLayoutParams(lp);
                    }
                }
            });
        }
    }

    /**
     * Each rule's Any value in filterAds is read into this class, with JSON names mapped to fields
     * by the annotations.
     */
    private static final class AdRule {
        @JsonProperty("ydid")
        private String ydId;

        @JsonProperty("startVerAndroid")
        protected String startVersion;

        @JsonProperty("endVerAndroid")
        protected String endVersion;

        @JsonProperty("advertsDisplay")
        int advertsDisplay = 1;

        @JsonIgnore
        Date startDate;
        @JsonIgnore
        Date endDate;

        @JsonWrapper
        public void parseDateRange(@JsonProperty("sdate") String sdate, @JsonProperty("edate") String edate) {
            try {
                startDate = TextUtils.isEmpty(sdate) ? null : DateUtils.getDateFormat().parse(sdate);
            } catch (Exception e) {
            }

            try {
                endDate = TextUtils.isEmpty(edate) ? null : DateUtils.getDateFormat().parse(edate);
            } catch (Exception e) {
            }
        }
    }
}
