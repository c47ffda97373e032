/*
 * Optionally scans the import folder first, then reads all groups and all books and keeps only
 * those of the requested shelf level. While scanning, it sends progress texts to the optional
 * handler as MSG_PROGRESS_UPDATE. The static scanTime is shared by every instance, so a screen can
 * compare the value it last saw with getScanTime to learn that some scan added books.
 */
package com.pelverix.task;

import android.content.Context;
import android.os.Handler;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.db.BookDao;
import com.pelverix.db.GroupDao;
import com.pelverix.model.Book;
import com.pelverix.model.BookGroup;
import com.pelverix.service.SettingService;
import com.pelverix.util.PathUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The books of one shelf level: a group's books, or at the root the books in no (existing) group.
 * With scanDisk it first puts the book files lying in the import folder that are not on the shelf
 * yet on it, telling the handler what it finds.
 */
public class BookLoadFromLocalTask extends BaseRoboAsyncTask<List<Book>> {

    /** When a disk scan last added books; the shelf re-sorts when it moves. */
    private static volatile long scanTime = System.currentTimeMillis();

    @Inject
    BookDao bookDao;

    @Inject
    GroupDao groupDao;

    private final BookGroup group;

    private final boolean scanDisk;

    private final Handler handler;

    private final boolean firstScan;

    public BookLoadFromLocalTask(Context context, BookGroup group, boolean scanDisk, Handler handler, boolean firstScan) {
        super(context);
        this.group = group;
        this.scanDisk = scanDisk;
        this.handler = handler;
        this.firstScan = firstScan;
    }

    public BookGroup getGroup() {
        return group;
    }

    public boolean isFirstScan() {
        return firstScan;
    }

    public long getScanTime() {
        return scanTime;
    }

    @Override
    protected List<Book> runTask() throws Exception {
        if (scanDisk) {
            scanImportDir();
        }
        Set<Integer> groupIds = new HashSet<Integer>();
        for (BookGroup g : groupDao.getAllGroups()) {
            groupIds.add(g.getGroupId());
        }
        // An id missing from the group table selects root mode. For example, with groups {3, 5}
        // and a requested id 0, the result is every book whose group is neither 3 nor 5, so books
        // of deleted groups show at the root.
        boolean root = !groupIds.contains(group.getGroupId());
        List<Book> books = new ArrayList<Book>();
        for (Book book : bookDao.getAllBooks()) {
            if (root ? !groupIds.contains(book.getGroupId()) : book.getGroupId() == group.getGroupId()) {
                books.add(book);
            }
        }
        return books;
    }

    private void scanImportDir() {
        // listFiles returns null when the folder is missing or unreadable, and the scan then ends
        // quietly.
        File[] files = new File(PathUtil.getImportDir()).listFiles();
        if (files == null) {
            return;
        }
        int added = 0;
        for (File file : files) {
            if (!file.isFile() || file.length() <= 0) {
                continue;
            }
            Book book = BookImportTaskNew.createImportedBook(file, 0);
            // Non-book files and files whose id is already on the shelf are skipped, so repeated
            // scans add each file only once.
            if (book == null || bookDao.getBookById(book.getBookID()) != null) {
                continue;
            }
            progress("发现书籍:" + file.getName());
            bookDao.addBook(book);
            added++;
        }
        // scanTime moves only when a book was added, so a scan that finds nothing leaves the shelf
        // order alone.
        if (added > 0) {
            scanTime = System.currentTimeMillis();
        }
    }

    private void progress(String text) {
        if (handler != null) {
            handler.obtainMessage(SettingService.MSG_PROGRESS_UPDATE, text).sendToTarget();
        }
    }
}
