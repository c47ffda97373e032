package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.http.UserService;

/** Registers a user with the captcha's digits; true once registered. A wrong captcha fails with YZMErrorException. */
public class UserRegisterTask extends BaseRoboAsyncTask {

    @Inject
    UserService userService;

    private final String userName;
    private final String password;
    private final String email;
    private final String nickName;
    private final String authCode;

    public UserRegisterTask(Context context, String userName, String password, String email, String nickName,
                            String authCode) {
        super(context);
        this.userName = userName;
        this.password = password;
        this.email = email;
        this.nickName = nickName;
        this.authCode = authCode;
    }

    @Override
    protected Object runTask() throws Exception {
        return userService.register(userName, password, email, nickName, authCode);
    }

    /** Not tried again: a second try of a registration that went through would find the name taken. */
    @Override
    protected int getRetryCount() {
        return 0;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }
}
