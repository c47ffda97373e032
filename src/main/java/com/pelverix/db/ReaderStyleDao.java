/*
 * Keeps a single ReaderStyle as JSON in reader_style under the fixed key KEY, and every save
 * replaces it. Unlike getOtherConfig, the getter gives no default, so callers get null until a
 * style has been saved.
 */
package com.pelverix.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.core.sdk.utils.GsonUtil;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.pelverix.core.ReaderStyle;

/** The reader's one saved style. */
@Singleton
public class ReaderStyleDao {

    private static final String KEY = "reader_style";

    private final DatabaseHelper helper;

    @Inject
    public ReaderStyleDao(Context context) {
        helper = DatabaseHelper.getInstance(context);
    }

    /** The saved style, or null when none has been saved. */
    public ReaderStyle getReaderStyle() {
        return helper.queryOne(ReaderStyle.class, "reader_style", "key=?", KEY);
    }

    public void saveReaderStyle(ReaderStyle readerStyle) {
        ContentValues values = new ContentValues();
        values.put("key", KEY);
        values.put("json", GsonUtil.getGson().toJson(readerStyle));
        // CONFLICT_REPLACE on the key column keeps the table at one row.
        helper.getWritableDatabase().insertWithOnConflict("reader_style", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
