/*
 * Shows the comments for one book, identified by the book_id extra, below a header for writing a
 * new comment with a star rating. onCreate installs the header and adapter, and loadComments then
 * fetches the list with CommentsListTask. submitComment sends the text and the doubled rating
 * through CommentsAddTask. The submitting flag blocks a second send until the first finishes. A
 * successful send triggers a reload, and the reload's onFinally closes the progress dialog that
 * the send opened.
 */
package com.pelverix.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.Toast;

import com.core.sdk.core.ActionBarMenu;
import com.core.sdk.utils.ToastUtil;
import com.pelverix.R;
import com.pelverix.adapter.CommentsListAdapter;
import com.pelverix.base.SupperActivity;
import com.pelverix.model.Comments;
import com.pelverix.task.CommentsAddTask;
import com.pelverix.task.CommentsListTask;

import java.util.List;

import roboguice.inject.InjectView;

public class CommentsListActivity extends SupperActivity implements View.OnClickListener {
    @InjectView(R.id.act_goldcoin_rechargerecord_listview)
    ListView listView;
    RatingBar ratingBar;
    EditText commentEditText;
    Button sendButton;

    CommentsListAdapter adapter = null;

    /**
     * Set before a send starts and cleared in the send task's onFinally; while it is set, further
     * taps on send are ignored.
     */
    private volatile boolean submitting = false;

    @Override
    protected int getContentView() {
        return R.layout.act_goldcoin_rechargerecord;
    }

    /**
     * Both loadComments and submitComment read this extra back, so it must be set for either of
     * them to target a book.
     */
    public static Intent newIntent(Context context, String bookId) {
        Intent intent = new Intent(context, CommentsListActivity.class);
        intent.putExtra("book_id", bookId);
        return intent;
    }

    @Override
    protected ActionBarMenu onActionBarCreate() {
        return new ActionBarMenu("评论列表");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new CommentsListAdapter(this);
        View view = getLayoutInflater().inflate(R.layout.layout_add_comment, null);
        ratingBar = (RatingBar) view.findViewById(R.id.layout_add_comment_rating_bar);
        commentEditText = (EditText) view.findViewById(R.id.layout_add_comment_et_content);
        sendButton = (Button) view.findViewById(R.id.layout_add_comment_btn_send);
        sendButton.setOnClickListener(this);
        // The header is added before setAdapter, which older ListView versions require.
        listView.addHeaderView(view);
        listView.setAdapter(adapter);
        loadComments();
    }

    @Override
    public void onClick(android.view.View v) {
        if (v == sendButton) {
            // The trimmed text is checked for emptiness in submitComment; a rating of 3.5 stars is
            // sent as 7.
            String content = this.commentEditText.getText().toString().trim();
            // the rating bar value is doubled for the submitted score
            submitComment(content, ((int) (this.ratingBar.getRating() * 2)));
        }
    }

    private void loadComments() {
        String bookId = getIntent().getStringExtra("book_id");
        CommentsListTask task = new CommentsListTask(this, bookId) {
            @Override
            protected void onSuccess(List<Comments> t) throws Exception {
                showComments(t);
            }

            protected void showComments(List<Comments> t) throws Exception {
                // A null or empty result leaves the rows already shown in place instead of
                // clearing them.
                if (t != null && t.size() != 0) {
                    adapter.clearItems();
                    for (Comments c : t) {
                        adapter.addItem(c, null);
                    }
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            protected void onFinally() throws RuntimeException {
                CommentsListActivity.this.closeProgressDialog();
            }
        };
        task.execute();
    }

    private void submitComment(String content, int rating) {
        // Empty text is refused with a toast before the submitting flag is set, so it never blocks
        // later sends.
        if (TextUtils.isEmpty(content)) {
            ToastUtil.show(this, "请输入评论内容");
            return;
        }

        if (submitting) {
            return;
        }
        submitting = true;

        String bookId = getIntent().getStringExtra("book_id");

        CommentsAddTask task = new CommentsAddTask(this, bookId, content, rating) {

            @Override
            protected void onSuccess(Boolean t) throws Exception {
                handleResult(t);
            }

            @Override
            protected void onPreExecute() throws Exception {
                CommentsListActivity.this.showProgressDialog("正在提交...");
            }

            // On success only the text box is cleared and the rating bar keeps its value; a false
            // result shows a failure toast.
            protected void handleResult(Boolean ok) throws Exception {
                if (ok) {
                    ToastUtil.show(getContext(), "评论成功!等待管理员审核...", Toast.LENGTH_LONG);
                    commentEditText.setText("");
                } else {
                    ToastUtil.show(getContext(), "评论失败!");
                }
            }

            @Override
            protected void onFinally() throws RuntimeException {
                submitting = false;
                // When isSuccess() is true the dialog stays open and the reload closes it;
                // otherwise it is closed here.
                if (isSuccess()) {
                    loadComments();
                } else {
                    CommentsListActivity.this.closeProgressDialog();
                }
            }
        };
        task.execute();
    }
}
