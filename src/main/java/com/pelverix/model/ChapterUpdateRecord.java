/*
 * A mutable bean that pairs a book id with one timestamp, set and read through plain accessors.
 */
package com.pelverix.model;

// When an online book's chapter list was last brought up to date.
public class ChapterUpdateRecord {

    private String bookId;
    /**
     * Held as a long; the class does not fix its unit.
     */
    private long lastUpdateTime;

    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(long lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }
}
