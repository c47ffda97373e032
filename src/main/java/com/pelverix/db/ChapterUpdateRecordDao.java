/*
 * Reads and writes ChapterUpdateRecord objects in chapter_update_record, keyed by book id, with
 * the record itself stored as JSON. getRecordByBookId never returns null. A caller can therefore
 * change the result and pass it to saveRecord whether or not the book had a row before.
 */
package com.pelverix.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.core.sdk.utils.GsonUtil;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.pelverix.model.ChapterUpdateRecord;

/** When each online book's chapter list was last updated, one record per book id. */
@Singleton
public class ChapterUpdateRecordDao {

    private final DatabaseHelper helper;

    @Inject
    public ChapterUpdateRecordDao(Context context) {
        helper = DatabaseHelper.getInstance(context);
    }

    /** The book's stored record, or a new one for the book (never updated, time 0). */
    public ChapterUpdateRecord getRecordByBookId(String bookId) {
        ChapterUpdateRecord record = helper.queryOne(ChapterUpdateRecord.class, "chapter_update_record", "book_id=?", bookId);
        if (record == null) {
            record = new ChapterUpdateRecord();
            // The new record is not stored here; it reaches the table only when passed to
            // saveRecord.
            record.setBookId(bookId);
        }
        return record;
    }

    /** Stores the record, replacing the one of the same book. */
    public void saveRecord(ChapterUpdateRecord record) {
        ContentValues values = new ContentValues();
        values.put("book_id", record.getBookId());
        values.put("json", GsonUtil.getGson().toJson(record));
        // CONFLICT_REPLACE deletes any row with the same book_id before inserting this one, so
        // each book has at most one row.
        helper.getWritableDatabase().insertWithOnConflict("chapter_update_record", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
