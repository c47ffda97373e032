/*
 * Fetches a book's comments from BookService, limited by count, and routes the success callback to
 * a typed hook that subclasses override.
 */
package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.http.BookService;
import com.pelverix.model.Comments;

import java.util.List;

/**
 * Loads a book's comments, the newest first. Screens take the result either as onSuccess(Object)
 * or as the typed onSuccess(List), which the former hands on to.
 */
public class CommentsListTask extends BaseRoboAsyncTask {

    @Inject
    BookService bookService;

    private final String bookId;

    /** At most this many comments; 0 for all. */
    private final int count;

    public CommentsListTask(Context context, String bookId) {
        // Passes 0, so this form always asks for every comment.
        this(context, bookId, 0);
    }

    public CommentsListTask(Context context, String bookId, int count) {
        super(context);
        this.bookId = bookId;
        this.count = count;
    }

    @Override
    protected Object runTask() throws Exception {
        return bookService.getComments(bookId, count);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onSuccess(Object t) throws Exception {
        // The base handling runs first, then the typed hook. The cast checks only that the result
        // is a List, so elements of another type fail later, where they are read.
        super.onSuccess(t);
        onSuccess((List<Comments>) t);
    }

    protected void onSuccess(List<Comments> comments) throws Exception {
    }
}
