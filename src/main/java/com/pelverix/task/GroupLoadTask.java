/*
 * Reads all groups through GroupDao and returns the list as the typed result; nothing is cached,
 * so each run asks GroupDao again.
 */
package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.db.GroupDao;
import com.pelverix.model.BookGroup;

import java.util.List;

/** The shelf's groups, oldest first. */
public class GroupLoadTask extends BaseRoboAsyncTask<List<BookGroup>> {

    @Inject
    GroupDao groupDao;

    public GroupLoadTask(Context context) {
        super(context);
    }

    @Override
    protected List<BookGroup> runTask() throws Exception {
        return groupDao.getAllGroups();
    }
}
