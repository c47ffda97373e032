/*
 * Only two constants; a caller compares against Locale or Server to tell where the user was loaded
 * from.
 */
package com.pelverix.model;

// Where a loaded user came from: the local database or a fresh server login.
public enum UserFrom {
    Locale,
    Server
}
