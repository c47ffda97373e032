/*
 * Stores BookGroup objects in book_group as plain columns, an id and a name, with no JSON. SQLite
 * assigns the id on insert, and addGroup writes it back into the group. renameGroup and
 * deleteGroup find rows by that id, so a group must be added before it can be renamed or deleted.
 */
package com.pelverix.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.pelverix.model.BookGroup;

import java.util.ArrayList;
import java.util.List;

/** The groups (folders) of the shelf, in the order they were created. */
@Singleton
public class GroupDao {

    private final DatabaseHelper helper;

    @Inject
    public GroupDao(Context context) {
        helper = DatabaseHelper.getInstance(context);
    }

    public List<BookGroup> getAllGroups() {
        List<BookGroup> groups = new ArrayList<BookGroup>();
        // group_id is AUTOINCREMENT, so ascending ids follow creation order and the id of a
        // deleted group is never used again.
        Cursor cursor = helper.getReadableDatabase().query("book_group", new String[]{"group_id", "group_name"},
                null, null, null, null, "group_id");
        try {
            while (cursor.moveToNext()) {
                // Columns are read by position in projection order: 0 is group_id and 1 is
                // group_name.
                groups.add(new BookGroup(cursor.getInt(0), cursor.getString(1)));
            }
        } finally {
            cursor.close();
        }
        return groups;
    }

    /** Stores a new group and sets the id it got. */
    public void addGroup(BookGroup group) {
        ContentValues values = new ContentValues();
        values.put("group_name", group.getGroupName());
        // insertOrThrow returns the new rowid, which is group_id here; it throws on failure
        // instead of returning -1, and the cast keeps the low 32 bits of the long.
        group.setGroupId((int) helper.getWritableDatabase().insertOrThrow("book_group", null, values));
    }

    /** Renames the stored group of the same id; false when there is none. */
    public boolean renameGroup(BookGroup group) {
        ContentValues values = new ContentValues();
        values.put("group_name", group.getGroupName());
        // The int id is bound as text; zero changed rows gives false.
        return helper.getWritableDatabase().update("book_group", values, "group_id=?",
                new String[]{String.valueOf(group.getGroupId())}) > 0;
    }

    public void deleteGroup(int groupId) {
        // Deleting an id that is not stored changes nothing and raises no error.
        helper.getWritableDatabase().delete("book_group", "group_id=?", new String[]{String.valueOf(groupId)});
    }
}
