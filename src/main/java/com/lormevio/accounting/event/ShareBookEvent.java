package com.lormevio.accounting.event;

import com.lormevio.accounting.db.AccountBook;

/**
 * A book (daily or shared) was selected, added, edited or deleted; type tells which.
 */
public class ShareBookEvent {
    public final AccountBook book;
    public final int type;
    public final int action;
    public final boolean shareBook;
    public final boolean showMemberHint;
    /**
     * keepDrawer is the only mutable field; it starts false and no constructor sets it.
     */
    public boolean keepDrawer;

    public ShareBookEvent(int type, boolean shareBook) {
        this(null, type, shareBook, false);
    }

    public ShareBookEvent(AccountBook book, int type, boolean shareBook) {
        this(book, type, shareBook, false);
    }

    public ShareBookEvent(AccountBook book, int type, boolean shareBook, boolean showMemberHint) {
        this.book = book;
        this.type = type;
        // action always mirrors type; the two never differ.
        this.action = type;
        this.shareBook = shareBook;
        this.showMemberHint = showMemberHint;
    }
}
