/*
 * Sends one add or remove request, then rebuilds the shared favourites id cache from the full list
 * the server returns, so the cache matches the server rather than being patched locally.
 */
package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.http.BookService;

import java.util.List;

/**
 * Adds a book to the user's favourites on the server (collect true) or removes it, then refills
 * the favourites cache of MyFavoritesBooksLoadTask from the server's answer. The result is true.
 */
public class BookCollectTask extends BaseRoboAsyncTask {

    @Inject
    BookService bookService;

    private final String bookId;
    private final boolean collect;

    public BookCollectTask(Context context, String bookId, boolean collect) {
        super(context);
        this.bookId = bookId;
        this.collect = collect;
    }

    /** Whether this task adds the book (true) or removes it. */
    public boolean isCollect() {
        return collect;
    }

    @Override
    protected Object runTask() throws Exception {
        List<String> favoriteIds = bookService.collectBook(bookId, collect);
        // The cache is cleared first so that ids the server no longer lists do not linger. If
        // collectBook throws, this line is not reached and the old cache stays as it was.
        MyFavoritesBooksLoadTask.clearCache();
        for (String id : favoriteIds) {
            MyFavoritesBooksLoadTask.addFavoriteBookId(id);
        }
        return true;
    }
}
