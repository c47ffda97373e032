/*
 * Passes the joined id string unchanged to BookService and returns its book list. Joining the ids
 * with ":::" is left to the caller.
 */
package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.http.BookService;

/** Loads the books of the ids joined by ":::" (List of Book), in that order. */
public class BookListByIdsTask extends BaseRoboAsyncTask {

    @Inject
    BookService bookService;

    private final String bookIds;

    public BookListByIdsTask(Context context, String bookIds) {
        super(context);
        this.bookIds = bookIds;
    }

    @Override
    protected Object runTask() throws Exception {
        return bookService.getBooksByIds(bookIds);
    }
}
