/*
 * A read-only pair of a book id and an int chapter order, read through getters only.
 */
package com.pelverix.model;

// The server's latest chapter order for one online book on the shelf.
public class OnLineBookUpdateMode {

    private String bookID;

    private int lastOrderNum;

    public String getBookID() {
        return bookID;
    }

    public int getLastOrderNum() {
        return lastOrderNum;
    }
}
