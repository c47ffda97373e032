/*
 * Carried by LoadChapterException through getErrorCode; only CODE_001 is given a meaning here.
 */
package com.pelverix.exception;

// Why a chapter failed to load: CODE_001 is a network call made on the main thread.
public enum ErrorCode {
    CODE_NORMAL,
    CODE_001
}
