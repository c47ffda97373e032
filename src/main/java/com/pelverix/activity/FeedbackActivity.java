/*
 * Lets the user send feedback text and shows the replies of the default conversation held by
 * MainActivity's feedback agent. onCreate fills the adapter from the conversation's stored
 * replies. onClick adds the trimmed text as a user reply, and syncConversation opens a progress
 * dialog and syncs. The syncListener closes the dialog on either callback. After a user reply is
 * sent, it replaces the shown replies with the conversation's full list and clears the input when
 * the last reply equals the submitted text.
 */
package com.pelverix.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.core.sdk.core.ActionBarMenu;
import com.core.sdk.utils.ToastUtil;
import com.pelverix.R;
import com.pelverix.adapter.FeedbackAdapter;
import com.pelverix.base.SupperActivity;
import com.umeng.fb.SyncListener;
import com.umeng.fb.model.Conversation;
import com.umeng.fb.model.Reply;

import java.util.List;

import roboguice.inject.InjectView;

public class FeedbackActivity extends SupperActivity implements View.OnClickListener {
    @InjectView(R.id.act_feedbook_et_content)
    EditText contentEditText;
    @InjectView(R.id.act_feedbook_is_empty)
    private View emptyView;
    @InjectView(R.id.act_feedbook_btn_submit)
    View submitButton;
    @InjectView(R.id.act_feedbook_reply_list)
    private ListView replyListView;

    private FeedbackAdapter adapter;
    private Conversation conversation;
    /**
     * Holds the text last sent. It is set to null after a successful match so that a later sync
     * does not clear the input or show the toast again.
     */
    String submittedContent;

    private final SyncListener syncListener = new SyncListener() {

        @Override
        public void onReceiveDevReply(List<Reply> replyList) {
            // A developer reply only closes the dialog; the shown list is refreshed only after a
            // user reply is sent.
            closeProgressDialog();
        }

        @Override
        public void onSendUserReply(List<Reply> replyList) {
            closeProgressDialog();
            List<Reply> newList = conversation.getReplyList();
            if (newList == null || newList.size() == 0) {
                return;
            }
            // the last reply matching the submitted text means the submission went through
            String lastReplyContent = newList.get(newList.size() - 1).content;
            if (submittedContent != null && submittedContent.trim().length() > 0
                    && submittedContent.equals(lastReplyContent)) {
                contentEditText.getEditableText().clear();
                ToastUtil.show(FeedbackActivity.this, "提交成功");
                submittedContent = null;
            }
            // The adapter is cleared and then refilled from the full reply list, so replies are
            // not duplicated across syncs.
            adapter.clearReplies();
            adapter.addReplies(newList);
            updateEmptyView();
        }
    };

    public static Intent newIntent(Context context) {
        return new Intent(context, FeedbackActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        submitButton.setOnClickListener(this);
        conversation = MainActivity.getFeedbackAgent(this).getDefaultConversation();
        adapter = new FeedbackAdapter(this);
        // Without a conversation the list starts empty and onClick never sends anything.
        if (conversation != null) {
            adapter.addReplies(conversation.getReplyList());
        }
        replyListView.setAdapter(adapter);
        updateEmptyView();
    }

    @Override
    public void onClick(android.view.View v) {
        if (v == submitButton) {
            // The trimmed text is kept for the match in onSendUserReply. Blank input is not
            // sent, nor is any without a conversation to hold it.
            submittedContent = contentEditText.getEditableText().toString().trim();
            if (!TextUtils.isEmpty(submittedContent) && conversation != null) {
                conversation.addUserReply(submittedContent);
                syncConversation();
            }
        }
    }

    @Override
    protected int getContentView() {
        return R.layout.act_feedbook;
    }

    @Override
    protected ActionBarMenu onActionBarCreate() {
        return new ActionBarMenu("意见反馈");
    }

    /**
     * The adapter is notified only in the non-empty branch; with zero items, the empty view is
     * shown instead.
     */
    private void updateEmptyView() {
        if (adapter.getCount() <= 0) {
            emptyView.setVisibility(android.view.View.VISIBLE);
        } else {
            emptyView.setVisibility(android.view.View.GONE);
            adapter.notifyDataSetChanged();
        }
    }

    private void syncConversation() {
        // The dialog has an empty message and is closed by whichever sync callback arrives first.
        showProgressDialog("");
        conversation.sync(syncListener);
    }

}
