/*
 * Tests page layout and page turning in SimpleReaderView over a two-chapter TXT book written to a
 * temporary file. setUp opens the book with BaseReaderHelper, attaches the helper to a 480×800
 * view and loads the first page. The tests then turn pages by tapping corners, read the current
 * chapter from the helper and read the page from the view. Native graphics mode makes line sizes
 * come from real text measurement.
 */
package com.pelverix.core.wdiget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.pelverix.core.PageInfo;
import com.pelverix.core.ReaderStyle;
import com.pelverix.core.old.BaseReaderHelper;
import com.pelverix.core.old.YLShowable;
import com.pelverix.model.Book;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // text is measured for real
public class SimpleReaderViewTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private SimpleReaderView view;
    private BaseReaderHelper helper;

    @Before
    public void setUp() throws Exception {
        // Sixty long paragraphs make the first chapter span several pages, while the second
        // chapter is short.
        StringBuilder text = new StringBuilder("第一章 长夜\n");
        for (int i = 0; i < 60; i++) {
            text.append("这是第").append(i).append("段，夜很长，风吹过山岗，灯火一盏一盏地亮起来又熄灭。\n");
        }
        text.append("第二章 天明\n天亮了。\n");
        File file = folder.newFile("book.txt");
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.toString().getBytes("UTF-8"));
        out.close();
        Book book = new Book();
        book.setBookID("b1");
        book.setBookFormat("TXT");
        ReaderStyle style = ReaderStyle.createDefault();
        // With no animation, the test can read the new page right after a tap.
        style.setAnimationType(SimpleReaderView.AnimationType.NONE);
        helper = BaseReaderHelper.openTxt(book, file.getPath(), style, null);
        view = new SimpleReaderView(RuntimeEnvironment.getApplication());
        // The view is laid out by hand because it is not attached to a window. Its 800-pixel
        // height sets where each page must end.
        view.layout(0, 0, 480, 800);
        view.setHelper(helper);
        view.loadCurPageInfoByFirst();
    }

    /**
     * A down and an up at the same point and time make a tap. In these tests the bottom-right
     * corner turns forward and the top-left corner turns back.
     */
    private void tap(float x, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0);
        view.onTouchEvent(down);
        view.onTouchEvent(up);
    }

    @Test
    public void pagesEndWhereTheNextLineNoLongerFits() {
        StringBuilder chapter = new StringBuilder();
        // The chapter's full text, built from its showables, is the reference the joined pages are
        // compared with.
        for (YLShowable s : helper.getShowables()) {
            chapter.append(s.getText());
        }
        StringBuilder joined = new StringBuilder();
        int pages = 0;
        // Stops on leaving chapter 0. The cap of 100 pages ends the loop if turning never
        // advances.
        while (helper.getChapterIndex() == 0 && pages < 100) {
            PageInfo page = view.getCurPageInfo();
            joined.append(page.getText());
            pages++;
            PageInfo.Line last = page.getLines().get(page.getLines().size() - 1);
            float lineHeight = last.getBottom() - last.getTop();
            // The text area ends BOTTOM_PADDING_DP above the view's bottom, converted to pixels
            // and truncated to an int.
            float textBottom = view.getHeight()
                    - (int) (SimpleReaderView.BOTTOM_PADDING_DP * view.getResources().getDisplayMetrics().density);
            assertTrue("lines fit", last.getBottom() <= textBottom + 0.01f);
            boolean chapterEnd = joined.length() == chapter.length();
            // Every page except the chapter's last must be full, meaning one more line of the same
            // height would cross the bottom.
            assertTrue("no room for another line", chapterEnd || last.getBottom() + lineHeight > textBottom);
            tap(479, 799);
        }
        assertTrue(pages > 2);
        // The pages joined in order give back the whole chapter, so nothing is skipped or repeated
        // at a page break.
        assertEquals(chapter.toString(), joined.toString());
    }

    @Test
    public void lastPageOfAChapterLeadsToTheNextChapter() {
        int turns = 0;
        while (helper.getChapterIndex() == 0 && turns++ < 100) {
            tap(479, 799);
        }
        assertEquals(1, helper.getChapterIndex());
        // The read record follows the helper into chapter 1.
        assertEquals(1, helper.getCurrentReadRecord().getChapterIndex());
        // The new chapter's first page starts with its title, indented by two ideographic spaces.
        assertTrue(view.getCurPageInfo().getText().startsWith("\u3000\u3000第二章 天明"));
        // and back: the first page of a chapter leads to the last page of the previous one
        tap(1, 1);
        assertEquals(0, helper.getChapterIndex());
        // Going back lands on chapter 0's last page, which ends with the last paragraph's text.
        assertTrue(view.getCurPageInfo().getText().endsWith("熄灭。\n"));
    }
}
