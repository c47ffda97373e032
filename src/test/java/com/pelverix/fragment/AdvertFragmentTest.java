/*
 * Checks how AdvertFragment.processAdvertItemClick turns an advert's click url into a screen. A
 * leading command word and colon (huodong, bookid, series, partnerid) selects the target. A plain
 * http url opens the web view, and an unknown command only shows a toast. click builds an item
 * with the given url, runs the handler against a bare Activity and returns the intent it started,
 * or null if none was started.
 */
package com.pelverix.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.pelverix.activity.BookDetailsActivity;
import com.pelverix.activity.BookListActivity;
import com.pelverix.activity.WebViewActivity;
import com.pelverix.base.SupperApplication;
import com.pelverix.model.AdvertLocationItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = SupperApplication.class)
public class AdvertFragmentTest {

    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private Intent click(String clickUrl) {
        AdvertLocationItem item = new AdvertLocationItem();
        item.setTitle("广告");
        item.setClickUrl(clickUrl);
        AdvertFragment.processAdvertItemClick(item, activity);
        // Idles the main looper in case the handler posts its work, so any started intent is
        // recorded before it is read.
        ShadowLooper.idleMainLooper();
        return Shadows.shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void huodongOpensTheWholeUrlInTheWebViewWithSignIn() {
        // Everything after huodong: is kept, including the port and the query string.
        Intent intent = click("huodong:http://127.0.0.1:18480/act/Gift.html?from=shelf");

        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("http://127.0.0.1:18480/act/Gift.html?from=shelf", intent.getStringExtra("url"));
        // huodong links are opened with check_login set.
        assertTrue(intent.getBooleanExtra("check_login", false));
    }

    @Test
    public void eachCommandOpensItsScreen() {
        // The id passes through unchanged as the bookId extra.
        Intent book = click("bookid:5d1e8b3a9c2f47e6b0a4c7d9e2f11008");
        assertEquals(BookDetailsActivity.class.getName(), book.getComponent().getClassName());
        assertEquals("5d1e8b3a9c2f47e6b0a4c7d9e2f11008", book.getStringExtra("bookId"));

        // series and partnerid both open BookListActivity. They differ only in list_type, and the
        // value after the colon goes in value.
        Intent special = click("series:s2");
        assertEquals(BookListActivity.class.getName(), special.getComponent().getClassName());
        assertEquals("special", special.getStringExtra("list_type"));
        assertEquals("s2", special.getStringExtra("value"));

        Intent partner = click("partnerid:p01");
        assertEquals("partner", partner.getStringExtra("list_type"));
        assertEquals("p01", partner.getStringExtra("value"));

        Intent web = click("http://example.com/News.html");
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        // A plain url may be split between the prefix and url extras. Only the two joined together
        // are pinned to the clicked address.
        assertEquals("http://example.com/News.html", web.getStringExtra("prefix") + web.getStringExtra("url"));
    }

    @Test
    public void anUnknownCommandOnlyToasts() {
        // No screen is started, and the toast ends with the command word that was not recognised.
        assertNull(click("game:42"));
        assertEquals("未实现game", ShadowToast.getTextOfLatestToast());
    }
}
