/*
 * A plain holder for one comment, bound by jsoniter: text, author display strings, a time kept as
 * a string, a list of image strings, and three int fields. Every field has a getter and a setter,
 * and no value is derived, converted or checked here, so commentTime is never parsed as a date.
 */
package com.lormevio.accounting.data;

import com.jsoniter.annotation.JsonObject;

import java.util.List;

@JsonObject
public class TopicComment {

    /**
     * commentId	评论id
     * praiseCount	点赞数目
     * headUrl	用户头像
     * commentContent	评论内容
     * userName	用户名
     * commentTime	评论时间
     */

    private String commentId;
    private int praiseCount;
    private String headUrl;
    private String commentContent;
    private String userName;
    /**
     * Not covered by the field notes above. It is an int that stays 0 unless set, and the class
     * gives it no defined values.
     */
    private int type;
    private String commentTime;
    /**
     * This is null when it is never set. The getter returns the stored list itself, so edits
     * through it change this comment.
     */
    private List<String> commentImgs;
    /**
     * An int that stays 0 unless set. It is kept independently of praiseCount, and neither field
     * updates the other.
     */
    private int praiseStatus;

    public String getCommentId() {
        return commentId;
    }

    public void setCommentId(String commentId) {
        this.commentId = commentId;
    }

    public int getPraiseCount() {
        return praiseCount;
    }

    public void setPraiseCount(int praiseCount) {
        this.praiseCount = praiseCount;
    }

    public String getHeadUrl() {
        return headUrl;
    }

    public void setHeadUrl(String headUrl) {
        this.headUrl = headUrl;
    }

    public String getCommentContent() {
        return commentContent;
    }

    public void setCommentContent(String commentContent) {
        this.commentContent = commentContent;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getCommentTime() {
        return commentTime;
    }

    public void setCommentTime(String commentTime) {
        this.commentTime = commentTime;
    }

    public List<String> getCommentImgs() {
        return commentImgs;
    }

    public void setCommentImgs(List<String> commentImgs) {
        this.commentImgs = commentImgs;
    }

    public int getPraiseStatus() {
        return praiseStatus;
    }

    public void setPraiseStatus(int praiseStatus) {
        this.praiseStatus = praiseStatus;
    }
}
