/*
 * A plain value object with a setter for every field, so a bookmark is filled one field at a time
 * before it is stored or returned. bookId, chapterIndex, showableIndex and indexOfShowable
 * together pin the marked position, while chapterTitle and text are the copies a list displays.
 */
package com.pelverix.model;

import java.io.Serializable;

// A bookmark in a book: the page start it marks, its chapter's title and the page text; the contents screen returns the chosen one to the reader.
public class Bookmark implements Serializable {

    /**
     * A fixed value keeps serialised bookmarks readable while the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    private String bookId;

    private int chapterIndex;

    private String chapterTitle;

    private int showableIndex;

    private int indexOfShowable;

    private String text;

    /**
     * createTime is a long set only through setCreateTime; this class never fills it itself.
     */
    private long createTime;

    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public int getChapterIndex() {
        return chapterIndex;
    }

    public void setChapterIndex(int chapterIndex) {
        this.chapterIndex = chapterIndex;
    }

    public String getChapterTitle() {
        return chapterTitle;
    }

    public void setChapterTitle(String chapterTitle) {
        this.chapterTitle = chapterTitle;
    }

    public int getShowableIndex() {
        return showableIndex;
    }

    public void setShowableIndex(int showableIndex) {
        this.showableIndex = showableIndex;
    }

    public int getIndexOfShowable() {
        return indexOfShowable;
    }

    public void setIndexOfShowable(int indexOfShowable) {
        this.indexOfShowable = indexOfShowable;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }
}
