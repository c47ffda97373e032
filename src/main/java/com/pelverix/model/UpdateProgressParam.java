/*
 * A mutable record of one book's progress. The constructor takes the five values that make up the
 * position and time. sid, user and book details are set afterwards through setters. chapter,
 * perInChapter, totalPercent and lastReadTime have getters only, so a new position needs a new
 * object.
 */
package com.pelverix.model;

// One book's reading progress as synced with the server and kept until the next sync.
public class UpdateProgressParam {

    /**
     * Null until setSid is called; nothing here checks it.
     */
    private String sid;

    private String userId;

    private String bookid;

    private int chapter;

    /**
     * Progress inside the chapter, held with totalPercent as ints, so any fraction is dropped
     * before it reaches this object.
     */
    private int perInChapter;

    private int totalPercent;

    /**
     * A long time; the unit is not fixed here.
     */
    private long lastReadTime;

    private String bookTitle;

    private String bookAuthor;

    private String bookCoverURL;

    private String ebookURL;

    /**
     * A long, so sizes past Integer.MAX_VALUE (about 2 GB if counted in bytes) still fit.
     */
    private long bookSize;

    /**
     * An int with no range enforced here.
     */
    private int bookScore;

    public UpdateProgressParam(String bookid, int chapter, int perInChapter, int totalPercent, long lastReadTime) {
        this.bookid = bookid;
        this.chapter = chapter;
        this.perInChapter = perInChapter;
        this.totalPercent = totalPercent;
        this.lastReadTime = lastReadTime;
    }

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getBookid() {
        return bookid;
    }

    public void setBookid(String bookid) {
        this.bookid = bookid;
    }

    public int getChapter() {
        return chapter;
    }

    public int getPerInChapter() {
        return perInChapter;
    }

    public int getTotalPercent() {
        return totalPercent;
    }

    public long getLastReadTime() {
        return lastReadTime;
    }

    public String getBookTitle() {
        return bookTitle;
    }

    public void setBookTitle(String bookTitle) {
        this.bookTitle = bookTitle;
    }

    public String getBookAuthor() {
        return bookAuthor;
    }

    public void setBookAuthor(String bookAuthor) {
        this.bookAuthor = bookAuthor;
    }

    public String getBookCoverURL() {
        return bookCoverURL;
    }

    public void setBookCoverURL(String bookCoverURL) {
        this.bookCoverURL = bookCoverURL;
    }

    public String getEbookURL() {
        return ebookURL;
    }

    public void setEbookURL(String ebookURL) {
        this.ebookURL = ebookURL;
    }

    public long getBookSize() {
        return bookSize;
    }

    public void setBookSize(long bookSize) {
        this.bookSize = bookSize;
    }

    public int getBookScore() {
        return bookScore;
    }

    public void setBookScore(int bookScore) {
        this.bookScore = bookScore;
    }
}
