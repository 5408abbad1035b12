package com.lormevio.accounting.event;

/**
 * A shared book was joined (0), left (1) or deleted (2).
 */
public class BooksChangeEvent {
    public final String booksId;
    /**
     * Uses the 0, 1 and 2 codes in the class comment; the constructor does not check the value.
     */
    public final int type;

    public BooksChangeEvent(String booksId, int type) {
        this.booksId = booksId;
        this.type = type;
    }
}
