/*
 * Fetches the hot search keywords from BookService and copies them into a new ArrayList, so the
 * result is always that type whatever list the service returns.
 */
package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.http.BookService;

import java.util.ArrayList;

/** Loads the hot search keywords (an ArrayList of String). */
public class BookHotKeysLoadTask extends BaseRoboAsyncTask {

    @Inject
    BookService bookService;

    public BookHotKeysLoadTask(Context context) {
        super(context);
    }

    @Override
    protected Object runTask() throws Exception {
        return new ArrayList<String>(bookService.getHotKeywords());
    }
}
