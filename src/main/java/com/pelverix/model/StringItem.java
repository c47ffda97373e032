/*
 * An immutable wrapper: the string is fixed at construction and only read back through getStr.
 */
package com.pelverix.model;

// A plain string as an adapter item (a hot search keyword).
public class StringItem {

    private final String str;

    public StringItem(String str) {
        this.str = str;
    }

    public String getStr() {
        return str;
    }
}
