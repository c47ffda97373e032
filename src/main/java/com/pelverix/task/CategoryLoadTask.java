/*
 * Fetches the category list from BookService with no arguments and returns it unchanged as the
 * task's result; the service is injected before the task runs.
 */
package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.http.BookService;

/** Loads the library's categories (List of Category). */
public class CategoryLoadTask extends BaseRoboAsyncTask {

    @Inject
    BookService bookService;

    public CategoryLoadTask(Context context) {
        super(context);
    }

    @Override
    protected Object runTask() throws Exception {
        return bookService.getCategoryList();
    }
}
