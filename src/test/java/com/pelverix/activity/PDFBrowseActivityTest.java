/*
 * Fetches one book through BookService, downloads it from its details screen, and opens it in
 * PDFBrowseActivity. It then pages through the viewer, checking the page label and the enabled
 * state of the previous and next buttons at both ends. The details screen's download button serves
 * as the open button once its text has changed.
 */
package com.pelverix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.pelverix.R;
import com.pelverix.ServerStandIn;
import com.pelverix.base.SupperApplication;
import com.pelverix.http.BookService;
import com.pelverix.model.Book;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

// PdfRenderer is the stand-in from stubs/robolectric (robolectric.properties registers it).
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = SupperApplication.class)
public class PDFBrowseActivityTest {

    @Rule
    public final ServerStandIn server = new ServerStandIn();

    @Test
    public void theStoresPdfBookDownloadsWithItsKeyAndShowsItsPagesOneByOne() throws Exception {
        Book book = new BookService().getBooksByIds("5d1e8b3a9c2f47e6b0a4c7d9e2f11021").get(0);
        BookDetailsActivity details = Robolectric.buildActivity(BookDetailsActivity.class,
                BookDetailsActivity.newIntent(SupperApplication.getAppContext(), book)).setup().get();
        // The first click starts the download. The loop then waits up to 300 polls of 50 ms, about
        // fifteen seconds, for the button text to change to the open label.
        details.downloadTv.performClick();
        for (int i = 0; i < 300 && !"点击打开".contentEquals(details.downloadTv.getText()); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        // Clicked again once the download has finished, the same button starts PDFBrowseActivity
        // instead of downloading.
        details.downloadTv.performClick();
        Intent next = shadowOf(details).getNextStartedActivity();
        assertEquals(PDFBrowseActivity.class.getName(), next.getComponent().getClassName());

        PDFBrowseActivity screen = Robolectric.buildActivity(PDFBrowseActivity.class, next).setup().get();
        TextView pageText = (TextView) screen.findViewById(R.id.act_pdf_browse_page_tv);
        // The viewer opens on page 1 of 4, with previous disabled because there is no earlier
        // page.
        assertEquals("第1/4页", pageText.getText().toString());
        assertFalse(screen.findViewById(R.id.act_pdf_browse_prev).isEnabled());
        // Three next clicks move from page 1 to page 4, where next becomes disabled. One previous
        // click back to page 3 enables it again.
        for (int i = 0; i < 3; i++) {
            screen.findViewById(R.id.act_pdf_browse_next).performClick();
        }
        assertEquals("第4/4页", pageText.getText().toString());
        assertFalse(screen.findViewById(R.id.act_pdf_browse_next).isEnabled());
        screen.findViewById(R.id.act_pdf_browse_prev).performClick();
        assertEquals("第3/4页", pageText.getText().toString());
        assertTrue(screen.findViewById(R.id.act_pdf_browse_next).isEnabled());
    }
}
