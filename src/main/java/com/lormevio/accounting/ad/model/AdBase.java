/*
 * Abstract base for ad entries decoded with jsoniter. Annotated fields bind directly from JSON
 * keys. The display flag, the start and end dates and advertsDisplay skip plain binding:
 * setDisplayAndDates fills them from raw strings, and writeTo writes them back as numbers and
 * formatted dates. Subclasses add their own keyed fields on top, and callers can attach string
 * extras that never take part in JSON.
 */
package com.lormevio.accounting.ad.model;

import android.text.TextUtils;

import com.lormevio.accounting.util.DateUtils;
import com.jsoniter.annotation.JsonIgnore;
import com.jsoniter.annotation.JsonProperty;
import com.jsoniter.annotation.JsonUnwrapper;
import com.jsoniter.annotation.JsonWrapper;
import com.jsoniter.output.JsonStream;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 广告数据的基类
 */
public abstract class AdBase {

    @JsonProperty("id")
    protected String id;
    @JsonProperty("name")
    protected String name;
    @JsonProperty("theme_name")
    protected String themeName;
    /**
     * Set only by setDisplayAndDates, and true only when the raw "display" value is exactly "1".
     */
    @JsonIgnore
    protected boolean display;          //是否展示广告
    @JsonProperty("theme_targer_android")
    protected String themeTarget;
    @JsonProperty("targerAndroid")
    protected String targetAndroid;
    /**
     * On a fresh object this stays null when "sdate" is empty or cannot be parsed with the
     * DateUtils format.
     */
    @JsonIgnore
    protected Date startDate;           //开始日期
    @JsonIgnore
    protected Date endDate;             //结束日期
    /**
     * True unless the raw value is exactly "0", so a missing key counts as shown.
     */
    @JsonIgnore
    protected boolean advertsDisplay;
    @JsonProperty("timestamp")
    protected String timestamp;
    @JsonProperty("startVerAndroid")
    protected String startVerAndroid;    //投放版本起始值
    @JsonProperty("endVerAndroid")
    protected String endVerAndroid;      //投放版本终止值
    @JsonProperty("order")
    protected int order;

    /**
     * Created lazily by the first putExtra or putAllExtras call, so getExtras returns null until
     * then.
     */
    @JsonIgnore
    private Map<String, String> extras;

    /**
     * Both date parse failures are swallowed and leave the field unchanged. For example, display
     * "true" gives false because only "1" counts, while a null advertsDisplay gives true.
     */
    @JsonWrapper
    public void setDisplayAndDates(@JsonProperty("display") String display,
                                   @JsonProperty("sdate") String sdate,
                                   @JsonProperty("edate") String edate,
                                   @JsonProperty("advertsDisplay") String advertsDisplay
    ) {
        this.display = TextUtils.equals("1", display);
        try {
            this.startDate = TextUtils.isEmpty(sdate) ? null : DateUtils.getDateFormat().parse(sdate);
        } catch (Exception e) {
            //ignore
        }
        try {
            this.endDate = TextUtils.isEmpty(edate) ? null : DateUtils.getDateFormat().parse(edate);
        } catch (Exception e) {
            //ignore
        }
        this.advertsDisplay = !TextUtils.equals("0", advertsDisplay);
    }

    /**
     * Emits the four keys as numbers and date strings, so a "1" read in comes back out as the
     * number 1, and an unparsable date comes out as null.
     */
    @JsonUnwrapper
    public void writeTo(JsonStream stream) throws IOException {
        stream.writeObjectField("display");
        stream.writeVal(display ? 1 : 0);
        stream.writeMore();
        stream.writeObjectField("sdate");
        stream.writeVal(startDate == null ? null : DateUtils.getDateFormat().format(startDate));
        stream.writeMore();
        stream.writeObjectField("edate");
        stream.writeVal(endDate == null ? null : DateUtils.getDateFormat().format(endDate));
        stream.writeMore();
        stream.writeObjectField("advertsDisplay");
        stream.writeVal(advertsDisplay ? 1 : 0);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getThemeName() {
        return themeName;
    }

    public boolean isDisplay() {
        return display;
    }

    public String getThemeTarget() {
        return themeTarget;
    }

    public String getTargetAndroid() {
        return targetAndroid;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public boolean isAdvertsDisplay() {
        return advertsDisplay;
    }

    public Map<String, String> getExtras() {
        return extras;
    }

    /**
     * A repeated key overwrites its earlier value, as HashMap does.
     */
    public void putExtra(final String key, final String value) {
        if (extras == null) {
            this.extras = new HashMap<>(4);
        }
        extras.put(key, value);
    }

    public void putAllExtras(Map<String, String> extras) {
        if (this.extras == null) {
            this.extras = new HashMap<>(4);
        }
        this.extras.putAll(extras);
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getStartVerAndroid() {
        return startVerAndroid;
    }

    public String getEndVerAndroid() {
        return endVerAndroid;
    }

    public int getOrder() {
        return order;
    }
}
