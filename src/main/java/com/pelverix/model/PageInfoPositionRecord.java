/*
 * A serializable, fully mutable record of one marked range. Every field has a plain getter and
 * setter, and the class does no checking of its own. Each end of the range is a pair: first which
 * showable item of the chapter, then a position inside that item.
 */
package com.pelverix.model;

import java.io.Serializable;

// A selected text range in a book (a note): chapter, start and end positions, action, time, the text and what the reader wrote on it.
public class PageInfoPositionRecord implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The record's id; 0 until setRid is called.
     */
    private int rid;

    private String bookId;

    private int chapterIndex;

    /**
     * The start pair is this index plus pageStartIndexOfShowable. For example, (3, 10) means
     * position 10 inside showable 3 of chapterIndex.
     */
    private int pageStartShowableIndex;

    private int pageStartIndexOfShowable;

    /**
     * The end uses the same pair form with endIndexOfShowable. Nothing here checks that the end
     * comes after the start or lies in the same chapter.
     */
    private int endShowableIndex;

    private int endIndexOfShowable;

    /**
     * An int code whose values are chosen by the callers; this class defines none.
     */
    private int actionType;

    /**
     * Held as a long; the unit is not fixed here.
     */
    private long createTime;

    private String selectedText;

    /**
     * Independent of selectedText. Either one may be left null by a caller that never sets it.
     */
    private String noteContent;

    public int getRid() {
        return rid;
    }

    public void setRid(int rid) {
        this.rid = rid;
    }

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

    public int getPageStartShowableIndex() {
        return pageStartShowableIndex;
    }

    public void setPageStartShowableIndex(int pageStartShowableIndex) {
        this.pageStartShowableIndex = pageStartShowableIndex;
    }

    public int getPageStartIndexOfShowable() {
        return pageStartIndexOfShowable;
    }

    public void setPageStartIndexOfShowable(int pageStartIndexOfShowable) {
        this.pageStartIndexOfShowable = pageStartIndexOfShowable;
    }

    public int getEndShowableIndex() {
        return endShowableIndex;
    }

    public void setEndShowableIndex(int endShowableIndex) {
        this.endShowableIndex = endShowableIndex;
    }

    public int getEndIndexOfShowable() {
        return endIndexOfShowable;
    }

    public void setEndIndexOfShowable(int endIndexOfShowable) {
        this.endIndexOfShowable = endIndexOfShowable;
    }

    public int getActionType() {
        return actionType;
    }

    public void setActionType(int actionType) {
        this.actionType = actionType;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public String getSelectedText() {
        return selectedText;
    }

    public void setSelectedText(String selectedText) {
        this.selectedText = selectedText;
    }

    public String getNoteContent() {
        return noteContent;
    }

    public void setNoteContent(String noteContent) {
        this.noteContent = noteContent;
    }
}
