/*
 * A jsoniter-bound record for one topic: ids, title, text, cover and detail links, a status
 * string, and follow and comment counts, each with a plain getter and setter.
 */
package com.lormevio.accounting.data;

import com.jsoniter.annotation.JsonObject;

@JsonObject
public class TopicItem {
    /**
     * topicId is a String, so ids compare as text, not as numbers.
     */
    private String topicId;
    /**
     * The counts are ints and default to 0 when never set.
     */
    private int followCount;
    private String context;
    /**
     * The two detail links are separate fields, and nothing here falls back from one to the other.
     */
    private String detailUrl;
    private String detailUrlAndroid;
    private String title;
    private int commentCount;
    private String coverUrl;
    /**
     * status is free text; nothing here restricts its values.
     */
    private String status;

    public String getCoverUrl() {
        return coverUrl;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public String getTopicId() {
        return topicId;
    }

    public void setTopicId(String topicId) {
        this.topicId = topicId;
    }

    public int getFollowCount() {
        return followCount;
    }

    public void setFollowCount(int followCount) {
        this.followCount = followCount;
    }

    public String getContext() {
        return context;
    }

    public void setContext(String context) {
        this.context = context;
    }

    public String getDetailUrl() {
        return detailUrl;
    }

    public void setDetailUrl(String detailUrl) {
        this.detailUrl = detailUrl;
    }

    public String getDetailUrlAndroid() {
        return detailUrlAndroid;
    }

    public void setDetailUrlAndroid(String detailUrlAndroid) {
        this.detailUrlAndroid = detailUrlAndroid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getCommentCount() {
        return commentCount;
    }

    public void setCommentCount(int commentCount) {
        this.commentCount = commentCount;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
