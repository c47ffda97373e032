/*
 * Holds one page request for a server book list and forwards all four values unchanged to
 * BookService.getBookList when it runs. The page is fixed at construction, so each page needs its
 * own task.
 */
package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.http.BookService;

/**
 * Loads one page (from 1) of a book list (List of Book): listType keyword, special, section (of
 * the hobby), rank, partner, tag, author or category, with the keyword, key or id as value.
 */
public class BookListLoadTask extends BaseRoboAsyncTask {

    @Inject
    BookService bookService;

    private final String listType;
    private final String value;
    private final int hobbyId;
    private final int page;

    public BookListLoadTask(Context context, String listType, String value, int hobbyId, int page) {
        super(context);
        this.listType = listType;
        this.value = value;
        this.hobbyId = hobbyId;
        this.page = page;
    }

    @Override
    protected Object runTask() throws Exception {
        return bookService.getBookList(listType, value, hobbyId, page);
    }
}
