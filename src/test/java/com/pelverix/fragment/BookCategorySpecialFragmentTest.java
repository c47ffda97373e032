/*
 * Drives the category fragment inside a bare RoboFragmentActivity and checks that tapping a
 * category or a rank opens a book list showing the expected first page. setUp attaches the
 * fragment, and each test then polls with waitFor, which keeps draining the main looper until a
 * condition holds, because the fragment's data arrives from roboguice's background pool. The
 * static helpers settle, waitFor and titles are shared with the other fragment tests in this
 * package. tearDown calls settle so no task from one test is still running when the next begins.
 */
package com.pelverix.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.core.sdk.ui.adapter.AdapterItem;
import com.pelverix.R;
import com.pelverix.ServerStandIn;
import com.pelverix.activity.BookListActivity;
import com.pelverix.activity.BookListPagerActivity;
import com.pelverix.base.SupperApplication;
import com.pelverix.model.Book;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import roboguice.activity.RoboFragmentActivity;
import roboguice.util.SafeAsyncTask;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = SupperApplication.class)
public class BookCategorySpecialFragmentTest {

    @Rule
    public final ServerStandIn server = new ServerStandIn();

    private RoboFragmentActivity activity;
    private BookCategorySpecialFragment fragment;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(RoboFragmentActivity.class).setup().get();
        fragment = new BookCategorySpecialFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        // executePendingTransactions makes the add happen now, so the fragment's views exist
        // before any test touches them.
        activity.getSupportFragmentManager().executePendingTransactions();
    }

    @After
    public void tearDown() throws Exception {
        settle();
    }

    /** Reaches roboguice's task pool. */
    private abstract static class Tasks extends SafeAsyncTask<Void> {
        /**
         * Subclassing SafeAsyncTask is what makes its protected static DEFAULT_EXECUTOR reachable
         * here; the cast to ThreadPoolExecutor is needed for getActiveCount and getQueue.
         */
        static ThreadPoolExecutor pool() {
            return (ThreadPoolExecutor) DEFAULT_EXECUTOR;
        }
    }

    /** Runs the UI thread until the background tasks are done, so none is left waiting on it. */
    static void settle() throws Exception {
        // Both the active count and the queue are checked, because a task waiting in the queue has
        // not yet raised the active count above zero.
        waitFor(() -> Tasks.pool().getActiveCount() == 0 && Tasks.pool().getQueue().isEmpty());
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // The condition is tested before each round, so one that already holds returns at once
        // without idling; otherwise the main looper is drained, the thread sleeps 50 ms and the
        // loop tries again until 10 seconds have passed, when the test fails.
        for (long end = System.currentTimeMillis() + 10000; !condition.call(); Thread.sleep(50)) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            ShadowLooper.idleMainLooper();
        }
    }

    /** The titles a book list screen shows once its first page is in. */
    static List<String> titles(Activity list) throws Exception {
        final ListView listView = (ListView) list.findViewById(R.id.act_book_list_lv);
        final View empty = list.findViewById(R.id.act_book_list_empty);
        // Footer rows count in the adapter, so with one footer the list counts as loaded only once
        // getCount reaches 2; a visible empty view ends the wait for a list with no results.
        waitFor(() -> listView.getAdapter().getCount() > listView.getFooterViewsCount() || empty.getVisibility() == View.VISIBLE);
        List<String> titles = new ArrayList<String>();
        // Footer rows sit after the data, so leaving out the last getFooterViewsCount positions
        // keeps just the books: 4 adapter rows with 1 footer give 3 titles.
        for (int i = 0; i < listView.getAdapter().getCount() - listView.getFooterViewsCount(); i++) {
            titles.add(((AdapterItem<Book, ?>) listView.getAdapter().getItem(i)).getData().getBookTitle());
        }
        return titles;
    }

    @Test
    public void aCategoryOpensTheListOfItsBooks() throws Exception {
        // All six categories must be bound before the click, or position 0 might not exist yet.
        waitFor(() -> fragment.categoryAdapter.getCount() == 6);
        fragment.categoryGrid.performItemClick(null, 0, 0);

        // Robolectric records started activities instead of launching them, so the intent is
        // replayed into a real BookListPagerActivity to see what it loads.
        Intent intent = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(BookListPagerActivity.class.getName(), intent.getComponent().getClassName());
        BookListPagerActivity list = Robolectric.buildActivity(BookListPagerActivity.class, intent).setup().get();
        assertEquals("[青石巷的猫, 夜班地铁, 老街照相馆]", titles(list).toString());
    }

    @Test
    public void moreShowsTheRankTabWhoseRanksOpenTheirLists() throws Exception {
        waitFor(() -> fragment.verticalRankAdapter.getCount() == 4);
        assertEquals("更多", fragment.verticalRankAdapter.getItem(3).getData().getRankName());
        // Clicking position 3 of tagGrid must make specialLayout visible, after which the
        // horizontal rank list fills with three ranks.
        fragment.tagGrid.performItemClick(null, 3, 3);
        assertEquals(View.VISIBLE, fragment.specialLayout.getVisibility());
        waitFor(() -> fragment.horizontalRankAdapter.getCount() == 3);
        // a pull down at the top of the list loads it again
        fragment.horizontalRankAdapter.clearItems();
        fragment.horizontalRankAdapter.notifyDataSetChanged();
        long t = SystemClock.uptimeMillis();
        // The down at y 10 and the up at y 600 form a 590 pixel downward drag that starts near the
        // top, with no move events in between.
        fragment.rankListView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        fragment.rankListView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 600, 0));
        waitFor(() -> fragment.horizontalRankAdapter.getCount() == 3);

        // Position 1 is the second horizontal rank; its list's first page must hold ten books.
        fragment.rankListView.performItemClick(null, 1, 1);
        Intent intent = Shadows.shadowOf(activity).getNextStartedActivity();
        Activity list = Robolectric.buildActivity(BookListActivity.class, intent).setup().get();
        List<String> books = titles(list);
        assertEquals(10, books.size());
        assertEquals("北方的雪", books.get(0));
    }
}
