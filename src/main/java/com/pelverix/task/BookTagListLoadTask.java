/*
 * Asks BookService for the tags of the book whose id is fixed at construction and returns them
 * unchanged; unlike most loaders here, it also hands a Handler to the base constructor.
 */
package com.pelverix.task;

import android.content.Context;
import android.os.Handler;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.http.BookService;

// Loads a book's tags (List<BookTag>); the results are posted through handler (the main thread's when null).
public class BookTagListLoadTask extends BaseRoboAsyncTask {

    @Inject
    BookService bookService;

    private final String bookId;

    public BookTagListLoadTask(Context context, String bookId, Handler handler) {
        super(context, handler);
        this.bookId = bookId;
    }

    @Override
    protected Object runTask() throws Exception {
        return bookService.getBookTags(bookId);
    }
}
