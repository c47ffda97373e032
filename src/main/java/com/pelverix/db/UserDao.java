/*
 * Keeps signed-in users in the SQLite table "user", one row per user id whose json column holds
 * the whole User as Gson JSON, and mirrors each change into ShareRefrenceUtil's current user.
 * Every method goes through the DatabaseHelper got once in the constructor. Saving writes the row
 * first and then sets the current user; deleting clears the table and then the current user.
 */
package com.pelverix.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.core.sdk.utils.GsonUtil;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.pelverix.model.User;
import com.pelverix.util.ShareRefrenceUtil;

/** The signed-in users on the device, by user id (the account name). */
@Singleton
public class UserDao {

    private final DatabaseHelper helper;

    @Inject
    public UserDao(Context context) {
        helper = DatabaseHelper.getInstance(context);
    }

    /** The stored user with this id, or null (also for no id). */
    public User getUser(String userId) {
        if (userId == null) {
            return null;
        }
        // The id is passed as a bound argument for the "?" placeholder rather than spliced into
        // the SQL text.
        return helper.queryOne(User.class, "user", "user_id=?", userId);
    }

    /** Stores the user, replacing the stored one with the same id; it becomes the app's current user (ShareRefrenceUtil.getUser()). */
    public void saveUser(User user) {
        ContentValues values = new ContentValues();
        // user must not be null, since getUserID is called on it directly.
        values.put("user_id", user.getUserID());
        values.put("json", GsonUtil.getGson().toJson(user));
        helper.getWritableDatabase().insertWithOnConflict("user", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        ShareRefrenceUtil.setUser(user);
    }

    /** Deletes the stored users, and with them the current user. */
    public void deleteAllUsers() {
        // A null where clause with null arguments deletes every row of the table.
        helper.getWritableDatabase().delete("user", null, null);
        ShareRefrenceUtil.setUser(null);
    }
}
