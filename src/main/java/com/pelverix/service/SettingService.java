/*
 * Holds the integer codes that screens and tasks use as event and message types, plus static
 * helpers that several screens share: reading the version code, saving a downloaded book and
 * announcing it, and queuing saves of the reading record and style. The two save methods share one
 * single-thread executor, so their writes run one at a time in the order they were queued. Every
 * helper gets its DAO from the RoboGuice injector of the given context or the application context.
 */
package com.pelverix.service;

import android.content.Context;
import android.content.pm.PackageManager;

import com.core.sdk.core.BaseEvent;
import com.core.sdk.core.Location;
import com.core.sdk.core.MessageSendListener;
import com.pelverix.base.SupperApplication;
import com.pelverix.core.ReadRecord;
import com.pelverix.core.ReaderStyle;
import com.pelverix.db.BookDao;
import com.pelverix.db.ReadRecordDao;
import com.pelverix.db.ReaderStyleDao;
import com.pelverix.model.Book;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import roboguice.RoboGuice;

/**
 * The app's event and message numbers, and the settings work that several screens share.
 */
public class SettingService {

    /**
     * Event codes sit in the 1000s and 1100s and handler messages in the 2000s; receivers switch
     * on these values, so no two codes may share a number.
     */
    public static final int EVENT_BOOK_LIST_CHANGED = 1001;
    public static final int EVENT_BOOK_IMPORTED = 1002;
    public static final int EVENT_BOOK_LOADED = 1003;
    public static final int EVENT_BOOK_SCANNED = 1004;
    public static final int EVENT_READ_RECORD_CHANGED = 1005;
    public static final int EVENT_READER_STYLE_CHANGED = 1006;
    public static final int EVENT_WIFI_SERVICE_STARTED = 1007;

    public static final int EVENT_COVER_LOADED = 1101;
    public static final int EVENT_BOOK_DETAILS_SHOWN = 1102;
    public static final int EVENT_CHECK_VERSION = 1103;
    public static final int MSG_OPEN_MAIN = 1104;
    public static final int MSG_SHOW_GUIDE = 1105;
    public static final int EVENT_PHONE_LOGIN = 1106;
    public static final int EVENT_LOAD_STORAGE_LIST = 1107;

    /**
     * MSG_PROGRESS_UPDATE carries a status text as the message obj, as BookLoadFromLocalTask sends
     * it.
     */
    public static final int MSG_PROGRESS_UPDATE = 2001;
    public static final int MSG_CLOSE_PROGRESS_DIALOG = 2002;
    public static final int MSG_UPDATE_TIME = 2003;

    /** The installed app's version code (the manifest's android:versionCode). */
    public static int readVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // When the package is not found, the method returns 0, which is lower than any real
            // version code a caller compares it with.
            return 0;
        }
    }

    /**
     * Stores a downloaded book on the shelf and tells every screen the shelf changed. Group -1
     * keeps the group of a stored copy of the book (the root group 0 for a new one).
     */
    public static void handleDownloadedBook(Book book, MessageSendListener sender) {
        BookDao bookDao = RoboGuice.getInjector(SupperApplication.getAppContext()).getInstance(BookDao.class);
        // The stored copy is read before saveBook runs, because saving would replace the entry
        // whose group is needed here.
        if (book.getGroupId() == -1) {
            Book stored = bookDao.getBookById(book.getBookID());
            book.setGroupId(stored == null ? 0 : stored.getGroupId());
        }
        bookDao.saveBook(book);
        // With a null sender the book is saved silently, and no screen refreshes until it reloads
        // the shelf on its own.
        if (sender != null) {
            sender.sendEvent(new BaseEvent(Location.any, EVENT_BOOK_LIST_CHANGED));
        }
    }

    // Writes of the reader's record and style, one after another off the calling thread.
    private static final ExecutorService saveExecutor = Executors.newSingleThreadExecutor();

    /** Stores a copy of the record (as it is now) in the background, e.g. while reading aloud with the reader hidden. */
    public static void saveReadRecord(ReadRecord record, Context context) {
        // The copy is taken now, on the caller's thread. Changes the reader makes to record while
        // the write waits in the queue do not reach what is stored.
        final ReadRecord copy = record.copy();
        // Only the DAO lookup happens on the calling thread; the write itself runs on the
        // executor.
        final ReadRecordDao dao = RoboGuice.getInjector(context).getInstance(ReadRecordDao.class);
        saveExecutor.execute(new Runnable() {
            @Override
            public void run() {
                dao.saveRecord(copy);
            }
        });
    }

    /** Stores the reader's style in the background. */
    public static void saveReaderStyle(final ReaderStyle style, Context context) {
        // Unlike saveReadRecord, style is not copied. The write stores whatever the object holds
        // when the task runs, including changes made after this call.
        final ReaderStyleDao dao = RoboGuice.getInjector(context).getInstance(ReaderStyleDao.class);
        saveExecutor.execute(new Runnable() {
            @Override
            public void run() {
                dao.saveReaderStyle(style);
            }
        });
    }
}
