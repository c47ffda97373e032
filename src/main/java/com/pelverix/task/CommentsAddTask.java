/*
 * Sends one comment with its rating through BookService and keeps the server's answer both as the
 * task result and in a flag that other threads read through isSuccess.
 */
package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.http.BookService;

// Posts the signed-in user's comment on a book; the result is whether the server took it.
public class CommentsAddTask extends BaseRoboAsyncTask<Boolean> {

    @Inject
    BookService bookService;

    private final String bookId;
    private final String content;
    private final int rating;

    /**
     * Volatile because it is written on the task's worker thread and read by callers on other
     * threads; it stays false if addComment throws.
     */
    private volatile boolean success = false;

    public CommentsAddTask(Context context, String bookId, String content, int rating) {
        super(context);
        this.bookId = bookId;
        this.content = content;
        this.rating = rating;
    }

    @Override
    protected Boolean runTask() throws Exception {
        success = bookService.addComment(bookId, content, rating);
        return success;
    }

    /** A failed post is not sent again, so one comment is never stored twice. */
    @Override
    protected int getRetryCount() {
        return 0;
    }

    /** True once the server has taken the comment. */
    public boolean isSuccess() {
        return success;
    }
}
