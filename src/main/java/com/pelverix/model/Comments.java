/*
 * A read-only holder for one comment: the fields have getters only, so the values come from
 * whatever fills the object.
 */
package com.pelverix.model;

// A reader's comment on a book.
public class Comments {

    private String nickName;

    private String content;

    /** 0 to 10, twice the stars given. */
    private int rating;

    /** "yyyy-MM-dd HH:mm:ss" */
    private String date;

    public String getNickName() {
        return nickName;
    }

    public String getContent() {
        return content;
    }

    public int getRating() {
        return rating;
    }

    public String getDate() {
        return date;
    }
}
