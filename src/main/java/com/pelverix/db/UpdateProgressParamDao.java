/*
 * Keeps UpdateProgressParam objects in update_progress_param, one row per sid. user_id and
 * last_read_time are copied out of the object into their own columns, so rows can be filtered by
 * user and sorted by read time. The json column still holds the whole object, and reads return
 * only that.
 */
package com.pelverix.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.core.sdk.utils.GsonUtil;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.pelverix.model.UpdateProgressParam;

import java.util.List;

/** The reading progress kept for sync, one entry per sid (book id + user id). */
@Singleton
public class UpdateProgressParamDao {

    private final DatabaseHelper helper;

    @Inject
    public UpdateProgressParamDao(Context context) {
        helper = DatabaseHelper.getInstance(context);
    }

    /** Stores the entry, replacing the one with the same sid. */
    public void saveParam(UpdateProgressParam param) {
        ContentValues values = new ContentValues();
        values.put("sid", param.getSid());
        values.put("user_id", param.getUserId());
        values.put("last_read_time", param.getLastReadTime());
        values.put("json", GsonUtil.getGson().toJson(param));
        // Each save rewrites the copied columns with the object's current values and, because
        // REPLACE reinserts the row, gives it a new rowid.
        helper.getWritableDatabase().insertWithOnConflict("update_progress_param", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** The user's entries, the least recently read first. */
    public List<UpdateProgressParam> getParamsByUser(String userId) {
        // Rows with equal last_read_time fall back to rowid, which is the order in which they were
        // last saved. Example: times 5, 3, 5 saved in that order come back as 3, then the first 5,
        // then the second.
        return helper.queryList(UpdateProgressParam.class, "update_progress_param", "user_id=?", new String[]{userId}, "last_read_time, rowid");
    }
}
