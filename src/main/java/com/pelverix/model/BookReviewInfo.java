/*
 * Holds one review row that joins the review's text, author id, date and rating with the reviewed
 * book's title, author, cover and writing status. The server fields are read-only, and clickType
 * is the only field the list sets.
 */
package com.pelverix.model;

import java.io.Serializable;

// A user's review of a book, with the book's own title, author and cover.
public class BookReviewInfo implements Serializable {

    /**
     * A fixed value keeps serialised reviews readable while the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    private String bookID;

    private String bookTitle;

    private String bookAuthor;

    private String bookCoverURL;

    private int writeStatus;

    private String bookComments;

    private String bookCommentsByUserID;

    /** "yyyy-MM-dd HH:mm:ss". */
    private String bookCommentsDate;

    /** Out of 10. */
    private int bookRating;

    /** Which of the row's buttons was clicked last: 1 detail, 2 collect, 3 open or fetch. Not from the server. */
    private transient int clickType;

    public String getBookID() {
        return bookID;
    }

    public String getBookTitle() {
        return bookTitle;
    }

    public String getBookAuthor() {
        return bookAuthor;
    }

    public String getBookCoverURL() {
        return bookCoverURL;
    }

    public int getWriteStatus() {
        return writeStatus;
    }

    public String getBookComments() {
        return bookComments;
    }

    public String getBookCommentsByUserID() {
        return bookCommentsByUserID;
    }

    public String getBookCommentsDate() {
        return bookCommentsDate;
    }

    public int getBookRating() {
        return bookRating;
    }

    /**
     * Because clickType is transient, Java serialisation skips it and so does Gson with default
     * settings; it comes back as 0 after such a round trip.
     */
    public int getClickType() {
        return clickType;
    }

    public void setClickType(int clickType) {
        this.clickType = clickType;
    }
}
