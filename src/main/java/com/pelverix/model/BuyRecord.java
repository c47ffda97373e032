/*
 * Records one spend of gold. The four-argument constructor fills the common fields. The
 * six-argument one passes the book id and title through as productId and productName, then adds
 * the chapter range.
 */
package com.pelverix.model;

// Gold spent by a user: on a run of a book's chapters, or on a product such as VIP days.
public class BuyRecord {

    private String userName;

    /** The book's id, or the product's id. */
    private String productId;

    private int goldNum;

    /** The book's title, or what the product was. */
    private String productName;

    /**
     * Null unless the chapter-range constructor was used, as for a product purchase.
     */
    private String chapterFrom;

    private String chapterTo;

    public BuyRecord(String userName, String productId, int goldNum, String productName) {
        this.userName = userName;
        this.productId = productId;
        this.goldNum = goldNum;
        this.productName = productName;
    }

    public BuyRecord(String userName, String bookId, int goldNum, String chapterFrom, String chapterTo, String bookTitle) {
        this(userName, bookId, goldNum, bookTitle);
        this.chapterFrom = chapterFrom;
        this.chapterTo = chapterTo;
    }
}
