// Stand-in for the Umeng feedback SDK's Conversation (com.umeng.fb.model.Conversation).
package com.umeng.fb.model;

public class Conversation {
    private final String id;

    public Conversation(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
