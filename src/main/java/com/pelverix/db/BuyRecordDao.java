/*
 * Appends each BuyRecord as a JSON row to buy_record; nothing here reads, changes or removes rows.
 * An instance comes either from injection or from getInstance, which builds one on the application
 * context, and both kinds reach the database through DatabaseHelper.getInstance.
 */
package com.pelverix.db;

import android.content.ContentValues;
import android.content.Context;

import com.core.sdk.utils.GsonUtil;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.pelverix.base.SupperApplication;
import com.pelverix.model.BuyRecord;

/** The local log of gold spent, one row per purchase. */
@Singleton
public class BuyRecordDao {

    /**
     * Created lazily by getInstance and kept apart from any instance the injector makes.
     */
    private static BuyRecordDao instance;

    private final DatabaseHelper helper;

    @Inject
    public BuyRecordDao(Context context) {
        helper = DatabaseHelper.getInstance(context);
    }

    /** For code that is not injected (static helpers); works on the application's database. */
    public static synchronized BuyRecordDao getInstance() {
        if (instance == null) {
            instance = new BuyRecordDao(SupperApplication.getAppContext());
        }
        return instance;
    }

    public void addBuyRecord(BuyRecord record) {
        ContentValues values = new ContentValues();
        values.put("json", GsonUtil.getGson().toJson(record));
        // The id column is AUTOINCREMENT, so every call adds a new row, even for an identical
        // record.
        helper.getWritableDatabase().insertOrThrow("buy_record", null, values);
    }
}
