/*
 * Describes one ad template block. jsoniter binds its id, order, size and raw "alist" items, and
 * setTypeFromCode turns "template_type" into an AdType. getItemsAs later converts each raw item
 * into the AdBase subclass the caller chooses, and templates sort ascending by template_order.
 */
package com.lormevio.accounting.ad.model;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.lormevio.accounting.advert.AdType;
import com.jsoniter.annotation.JsonIgnore;
import com.jsoniter.annotation.JsonProperty;
import com.jsoniter.annotation.JsonUnwrapper;
import com.jsoniter.annotation.JsonWrapper;
import com.jsoniter.any.Any;
import com.jsoniter.output.JsonStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AdTemplate implements Comparable {

    @JsonProperty("template_id")
    private String templateId;
    @JsonProperty("template_order")
    private int order;
    @JsonIgnore
    private AdType type;
    @JsonProperty("template_size")
    private int size;               //广告数量

    @JsonProperty("alist")
    private List<Any> items;

    /**
     * Casts without checking, so comparing with anything but an AdTemplate throws
     * ClassCastException.
     */
    @Override
    public int compareTo(@NonNull Object o) {
        return compareOrder((AdTemplate) o);
    }

    /**
     * An empty or missing type aborts decoding, a non-numeric value throws from parseInt, and an
     * unknown code leaves type null.
     */
    @JsonWrapper
    public void setTypeFromCode(@JsonProperty("template_type") String template_type) {
        if (TextUtils.isEmpty(template_type)) {
            throw new IllegalArgumentException("ad no template_type config!");
        }
        this.type = AdType.fromCode(Integer.parseInt(template_type));
    }

    @JsonUnwrapper
    public void writeType(JsonStream stream) throws IOException {
        stream.writeObjectField("template_type");
        stream.writeVal(type == null ? null : type.getCode());
    }

    public String getTemplateId() {
        return templateId;
    }

    public AdType getType() {
        return type;
    }

    public List<Any> getItems() {
        return items;
    }

    public int getOrder() {
        return order;
    }

    public int getSize() {
        return size;
    }

    /**
     * Needs "alist" to have been decoded. Returns a new list in item order; for example, two raw
     * items give two typed objects.
     */
    public <T extends AdBase> List<T> getItemsAs(Class<T> type) {
        List<T> resultList = new ArrayList<>(items.size());
        for (Any a : items) {
            resultList.add(a.as(type));
        }
        return resultList;
    }

    public int compareOrder(@NonNull AdTemplate o) {
        return this.order - o.order;
    }
}
