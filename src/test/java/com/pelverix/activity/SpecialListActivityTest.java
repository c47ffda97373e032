/*
 * Checks that the specials list loads its first page and that tapping a special opens a
 * BookListActivity showing that special's books. The book list is built from the very intent the
 * specials screen started, so the hand-off between the two screens is covered. The waitFor and
 * settle polling helpers are shared from BookListActivityTest.
 */
package com.pelverix.activity;

import static com.pelverix.activity.BookListActivityTest.settle;
import static com.pelverix.activity.BookListActivityTest.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.pelverix.ServerStandIn;
import com.pelverix.base.SupperApplication;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = SupperApplication.class)
public class SpecialListActivityTest {

    @Rule
    public final ServerStandIn server = new ServerStandIn();

    @After
    public void tearDown() throws Exception {
        // Runs after every test, whether it passed or failed.
        settle();
    }

    @Test
    public void theSpecialsAreListedAndASpecialOpensItsBooks() throws Exception {
        final SpecialListActivity specials = Robolectric.buildActivity(SpecialListActivity.class,
                SpecialListActivity.createIntent(RuntimeEnvironment.getApplication())).setup().get();
        // The adapter is read only after page reaches 1, which marks the first page as loaded.
        waitFor(() -> specials.page == 1);
        assertEquals(4, specials.adapter.getCount());
        assertEquals("江湖夜话", specials.adapter.getItem(0).getData().getSeriesName());

        // Clicks the first special. getNextStartedActivity then returns the intent that the click
        // launched, and the book list is built from that intent as the system would build it.
        specials.listView.performItemClick(null, 0, 0);
        Intent intent = Shadows.shadowOf(specials).getNextStartedActivity();
        final BookListActivity books = Robolectric.buildActivity(BookListActivity.class, intent).setup().get();
        waitFor(() -> books.page == 1);
        assertEquals(4, books.adapter.getCount());
        assertEquals("剑起寒山", books.adapter.getItem(0).getData().getBookTitle());
        assertEquals("桃花渡", books.adapter.getItem(3).getData().getBookTitle());
    }
}
