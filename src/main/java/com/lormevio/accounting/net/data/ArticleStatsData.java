/*
 * Read-only holder of an article's follow count, comment count, whether the user follows it, and a
 * share URL; it has getters only, so the fields are filled directly.
 */
package com.lormevio.accounting.net.data;

import com.lormevio.accounting.data.JsonObject;

@JsonObject
public class ArticleStatsData {
    /**
     * 文章关注总的个数
     **/
    private int followCount;
    /**
     * 评论数
     **/
    private int commentCount;
    /**
     * 用户是否已经关注, true:关注 false:未关注
     **/
    private boolean followed;

    private String shareUrl;

    public int getFollowCount() {
        return followCount;
    }

    public int getCommentCount() {
        return commentCount;
    }

    public boolean isFollowed() {
        return followed;
    }

    public String getShareUrl() {
        return shareUrl;
    }
}
