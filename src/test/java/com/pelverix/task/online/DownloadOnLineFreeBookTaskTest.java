/*
 * Covers the online free-book flow against the ServerStandIn server. DownloadOnLineFreeBookTask
 * must save the book and its free first chapter. A paid chapter must refuse to load and raise
 * NotCanAutoDownloadException naming the chapter. The second test writes a chapter-list cache by
 * hand and reads it back through loadChapterList. It then runs GetChapterInfoListByUpdateTask,
 * which merges a server answer into that cache.
 */
package com.pelverix.task.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.core.sdk.utils.GsonUtil;
import com.core.sdk.utils.IOUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.pelverix.ServerStandIn;
import com.pelverix.base.SupperApplication;
import com.pelverix.db.BookDao;
import com.pelverix.db.ChapterUpdateRecordDao;
import com.pelverix.exception.NotCanAutoDownloadException;
import com.pelverix.http.BookService;
import com.pelverix.model.Book;
import com.pelverix.model.ChapterUpdateRecord;
import com.pelverix.model.OnLineChapterInfo;
import com.pelverix.util.PathUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = SupperApplication.class)
public class DownloadOnLineFreeBookTaskTest {

    @Rule
    public final ServerStandIn server = new ServerStandIn();

    @Test
    public void theFreeFirstChapterLoadsAndAPaidOneAsksToBeBought() throws Exception {
        Context app = SupperApplication.getAppContext();
        // Registers an account named poorguy of the app's package type before the task runs.
        AccountManager.get(app).addAccountExplicitly(new Account("poorguy", app.getPackageName()), "poor000", null);
        Book book = new BookService().getBooksByIds("5d1e8b3a9c2f47e6b0a4c7d9e2f11008").get(0);
        final Boolean[] result = new Boolean[1];
        new DownloadOnLineFreeBookTask(app, book, "", "") {
            @Override
            protected void onSuccess(Object t) throws Exception {
                result[0] = (Boolean) t;
            }
        }.execute();
        // Up to 200 rounds 50 ms apart, about ten seconds, draining the main looper where
        // onSuccess runs.
        for (int i = 0; i < 200 && result[0] == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }

        assertEquals(Boolean.TRUE, result[0]);
        assertNotNull(new BookDao(app).getBookById("5d1e8b3a9c2f47e6b0a4c7d9e2f11008"));
        // More than ten bytes shows a real chapter body was written, not an empty file.
        assertTrue(IOUtil.getFileSize(PathUtil.getChapterContentPath("5d1e8b3a9c2f47e6b0a4c7d9e2f11008", "5d1e8b3a9c2f47e6b0a4c7d9e2f11008-01")) > 10);

        List<OnLineChapterInfo> chapters = DownloadOnLineFreeBookTask.loadChapterList("5d1e8b3a9c2f47e6b0a4c7d9e2f11008");
        // Index 3 is the fourth chapter, priced at 10 coins.
        OnLineChapterInfo paid = chapters.get(3);
        assertEquals(10, paid.getCoin());
        try {
            DownloadOnLineFreeBookTask.loadChapterContent(paid, book);
            fail("a paid chapter loaded without being bought");
        } catch (NotCanAutoDownloadException e) {
            // The exception carries the chapter that needs buying, with its full id.
            assertEquals("5d1e8b3a9c2f47e6b0a4c7d9e2f11008-04", e.getChapterInfo().getId());
        }
    }

    @Test
    public void theLocalChapterListSkipsEmptyEntriesAndKeepsAServerRename() throws Exception {
        Context app = SupperApplication.getAppContext();
        String id = "5d1e8b3a9c2f47e6b0a4c7d9e2f11008";
        Book book = new BookService().getBooksByIds(id).get(0);
        new BookDao(app).saveBook(book);
        // the stored list has an empty entry and an old name for the second chapter
        List<OnLineChapterInfo> chapters = new BookService().getChapterList(id);
        JsonArray stored = GsonUtil.getGson().toJsonTree(chapters).getAsJsonArray();
        // Index 2 of the server's list corresponds to index 1 of the loaded list; the assertions
        // below rely on that offset.
        stored.get(2).getAsJsonObject().addProperty("name", "旧名");
        // A trailing JSON null that the loaded list must leave out.
        stored.add(JsonNull.INSTANCE);
        IOUtil.mkDir(PathUtil.getOnlineBookDir(id));
        IOUtil.saveFileForText(PathUtil.getChapterListCachePath(id), stored.toString());
        List<OnLineChapterInfo> local = DownloadOnLineFreeBookTask.loadChapterList(id);
        assertEquals("旧名", local.get(1).getName());
        assertFalse(local.contains(null));

        // last checked after the first day: the server sends the later chapters again, none new
        ChapterUpdateRecord record = new ChapterUpdateRecord();
        record.setBookId(id);
        // Parsed in the default time zone; the test only needs an instant after the first day.
        record.setLastUpdateTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2025-03-01 12:00:00").getTime());
        new ChapterUpdateRecordDao(app).saveRecord(record);
        // Called directly, so the update finishes before the list is read again.
        new GetChapterInfoListByUpdateTask(app, book).call();
        // The resent chapter's server name replaces the stored old name.
        assertEquals(chapters.get(2).getName(), DownloadOnLineFreeBookTask.loadChapterList(id).get(1).getName());
    }
}
