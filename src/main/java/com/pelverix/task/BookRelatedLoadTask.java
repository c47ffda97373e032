/*
 * Fetches the related books of one book from BookService, using the id fixed at construction, and
 * returns the list unchanged as the task's result; bookService is filled by injection before
 * runTask.
 */
package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.http.BookService;

// Loads the books related to a book (List<Book>) for its details screen.
public class BookRelatedLoadTask extends BaseRoboAsyncTask {

    @Inject
    BookService bookService;

    private final String bookId;

    public BookRelatedLoadTask(Context context, String bookId) {
        super(context);
        this.bookId = bookId;
    }

    @Override
    protected Object runTask() throws Exception {
        return bookService.getRelatedBooks(bookId);
    }
}
