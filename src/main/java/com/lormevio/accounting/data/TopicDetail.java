/*
 * Wraps a single TopicInfo so that jsoniter can bind it. The outer object adds nothing but that
 * one level of nesting, and neither class validates, converts or derives any of its values.
 */
package com.lormevio.accounting.data;

import com.jsoniter.annotation.JsonObject;

@JsonObject
public class TopicDetail {

    /**
     * This is null until it is set, for example when the bound input has no value for it.
     */
    private TopicInfo topicInfo;

    public TopicInfo getTopicInfo() {
        return topicInfo;
    }

    public void setTopicInfo(TopicInfo topicInfo) {
        this.topicInfo = topicInfo;
    }

    /**
     * Topic fields as plain strings, plus a boolean status and an int commentCount, each exposed
     * through a getter and a setter.
     */
    @JsonObject
    public static class TopicInfo {
        private String coverUrl;
        private String topicId;
        private String detail;
        private String detailUrl;
        /**
         * Its getter follows the boolean isStatus form rather than getStatus.
         */
        private boolean status;
        private String title;
        private String context;
        /**
         * A stored count that is 0 by default. Nothing here computes it from a list of comments.
         */
        private int commentCount;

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

        public String getDetail() {
            return detail;
        }

        public void setDetail(String detail) {
            this.detail = detail;
        }

        public String getDetailUrl() {
            return detailUrl;
        }

        public void setDetailUrl(String detailUrl) {
            this.detailUrl = detailUrl;
        }

        public boolean isStatus() {
            return status;
        }

        public void setStatus(boolean status) {
            this.status = status;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getContext() {
            return context;
        }

        public void setContext(String context) {
            this.context = context;
        }

        public int getCommentCount() {
            return commentCount;
        }

        public void setCommentCount(int commentCount) {
            this.commentCount = commentCount;
        }
    }
}
