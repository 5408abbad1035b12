package com.lormevio.accounting.data;

import java.util.List;

/**
 * One page of a paged server list.
 */
public class PagedList<T> {
    private List<T> list;
    /**
     * There is no setter, so this stays 0 when nothing fills it in.
     */
    private float totalMyBonus;

    public List<T> getList() {
        return list;
    }

    public void setList(List<T> list) {
        this.list = list;
    }

    /**
     * The user's own bonus total, sent with the pages of the bonus records.
     */
    public float getTotalMyBonus() {
        return totalMyBonus;
    }
}
