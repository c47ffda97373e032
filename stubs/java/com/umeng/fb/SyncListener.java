// Stand-in for the umeng feedback SDK's sync callback.
package com.umeng.fb;

import com.umeng.fb.model.Reply;

import java.util.List;

public interface SyncListener {

    /**
     * Replies from the developer that arrived with this sync.
     */
    void onReceiveDevReply(List<Reply> replyList);

    /**
     * The user's replies that this sync sent.
     */
    void onSendUserReply(List<Reply> replyList);
}
