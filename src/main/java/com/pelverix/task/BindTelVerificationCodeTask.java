/*
 * Wraps one UserService call that asks for an SMS code for the given phone number and device id.
 * The number is kept so the code that handles the result can read it back.
 */
package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.http.UserService;

/** Asks the server to send a verification code by SMS to the phone, for signing in with it; true once sent. */
public class BindTelVerificationCodeTask extends BaseRoboAsyncTask {

    @Inject
    UserService userService;

    private final String phoneNumber;

    private final String imei;

    public BindTelVerificationCodeTask(Context context, String phoneNumber, String imei) {
        super(context);
        this.phoneNumber = phoneNumber;
        this.imei = imei;
    }

    @Override
    protected Object runTask() throws Exception {
        return userService.sendBindTelCode(phoneNumber, imei);
    }

    /**
     * Returns the number passed to the constructor, so a result handler can tell which number the
     * request was for.
     */
    public String getPhoneNumber() {
        return phoneNumber;
    }
}
