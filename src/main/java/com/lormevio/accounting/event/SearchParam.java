/*
 * Immutable pairing of a search history entry with a position; note that the constructor takes the
 * position first.
 */
package com.lormevio.accounting.event;

import com.lormevio.accounting.db.SearchHistory;

public class SearchParam {
    public final SearchHistory history;
    public final int position;

    public SearchParam(int position, SearchHistory history) {
        this.position = position;
        this.history = history;
    }
}
