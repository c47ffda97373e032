/*
 * Holds one SMS payment order as a serializable bean: PayForSmsTask fills it from the server's
 * answer and SubmitSmsValidateCodeTask reads the order ID back when the code is submitted.
 */
package com.pelverix.task.sms;

import java.io.Serializable;

public class OrderInfo implements Serializable{
    private static final long serialVersionUID = 1L;

    private String orderId;
    private String userId;
    /**
     * PayForSmsTask stores the requested price divided by 100 here, so 1999 is kept as 19.
     */
    private int price;
    private int goldNum;
    private String phoneNumber;
    /**
     * 短信支付产生的扩展订单号
     */
    private String extOrderId;
    /**
     * 联通或者电信需要返回短信号码和短信内容
     */
    private String serviceCode;
    /**
     * Set by PayForSmsTask only for the liantong and dianxin phone types; for yidong it stays
     * null, like serviceCode.
     */
    private String smsContent;
    public String getOrderId() {
        return orderId;
    }
    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }
    public String getUserId() {
        return userId;
    }
    public void setUserId(String userId) {
        this.userId = userId;
    }
    public int getPrice() {
        return price;
    }
    public void setPrice(int price) {
        this.price = price;
    }
    public int getGoldNum() {
        return goldNum;
    }
    public void setGoldNum(int goldNum) {
        this.goldNum = goldNum;
    }
    /**
     * Static constant 1, not tied to any order's fields.
     */
    public static long getDefaultQuantity() {
        return 1L;
    }
    public String getPhoneNumber() {
        return phoneNumber;
    }
    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }
    public String getExtOrderId() {
        return extOrderId;
    }
    public void setExtOrderId(String extOrderId) {
        this.extOrderId = extOrderId;
    }
    public String getServiceCode() {
        return serviceCode;
    }
    public void setServiceCode(String serviceCode) {
        this.serviceCode = serviceCode;
    }
    public String getSmsContent() {
        return smsContent;
    }
    public void setSmsContent(String smsContent) {
        this.smsContent = smsContent;
    }

}
