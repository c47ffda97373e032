/*
 * Keeps Book objects in the book table, each row holding the book id as its key and the whole book
 * as JSON. Every write builds its row through toValues, so all write paths store the same two
 * columns. Reads come back through DatabaseHelper, which rebuilds each Book from its JSON, and are
 * ordered by rowid wherever order matters. saveBook, addBook and updateBook differ only in what
 * they do when the id is already stored.
 */
package com.pelverix.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.core.sdk.utils.GsonUtil;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.pelverix.model.Book;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The books on the shelf, in the order they were first stored. */
@Singleton
public class BookDao {

    private final DatabaseHelper helper;

    @Inject
    public BookDao(Context context) {
        helper = DatabaseHelper.getInstance(context);
    }

    private ContentValues toValues(Book book) {
        ContentValues values = new ContentValues();
        values.put("book_id", book.getBookID());
        // The JSON carries every field, so reads never need more than this column; book_id sits
        // beside it only so rows can be found and matched by id.
        values.put("json", GsonUtil.getGson().toJson(book));
        return values;
    }

    /** Stores the book, replacing a stored copy with the same id (which keeps its place on the shelf). */
    public void saveBook(Book book) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = toValues(book);
        // Update first and insert only when no row matched, so an existing row keeps its rowid,
        // which getAllBooks orders by. A REPLACE would delete and reinsert the row, moving it to
        // the end. Example: with A, B, C stored, saving A again leaves the order A, B, C.
        if (db.update("book", values, "book_id=?", new String[]{book.getBookID()}) == 0) {
            db.insertOrThrow("book", null, values);
        }
    }

    /** Stores the book only if none with its id is stored yet; a stored copy is left as it is. */
    public void addBook(Book book) {
        // CONFLICT_IGNORE depends on book_id being the primary key: a second book with a stored id
        // is dropped instead of throwing, and the result (-1 then) is not used.
        helper.getWritableDatabase().insertWithOnConflict("book", null, toValues(book), SQLiteDatabase.CONFLICT_IGNORE);
    }

    /** Rewrites the stored copy of the book; does nothing for a book that is not stored. */
    public void updateBook(Book book) {
        helper.getWritableDatabase().update("book", toValues(book), "book_id=?", new String[]{book.getBookID()});
    }

    /** The stored book with this id, or null. */
    public Book getBookById(String bookId) {
        return helper.queryOne(Book.class, "book", "book_id=?", bookId);
    }

    /** The stored book's encrypted key, or null when the book is not stored. */
    public String queryBookKey2(String bookId) {
        Book book = getBookById(bookId);
        // The whole stored book is read and parsed just to return this one field.
        return book == null ? null : book.getBookKey2();
    }

    /** All stored books, in shelf order. */
    public List<Book> getAllBooks() {
        // rowid follows insertion order, and saveBook keeps a rewritten book's rowid, so this is
        // the order in which books were first stored.
        return helper.queryList(Book.class, "book", null, null, "rowid");
    }

    public void deleteBook(String bookId) {
        helper.getWritableDatabase().delete("book", "book_id=?", new String[]{bookId});
    }

    /** The ids of all stored books, in shelf order. */
    public List<String> getBookIds() {
        List<String> ids = new ArrayList<String>();
        // Only the book_id column is selected, so no JSON is parsed here.
        Cursor cursor = helper.getReadableDatabase().query("book", new String[]{"book_id"}, null, null, null, null, "rowid");
        try {
            while (cursor.moveToNext()) {
                ids.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        return ids;
    }

    /** Each stored book as bookId, bookTitle, bookAuthor, bookFormat and bookSize (bytes), in shelf order. */
    public List<Map<String, String>> getAllBookInfo() {
        List<Map<String, String>> list = new ArrayList<Map<String, String>>();
        for (Book book : helper.queryList(Book.class, "book", null, null, "rowid")) {
            Map<String, String> info = new HashMap<String, String>();
            info.put("bookId", book.getBookID());
            info.put("bookTitle", book.getBookTitle());
            info.put("bookAuthor", book.getBookAuthor());
            info.put("bookFormat", book.getBookFormat());
            // String.valueOf turns the numeric size into text, so every value in the map is a
            // String.
            info.put("bookSize", String.valueOf(book.getBookSize()));
            list.add(info);
        }
        return list;
    }
}
