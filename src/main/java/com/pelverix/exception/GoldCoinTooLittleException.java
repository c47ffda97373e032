/*
 * Checked exception with only a message, so every caller of a purchase must catch or declare it.
 */
package com.pelverix.exception;

// The user has too little gold for a purchase; the caller offers a recharge.
public class GoldCoinTooLittleException extends Exception {

    private static final long serialVersionUID = 1L;

    public GoldCoinTooLittleException(String detailMessage) {
        super(detailMessage);
    }
}
