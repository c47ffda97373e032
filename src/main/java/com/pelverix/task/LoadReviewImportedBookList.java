/*
 * Scans every stored book, keeps those whose file at PathUtil.getBookFilePath exists and is not
 * empty, and returns id-to-title pairs in a HashMap, so no order is kept.
 */
package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.db.BookDao;
import com.pelverix.model.Book;
import com.pelverix.util.PathUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/** The books of the shelf whose file is on the device, ready to open: book id to title (a Map). */
public class LoadReviewImportedBookList extends BaseRoboAsyncTask {

    @Inject
    BookDao bookDao;

    public LoadReviewImportedBookList(Context context) {
        super(context);
    }

    @Override
    protected Object runTask() throws Exception {
        Map<String, String> imported = new HashMap<String, String>();
        for (Book book : bookDao.getAllBooks()) {
            File file = new File(PathUtil.getBookFilePath(book));
            // An empty file counts as missing; a book whose id repeats overwrites the earlier
            // title.
            if (file.exists() && file.length() > 0) {
                imported.put(book.getBookID(), book.getBookTitle());
            }
        }
        return imported;
    }
}
