package com.lormevio.accounting.net.data;

import com.lormevio.accounting.data.JsonObject;

import java.util.List;

/** How many joined a campaign, some of their icons, and the user's own state in it. */
@JsonObject
public class ActivityParticipateData {
    /**
     * A raw server code for the user's own state. This class gives it no meaning.
     */
    private int status;
    private int joinCount;
    /**
     * A sample of icons that need not be as long as joinCount. It can be null when absent.
     */
    private List<String> userIcons;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getJoinCount() {
        return joinCount;
    }

    public void setJoinCount(int joinCount) {
        this.joinCount = joinCount;
    }

    public List<String> getUserIcons() {
        return userIcons;
    }

    public void setUserIcons(List<String> userIcons) {
        this.userIcons = userIcons;
    }

}
