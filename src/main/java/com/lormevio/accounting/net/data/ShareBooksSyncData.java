/*
 * Bundles one shared book with three lists: its members, its charges and its friends marks.
 */
package com.lormevio.accounting.net.data;

import com.lormevio.accounting.data.JsonObject;
import com.lormevio.accounting.db.ShareBooks;
import com.lormevio.accounting.db.ShareBooksFriendsMark;
import com.lormevio.accounting.db.ShareBooksMember;
import com.lormevio.accounting.db.UserCharge;

import java.util.List;

/**
 * 同步统一的收支到数据库用的数据
 */
@JsonObject
public class ShareBooksSyncData {

    /**
     * Uses snake_case field names with no JsonProperty, unlike ShareBookDetailData, which names
     * its keys through annotations.
     */
    private ShareBooks share_book;
    /**
     * Every list starts null until set, and each getter returns the stored reference.
     */
    private List<ShareBooksMember> share_member;
    private List<UserCharge> share_charge;
    private List<ShareBooksFriendsMark> share_friends_mark;

    public ShareBooks getShareBook() {
        return share_book;
    }

    public void setShareBook(ShareBooks share_book) {
        this.share_book = share_book;
    }

    public List<ShareBooksMember> getShareMember() {
        return share_member;
    }

    public void setShareMember(List<ShareBooksMember> share_member) {
        this.share_member = share_member;
    }

    public List<UserCharge> getShareCharge() {
        return share_charge;
    }

    public void setShareCharge(List<UserCharge> share_charge) {
        this.share_charge = share_charge;
    }

    public List<ShareBooksFriendsMark> getShareFriendsMark() {
        return share_friends_mark;
    }

    public void setShareFriendsMark(List<ShareBooksFriendsMark> share_friends_mark) {
        this.share_friends_mark = share_friends_mark;
    }
}
