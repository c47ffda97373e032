/*
 * Checked exception whose message is meant for display, so it should be readable text.
 */
package com.pelverix.exception;

// The network cannot be used; the message is shown to the user.
public class NetworkInvalableException extends Exception {

    private static final long serialVersionUID = 1L;

    public NetworkInvalableException(String detailMessage) {
        super(detailMessage);
    }
}
