/*
 * Reads the stored settings, changes only the sort type and saves the whole object back through
 * OtherConfigDao.
 */
package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.db.OtherConfigDao;
import com.pelverix.model.OtherConfig;

/** Saves the shelf's sort type into the app settings. */
public class OtherConfigSaveOrUpdateTask extends BaseRoboAsyncTask<Void> {

    @Inject
    OtherConfigDao otherConfigDao;

    private final int sortType;

    public OtherConfigSaveOrUpdateTask(Context context, int sortType) {
        super(context);
        this.sortType = sortType;
    }

    @Override
    protected Void runTask() throws Exception {
        // Loading first keeps every other setting as saved; this step relies on getOtherConfig
        // giving a non-null object.
        OtherConfig config = otherConfigDao.getOtherConfig();
        config.setSortType(sortType);
        otherConfigDao.saveOtherConfig(config);
        return null;
    }
}
