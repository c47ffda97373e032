/*
 * Creates a folder on external storage holding a txt file, a doc file and a subfolder, then
 * browses into it with the file browser opened for group 7. Only the parent link, the subfolder
 * and the txt file must be listed. Picking the txt file imports it into the book database and
 * finishes the activity.
 */
package com.pelverix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.widget.ListView;

import com.pelverix.base.SupperApplication;
import com.pelverix.R;
import com.pelverix.db.BookDao;
import com.pelverix.model.Book;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = SupperApplication.class)
public class FileBrowserActivityTest {

    /**
     * Collects the list's items by position, so a whole listing can be compared with equals in one
     * assertion.
     */
    private static List<Object> rows(ListView list) {
        List<Object> rows = new ArrayList<Object>();
        for (int i = 0; i < list.getCount(); i++) {
            rows.add(list.getItemAtPosition(i));
        }
        return rows;
    }

    @Test
    public void showsFoldersAndBookFilesAndImportsThePickedOneIntoTheGroup() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "小说");
        FileUtils.writeStringToFile(new File(dir, "月光.txt"), "第一章 月光", StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(new File(dir, "说明.doc"), "不是书", StandardCharsets.UTF_8);
        new File(dir, "子目录").mkdirs();

        FileBrowserActivity browser = Robolectric.buildActivity(FileBrowserActivity.class,
                FileBrowserActivity.getLaunchIntent(RuntimeEnvironment.getApplication(), 7)).setup().get();
        ListView list = (ListView) browser.findViewById(R.id.act_file_browser_lv);
        // The folder row is found by its label rather than by a fixed position, because the
        // storage root may hold other entries.
        list.performItemClick(null, rows(list).indexOf("[目录] 小说"), 0);
        assertEquals(Arrays.asList(".. 返回上一级", "[目录] 子目录", "月光.txt"), rows(list));

        // Position 2 is the txt file, which comes after the parent link and the subfolder.
        list.performItemClick(null, 2, 0);
        BookDao dao = new BookDao(RuntimeEnvironment.getApplication());
        // The import runs asynchronously, so up to 500 polls of 20 ms, about ten seconds, wait for
        // the activity to finish itself.
        for (int i = 0; i < 500 && !browser.isFinishing(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue(browser.isFinishing());
        // The first stored book is the imported one. Its title drops the .txt extension, and its
        // group id of 7 comes from the launch intent.
        Book book = dao.getAllBooks().get(0);
        assertEquals("月光", book.getBookTitle());
        assertEquals(7, book.getGroupId());
        assertEquals(Book.BookType.TXT, book.getBookType());
    }
}
