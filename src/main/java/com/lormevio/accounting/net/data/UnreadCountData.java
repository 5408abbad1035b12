/*
 * Holds two unread counts as ints, topic and activity, with getters only; each stays 0 when not
 * set.
 */
package com.lormevio.accounting.net.data;

import com.lormevio.accounting.data.JsonObject;

@JsonObject
public class UnreadCountData {

    /**
     * 最新未读评论数
     **/
    private int topic;
    /**
     * 消息中心未读消息数
     **/
    private int activity;

    public int getTopic() {
        return topic;
    }

    public int getActivity() {
        return activity;
    }
}
