/*
 * Checked exception carrying only a message, so callers must catch or declare it.
 */
package com.pelverix.exception;

// The file of a book to open is missing from the device.
public class BookFileNotFoundException extends Exception {

    private static final long serialVersionUID = 1L;

    public BookFileNotFoundException(String detailMessage) {
        super(detailMessage);
    }
}
