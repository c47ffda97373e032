/*
 * Runs GlobalSearchTask over a three-chapter TXT book opened with BaseReaderHelper. It checks that
 * every hit is posted to the given Handler as it is found and also returned in the final list. The
 * test collects posted messages and the onSuccess result on the main looper. It drains that looper
 * until the result arrives.
 */
package com.pelverix.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.pelverix.core.old.BaseReaderHelper;
import com.pelverix.model.Book;
import com.pelverix.util.ReglexUtil;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class GlobalSearchTaskTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void eachHitIsPostedAsItIsFound() throws Exception {
        File file = folder.newFile("b.txt");
        // Each chapter's body holds the search character once and no heading holds it, so three
        // hits are expected, one per chapter.
        FileUtils.writeStringToFile(file, "第一章 甲\n山高月小。\n第二章 乙\n月落乌啼。\n第三章 丙\n水落石出，月明星稀。\n", "UTF-8");
        Book book = new Book();
        book.setBookID("b1");
        book.setBookFormat("TXT");
        BaseReaderHelper helper = BaseReaderHelper.openTxt(book, file.getPath(), null, null);

        final List<Message> posted = new ArrayList<Message>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Message.obtain copies the message, because the looper recycles the original
                // after handleMessage returns.
                posted.add(Message.obtain(msg));
            }
        };
        final List<Object> result = new ArrayList<Object>();
        new GlobalSearchTask(RuntimeEnvironment.getApplication(), handler, "月", book, helper.getChapterList()) {
            @Override
            protected void onSuccess(Object o) throws Exception {
                result.add(o);
            }
        }.execute();
        // Drains the main looper, where the hits and onSuccess are delivered, for at most ten
        // seconds.
        long end = System.currentTimeMillis() + 10000;
        while (result.isEmpty() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        List<?> hits = (List<?>) result.get(0);
        assertEquals(3, hits.size());
        assertEquals(3, posted.size());
        for (int i = 0; i < 3; i++) {
            assertEquals(GlobalSearchTask.MSG_SEARCH_RESULT, posted.get(i).what);
            // The posted objects are the very instances in the final list, in the same order.
            assertSame(hits.get(i), posted.get(i).obj);
        }
        ReglexUtil.SearchResult last = (ReglexUtil.SearchResult) hits.get(2);
        // Chapter positions count from 0, so the third chapter is position 2.
        assertEquals(2, last.getChapterPosition());
        assertTrue(last.getContent().contains("月明星稀"));
    }
}
