/*
 * Scans the book folder for .json files and parses each with Gson into a Book. Each book is
 * checked against BookDao and against the book file on disk. The books that pass are added, and
 * each one is reported to the handler as a progress message.
 */
package com.pelverix.task;

import android.content.Context;
import android.os.Handler;

import com.core.sdk.core.LogUtil;
import com.core.sdk.utils.GsonUtil;
import com.core.sdk.utils.IOUtil;
import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.db.BookDao;
import com.pelverix.model.Book;
import com.pelverix.service.SettingService;
import com.pelverix.util.PathUtil;

import java.io.File;

/**
 * Brings back the downloaded books the database does not know (an earlier install, a lost
 * database): each download leaves a snapshot of its book beside the file in the book folder, and a
 * book whose file is complete is put on the shelf again. Returns how many came back.
 */
public class LoadOldInfoTask extends BaseRoboAsyncTask<Integer> {

    @Inject
    BookDao bookDao;

    private final Handler handler;

    public LoadOldInfoTask(Context context, Handler handler) {
        super(context);
        this.handler = handler;
    }

    @Override
    protected Integer runTask() throws Exception {
        // listFiles gives null when the folder is missing, which counts as nothing to restore.
        File[] snapshots = new File(PathUtil.getBookDir()).listFiles();
        if (snapshots == null) {
            return 0;
        }
        int restored = 0;
        for (File snapshot : snapshots) {
            if (!snapshot.isFile() || !snapshot.getName().endsWith(".json")) {
                continue;
            }
            Book book;
            try {
                // A file that cannot be read or parsed is logged and skipped, so one bad snapshot
                // does not stop the rest.
                book = GsonUtil.getGson().fromJson(IOUtil.getFileForText(snapshot.getAbsolutePath()), Book.class);
            } catch (Exception e) {
                LogUtil.e(logTag, "unreadable snapshot " + snapshot, e);
                continue;
            }
            // A snapshot needs an id and a URL; a book the database already has is skipped, so
            // running this again adds no duplicates.
            if (book == null || book.getBookID() == null || book.getBookURL() == null
                    || bookDao.getBookById(book.getBookID()) != null) {
                continue;
            }
            // a download still running or broken off has no file under its final name yet
            if (IOUtil.getFileSize(PathUtil.getBookFilePath(book)) <= 0) {
                continue;
            }
            // The message goes out before addBook, with what = SettingService.MSG_PROGRESS_UPDATE
            // and the title in obj.
            handler.obtainMessage(SettingService.MSG_PROGRESS_UPDATE,
                    "(2)正在处理旧数据库中的书籍:" + book.getBookTitle()).sendToTarget();
            bookDao.addBook(book);
            restored++;
        }
        return restored;
    }
}
