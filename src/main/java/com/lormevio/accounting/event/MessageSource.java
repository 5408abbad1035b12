package com.lormevio.accounting.event;

/**
 * The book type picked in the book type list.
 */
public class MessageSource {
    /**
     * Book type picked in the list; no range is checked here.
     */
    public final int source;

    public MessageSource(int source) {
        this.source = source;
    }
}
