/*
 * A read-only wrapper around one key string, read through getKey.
 */
package com.pelverix.model;

// The book key the server returns for a book file name (GetKeyByFileName).
public class NewKeyModel {

    private String key;

    public String getKey() {
        return key;
    }
}
