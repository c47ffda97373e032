/*
 * Checked exception with only a message, raised where a signed-in user is required.
 */
package com.pelverix.exception;

// No user has signed in on this device.
public class UserNeverLoginedException extends Exception {

    private static final long serialVersionUID = 1L;

    public UserNeverLoginedException(String detailMessage) {
        super(detailMessage);
    }
}
