/*
 * Downloads books through BookDownloadRoboTask the way the screens do. An event goes to the
 * application, TaskService runs the task, and a watcher callback reports the end. The download
 * helper blocks on a latch released by success, error or cancel, and rethrows any task error. The
 * tests check the stored BookDao row, the file size, the EPUB unpacking, and the resume from a
 * partial _bak file.
 */
package com.pelverix.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Message;

import com.core.sdk.core.BaseApplication;
import com.core.sdk.core.BaseEvent;
import com.core.sdk.core.MessageSendListener;
import com.core.sdk.task.IWatcherCallback;
import com.core.sdk.task.Task;
import com.pelverix.ServerStandIn;
import com.pelverix.base.SupperApplication;
import com.pelverix.db.BookDao;
import com.pelverix.http.BookService;
import com.pelverix.model.Book;
import com.pelverix.util.PathUtil;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = SupperApplication.class)
public class BookDownloadRoboTaskTest {

    @Rule
    public final ServerStandIn server = new ServerStandIn();

    @Test
    public void freeTxtAndEpubBooksAreDownloadedThroughTaskServiceAndStored() throws Exception {
        // Returned in id order, so the second book is the EPUB one checked at the end.
        List<Book> books = new BookService().getBooksByIds("5d1e8b3a9c2f47e6b0a4c7d9e2f11001:::5d1e8b3a9c2f47e6b0a4c7d9e2f11007");
        BookDao bookDao = new BookDao(SupperApplication.getAppContext());
        for (Book book : books) {
            download(book);
            Book stored = bookDao.getBookById(book.getBookID());
            assertNotNull(stored);
            // The stored row must carry its second key once the download finishes.
            assertNotNull(stored.getBookKey2());
            // The file on disk must be exactly as long as the size the server reported.
            assertEquals(book.getBookSize(), new File(PathUtil.getBookFilePath(stored)).length());
        }
        // The EPUB archive must be unpacked under the book's unzip path, with its first chapter
        // present.
        assertTrue(new File(PathUtil.getBookUnzipPath(books.get(1)), "OEBPS/chapter1.xhtml").exists());
    }

    @Test
    public void aDownloadResumesFromWhatAnEarlierAttemptLeft() throws Exception {
        Book book = new BookService().getBooksByIds("5d1e8b3a9c2f47e6b0a4c7d9e2f11009").get(0);
        String original = IOUtils.toString(getClass().getResourceAsStream("/stubdata/books/5d1e8b3a9c2f47e6b0a4c7d9e2f11009.txt"), StandardCharsets.UTF_8);
        String savePath = PathUtil.getBookFilePath(book);
        // ten bytes an interrupted attempt left behind (marked so the resume shows)
        FileUtils.writeStringToFile(new File(savePath + "_bak"), "XXXXXXXXXX", StandardCharsets.UTF_8);

        download(book);

        // The first ten characters come from the partial file and the rest from the server, so
        // only what followed the ten bytes already present was fetched.
        assertEquals("XXXXXXXXXX" + original.substring(10), FileUtils.readFileToString(new File(savePath), StandardCharsets.UTF_8));
    }

    /** Queues the book's download with TaskService, as the screens do, and waits for its end. */
    private static void download(Book book) throws Exception {
        // Ends the wait on success, error or cancel; the array lets the anonymous callback hand an
        // error out, since a captured local cannot be reassigned.
        final CountDownLatch done = new CountDownLatch(1);
        final Throwable[] error = new Throwable[1];
        MessageSendListener sender = new MessageSendListener() {
            // Only events are forwarded, to the application, which is how the download request
            // reaches the task; every message method drops its input.
            public void sendEvent(BaseEvent event) {
                ((BaseApplication) SupperApplication.getAppContext()).sendEvent(event);
            }

            public void sendMessage(Message msg) {
            }

            public void sendEmptyMessage(int what) {
            }

            public void sendMessageDelayed(Message msg, long delayMillis) {
            }

            public void sendEmptyMessageDelayed(int what, long delayMillis) {
            }
        };
        BookDownloadRoboTask.sendDownloadEvent(sender, new IWatcherCallback<Object>() {
            public void onCreated(Task task) {
            }

            public void onStatusChanged(String taskId, Task task, Task.Status oldStatus, Task.Status newStatus) {
            }

            public void onProgressUpdate(String taskId, Task.Progress progress) {
            }

            public void onSuccess(String taskId, Object result) {
                done.countDown();
            }

            public void onError(String taskId, Throwable e) {
                error[0] = e;
                done.countDown();
            }

            public void onCanceled(String taskId) {
                done.countDown();
            }

            public int getType() {
                return 1;
            }

            public boolean isDisabled() {
                return false;
            }
        }, book);
        // A twenty-second bound; a timeout fails with its own message instead of hanging the run.
        assertTrue("download timed out", done.await(20, TimeUnit.SECONDS));
        if (error[0] != null) {
            // The task's error becomes the cause, so its stack trace shows in the failure.
            throw new AssertionError("download failed", error[0]);
        }
    }
}
