/*
 * Exercises the search fragment: keyword searches through the text box or the keyboard's send
 * action, the rotating hot keyword and review panels, and the per-review actions for opening,
 * collecting, downloading and reading a book. Searches and row clicks are checked by the intent
 * they start, which is then replayed into the target activity to inspect what it shows. Review
 * rows are built on demand through the adapter's getView, so each check reads what the adapter
 * would draw at that moment. Background work is awaited with waitFor, and settle runs after each
 * test.
 */
package com.pelverix.fragment;

import static com.pelverix.fragment.BookCategorySpecialFragmentTest.titles;
import static com.pelverix.fragment.BookCategorySpecialFragmentTest.settle;
import static com.pelverix.fragment.BookCategorySpecialFragmentTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;

import com.core.sdk.utils.GsonUtil;
import com.pelverix.R;
import com.pelverix.ServerStandIn;
import com.pelverix.activity.BookListActivity;
import com.pelverix.activity.BookReadingActivityNew;
import com.pelverix.activity.BookReviewDetailActivity;
import com.pelverix.base.SupperApplication;
import com.pelverix.holder.BookReviewStatus;
import com.pelverix.model.BookReviewInfo;
import com.pelverix.model.User;
import com.pelverix.task.MyFavoritesBooksLoadTask;
import com.pelverix.util.ShareRefrenceUtil;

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
import org.robolectric.shadows.ShadowToast;

import roboguice.activity.RoboFragmentActivity;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = SupperApplication.class)
public class BookSearchFragmentTest {

    @Rule
    public final ServerStandIn server = new ServerStandIn();

