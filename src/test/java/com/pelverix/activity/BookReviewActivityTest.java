/*
 * Builds the review list activity under the ServerStandIn rule and waits until its first page has
 * loaded. It then clicks a row and checks that the detail intent it starts carries that row's
 * review.
 */
package com.pelverix.activity;

import static com.pelverix.activity.BookListActivityTest.settle;
import static com.pelverix.activity.BookListActivityTest.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.pelverix.ServerStandIn;
import com.pelverix.base.SupperApplication;
import com.pelverix.model.BookReviewInfo;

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
public class BookReviewActivityTest {

    @Rule
    public final ServerStandIn server = new ServerStandIn();

    /**
     * BookListActivityTest.settle runs after every test, including when an assertion has failed.
     */
    @After
    public void tearDown() throws Exception {
        settle();
    }

    @Test
    public void theReviewsAreListedAndARowOpensItsReview() throws Exception {
        final BookReviewActivity reviews = Robolectric.buildActivity(BookReviewActivity.class,
                BookReviewActivity.newIntent(RuntimeEnvironment.getApplication())).setup().get();
        // Loading happens asynchronously, so the row count is only checked once page has reached
        // 1.
        waitFor(() -> reviews.page == 1);
        assertEquals(8, reviews.adapter.getCount());

        // Position 2 with id 2 and no view is the third row, and the click on it starts
        // BookReviewDetailActivity.
        reviews.listView.performItemClick(null, 2, 2);
        Intent intent = Shadows.shadowOf(reviews).getNextStartedActivity();
        assertEquals(BookReviewDetailActivity.class.getName(), intent.getComponent().getClassName());
        // The review travels as a Serializable under the key data, so its title and its rating of
        // 10 must match the third review.
        BookReviewInfo review = (BookReviewInfo) intent.getSerializableExtra("data");
        assertEquals("剑起寒山", review.getBookTitle());
        assertEquals(10, review.getBookRating());
    }
}
