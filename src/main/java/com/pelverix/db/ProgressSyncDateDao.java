/*
 * Keeps one ProgressSyncDate per user in progress_sync_date, keyed by user id, with the object
 * stored as JSON. getSyncDate never returns null, so a caller can set the date on the result and
 * pass it to saveSyncDate. deleteAll clears the rows of all users at once.
 */
package com.pelverix.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.core.sdk.utils.GsonUtil;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.pelverix.model.ProgressSyncDate;

/** When each user's reading progress was last synced. */
@Singleton
public class ProgressSyncDateDao {

    private final DatabaseHelper helper;

    @Inject
    public ProgressSyncDateDao(Context context) {
        helper = DatabaseHelper.getInstance(context);
    }

    /** The user's stored sync date, or a new one for the user (no date) when never synced. */
    public ProgressSyncDate getSyncDate(String userId) {
        ProgressSyncDate syncDate = helper.queryOne(ProgressSyncDate.class, "progress_sync_date", "user_id=?", userId);
        if (syncDate == null) {
            syncDate = new ProgressSyncDate();
            // The new object is not stored until it is passed to saveSyncDate.
            syncDate.setUserId(userId);
        }
        return syncDate;
    }

    /** Stores the sync date, replacing the one of the same user. */
    public void saveSyncDate(ProgressSyncDate syncDate) {
        ContentValues values = new ContentValues();
        values.put("user_id", syncDate.getUserId());
        values.put("json", GsonUtil.getGson().toJson(syncDate));
        // user_id is the primary key, so CONFLICT_REPLACE leaves exactly one row per user.
        helper.getWritableDatabase().insertWithOnConflict("progress_sync_date", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void deleteAll() {
        // A null where clause deletes every row.
        helper.getWritableDatabase().delete("progress_sync_date", null, null);
    }
}
