package com.pelverix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.widget.TextView;

import com.core.sdk.utils.GsonUtil;
import com.pelverix.R;
import com.pelverix.model.Book;
import com.pelverix.util.PDFReaderUtil;
import com.pelverix.util.PathUtil;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// PdfRenderer's native code does not run on the JVM: the shadows below read the page count from the file and draw nothing.
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = {PDFBrowseActivityTest.ShadowRenderer.class, PDFBrowseActivityTest.ShadowRendererPage.class})
public class PDFBrowseActivityTest {

    @Implements(PdfRenderer.class)
    public static class ShadowRenderer {
        @RealObject
        PdfRenderer real;
        int pages;

        @Implementation
        protected void __constructor__(ParcelFileDescriptor input) throws Exception {
            String pdf = new String(IOUtils.toByteArray(new FileInputStream(input.getFileDescriptor())), "ISO-8859-1");
            Matcher m = Pattern.compile("/Type\\s*/Page[^s]").matcher(pdf);
            while (m.find()) {
                pages++;
            }
        }

        @Implementation
        protected int getPageCount() {
            return pages;
        }

        @Implementation
        protected PdfRenderer.Page openPage(int index) {
            return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                    ReflectionHelpers.ClassParameter.from(PdfRenderer.class, real),
                    ReflectionHelpers.ClassParameter.from(int.class, index));
        }

        @Implementation
        protected void close() {
        }
    }

    @Implements(PdfRenderer.Page.class)
    public static class ShadowRendererPage {
        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
        }

        @Implementation
        protected int getWidth() {
            return 200;
        }

        @Implementation
        protected int getHeight() {
            return 300;
        }

        @Implementation
        protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
        }

        @Implementation
        protected void close() {
        }
    }

    @Test
    public void aPdfBookShowsItsPagesOneByOne() throws Exception {
        Book book = GsonUtil.getGson().fromJson("{\"bookID\":\"9100\",\"bookTitle\":\"画册\",\"bookFormat\":\"PDFV2\","
                + "\"bookURL\":\"http://h/books/9100.pdf\",\"bookKey2\":\"k\",\"bookFrom\":1}", Book.class);
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n"
                + "2 0 obj<</Type/Pages/Kids[3 0 R 4 0 R 5 0 R]/Count 3>>endobj\n");
        for (int i = 3; i <= 5; i++) {
            pdf.append(i).append(" 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 200 300]>>endobj\n");
        }
        pdf.append("trailer<</Root 1 0 R>>\n%%EOF\n");
        FileUtils.writeStringToFile(new File(PathUtil.getBookFilePath(book)), pdf.toString(), "ISO-8859-1");

        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        PDFReaderUtil.openPdfBook(host, book);
        Intent next = shadowOf(host).getNextStartedActivity();
        PDFBrowseActivity screen = Robolectric.buildActivity(PDFBrowseActivity.class, next).setup().get();
        TextView pageText = (TextView) screen.findViewById(R.id.act_pdf_browse_page_tv);
        assertEquals("第1/3页", pageText.getText().toString());
        screen.findViewById(R.id.act_pdf_browse_next).performClick();
        screen.findViewById(R.id.act_pdf_browse_next).performClick();
        assertEquals("第3/3页", pageText.getText().toString());
        assertFalse(screen.findViewById(R.id.act_pdf_browse_next).isEnabled());
    }
}
