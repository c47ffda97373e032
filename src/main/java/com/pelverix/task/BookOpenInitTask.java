/*
 * Picks the starting record (the one given, else the stored one), builds the reader helper for the
 * book's type through openHelper, optionally jumps to a text offset, sets the book's note records
 * on BaseReaderHelper and, for online books, stores the newest chapter order. All three
 * constructors reduce their position to a ReadRecord; the chapter-and-offset one also keeps both
 * numbers for the jump. needInit and openHelper are static and work without a task. getBook,
 * isBookUpdated and isAsyncLoading reflect runTask only once it has finished; the volatile flags
 * make its writes visible to the reading thread.
 */
package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.core.ChapterInfo;
import com.pelverix.core.ReadRecord;
import com.pelverix.core.ReaderStyle;
import com.pelverix.core.old.BaseReaderHelper;
import com.pelverix.db.BookDao;
import com.pelverix.db.PageInfoPositionRecordDao;
import com.pelverix.db.ReadRecordDao;
import com.pelverix.exception.BookFileNotFoundException;
import com.pelverix.model.Book;
import com.pelverix.model.Bookmark;
import com.pelverix.model.OnLineChapterInfo;
import com.pelverix.task.online.DownloadOnLineFreeBookTask;
import com.pelverix.util.PathUtil;
import com.pelverix.util.old.UnZipFile;

import java.io.File;
import java.util.List;

/**
 * Opens a book for the reader in the background: readies its files, builds the BaseReaderHelper at
 * the position asked for (a record, the saved record, a bookmark, or a chapter and a text offset
 * in it) and loads the book's notes. The result is the helper.
 */
public class BookOpenInitTask extends BaseRoboAsyncTask<Object> {

    @Inject
    ReadRecordDao readRecordDao;

    @Inject
    PageInfoPositionRecordDao pageInfoPositionRecordDao;

    @Inject
    BookDao bookDao;

    private Book book;
    private final ReaderStyle readerStyle;
    private final ReadRecord readRecord;
    private final boolean needViewApply;
    /**
     * -1 means no text jump. Only the chapter-and-offset constructor sets both values.
     */
    private int chapterPosition = -1;
    private int textPosition = -1;
    private volatile boolean bookUpdated = false;
    private volatile boolean asyncLoading = false;

    /**
     * At readRecord, or at the book's saved record when it is null. needViewApply: the helper goes
     * to the reader view, whose first page load finishes after this task (see isAsyncLoading).
     */
    public BookOpenInitTask(Context context, Book book, ReaderStyle readerStyle, ReadRecord readRecord, boolean needViewApply) {
        super(context);
        this.book = book;
        this.readerStyle = readerStyle;
        this.readRecord = readRecord;
        this.needViewApply = needViewApply;
    }

    /** At the page a bookmark marks. */
    public BookOpenInitTask(Context context, Book book, ReaderStyle readerStyle, Bookmark bookmark) {
        // The converted record carries only the chapter, the showable index and the index within
        // it, and needViewApply is false.
        this(context, book, readerStyle, toReadRecord(book, bookmark), false);
    }

    /** At a character offset of a chapter's text (a search hit). */
    public BookOpenInitTask(Context context, Book book, ReaderStyle readerStyle, int chapterPosition, int textPosition) {
        this(context, book, readerStyle, ReadRecord.createRecord(book.getBookID()), false);
        // The record is new, so it is never null here. The chapter goes on the record so the
        // helper opens in that chapter; the offset is applied after opening.
        this.readRecord.setChapterIndex(chapterPosition);
        this.chapterPosition = chapterPosition;
        this.textPosition = textPosition;
    }

    private static ReadRecord toReadRecord(Book book, Bookmark bookmark) {
        ReadRecord record = ReadRecord.createRecord(book.getBookID());
        record.setChapterIndex(bookmark.getChapterIndex());
        record.setShowableIndex(bookmark.getShowableIndex());
        record.setIndexOfShowable(bookmark.getIndexOfShowable());
        return record;
    }

