/*
 * A plain BaseAdapter over a list of feedback Reply objects, one text row each. Callers add to or
 * clear the list with addReplies and clearReplies. getView then reads each reply's content by
 * position.
 */
package com.pelverix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelverix.R;
import com.umeng.fb.model.Reply;

import java.util.ArrayList;
import java.util.List;

/** The messages of the feedback conversation, one row each, oldest first. */
public class FeedbackAdapter extends BaseAdapter {

    private final LayoutInflater inflater;

    /**
     * Kept in the order the lists were added; the adapter's only data.
     */
    private final List<Reply> replies = new ArrayList<Reply>();

    public FeedbackAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * A null list is ignored. Neither this nor clearReplies notifies the list view, so the caller
     * must call notifyDataSetChanged after a change.
     */
    public void addReplies(List<Reply> list) {
        if (list != null) {
            replies.addAll(list);
        }
    }

    public void clearReplies() {
        replies.clear();
    }

    @Override
    public int getCount() {
        return replies.size();
    }

    @Override
    public Reply getItem(int position) {
        return replies.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable across changes to the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as is; only its text is replaced below.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_feedback_reply, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.item_feedback_reply_tv)).setText(getItem(position).content);
        return convertView;
    }
}
