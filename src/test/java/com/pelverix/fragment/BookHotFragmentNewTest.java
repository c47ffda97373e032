/*
 * Checks the hot books fragment: its sections, partner grid and auto-scrolling banner, what
 * changes when the reader switches hobby, and that the banner's scroll runnable is posted only
 * while the fragment has a view. shown flattens a view tree into one string of texts and list item
 * titles, so tests can wait for and assert on content without knowing the layout. The hobby is set
 * to 2 through ShareRefrenceUtil before the fragment is created, and pressing the man button must
 * change it to 1. settle from BookCategorySpecialFragmentTest runs after each test so no load is
 * left running.
 */
package com.pelverix.fragment;

import static com.pelverix.fragment.BookCategorySpecialFragmentTest.settle;
import static com.pelverix.fragment.BookCategorySpecialFragmentTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;

import com.core.sdk.ui.adapter.AdapterItem;
import com.pelverix.R;
import com.pelverix.ServerStandIn;
import com.pelverix.base.SupperApplication;
import com.pelverix.model.AdvertLocationItem;
import com.pelverix.model.Book;
import com.pelverix.util.ShareRefrenceUtil;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.time.Duration;

import roboguice.activity.RoboFragmentActivity;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = SupperApplication.class)
public class BookHotFragmentNewTest {

    @Rule
    public final ServerStandIn server = new ServerStandIn();

    @After
    public void tearDown() throws Exception {
        settle();
    }

    /** The texts of the views under v and the titles of the books its lists hold. */
    static String shown(View v) {
        StringBuilder text = new StringBuilder();
        if (v instanceof TextView) {
            text.append(((TextView) v).getText()).append('|');
        }
        // A list's items are read from its adapter rather than its child views, since an adapter
        // view may hold more items than it has children; the else branch keeps an AdapterView's
        // own children from also being walked.
        if (v instanceof AdapterView) {
            Adapter adapter = ((AdapterView<?>) v).getAdapter();
            // A null adapter, as on a list not yet bound, adds nothing.
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                // Each item must be an AdapterItem whose data is a Book or an AdvertLocationItem;
                // any other data type fails the cast.
                Object data = ((AdapterItem<?, ?>) adapter.getItem(i)).getData();
                text.append(data instanceof Book ? ((Book) data).getBookTitle() : ((AdvertLocationItem) data).getTitle()).append('|');
            }
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                text.append(shown(((ViewGroup) v).getChildAt(i)));
            }
        }
        return text.toString();
    }

    @Test
    public void switchingTheHobbyReloadsTheSectionsAndPartners() throws Exception {
        ShareRefrenceUtil.setHobbyTagId(2);
        RoboFragmentActivity activity = Robolectric.buildActivity(RoboFragmentActivity.class).setup().get();
        final BookHotFragmentNew fragment = new BookHotFragmentNew();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        activity.getSupportFragmentManager().executePendingTransactions();
        // Waiting for both a section title and the partner grid field means the later checks run
        // on a fully built screen.
        waitFor(() -> shown(fragment.rootLayout).contains("月光信笺") && fragment.advertGridView != null);
        assertTrue(shown(fragment.rootLayout).contains("热门推荐|"));
        assertTrue(shown(fragment.rootLayout).contains("言心文学"));
        // the banner goes round without end and moves on by itself (the first tick stays on page 0)
        assertEquals(Integer.MAX_VALUE, fragment.advertAdapter.getCount());
        // Advancing the main looper's clock by 10 seconds runs the banner's delayed posts that
        // fall in that span; the assertion pins the page they leave it on at 1.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(1, fragment.advertViewPager.getCurrentItem());

        // After the switch, the wait needs both a new book title and a new partner name to appear
        // before the old ones are checked gone.
        activity.findViewById(R.id.fg_book_hot_new_button_man).performClick();
        waitFor(() -> shown(fragment.rootLayout).contains("剑起寒山") && shown(fragment.rootLayout).contains("寒山武侠"));

        String sections = shown(fragment.rootLayout);
        assertFalse(sections.contains("月光信笺"));
        assertFalse(sections.contains("言心文学"));
        assertEquals(1, ShareRefrenceUtil.getHobbyTagId());
        // Counting direct children that contain a partner grid checks that the reload replaced the
        // old partner block rather than adding a second one.
        int partnerGrids = 0;
        for (int i = 0; i < fragment.rootLayout.getChildCount(); i++) {
            partnerGrids += fragment.rootLayout.getChildAt(i).findViewById(R.id.layout_advert_location_item_gv) != null ? 1 : 0;
        }
        assertEquals(1, partnerGrids);

        // The first child is the first section; its more link must carry the section's list type,
        // key and title in the intent.
        fragment.rootLayout.getChildAt(0).findViewById(R.id.layout_hot_list_title_tv_more).performClick();
        Intent more = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals("section", more.getStringExtra("list_type"));
        assertEquals("hot", more.getStringExtra("value"));
        assertEquals("热门推荐", more.getStringExtra("title"));
    }

    @Test
    public void bannersThatComeAfterTheViewIsGoneScrollOnlyOnceItIsBack() throws Exception {
        ShareRefrenceUtil.setHobbyTagId(2);
        RoboFragmentActivity activity = Robolectric.buildActivity(RoboFragmentActivity.class).setup().get();
        BookHotFragmentNew fragment = new BookHotFragmentNew();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        activity.getSupportFragmentManager().executePendingTransactions();
        // Detaching straight after the add takes the view away while the first loads may still be
        // running, so their results arrive with no view attached.
        activity.getSupportFragmentManager().beginTransaction().detach(fragment).commit();
        activity.getSupportFragmentManager().executePendingTransactions();
        settle();
        // While detached, handler must hold no pending autoScrollRunnable, so the banner does not
        // scroll a view that is gone.
        assertFalse(fragment.handler.hasCallbacks(fragment.autoScrollRunnable));

        activity.getSupportFragmentManager().beginTransaction().attach(fragment).commit();
        activity.getSupportFragmentManager().executePendingTransactions();
        settle();
        // Reattaching rebuilds the view, and once the reload settles the runnable is posted again.
        assertTrue(fragment.handler.hasCallbacks(fragment.autoScrollRunnable));
    }
}
