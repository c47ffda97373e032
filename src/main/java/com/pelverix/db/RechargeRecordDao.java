/*
 * Appends each RechargeRecord to recharge_record as JSON under a new AUTOINCREMENT id; nothing
 * here reads, changes or removes rows.
 */
package com.pelverix.db;

import android.content.ContentValues;
import android.content.Context;

import com.core.sdk.utils.GsonUtil;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.pelverix.model.RechargeRecord;

/** The local log of gold added (payments and rewards), one row per recharge. */
@Singleton
public class RechargeRecordDao {

    private final DatabaseHelper helper;

    @Inject
    public RechargeRecordDao(Context context) {
        helper = DatabaseHelper.getInstance(context);
    }

    public void saveRechargeRecord(RechargeRecord record) {
        ContentValues values = new ContentValues();
        values.put("json", GsonUtil.getGson().toJson(record));
        // insertOrThrow throws SQLException when the insert fails instead of returning -1.
        helper.getWritableDatabase().insertOrThrow("recharge_record", null, values);
    }
}
