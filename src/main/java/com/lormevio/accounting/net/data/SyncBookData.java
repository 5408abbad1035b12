/*
 * Carries a full sync payload: appId and accessToken, a user, and lists of fund accounts, user
 * bills, book types, members, bill types and user bill types. It also holds two kinds of
 * bill-to-book links. There are getters only, so the fields are filled directly. JsonProperty
 * binds several fields to response keys that differ from their names.
 */
package com.lormevio.accounting.net.data;

import com.lormevio.accounting.data.JsonObject;
import com.lormevio.accounting.db.BillType;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.Member;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserBill;
import com.lormevio.accounting.db.UserBillType;
import com.jsoniter.annotation.JsonProperty;

import java.util.List;

@JsonObject
public class SyncBookData {

    private String appId;
    private String accessToken;
    private List<FundAccount> fundInfo;
    private List<UserBill> userBill;
    /**
     * bookType, bk_member, bookBillArray and bookBills are the keys jsoniter reads into these
     * fields; the fields may be renamed, but the annotation values must stay.
     */
    @JsonProperty(value = "bookType")
    private List<BooksType> booksType;
    @JsonProperty(value = "bk_member")
    private List<Member> members;
    private User user;
    private List<BillType> billType;
    @JsonProperty(value = "bookBillArray")
    private List<BookBillArrayItem> bookBillArray;
    private List<UserBillType> userBillType;
    @JsonProperty(value = "bookBills")
    private List<BookBillItem> bookBillItem2s;

    public String getAppId() {
        return appId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public List<FundAccount> getFundInfo() {
        return fundInfo;
    }

    public List<UserBill> getUserBill() {
        return userBill;
    }

    public List<BooksType> getBooksType() {
        return booksType;
    }

    public List<Member> getMembers() {
        return members;
    }

    public User getUser() {
        return user;
    }

    public List<BillType> getBillType() {
        return billType;
    }

    public List<BookBillArrayItem> getBookBillArray() {
        return bookBillArray;
    }

    public List<UserBillType> getUserBillType() {
        return userBillType;
    }

    public List<BookBillItem> getBookBillItems() {
        return bookBillItem2s;
    }

    /**
     * One bill-to-book link, read from the upper-case keys IBILLID and CBOOKSID.
     */
    public static class BookBillArrayItem {
        @JsonProperty(value = "IBILLID")
        String billId;
        @JsonProperty(value = "CBOOKSID")
        String booksId;

        public String getBooksId() {
            return booksId;
        }

        public String getBillId() {
            return billId;
        }
    }

    /**
     * Holds the same pair of ids as BookBillArrayItem, but read from the lower-case keys cbillid
     * and cbooksid. Its book id field is named bookId rather than booksId.
     */
    public static class BookBillItem {
        @JsonProperty(value = "cbillid")
        String billId;
        @JsonProperty(value = "cbooksid")
        String bookId;

        public String getBookId() {
            return bookId;
        }

        public String getBillId() {
            return billId;
        }
    }
}
