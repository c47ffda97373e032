/*
 * Fetches the home sections for the hobby id fixed at construction through BookService and returns
 * them unchanged; each hobby needs a new task.
 */
package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.http.BookService;

/** Loads the hot tab's sections (HomeInfos) of a hobby. */
public class LoadHomeInfos extends BaseRoboAsyncTask {

    @Inject
    BookService bookService;

    private final int hobbyId;

    public LoadHomeInfos(Context context, int hobbyId) {
        super(context);
        this.hobbyId = hobbyId;
    }

    @Override
    protected Object runTask() throws Exception {
        return bookService.getHomeInfos(hobbyId);
    }
}
