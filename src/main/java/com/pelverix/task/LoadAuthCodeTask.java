/*
 * Asks UserService for a captcha image and returns it unchanged as the result; each run fetches a
 * fresh image, and nothing is kept between runs.
 */
package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.http.UserService;

/** Loads a new captcha image (a Bitmap) from the server; registration must quote its digits. */
public class LoadAuthCodeTask extends BaseRoboAsyncTask {

    @Inject
    UserService userService;

    public LoadAuthCodeTask(Context context) {
        super(context);
    }

    @Override
    protected Object runTask() throws Exception {
        return userService.getAuthCodeImage();
    }
}
