/*
 * Ad entry with a style code and a "ydid" JSON string of per-source ids, from which resolveId
 * picks and caches the id for the current source.
 */
package com.lormevio.accounting.ad.model;

import android.text.TextUtils;

import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.util.AppUtils;
import com.jsoniter.JsonIterator;
import com.jsoniter.annotation.JsonProperty;
import com.jsoniter.any.Any;

public class YoudaoAd extends AdBase {

    /**
     * Named style codes 0 through 4, for comparing with getStyle().
     */
    public static final int STYLE_0 = 0;
    public static final int STYLE_1 = 1;
    public static final int STYLE_2 = 2;
    public static final int STYLE_3 = 3;
    public static final int STYLE_4 = 4;

    @JsonProperty("style")
    @Style
    private int style;

    private String cachedId;
    @JsonProperty("ydid")
    private String ydId;

    // 从ydid列表中取出与当前渠道匹配的id，结果缓存
    public String resolveId() {
        // Once an id is cached, the JSON is not parsed again. With no match the cache stays empty
        // and the next call repeats the scan. For example, [{"source":"a","id":"x"}] with source
        // "a" yields "x".
        if (TextUtils.isEmpty(cachedId) && !TextUtils.isEmpty(ydId)) {
            try {
                Any ids = JsonIterator.deserialize(JZApp.getJsoniterConfig(), ydId);
                String curKey = AppUtils.getSourceString(JZApp.getAppContext());
                for (Any entry : ids.asList()) {
                    if (curKey.equals(entry.get("source").toString())) {
                        cachedId = entry.get("id").toString();
                        break;
                    }
                }
            } catch (Exception e) {
                // Any exception during parsing or matching returns null and caches nothing.
                return null;
            }
        }
        return cachedId;
    }

    @Style
    public int getStyle() {
        return style;
    }

    public @interface Style {

    }
}
