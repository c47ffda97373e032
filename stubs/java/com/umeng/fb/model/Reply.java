// Stand-in for the umeng feedback SDK's reply: one message in a conversation.
package com.umeng.fb.model;

public class Reply {

    public final String content;

    Reply(String content) {
        this.content = content;
    }
}
