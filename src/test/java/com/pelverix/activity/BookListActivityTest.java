/*
 * Lists a rank's books in BookListActivity page by page from the platform server, then opens one
 * book's details. Background loads run on roboguice's SafeAsyncTask pool, so tearDown waits for
 * that pool to be idle before the next test starts.
 */
package com.pelverix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Intent;
import android.view.View;

import com.pelverix.ServerStandIn;
import com.pelverix.base.SupperApplication;
import com.pelverix.model.Book;
import com.pelverix.model.Rank;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import roboguice.util.SafeAsyncTask;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = SupperApplication.class)
public class BookListActivityTest {

    @Rule
    public final ServerStandIn server = new ServerStandIn();

    @After
    public void tearDown() throws Exception {
        settle();
    }

    /** Reaches roboguice's task pool. */
    private abstract static class Tasks extends SafeAsyncTask<Void> {
        static ThreadPoolExecutor pool() {
            return (ThreadPoolExecutor) DEFAULT_EXECUTOR;
        }
    }

    /** Runs the UI thread until the background tasks are done, so none is left waiting on it. */
    static void settle() throws Exception {
        // Done means no task is running and none is queued; checking only the active count would
        // miss a task still waiting for a thread.
        waitFor(() -> Tasks.pool().getActiveCount() == 0 && Tasks.pool().getQueue().isEmpty());
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // The sleep sits in the update clause, so each failed check idles the main looper and then
        // pauses 50 ms; the deadline is 10 seconds.
        for (long end = System.currentTimeMillis() + 10000; !condition.call(); Thread.sleep(50)) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void aRankIsListedPageByPageAndABookOpensItsDetails() throws Exception {
        Rank rank = new Rank();
        rank.setID("r1");
        rank.setRankName("热门榜");
        final BookListActivity list = Robolectric.buildActivity(BookListActivity.class,
                BookListActivity.createRankIntent(RuntimeEnvironment.getApplication(), rank)).setup().get();
        // page counts the pages loaded so far.
        waitFor(() -> list.page == 1);
        assertEquals(10, list.adapter.getCount());
        assertEquals("灵山试炼", list.adapter.getItem(0).getData().getBookTitle());
        assertEquals(View.VISIBLE, list.moreView.getVisibility());

        list.moreView.performClick();
        waitFor(() -> list.page == 2);
        list.moreView.performClick();
        waitFor(() -> list.page == 3);
        // Pages of 10, 10 and 1 books give 21 in all; after the third page the more button is
        // hidden.
        assertEquals(21, list.adapter.getCount());
        assertEquals(View.GONE, list.moreView.getVisibility());

        // A null view is enough here; position 0 opens the first book, which is passed to the
        // details screen as the Serializable extra "data".
        list.listView.performItemClick(null, 0, 0);
        Intent details = Shadows.shadowOf(list).getNextStartedActivity();
        assertEquals(BookDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("5d1e8b3a9c2f47e6b0a4c7d9e2f11008", ((Book) details.getSerializableExtra("data")).getBookID());
    }
}
