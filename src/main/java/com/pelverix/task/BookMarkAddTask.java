/*
 * Copies the record's position fields into a new Bookmark at construction, so later moves in the
 * reader do not change the mark. When the task runs, it stamps the save time and stores the
 * bookmark through ReadRecordDao.
 */
package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.core.ReadRecord;
import com.pelverix.db.ReadRecordDao;
import com.pelverix.model.Bookmark;

/** Saves a bookmark at the page start a read record points to; the result is true once saved. */
public class BookMarkAddTask extends BaseRoboAsyncTask<Object> {

    @Inject
    ReadRecordDao readRecordDao;

    private final Bookmark bookmark = new Bookmark();

    public BookMarkAddTask(Context context, ReadRecord record, String bookId, String chapterTitle, String pageText) {
        super(context);
        bookmark.setBookId(bookId);
        bookmark.setChapterIndex(record.getChapterIndex());
        bookmark.setShowableIndex(record.getShowableIndex());
        bookmark.setIndexOfShowable(record.getIndexOfShowable());
        bookmark.setChapterTitle(chapterTitle);
        // Null page text is stored as an empty string and other text is trimmed, so a bookmark
        // never holds a null excerpt.
        bookmark.setText(pageText == null ? "" : pageText.trim());
    }

    @Override
    protected Object runTask() throws Exception {
        bookmark.setCreateTime(System.currentTimeMillis());
        readRecordDao.saveBookmark(bookmark);
        return Boolean.TRUE;
    }

    @Override
    protected int getRetryCount() {
        // No retries: a failed save is reported after the single attempt.
        return 0;
    }
}
