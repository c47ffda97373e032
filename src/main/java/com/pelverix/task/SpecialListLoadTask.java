/*
 * Fetches the specials page fixed at construction from BookService and returns it unchanged; each
 * page needs its own task, as no paging state is kept.
 */
package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.http.BookService;

/** Loads one page (from 1) of the specials (List of Special). */
public class SpecialListLoadTask extends BaseRoboAsyncTask {

    @Inject
    BookService bookService;

    private final int page;

    public SpecialListLoadTask(Context context, int page) {
        super(context);
        this.page = page;
    }

    @Override
    protected Object runTask() throws Exception {
        return bookService.getSpecialList(page);
    }
}
