/*
 * Reads all records through ReadRecordDao, indexes them by book id in a static map shared by every
 * instance, and returns the list as read.
 */
package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.core.ReadRecord;
import com.pelverix.db.ReadRecordDao;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Loads every book's read record into a cache that getRecord answers from. */
public class ReadRecordAllListLoadTask extends BaseRoboAsyncTask<List<ReadRecord>> {

    /**
     * Volatile and replaced whole, never changed in place, so getRecord on any thread sees either
     * the old map or the fully built new one.
     */
    private static volatile Map<String, ReadRecord> records = new HashMap<String, ReadRecord>();

    @Inject
    ReadRecordDao readRecordDao;

    public ReadRecordAllListLoadTask(Context context) {
        super(context);
    }

    @Override
    protected List<ReadRecord> runTask() throws Exception {
        List<ReadRecord> list = readRecordDao.getAllRecords();
        Map<String, ReadRecord> map = new HashMap<String, ReadRecord>();
        for (ReadRecord record : list) {
            // If two records share a book id, the later one in the list wins.
            map.put(record.getBookId(), record);
        }
        records = map;
        return list;
    }

    /** The book's record as last loaded, or null. */
    public static ReadRecord getRecord(String bookId) {
        return bookId == null ? null : records.get(bookId);
    }
}
