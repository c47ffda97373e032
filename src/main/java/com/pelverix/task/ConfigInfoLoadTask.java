/*
 * Fetches the download settings through BookService, publishes them to SupperApplication's shared
 * holder and returns them as the result.
 */
package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.base.SupperApplication;
import com.pelverix.http.BookService;
import com.pelverix.model.ConfigInfo;

/** Loads the server's download settings; SupperApplication.getConfigInfo() answers them from then on. */
public class ConfigInfoLoadTask extends BaseRoboAsyncTask {

    @Inject
    BookService bookService;

    public ConfigInfoLoadTask(Context context) {
        super(context);
    }

    @Override
    public Object runTask() throws Exception {
        ConfigInfo info = bookService.getConfigInfo();
        // A null answer is not stored, so the settings held before stay in use; the null is still
        // returned.
        if (info != null) {
            SupperApplication.setConfigInfo(info);
        }
        return info;
    }

    @Override
    protected boolean shouldShowErrorDialog() {
        return false;
    }
}
