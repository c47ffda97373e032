/*
 * Stores PageInfoPositionRecord objects in page_info_position_record, each as JSON next to its
 * book id and an AUTOINCREMENT rid. The rid is part of the JSON, so for a new record save first
 * inserts a placeholder row to obtain the rid. It then sets the rid on the record and only after
 * that writes the JSON. getRecords lists a book's rows by rid, and delete removes one row by rid.
 */
package com.pelverix.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.core.sdk.utils.GsonUtil;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.pelverix.model.PageInfoPositionRecord;

import java.util.List;

/** The reader's notes (selected text ranges), by row id rid. */
@Singleton
public class PageInfoPositionRecordDao {

    private final DatabaseHelper helper;

    @Inject
    public PageInfoPositionRecordDao(Context context) {
        helper = DatabaseHelper.getInstance(context);
    }

    /** Stores the record: a new one (rid 0) gets its rid here, one with a rid replaces that row. */
    public void save(PageInfoPositionRecord record) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("book_id", record.getBookId());
        // A rid of zero or less marks a record with no row yet. Example: a new record gets rid 7
        // from this insert; the write below then serialises it with rid 7 and replaces row 7.
        if (record.getRid() <= 0) {
            // The placeholder row has a null json until the replace below fills it in.
            values.putNull("json");
            record.setRid((int) db.insertOrThrow("page_info_position_record", null, values));
        }
        values.put("rid", record.getRid());
        values.put("json", GsonUtil.getGson().toJson(record));
        // For a record that already has a rid this is the only write: CONFLICT_REPLACE overwrites
        // row rid, or inserts it if the row is missing.
        db.insertWithOnConflict("page_info_position_record", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** The notes of this book, in the order they were first saved. */
    public List<PageInfoPositionRecord> getRecords(String bookId) {
        return helper.queryList(PageInfoPositionRecord.class, "page_info_position_record", "book_id=?", new String[]{bookId}, "rid");
    }

    public void delete(int rid) {
        helper.getWritableDatabase().delete("page_info_position_record", "rid=?", new String[]{String.valueOf(rid)});
    }
}
