/*
 * Turns each given file into a shelf entry through createImportedBook, adds it with BookDao and
 * counts it; a run that adds none throws, and the base task reports the failure.
 * createImportedBook is shared with the built-in and folder-scan tasks, so changing how it names
 * or types a book changes all three. setFromWifi must be called before the task runs to take
 * effect.
 */
package com.pelverix.task;

import android.content.Context;

import com.core.sdk.utils.IOUtil;
import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.db.BookDao;
import com.pelverix.model.Book;

import java.io.File;
import java.util.List;

/**
 * Puts book files of the device (TXT, EPUB, PDF) on the shelf, into the given group (null: the
 * root). A file already on the shelf stays as it is. Fails when none of the files is a book.
 */
public class BookImportTaskNew extends BaseRoboAsyncTask<Void> {

    /** Book.bookFrom of an imported book. */
    private static final int FROM_IMPORT = 2;

    @Inject
    BookDao bookDao;

    private final List<File> files;

    private final Integer groupId;

    private boolean fromWifi = false;

    public BookImportTaskNew(Context context, List<File> files, Integer groupId) {
        super(context);
        this.files = files;
        this.groupId = groupId;
    }

    /** An upload over Wi-Fi: the user is at the browser, so failures show no dialog here. */
    public void setFromWifi(boolean fromWifi) {
        this.fromWifi = fromWifi;
    }

    @Override
    protected Void runTask() throws Exception {
        int imported = 0;
        for (File file : files) {
            // Directories, missing files and empty files are skipped without counting. A list made
            // only of these ends in the no-books exception.
            if (!file.isFile() || file.length() <= 0) {
                continue;
            }
            // A null groupId means the root group 0.
            Book book = createImportedBook(file, groupId == null ? 0 : groupId);
            if (book == null) {
                continue;
            }
            // The file is counted as imported whatever addBook does with an entry that is already
            // on the shelf.
            bookDao.addBook(book);
            imported++;
        }
        if (imported == 0) {
            throw new Exception("没有可导入的书籍,只支持TXT、EPUB、PDF文件");
        }
        return null;
    }

    @Override
    protected boolean shouldShowErrorDialog() {
        return !fromWifi;
    }

    /** The shelf entry of a book file, titled by the file name; null for a file that is no book. */
    static Book createImportedBook(File file, int groupId) {
        String name = file.getName();
        String suffix = IOUtil.getFileSuffix(name);
        Book.BookType type = null;
        if ("txt".equalsIgnoreCase(suffix)) {
            type = Book.BookType.TXT;
        } else if ("epub".equalsIgnoreCase(suffix)) {
            type = Book.BookType.EPUB;
        } else if ("pdf".equalsIgnoreCase(suffix)) {
            type = Book.BookType.PDF;
        }
        if (type == null) {
            return null;
        }
        Book book = new Book();
        book.setTmpImportFilePath(file.getAbsolutePath());
        // The folder scan looks up this id to tell whether a file is already on the shelf.
        book.setBookID(book.getMd5BookId());
        // Cuts the dot and the suffix: for "notes.epub" the suffix "epub" has 4 characters, so 10
        // - 4 - 1 = 5 characters give "notes".
        book.setBookTitle(name.substring(0, name.length() - suffix.length() - 1));
        book.setBookFormat(type.name());
        book.setBookSize(file.length());
        book.setBookFrom(FROM_IMPORT);
        book.setGroupId(groupId);
        book.setDownloadTime(System.currentTimeMillis());
        return book;
    }
}
