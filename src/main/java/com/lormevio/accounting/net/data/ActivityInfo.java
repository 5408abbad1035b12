package com.lormevio.accounting.net.data;

import com.lormevio.accounting.data.JsonObject;

import java.util.List;

/** A campaign in the campaign list. */
@JsonObject
public class ActivityInfo {
    private String activityId;
    private String title;
    private String imageUrl;
    /**
     * url is the link to open, and imageUrl is the picture shown for the campaign.
     */
    private String url;
    /**
     * Both states are raw server codes. This class gives them no meaning, so callers compare them
     * against their own values.
     */
    private int activityState;
    private int userState;
    /**
     * Stays 0 when the answer leaves it out.
     */
    private int participantCount;
    /**
     * Can be null when the answer has no heads, so check it before iterating.
     */
    private List<String> headUrls;

    public String getActivityId() {
        return activityId;
    }

    public void setActivityId(String activityId) {
        this.activityId = activityId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getActivityState() {
        return activityState;
    }

    public void setActivityState(int activityState) {
        this.activityState = activityState;
    }

    public int getUserState() {
        return userState;
    }

    public void setUserState(int userState) {
        this.userState = userState;
    }

    public int getParticipantCount() {
        return participantCount;
    }

    public void setParticipantCount(int participantCount) {
        this.participantCount = participantCount;
    }

    public List<String> getHeadUrls() {
        return headUrls;
    }

    public void setHeadUrls(List<String> headUrls) {
        this.headUrls = headUrls;
    }

}
