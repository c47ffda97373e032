/*
 * Sends the SMS code the user entered together with an earlier order's ID to the server and
 * returns the server's boolean answer.
 */
package com.pelverix.task.sms;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.http.UserService;

/**
 * <h2>提交短信验证码</h2>
 */
public class SubmitSmsValidateCodeTask extends BaseRoboAsyncTask {
    @Inject
    UserService userService;
    private String smsCode;
    private OrderInfo orderInfo;

    @Override
    protected Object runTask() throws Exception {
        return submitSmsValidateCode();
    }

    @Override
    protected int getRetryCount() {
        return 1;
    }

    public SubmitSmsValidateCodeTask(Context context, String smsCode, OrderInfo orderInfo) {
        super(context);
        this.smsCode = smsCode;
        this.orderInfo = orderInfo;
    }

    protected Boolean submitSmsValidateCode() throws Exception {
        // orderInfo must not be null here, since its getOrderId() is read first.
        return userService.submitSmsValidateCode(orderInfo.getOrderId(), smsCode);
    }

    /**
     * Returns the order passed to the constructor, unchanged by this task.
     */
    public OrderInfo getOrderInfo() {
        return orderInfo;
    }
}
