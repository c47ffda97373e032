/*
 * Checked exception with only a message, for a rejected verification code.
 */
package com.pelverix.exception;

// The verification code (验证码) entered was wrong.
public class YZMErrorException extends Exception {

    private static final long serialVersionUID = 1L;

    public YZMErrorException(String detailMessage) {
        super(detailMessage);
    }
}
