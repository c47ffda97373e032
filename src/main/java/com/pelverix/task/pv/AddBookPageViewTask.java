/*
 * Reports a view of one book for the user kept in shared preferences, as a background task whose
 * result is always null.
 */
package com.pelverix.task.pv;

import android.content.Context;

import com.core.sdk.core.LogUtil;
import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.http.UserService;
import com.pelverix.model.User;
import com.pelverix.util.ShareRefrenceUtil;

public class AddBookPageViewTask extends BaseRoboAsyncTask {
    @Inject
    UserService userService;
    String bookId;

    @Override
    protected Object runTask() throws Exception {
        return addBookPageView();
    }

    /**
     * Returns false so this background report does not ask for an error dialog.
     */
    @Override
    protected boolean shouldShowErrorDialog() {
        return false;
    }

    public AddBookPageViewTask(Context context, String bookId) {
        super(context);
        this.bookId = bookId;
    }

    protected Void addBookPageView() throws Exception {
        User user = ShareRefrenceUtil.getUser();
        // With no stored user nothing is sent; the server's success flag is only logged, never
        // returned.
        if (user != null) {
            boolean suc=userService.addBookPageView(user.getUserID(),bookId);
            LogUtil.d(logTag,"suc="+suc);
        }
        return null;
    }

}
