// Stand-in for the umeng feedback SDK's agent: the conversation is kept on the device.
package com.umeng.fb;

import android.content.Context;

import com.umeng.fb.model.Conversation;

public class FeedbackAgent {

    private final Context context;

    public FeedbackAgent(Context context) {
        this.context = context.getApplicationContext();
    }

    public Conversation getDefaultConversation() {
        return Conversation.load(context, "default");
    }
}
