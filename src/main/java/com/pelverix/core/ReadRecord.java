/*
 * Mutable reading position with two views of progress. The plain accessors give the raw fields,
 * while the sync accessors (chapter, percent in chapter, total percent) map onto the same fields
 * as whole numbers. setChapter also resets the paragraph position when the chapter changes. copy()
 * gives an independent snapshot, since every field is a primitive or a string.
 */
package com.pelverix.core;

import com.core.sdk.core.LogUtil;
import com.core.sdk.utils.DateUtil;

// Where a book was last read: chapter, paragraph (showable) and offset in it, and the progress shown; kept as JSON by ReadRecordDao.
public class ReadRecord {

    private String bookId;
    private String userId;
    /**
     * Starts as "" rather than null, and setChapterId keeps it non-null.
     */
    private String chapterId = "";
    private int chapterIndex;
    private int showableIndex;
    /**
     * Character offset inside that showable.
     */
    private int indexOfShowable;
    private float readPercent; // whole book, 0-100
    private float seekProgress; // within the chapter, 0-100
    private long lastReadTime;

    public static ReadRecord createRecord(String bookId) {
        ReadRecord record = new ReadRecord();
        record.setBookId(bookId);
        return record;
    }

    public ReadRecord copy() {
        // Field-by-field copy; every field is a primitive or an immutable string, so the copy
        // shares nothing mutable.
        ReadRecord r = new ReadRecord();
        r.bookId = bookId;
        r.userId = userId;
        r.chapterId = chapterId;
        r.chapterIndex = chapterIndex;
        r.showableIndex = showableIndex;
        r.indexOfShowable = indexOfShowable;
        r.readPercent = readPercent;
        r.seekProgress = seekProgress;
        r.lastReadTime = lastReadTime;
        return r;
    }

    public void logRecord(String tag) {
        // The log line leaves out userId, seekProgress and lastReadTime.
        LogUtil.d(tag, "ReadRecord bookId=" + bookId + ",chapterIndex=" + chapterIndex + ",chapterId=" + chapterId
                + ",showableIndex=" + showableIndex + ",indexOfShowable=" + indexOfShowable + ",readPercent=" + readPercent);
    }

    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getChapterId() {
        return chapterId;
    }

    public void setChapterId(String chapterId) {
        // null becomes "", keeping the field non-null.
        this.chapterId = chapterId == null ? "" : chapterId;
    }

    public int getChapterIndex() {
        return chapterIndex;
    }

    public void setChapterIndex(int chapterIndex) {
        this.chapterIndex = chapterIndex;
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

    public float getReadPercent() {
        return readPercent;
    }

    public void setReadPercent(float readPercent) {
        this.readPercent = readPercent;
    }

    public float getSeekProgress() {
        return seekProgress;
    }

    public void setSeekProgress(float seekProgress) {
        this.seekProgress = seekProgress;
    }

    public long getLastReadTime() {
        return lastReadTime;
    }

    public void setLastReadTime(long lastReadTime) {
        this.lastReadTime = lastReadTime;
    }

    /** The last read time as "yyyy-MM-dd HH:mm:ss". */
    public String getReadTimeStr() {
        return DateUtil.formatDate(lastReadTime, "yyyy-MM-dd HH:mm:ss");
    }

    // The progress as the sync server knows it: chapter index, percent in the chapter, percent of the book.

    public int getChapter() {
        return chapterIndex;
    }

    /** Moving to another chapter drops the position inside the old one. */
    public void setChapter(int chapter) {
        // The same chapter keeps the position: with chapter 4 at showable 12, setChapter(5) resets
        // showable and offset to 0, while setChapter(4) changes nothing.
        if (chapter != chapterIndex) {
            showableIndex = 0;
            indexOfShowable = 0;
        }
        chapterIndex = chapter;
    }

    public int getPerInChapter() {
        // The cast truncates: 37.9 percent through the chapter is reported as 37.
        return (int) seekProgress;
    }

    public void setPerInChapter(int perInChapter) {
        // Stored as a whole number, so any fraction from earlier reading is lost.
        seekProgress = perInChapter;
    }

    public int getTotalPercent() {
        // Truncated the same way: 99.6 reads as 99.
        return (int) readPercent;
    }

    public void setTotalPercent(int totalPercent) {
        readPercent = totalPercent;
    }
}
