/*
 * A generic, read-only server reply. T is the payload type, so one class serves every call; for
 * example, a Result<VipInfo> carries a VipInfo in returnJSON.
 */
package com.pelverix.model;

import java.util.Map;

// A server reply: the payload in returnJSON, extra values in extendInfo, and the outcome.
public class Result<T> {

    /**
     * False until something sets it, as is errorCode 0; all fields have getters only.
     */
    private boolean success;

    private int errorCode;

    private String message;

    private T returnJSON;

    private Map<String, String> extendInfo;

    public boolean isSuccess() {
        return success;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }

    public T getReturnJSON() {
        return returnJSON;
    }

    public Map<String, String> getExtendInfo() {
        return extendInfo;
    }
}
