/*
 * Groups one shared book with its member list and friends-mark list, as delivered in one response.
 */
package com.lormevio.accounting.net.data;

import com.lormevio.accounting.data.JsonObject;
import com.lormevio.accounting.db.ShareBooks;
import com.lormevio.accounting.db.ShareBooksFriendsMark;
import com.lormevio.accounting.db.ShareBooksMember;
import com.jsoniter.annotation.JsonProperty;

import java.util.List;

/**
 * 获取统一账单详情的数据类
 */
@JsonObject
public class ShareBookDetailData {

    /**
     * jsoniter binds the JSON keys shareBook, shareMembers and shareFriendsMarks to these
     * m-prefixed fields. The field names can change freely, but the annotation values must keep
     * matching the response keys.
     */
    @JsonProperty("shareBook")
    private ShareBooks mShareBooks;
    @JsonProperty("shareMembers")
    private List<ShareBooksMember> mShareBooksMembers;
    @JsonProperty("shareFriendsMarks")
    private List<ShareBooksFriendsMark> mShareBooksFriendsMarks;

    public ShareBooks getShareBooks() {
        return mShareBooks;
    }

    public void setShareBooks(ShareBooks mShareBooks) {
        this.mShareBooks = mShareBooks;
    }

    /**
     * Both lists start null until set; the getters return the stored references.
     */
    public List<ShareBooksMember> getShareBooksMembers() {
        return mShareBooksMembers;
    }

    public void setShareBooksMembers(List<ShareBooksMember> mShareBooksMembers) {
        this.mShareBooksMembers = mShareBooksMembers;
    }

    public List<ShareBooksFriendsMark> getShareBooksFriendsMarks() {
        return mShareBooksFriendsMarks;
    }

    public void setShareBooksFriendsMarks(List<ShareBooksFriendsMark> mShareBooksFriendsMarks) {
        this.mShareBooksFriendsMarks = mShareBooksFriendsMarks;
    }
}
