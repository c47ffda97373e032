/*
 * Single-method callback; a false return means the error was not handled.
 */
package com.pelverix.core;

// Deals with a chapter that failed to load (e.g. a paid chapter); true when it was dealt with.
public interface NotDownloadExceptionHandler {

    boolean handleException(Throwable e);
}
