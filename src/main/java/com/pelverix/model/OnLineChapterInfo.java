/*
 * A serializable chapter entry of an online book. compareTo orders entries by order alone, so
 * sorting a list of them puts them in ascending order, with volume headings and chapters
 * interleaved by that same number.
 */
package com.pelverix.model;

import java.io.Serializable;

// A chapter list entry: type 1 is a volume heading, 2 a chapter; coin 0 is free; a url means XPath text.
public class OnLineChapterInfo implements Serializable, Comparable<OnLineChapterInfo> {

    private static final long serialVersionUID = 1L;

    private String id;

    private String bookId;

    private String name;

    /**
     * The only sort key: two entries with the same order compare as equal, whatever their type or
     * id.
     */
    private int order;

    private int type;

    private int coin;

    private String url;

    public String getId() {
        return id;
    }

    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public String getName() {
        return name;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public int getType() {
        return type;
    }

    public int getCoin() {
        return coin;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public int compareTo(OnLineChapterInfo another) {
        // Integer.compare cannot overflow, as order minus another.order would for values far
        // apart, such as Integer.MIN_VALUE and 1.
        return Integer.compare(order, another.order);
    }
}
