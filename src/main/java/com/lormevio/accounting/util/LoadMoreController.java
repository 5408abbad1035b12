package com.lormevio.accounting.util;

/**
 * Paging of a list that loads the next page when its end is reached.
 */
public class LoadMoreController {

    /**
     * The list calls this each time its end is reached. A false return stops further requests.
     */
    public interface LoadMoreCallback {
        /** Starts loading the next page; false when there is nothing more to load. */
        boolean loadMore();
    }
}
