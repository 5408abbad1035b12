// Stand-in for the Umeng feedback SDK's FeedbackAgent (com.umeng.fb.FeedbackAgent), which no
// registry serves. There is no feedback service: the default conversation is a local id kept in
// the app's preferences.
package com.umeng.fb;

import android.content.Context;
import android.content.SharedPreferences;

import com.umeng.fb.model.Conversation;

import java.util.UUID;

public class FeedbackAgent {
    private final Context context;

    public FeedbackAgent(Context context) {
        this.context = context.getApplicationContext();
    }

    public Conversation getDefaultConversation() {
        SharedPreferences prefs = context.getSharedPreferences("umeng_fb", Context.MODE_PRIVATE);
        String id = prefs.getString("default_conversation", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("default_conversation", id).apply();
        }
        return new Conversation(id);
    }

    /**
     * Would send the user's info to the feedback service; there is none, so nothing is sent.
     */
    public boolean updateUserInfo() {
        return false;
    }
}