    /**
     * True when the book is not ready to read as it is: an online book whose chapter list is not
     * on the device, an EPUB or PDF not unpacked, a book whose file is missing, or an unknown type.
     */
    public static boolean needInit(Book book) {
        Book.BookType type = book.getBookType();
        // A null type always needs setup, and openHelper throws for it.
        if (type == null) {
            return true;
        }
        if (type == Book.BookType.ONLINE) {
            // An online book needs only its downloaded chapter list.
            return !PathUtil.isBookDownloaded(book.getBookID());
        }
        if (type == Book.BookType.EPUB || type == Book.BookType.PDF) {
            String[] unpacked = new File(PathUtil.getBookUnzipPath(book)).list();
            // An unpack folder that is missing (list returns null) or empty counts as not
            // unpacked.
            return unpacked == null || unpacked.length == 0;
        }
        String path = PathUtil.getBookFilePath(book);
        // TXT and other types count as ready only when the file exists and has content;
        // File.length is 0 for a missing file.
        return path == null || new File(path).length() <= 0;
    }

    @Override
    protected Object runTask() throws Exception {
        String bookId = book.getBookID();
        ReadRecord record = readRecord;
        if (record == null) {
            // With no record given, the stored record is used; null from the DAO opens the book at
            // the start.
            record = readRecordDao.getRecord(bookId);
        }
        BaseReaderHelper helper = openHelper(book, readerStyle, record);
        // The jump happens only if the helper really opened in the requested chapter. For example,
        // chapter 4 with offset 120 moves to character 120 only when getChapterIndex() is 4;
        // otherwise the position stays where the record put it.
        if (chapterPosition >= 0 && textPosition >= 0 && helper.getChapterIndex() == chapterPosition) {
            helper.moveToTextPosition(textPosition);
        }
        // The notes are set through a static method on BaseReaderHelper rather than on this
        // helper, so every helper instance shares them.
        BaseReaderHelper.setNoteRecords(pageInfoPositionRecordDao.getRecords(bookId));
        if (helper.isOnLineBook()) {
            updateLastChapterOrder(helper);
        }
        // This is set last and only on success, so a failed task leaves isAsyncLoading false.
        asyncLoading = needViewApply;
        return helper;
    }

    /** Builds the helper of a book at record (null: the start), unpacking a downloaded EPUB first when needed. */
    public static BaseReaderHelper openHelper(Book book, ReaderStyle style, ReadRecord record) throws Exception {
        Book.BookType type = book.getBookType();
        if (type == Book.BookType.ONLINE) {
            // needInit is not checked for online books here; the chapter list comes from
            // loadChapterList for the book id.
            return BaseReaderHelper.openOnline(book, DownloadOnLineFreeBookTask.loadChapterList(book.getBookID()), style, record);
        }
        if (type == Book.BookType.EPUB) {
            String unzipDir = PathUtil.getBookUnzipPath(book);
            // The book is unpacked only when its folder is missing or empty, so later opens reuse
            // the unpacked files.
            if (needInit(book)) {
                String path = PathUtil.getBookFilePath(book);
                // A missing source file raises BookFileNotFoundException, which callers can tell
                // apart from other failures.
                if (path == null || !new File(path).isFile()) {
                    throw new BookFileNotFoundException("书籍文件不存在:" + path);
                }
                UnZipFile.unzip(path, unzipDir);
            }
            return BaseReaderHelper.openEpub(book, unzipDir, style, record);
        }
        if (type == Book.BookType.TXT) {
            // TXT opens straight from its file. PDF and every other type fall through to the
            // exception below, even though needInit accepts unpacked PDFs.
            return BaseReaderHelper.openTxt(book, PathUtil.getBookFilePath(book), style, record);
        }
        throw new Exception("阅读器不支持该书籍格式:" + book.getBookFormat());
    }

    // Like the other chapter-list loaders: the book remembers its last chapter, so the shelf stops
    // showing it as updated once it is read.
    private void updateLastChapterOrder(BaseReaderHelper helper) {
        List<ChapterInfo> chapters = helper.getChapterList();
        OnLineChapterInfo last = chapters.get(chapters.size() - 1).getOnLineChapterInfo();
        // Only a higher order updates the book. For example, a stored 57 and a last chapter of 60
        // writes 60; an equal or lower order leaves the book untouched.
        if (last != null && last.getOrder() > book.getLastUpdateChapterOrder()) {
            // The clone is changed and saved, so the Book the caller passed in keeps its old
            // values; getBook returns the updated copy.
            Book updated = book.clone();
            updated.setLastUpdateChapterOrder(last.getOrder());
            bookDao.updateBook(updated);
            book = updated;
            bookUpdated = true;
        }
    }

    /** True when the task changed the book (see getBook). */
    public boolean isBookUpdated() {
        return bookUpdated;
    }

    public Book getBook() {
        return book;
    }

    /** True when the helper was made for the reader view, which closes the loading dialog itself once the page is loaded. */
    public boolean isAsyncLoading() {
        return asyncLoading;
    }
}
