/*
 * Opens and versions the one SQLite database that every DAO uses, and gives them two generic
 * readers. onCreate builds the full current schema, while onUpgrade adds only the tables that came
 * after the installed version; both call the same create methods, which use IF NOT EXISTS.
 * queryList and queryOne select only the json column and turn each row back into an object with
 * the shared Gson, so other columns serve only for lookup and ordering. getInstance keeps one
 * shared helper and replaces it when the application context changes.
 */
package com.pelverix.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.core.sdk.utils.GsonUtil;

import java.util.ArrayList;
import java.util.List;

/** The app's one SQLite database; each table keeps its objects as JSON beside the columns it is queried by. */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "pelverix.db";
    /**
     * Raise this with each schema change and add a matching branch to onUpgrade; SQLiteOpenHelper
     * calls onUpgrade when the stored version is lower.
     */
    private static final int DB_VERSION = 3;

    private static DatabaseHelper instance;

    /**
     * getInstance compares this to decide whether the cached helper belongs to the current
     * application.
     */
    private final Context appContext;

    private DatabaseHelper(Context appContext) {
        super(appContext, DB_NAME, null, DB_VERSION);
        this.appContext = appContext;
    }

    /** One helper per application context (a new application, as in each Robolectric test, gets its own). */
    public static synchronized DatabaseHelper getInstance(Context context) {
        // Keying on the application context gives one helper per app rather than one per Activity
        // or Service; the given context is used when it has no application context.
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // The comparison is by identity, so a different application object gets a new helper, and
        // the earlier one is no longer returned.
        if (instance == null || instance.appContext != app) {
            instance = new DatabaseHelper(app);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE user (user_id TEXT PRIMARY KEY, json TEXT)");
        db.execSQL("CREATE TABLE book (book_id TEXT PRIMARY KEY, json TEXT)");
        db.execSQL("CREATE TABLE other_config (key TEXT PRIMARY KEY, json TEXT)");
        db.execSQL("CREATE TABLE reader_style (key TEXT PRIMARY KEY, json TEXT)");
        db.execSQL("CREATE TABLE read_record (book_id TEXT PRIMARY KEY, json TEXT)");
        db.execSQL("CREATE TABLE progress_sync_date (user_id TEXT PRIMARY KEY, json TEXT)");
        db.execSQL("CREATE TABLE update_progress_param (sid TEXT PRIMARY KEY, user_id TEXT, last_read_time INTEGER, json TEXT)");
        db.execSQL("CREATE TABLE chapter_update_record (book_id TEXT PRIMARY KEY, json TEXT)");
        db.execSQL("CREATE TABLE buy_record (id INTEGER PRIMARY KEY AUTOINCREMENT, json TEXT)");
        db.execSQL("CREATE TABLE recharge_record (id INTEGER PRIMARY KEY AUTOINCREMENT, json TEXT)");
        db.execSQL("CREATE TABLE page_info_position_record (rid INTEGER PRIMARY KEY AUTOINCREMENT, book_id TEXT, json TEXT)");
        // A fresh install at version 3 runs the same create methods as the upgrade steps, so both
        // paths end with the same tables.
        createBookGroupTable(db);
        createBookmarkTable(db);
    }

    // version 3: the reader's bookmarks
    private static void createBookmarkTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS bookmark (id INTEGER PRIMARY KEY AUTOINCREMENT, book_id TEXT, json TEXT)");
    }

    // version 2: the shelf's groups
    private static void createBookGroupTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS book_group (group_id INTEGER PRIMARY KEY AUTOINCREMENT, group_name TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // These are separate ifs, not else-if, so a version-1 database runs both steps in order:
        // book_group for 1 to 2, then bookmark for 2 to 3.
        if (oldVersion < 2) {
            createBookGroupTable(db);
        }
        if (oldVersion < 3) {
            createBookmarkTable(db);
        }
    }

    /** The json column of the rows matching selection, in orderBy order, each read back as a T. */
    <T> List<T> queryList(Class<T> type, String table, String selection, String[] args, String orderBy) {
        List<T> list = new ArrayList<T>();
        // selection and args may be null to read the whole table; a null orderBy leaves the order
        // to SQLite.
        Cursor cursor = getReadableDatabase().query(table, new String[]{"json"}, selection, args, null, null, orderBy);
        try {
            while (cursor.moveToNext()) {
                list.add(GsonUtil.getGson().fromJson(cursor.getString(0), type));
            }
        } finally {
            // The close is in finally, so a parse failure part-way through still releases the
            // cursor.
            cursor.close();
        }
        return list;
    }

    /** The first matching row read back as a T, or null when none matches. */
    <T> T queryOne(Class<T> type, String table, String selection, String... args) {
        // Reads every matching row and keeps the first. A primary-key selection matches at most
        // one row; no order is given, so when several rows match, SQLite decides which one comes
        // first.
        List<T> list = queryList(type, table, selection, args, null);
        return list.isEmpty() ? null : list.get(0);
    }
}
