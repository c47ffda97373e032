/*
 * Checked exception that pairs a message with an ErrorCode fixed at construction; getErrorCode
 * returns that code unchanged, null if null was passed.
 */
package com.pelverix.exception;

// An online chapter could not be fetched; the error code tells the reader how to recover.
public class LoadChapterException extends Exception {

    private static final long serialVersionUID = 1L;

    private final ErrorCode errorCode;

    public LoadChapterException(String detailMessage, ErrorCode errorCode) {
        super(detailMessage);
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
