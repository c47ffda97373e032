/*
 * Checked exception holding only a message; it tells callers to stop asking rather than retry.
 */
package com.pelverix.exception;

// The server has no usable key for a book, so asking again will not help.
public class InvalidKeyException extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidKeyException(String detailMessage) {
        super(detailMessage);
    }
}
