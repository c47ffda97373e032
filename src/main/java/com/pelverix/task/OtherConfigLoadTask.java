/*
 * Reads the saved settings object through OtherConfigDao and returns it as the typed result;
 * nothing is cached, so each run asks the dao again.
 */
package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.db.OtherConfigDao;
import com.pelverix.model.OtherConfig;

/** The app settings kept on the device (a new one when none are saved). */
public class OtherConfigLoadTask extends BaseRoboAsyncTask<OtherConfig> {

    @Inject
    OtherConfigDao otherConfigDao;

    public OtherConfigLoadTask(Context context) {
        super(context);
    }

    @Override
    protected OtherConfig runTask() throws Exception {
        return otherConfigDao.getOtherConfig();
    }
}
