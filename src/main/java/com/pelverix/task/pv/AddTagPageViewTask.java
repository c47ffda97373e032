/*
 * Reports a view of one tag for the user kept in shared preferences; the result is always null and
 * the server's success flag only reaches the log.
 */
package com.pelverix.task.pv;

import android.content.Context;

import com.core.sdk.core.LogUtil;
import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.http.UserService;
import com.pelverix.model.User;
import com.pelverix.util.ShareRefrenceUtil;

public class AddTagPageViewTask extends BaseRoboAsyncTask {
    @Inject
    UserService userService;
    String tag;

    @Override
    protected Object runTask() throws Exception {
        return addTagPageView();
    }

    /**
     * False keeps failures of this report from asking for an error dialog.
     */
    @Override
    protected boolean shouldShowErrorDialog() {
        return false;
    }

    public AddTagPageViewTask(Context context, String tag) {
        super(context);
        this.tag=tag;
    }

    protected Void addTagPageView() throws Exception {
        User user = ShareRefrenceUtil.getUser();
        // Without a stored user the method skips the call and returns null.
        if(user!=null){
            boolean suc=userService.addTagPageView(user.getUserID(),tag);
            LogUtil.d(logTag,"suc="+suc);
        }
        return null;
    }
}
