// Stand-in for the umeng feedback SDK's conversation: replies kept in the app's SharedPreferences; no developer answers.
package com.umeng.fb.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.umeng.fb.SyncListener;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

public class Conversation {

    private static final String PREFS = "umeng_feedback_standin";

    private final SharedPreferences prefs;

    private final String id;

    private final List<Reply> replies = new ArrayList<Reply>();

    // user replies added since the last sync
    private final List<Reply> unsent = new ArrayList<Reply>();

    private Conversation(SharedPreferences prefs, String id) {
        this.prefs = prefs;
        this.id = id;
    }

    public static Conversation load(Context context, String id) {
        Conversation c = new Conversation(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE), id);
        try {
            JSONArray array = new JSONArray(c.prefs.getString(id, "[]"));
            for (int i = 0; i < array.length(); i++) {
                c.replies.add(new Reply(array.getString(i)));
            }
        } catch (JSONException e) {
            c.replies.clear();
        }
        return c;
    }

    public synchronized List<Reply> getReplyList() {
        return new ArrayList<Reply>(replies);
    }

    /**
     * Adds the user's text to the conversation and stores it.
     */
    public synchronized void addUserReply(String content) {
        Reply reply = new Reply(content);
        replies.add(reply);
        unsent.add(reply);
        JSONArray array = new JSONArray();
        for (Reply r : replies) {
            array.put(r.content);
        }
        prefs.edit().putString(id, array.toString()).apply();
    }

    /**
     * Answers on the main thread with no developer replies and the user replies added since the last
     * sync.
     */
    public void sync(final SyncListener listener) {
        final List<Reply> sent;
        synchronized (this) {
            sent = new ArrayList<Reply>(unsent);
            unsent.clear();
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onReceiveDevReply(new ArrayList<Reply>());
                listener.onSendUserReply(sent);
            }
        });
    }
}