    private RoboFragmentActivity activity;
    private BookSearchFragment fragment;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(RoboFragmentActivity.class).setup().get();
        fragment = new BookSearchFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        activity.getSupportFragmentManager().executePendingTransactions();
    }

    @After
    public void tearDown() throws Exception {
        settle();
    }

    /**
     * Both entry points, the IME send action and the search icon, must lead to the same search;
     * after the main looper runs the posted work, the next started activity is returned, or null
     * when none was started.
     */
    private Intent search(String keyword, boolean imeSend) {
        fragment.searchEdit.setText(keyword);
        if (imeSend) {
            fragment.searchEdit.onEditorAction(EditorInfo.IME_ACTION_SEND);
        } else {
            fragment.searchIcon.performClick();
        }
        ShadowLooper.idleMainLooper();
        return Shadows.shadowOf(activity).getNextStartedActivity();
    }

    /** The review row at position, as the list would draw it. */
    private View reviewRow(int position) {
        // Passing null as the convert view forces a fresh row, so the result never depends on a
        // row built earlier.
        return fragment.commentsAdapter.getView(position, null, fragment.commentsListView);
    }

    @Test
    public void aKeywordListsTheBooksItMatches() throws Exception {
        Intent twoHits = search("萧远", false);
        // Two books match this keyword; the list screen is built from the recorded intent to read
        // them.
        assertEquals("[剑起寒山, 云中客栈]", titles(Robolectric.buildActivity(BookListActivity.class, twoHits).setup().get()).toString());

        // With no match the list comes back empty, which titles detects through the visible empty
        // view.
        Intent none = search("恐龙", true);
        assertEquals("[]", titles(Robolectric.buildActivity(BookListActivity.class, none).setup().get()).toString());
    }

    @Test
    public void anEmptyKeywordOnlyToasts() {
        // A keyword of spaces only counts as empty: no activity starts, and the only effect is the
        // toast.
        assertNull(search("  ", false));
        assertEquals("请输入关键字", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void hotKeywordsShowEightAtATimeAndRefreshRotates() throws Exception {
        // Eight keywords make one batch; the test waits until that batch is bound.
        waitFor(() -> fragment.hotKeyAdapter.getCount() == 8);
        assertEquals("猫", fragment.hotKeyAdapter.getItem(0).getData().getStr());
        // The asserts follow the click with no wait, so the rotation works on keywords already
        // loaded; the next batch runs past the end of the list and wraps, bringing the former
        // first keyword back at index 4.
        fragment.hotKeyRefreshView.performClick();
        assertEquals("萧远", fragment.hotKeyAdapter.getItem(0).getData().getStr());
        assertEquals("猫", fragment.hotKeyAdapter.getItem(4).getData().getStr());
    }

    @Test
    public void reviewsShowThreeAtATimeAndARowOpensTheReview() throws Exception {
        waitFor(() -> fragment.commentsAdapter.getCount() == 3);
        assertEquals("灵山试炼", fragment.commentsAdapter.getItem(0).getData().getBookTitle());
        assertEquals("2025-06-01", ((TextView) reviewRow(0).findViewById(R.id.item_book_review_list_date)).getText().toString());
        assertEquals("2025-05-28", ((TextView) reviewRow(1).findViewById(R.id.item_book_review_list_date)).getText().toString());
        // One refresh moves on by three reviews, again with no wait, so a different book becomes
        // the first row.
        fragment.commentsRefreshView.performClick();
        assertEquals("雨季花店", fragment.commentsAdapter.getItem(0).getData().getBookTitle());

        // Position 0 after the refresh opens that review's detail screen, whose content is checked
        // after replaying the intent.
        fragment.commentsListView.performItemClick(null, 0, 0);
        Intent intent = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(BookReviewDetailActivity.class.getName(), intent.getComponent().getClassName());
        BookReviewDetailActivity detail = Robolectric.buildActivity(BookReviewDetailActivity.class, intent).setup().get();
        assertTrue(((TextView) detail.findViewById(R.id.act_book_review_detail_content)).getText().toString().startsWith("雨季、花店"));
    }

    @Test
    public void aRowReusedForAReviewWithoutACoverShowsTheDefaultCover() throws Exception {
        waitFor(() -> fragment.commentsAdapter.getCount() == 3);
        View row = reviewRow(0);
        ImageView cover = (ImageView) row.findViewById(R.id.item_book_review_book);
        // Painting the row's cover red marks it, so the final check proves the cover was replaced
        // rather than left over from the earlier binding.
        cover.setImageDrawable(new ColorDrawable(Color.RED));
        // The added review has no cover field and lands at position 3, because three reviews are
        // already bound.
        fragment.commentsAdapter.addItem(GsonUtil.getGson().fromJson("{\"bookID\":\"x1\",\"bookTitle\":\"无封面\","
                + "\"bookCommentsDate\":\"2025-01-01 10:00:00\"}", BookReviewInfo.class), new BookReviewStatus(false));
        // Rebinding the marked row for position 3 must set the default cover resource instead of
        // keeping the old drawable.
        fragment.commentsAdapter.getView(3, row, fragment.commentsListView);
        assertEquals(R.drawable.ic_book_default, Shadows.shadowOf(cover.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void theCollectButtonTogglesTheFavourite() throws Exception {
        // A user is stored so collecting runs for a signed-in reader, and the favourites cache is
        // cleared so nothing from an earlier test counts as collected.
        User user = new User();
        user.setUserID("reader01");
        user.setLgaxy("pass123");
        ShareRefrenceUtil.setUser(user);
        MyFavoritesBooksLoadTask.clearCache();
        waitFor(() -> fragment.commentsAdapter.getCount() == 3);
        TextView collect = (TextView) reviewRow(1).findViewById(R.id.item_book_review_collect);
        assertEquals("未收藏", collect.getText().toString());

        // The success toast marks the end of the background collect; only then is the label read
        // again from a newly built row.
        collect.performClick();
        waitFor(() -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(MyFavoritesBooksLoadTask.isBookCollected("5d1e8b3a9c2f47e6b0a4c7d9e2f11001"));
        assertEquals("已收藏", ((TextView) reviewRow(1).findViewById(R.id.item_book_review_collect)).getText().toString());

        // The second click goes to a freshly built row, whose button sees the book as collected
        // and so removes it.
        reviewRow(1).findViewById(R.id.item_book_review_collect).performClick();
        waitFor(() -> "取消收藏成功".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(MyFavoritesBooksLoadTask.isBookCollected("5d1e8b3a9c2f47e6b0a4c7d9e2f11001"));
    }

    @Test
    public void aFreeOnlineBookIsFetchedAndOpened() throws Exception {
        waitFor(() -> fragment.commentsAdapter.getCount() == 3);
        TextView type = (TextView) reviewRow(0).findViewById(R.id.item_book_review_type);
        // A free online book is labelled as free; tapping the label must fetch the book and open
        // the reader.
        assertEquals("免费", type.getText().toString());
        type.performClick();
        // peekNextStartedActivity leaves the intent in place, so the following
        // getNextStartedActivity can still read it.
        waitFor(() -> Shadows.shadowOf(activity).peekNextStartedActivity() != null);
        Intent reader = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(BookReadingActivityNew.class.getName(), reader.getComponent().getClassName());
        // Each poll builds row 0 anew until its label reads as open, showing the fetched book is
        // now on the device.
        waitFor(() -> "打开".equals(((TextView) reviewRow(0).findViewById(R.id.item_book_review_type)).getText().toString()));

        // the rotation brings the book back (reviews 6, 7, 0) still shown as on the device
        settle();
        // settle first lets the fetch task end; the two refreshes then move from the first batch
        // through the second to the one that wraps.
        fragment.commentsRefreshView.performClick();
        fragment.commentsRefreshView.performClick();
        assertEquals("灵山试炼", fragment.commentsAdapter.getItem(2).getData().getBookTitle());
        // Row 2 is built from scratch, so its open label must come from the book's saved state,
        // not from the row changed earlier.
        assertEquals("打开", ((TextView) reviewRow(2).findViewById(R.id.item_book_review_type)).getText().toString());
    }

    @Test
    public void anotherBookIsQueuedForDownloadThenShownAsOnTheDevice() throws Exception {
        waitFor(() -> fragment.commentsAdapter.getCount() == 3);
        // The button on row 1 queues a download instead of opening a reader; waitFor only sees the
        // latest toast, so the queued toast must be caught before the finished one replaces it.
        reviewRow(1).findViewById(R.id.item_book_review_type).performClick();
        waitFor(() -> "青石巷的猫已加入到下载队列!".equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> "书籍下载完成".equals(ShadowToast.getTextOfLatestToast()));
        // Once downloaded, the row's label turns to open, as for the online book above.
        waitFor(() -> "打开".equals(((TextView) reviewRow(1).findViewById(R.id.item_book_review_type)).getText().toString()));
    }
}
