/*
 * Creates an SMS payment order for the logged-in account and keeps a local recharge record of it.
 * The phone type picks the channel, the server returns the order IDs, and an OrderInfo built from
 * them and the task's own values is kept in a field and returned.
 */
package com.pelverix.task.sms;

import android.accounts.Account;
import android.content.Context;

import com.core.sdk.utils.PhoneNumberUtil;
import com.google.inject.Inject;
import com.pelverix.account.AccountAuthenticatedTask;
import com.pelverix.db.RechargeRecordDao;
import com.pelverix.http.UserService;
import com.pelverix.model.RechargeRecord;

import java.util.Map;

/**
 * 此类会产生一条充值记录
 */
public class PayForSmsTask extends AccountAuthenticatedTask {
    @Inject
    UserService userService;
    @Inject
    RechargeRecordDao rechargeRecordDao;
    private final int price;
    private final int goldNum;
    private final String phoneNumber;
    private OrderInfo orderInfo = null;

    public PayForSmsTask(Context context, int price, int goldNum,
                         String phoneNumber) {
        super(context);
        this.price = price;
        this.goldNum = goldNum;
        this.phoneNumber = phoneNumber;
    }

    @Override
    protected Object runTask(Account account) throws Exception {
        return createOrderInfo(account);
    }

    protected OrderInfo createOrderInfo(Account account) throws Exception {
        PhoneNumberUtil.Phone_Type pt = PhoneNumberUtil.isValidPhoneNumber(phoneNumber);
        String payChannel = null;
        // yidong numbers use the wap channel, liantong and dianxin the sms channel; any other type
        // ends the task with an exception before the server is called.
        if (pt == PhoneNumberUtil.Phone_Type.yidong) {// 移动
            payChannel = "wap";
        } else if (pt == PhoneNumberUtil.Phone_Type.liantong || pt == PhoneNumberUtil.Phone_Type.dianxin) {// 联通和电信
            payChannel = "sms";
        } else {
            throw new Exception("未识到的手机号段");
        }
        Map<String, String> exMap = userService.createSmsPayOrder(account.name, price,
                goldNum, payChannel, phoneNumber);
        String orderId = exMap.get("order_id");
        String ext_order_id = exMap.get("ext_orderID");
        orderInfo = new OrderInfo();
        orderInfo.setOrderId(orderId);
        orderInfo.setExtOrderId(ext_order_id);
        orderInfo.setUserId(account.name);
        // Integer division drops the remainder: a price of 1999 is stored as 19, and that reduced
        // value also goes into the recharge record.
        orderInfo.setPrice(this.price / 100);
        orderInfo.setGoldNum(this.goldNum);
        orderInfo.setPhoneNumber(this.phoneNumber);

        // Only these two types get a service code and SMS text from the answer; for yidong both
        // fields stay null.
        if (pt == PhoneNumberUtil.Phone_Type.liantong || pt == PhoneNumberUtil.Phone_Type.dianxin) {// 联通和电信需要设置短信内容
            String ptServiceCode = exMap.get("service_code");
            String smsContent = exMap.get("sms_content");
            orderInfo.setServiceCode(ptServiceCode);
            orderInfo.setSmsContent(smsContent);
        }
        try {
            RechargeRecord rechargeRecord = new RechargeRecord();
            rechargeRecord.setCreateTime(System.currentTimeMillis());
            rechargeRecord.setGoldNum(orderInfo.getGoldNum());
            rechargeRecord.setNoticeStatus(0);
            // The record is keyed by the extended order ID, not order_id, and starts with notice
            // status 0.
            rechargeRecord.setOrderId(ext_order_id);
            rechargeRecord.setPrice(orderInfo.getPrice());
            rechargeRecord.setUserId(orderInfo.getUserId());
            rechargeRecord.setPayChannel(4);
            rechargeRecordDao.saveRechargeRecord(rechargeRecord);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return orderInfo;
    }

    @Override
    public CHECK_LOGIN_LEVEL getCheckLoginLevel() {
        return CHECK_LOGIN_LEVEL.NORMAL;
    }
}
