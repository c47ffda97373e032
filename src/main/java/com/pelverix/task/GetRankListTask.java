/*
 * Fetches the rank list from BookService with no arguments and returns it unchanged; the service
 * field is injected before runTask is called.
 */
package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.http.BookService;

/** Loads the ranks (List of Rank). */
public class GetRankListTask extends BaseRoboAsyncTask {

    @Inject
    BookService bookService;

    public GetRankListTask(Context context) {
        super(context);
    }

    @Override
    protected Object runTask() throws Exception {
        return bookService.getRankList();
    }
}
