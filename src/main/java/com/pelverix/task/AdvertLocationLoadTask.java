/*
 * Fetches the advert slots through the injected BookService when the task runs and hands the
 * service's result on unchanged; a failure stays silent.
 */
package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.http.BookService;

/** Loads the adverts of every slot (AdvertLocation). */
public class AdvertLocationLoadTask extends BaseRoboAsyncTask {

    @Inject
    BookService bookService;

    public AdvertLocationLoadTask(Context context) {
        super(context);
    }

    @Override
    protected Object runTask() throws Exception {
        return bookService.getAdvertLocation();
    }

    /** A screen without its adverts still works, so a failure shows no dialog. */
    @Override
    protected boolean shouldShowErrorDialog() {
        return false;
    }
}
