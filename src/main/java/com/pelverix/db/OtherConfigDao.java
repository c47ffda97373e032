/*
 * Keeps one OtherConfig as JSON in other_config under the fixed key KEY. getOtherConfig falls back
 * to OtherConfig.getNewInstace when nothing is stored. saveOtherConfig replaces that single row,
 * so this class never leaves more than one row in the table.
 */
package com.pelverix.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.core.sdk.utils.GsonUtil;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.pelverix.model.OtherConfig;

/** The one OtherConfig of the app. */
@Singleton
public class OtherConfigDao {

    /**
     * The primary-key value of the only row; reads and saves must both use it.
     */
    private static final String KEY = "other_config";

    private final DatabaseHelper helper;

    @Inject
    public OtherConfigDao(Context context) {
        helper = DatabaseHelper.getInstance(context);
    }

    /** The stored config, or a new one when none has been saved. */
    public OtherConfig getOtherConfig() {
        OtherConfig config = helper.queryOne(OtherConfig.class, "other_config", "key=?", KEY);
        // The new config is not stored; it reaches the table only when passed to saveOtherConfig.
        return config == null ? OtherConfig.getNewInstace() : config;
    }

    public void saveOtherConfig(OtherConfig config) {
        ContentValues values = new ContentValues();
        values.put("key", KEY);
        values.put("json", GsonUtil.getGson().toJson(config));
        helper.getWritableDatabase().insertWithOnConflict("other_config", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
