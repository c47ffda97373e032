/*
 * Works on two tables, storing each object as JSON next to the book id that finds it. In
 * read_record each save replaces the book's single ReadRecord. In bookmark every save adds a new
 * row.
 */
package com.pelverix.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.core.sdk.utils.GsonUtil;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.pelverix.core.ReadRecord;
import com.pelverix.model.Bookmark;

import java.util.List;

/** The reading position of each book, one record per book id, and the bookmarks of each book. */
@Singleton
public class ReadRecordDao {

    private final DatabaseHelper helper;

    @Inject
    public ReadRecordDao(Context context) {
        helper = DatabaseHelper.getInstance(context);
    }

    /** Every record, the least recently saved first. */
    public List<ReadRecord> getAllRecords() {
        // saveRecord replaces rows, and a replaced row gets a new, higher rowid, so rowid order is
        // save order. Example: saving A, then B, then A again lists B before A.
        return helper.queryList(ReadRecord.class, "read_record", null, null, "rowid");
    }

    /** The record of this book, or null. */
    public ReadRecord getRecord(String bookId) {
        return helper.queryOne(ReadRecord.class, "read_record", "book_id=?", bookId);
    }

    /** Stores the record, replacing the one of the same book. */
    public void saveRecord(ReadRecord record) {
        ContentValues values = new ContentValues();
        values.put("book_id", record.getBookId());
        values.put("json", GsonUtil.getGson().toJson(record));
        helper.getWritableDatabase().insertWithOnConflict("read_record", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void saveBookmark(Bookmark bookmark) {
        ContentValues values = new ContentValues();
        values.put("book_id", bookmark.getBookId());
        values.put("json", GsonUtil.getGson().toJson(bookmark));
        // bookmark ids are AUTOINCREMENT, so saving the same bookmark twice stores two rows; this
        // class neither updates nor deletes bookmarks.
        helper.getWritableDatabase().insertOrThrow("bookmark", null, values);
    }

    /** The bookmarks of this book, the oldest first. */
    public List<Bookmark> getBookmarks(String bookId) {
        // Ascending id follows insertion order.
        return helper.queryList(Bookmark.class, "bookmark", "book_id=?", new String[]{bookId}, "id");
    }
}
