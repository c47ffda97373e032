/*
 * Writes one BookGroup through GroupDao and returns that same object as the result.
 */
package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.db.GroupDao;
import com.pelverix.model.BookGroup;

/** opType 1 creates the group (which gets its id), 2 renames the group of the same id. */
public class GroupCreateOrUpdateTask extends BaseRoboAsyncTask<BookGroup> {

    @Inject
    GroupDao groupDao;

    private final BookGroup group;

    private final int opType;

    public GroupCreateOrUpdateTask(Context context, BookGroup group, int opType) {
        super(context);
        this.group = group;
        this.opType = opType;
    }

    @Override
    protected BookGroup runTask() throws Exception {
        // Only 2 renames; any other value, not just 1, adds a new group.
        if (opType == 2) {
            // A false answer from renameGroup becomes an exception, so the task fails instead of
            // returning the group.
            if (!groupDao.renameGroup(group)) {
                throw new Exception("分组不存在");
            }
        } else {
            groupDao.addGroup(group);
        }
        return group;
    }
}
