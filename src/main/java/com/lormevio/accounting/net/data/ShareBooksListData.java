/*
 * Wraps a single list of ShareBooks; it starts null until set and is handed out as is, not copied.
 */
package com.lormevio.accounting.net.data;

import com.lormevio.accounting.data.JsonObject;
import com.lormevio.accounting.db.ShareBooks;

import java.util.List;

@JsonObject
public class ShareBooksListData {

    private List<ShareBooks> shareBooks;

    public List<ShareBooks> getShareBooks() {
        return shareBooks;
    }

    public void setShareBooks(List<ShareBooks> shareBooks) {
        this.shareBooks = shareBooks;
    }
}
