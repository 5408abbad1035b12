/*
 * Carries two lists for a shared book, share_member and share_charge, exposed through camel-case
 * accessors. Both start null until set and are returned as is.
 */
package com.lormevio.accounting.net.data;

import com.lormevio.accounting.data.JsonObject;
import com.lormevio.accounting.db.ShareBooksMember;
import com.lormevio.accounting.db.UserCharge;

import java.util.List;

@JsonObject
public class ShareBooksChargeData {

    private List<ShareBooksMember> share_member;
    private List<UserCharge> share_charge;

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
}
