/*
 * Copies each bundled asset into the import folder, builds a shelf entry for the copy and adds it.
 * After all the books are added, it sets the added flag for the current app type.
 */
package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.db.BookDao;
import com.pelverix.model.Book;
import com.pelverix.util.PathUtil;
import com.pelverix.util.ShareRefrenceUtil;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.InputStream;

/**
 * Puts the books that ship with the app (assets/buildin) on the shelf as local books, then marks
 * them added for this channel so they are not added again.
 */
public class BookBuildInAddTask extends BaseRoboAsyncTask<Void> {

    /** Asset file, the book's title (its file name on the device), author. */
    private static final String[][] BOOKS = {
            {"buildin/lighthouse_cat.txt", "灯塔上的猫", "悦读编辑部"},
            {"buildin/mountain_tea.txt", "山中茶记", "悦读编辑部"},
    };

    @Inject
    BookDao bookDao;

    public BookBuildInAddTask(Context context) {
        super(context);
    }

    @Override
    protected Void runTask() throws Exception {
        for (String[] entry : BOOKS) {
            // The title becomes the file name, so createImportedBook gets the same title back by
            // stripping the .txt suffix.
            File file = new File(PathUtil.getImportDir(), entry[1] + ".txt");
            InputStream in = context.getAssets().open(entry[0]);
            try {
                FileUtils.copyInputStreamToFile(in, file);
            } finally {
                in.close();
            }
            // Group 0 puts every bundled book at the root. The author is set here because
            // createImportedBook sets none.
            Book book = BookImportTaskNew.createImportedBook(file, 0);
            book.setBookAuthor(entry[2]);
            bookDao.addBook(book);
        }
        // The flag is set last. If any copy or insert throws, it stays false and the next run
        // tries all the books again.
        ShareRefrenceUtil.setAppTypeFlag(PathUtil.getAppType(), true);
        return null;
    }
}
