/*
 * Opens BookReadingActivityNew on a generated three-chapter TXT book and checks paging, the
 * contents screen, bookmarks, notes, search, style settings, reading aloud and translation.
 * Screens the reader starts for a result are built from the recorded request by startedForResult,
 * and their result goes back to the reader through returnResult. waitFor idles the main looper
 * between checks so background work can post back, and idles once more after the condition holds.
 * The static reader style is cleared before each test, so each test loads it again from storage.
 * One test starts the platform server to buy into a paid online book.
 */
package com.pelverix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.core.sdk.utils.GsonUtil;
import com.pelverix.R;
import com.pelverix.core.ReaderStyle;
import com.pelverix.core.old.BaseReaderHelper;
import com.pelverix.core.wdiget.SimpleReaderView;
import com.pelverix.db.PageInfoPositionRecordDao;
import com.pelverix.db.ReadRecordDao;
import com.pelverix.http.BookService;
import com.pelverix.model.Book;
import com.pelverix.model.PageInfoPositionRecord;
import com.pelverix.task.online.DownloadOnLineFreeBookTask;
import com.pelverix.util.PathUtil;
import com.pelverix.util.ShareRefrenceUtil;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import roboguice.RoboGuice;
import stubs.platform.PlatformServer;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BookReadingActivityNewTest {

    private Book book;
    private ActivityController<BookReadingActivityNew> controller;
    private BookReadingActivityNew activity;
    /**
     * The last startActivityForResult request taken from the shadow; returnResult answers to its
     * intent.
     */
    private ShadowActivity.IntentForResult request;

    @Before
    public void setUp() throws Exception {
        // each test starts as a fresh process: no style loaded yet
        ReflectionHelpers.setStaticField(BookReadingActivityNew.class, "readerStyle", null);
        // Only the fields the reader needs for a local TXT file are set; the ID 9001 also keys the
        // bookmark and note records checked below.
        book = GsonUtil.getGson().fromJson("{\"bookID\":\"9001\",\"bookTitle\":\"长夜\",\"bookFormat\":\"TXT\","
                + "\"bookURL\":\"http://h/books/9001.txt\",\"bookFrom\":1}", Book.class);
        StringBuilder text = new StringBuilder();
        // Each chapter is written as a title line followed by 40 paragraphs.
        String[] titles = {"第一章 长夜", "第二章 天明", "第三章 远行"};
        for (String title : titles) {
            text.append(title).append('\n');
            for (int i = 0; i < 40; i++) {
                // substring(4) drops the four characters of the chapter number and the space: "第二章
                // 天明" gives "天明", so paragraph 30 of chapter two begins "天明的第30段", which is the
                // text the search test looks for.
                text.append(title.substring(4)).append("的第").append(i).append("段，风吹过山岗，灯火一盏一盏地亮起来又熄灭。\n");
            }
        }
        // Writing to PathUtil.getBookFilePath makes the book a local file that the reader can open
        // without the server.
        FileUtils.writeStringToFile(new File(PathUtil.getBookFilePath(book)), text.toString(), "UTF-8");
    }

    private BookReadingActivityNew open() {
        controller = Robolectric.buildActivity(BookReadingActivityNew.class,
                BookReadingActivityNew.newIntent(RuntimeEnvironment.getApplication(), book)).setup();
        activity = controller.get();
        // Returns only once the reader has a current page.
        waitFor(() -> reader().getCurPageInfo() != null);
        return activity;
    }

    private SimpleReaderView reader() {
        return (SimpleReaderView) activity.findViewById(R.id.act_book_reading_layout);
    }

    private BaseReaderHelper helper() {
        return reader().getHelper();
    }

    /**
     * Polls every 20 ms for up to 10 seconds; checked exceptions from the condition become
     * AssertionErrors, and the final idle runs whatever the last change posted.
     */
    private static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (!condition.call()) {
                assertTrue("timed out", System.currentTimeMillis() < end);
                ShadowLooper.idleMainLooper();
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        ShadowLooper.idleMainLooper();
    }

    private void tapRight() {
        SimpleReaderView v = reader();
        // Down and up share one timestamp and one point, 5 px inside the right edge at mid height,
        // so the view sees a tap rather than a drag.
        long t = SystemClock.uptimeMillis();
        float x = v.getWidth() - 5;
        float y = v.getHeight() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    private int pageStart() {
        // The index of the showable the current page starts at; it is 0 right after a change of
        // chapter.
        return reader().getCurPageInfo().getPositionRecord().getPageStartShowableIndex();
    }

    /** Starts the activity the reader asked for with startActivityForResult and returns it set up. */
    private <T extends Activity> T startedForResult(Class<T> type) {
        // This also removes the request from the shadow's queue, so each request is answered only
        // once.
        request = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(request);
        assertEquals(type.getName(), request.intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, request.intent).setup().get();
    }

    /** Hands what the started activity finished with back to the reader. */
    private void returnResult(Activity from) {
        assertEquals(Activity.RESULT_OK, shadowOf(from).getResultCode());
        // The reader's result handling runs with the finished screen's own result intent.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(from).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    private BookDirNewActivity openContents() {
        activity.findViewById(R.id.layout_reader_bottom_menu_dir).performClick();
        BookDirNewActivity dir = startedForResult(BookDirNewActivity.class);
        final ListView list = (ListView) dir.findViewById(R.id.act_book_dir_lv);
        // The contents list is ready once it shows the three chapters.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        return dir;
    }

    @Test
    public void opensATxtBookAndTurnsPagesIntoTheNextChapter() {
        open();
        assertEquals(3, helper().getChapterList().size());
        assertEquals("第一章 长夜", helper().getChapterList().get(0).getTitle());
        int first = pageStart();
        tapRight();
        assertTrue(pageStart() > first);
        // Taps at most 50 times and stops as soon as the reader enters the second chapter, whose
        // first page starts at showable 0.
        for (int i = 0; i < 50 && helper().getChapterIndex() == 0; i++) {
            tapRight();
        }
        assertEquals(1, helper().getChapterIndex());
        assertEquals(0, pageStart());
        // The chapter title in the progress bar follows the change of chapter.
        assertEquals("第二章 天明", ((TextView) activity.findViewById(R.id.layout_reader_progress_chapter_title)).getText().toString());
    }

    @Test
    public void contentsJumpToTheChosenChapter() {
        open();
        BookDirNewActivity dir = openContents();
        ListView list = (ListView) dir.findViewById(R.id.act_book_dir_lv);
        // Position 2 is the third chapter.
        shadowOf(list).performItemClick(2);
        returnResult(dir);
        waitFor(() -> helper().getChapterIndex() == 2);
        assertEquals(0, pageStart());
    }

    @Test
    public void bookmarkIsSavedAndFoundInTheContents() {
        open();
        tapRight();
        tapRight();
        int marked = pageStart();
        activity.findViewById(R.id.layout_reader_bottom_menu_more_iv).performClick();
        // popupWindow is a private field, so it is read by reflection.
        PopupWindow popup = ReflectionHelpers.getField(activity, "popupWindow");
        popup.getContentView().findViewById(R.id.popup_book_reading_menu_market_tv).performClick();
        ReadRecordDao dao = RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(ReadRecordDao.class);
        // The bookmark is saved in the background under the book ID 9001.
        waitFor(() -> dao.getBookmarks("9001").size() == 1);
        // Moving one page further means that the later jump back to the bookmark shows up in
        // pageStart.
        tapRight();

        BookDirNewActivity dir = openContents();
        // The bookmarks tab lists the one saved bookmark, titled with its chapter.
        dir.findViewById(R.id.act_book_dir_tab_bookmarks).performClick();
        ListView list = (ListView) dir.findViewById(R.id.act_book_dir_lv);
        assertEquals(1, list.getAdapter().getCount());
        // Creates the list's child views so that getChildAt(0) is not null.
        shadowOf(list).populateItems();
        assertTrue(((TextView) list.getChildAt(0).findViewById(R.id.item_book_dir_title_tv)).getText().toString().startsWith("第一章 长夜"));
        shadowOf(list).performItemClick(0);
        returnResult(dir);
        waitFor(() -> pageStart() == marked);
    }

    @Test
    public void noteIsSavedAndShownInItsChapter() {
        open();
        PageInfoPositionRecord rec = new PageInfoPositionRecord();
        rec.setPageStartShowableIndex(1);
        rec.setPageStartIndexOfShowable(7);
        rec.setEndShowableIndex(1);
        // The note covers showable 1 from offset 7 to offset 12, so 12 − 7 = 5 characters, the
        // length of "风吹过山岗".
        rec.setEndIndexOfShowable(12);
        activity.onAddNote("风吹过山岗", rec);
        BookNoteAddActivity noteScreen = startedForResult(BookNoteAddActivity.class);
        assertEquals("风吹过山岗", ((TextView) noteScreen.findViewById(R.id.act_book_note_add_selected_tv)).getText().toString());
        ((EditText) noteScreen.findViewById(R.id.act_book_note_add_et)).setText("好句子");
        noteScreen.findViewById(R.id.act_book_note_add_btn_save).performClick();
        returnResult(noteScreen);

        PageInfoPositionRecordDao dao = RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(PageInfoPositionRecordDao.class);
        List<PageInfoPositionRecord> saved = dao.getRecords("9001");
        assertEquals(1, saved.size());
        assertEquals("好句子", saved.get(0).getNoteContent());
        // Besides the database row, the reader's helper also holds the note for its chapter.
        assertEquals(1, helper().getNoteRecords().size());
    }

    @Test
    public void searchListsTheHitsAndOpensTheChosenOne() {
        open();
        activity.findViewById(R.id.layout_reader_bottom_menu_more_iv).performClick();
        PopupWindow popup = ReflectionHelpers.getField(activity, "popupWindow");
        popup.getContentView().findViewById(R.id.popup_book_reading_menu_search_tv).performClick();
        EditText input = (EditText) activity.findViewById(R.id.layout_actionbar_search_edittext);
        ShadowLooper.idleMainLooper();
        assertTrue(input.requestFocus());
        shadowOf(activity).setCurrentFocus(input); // Robolectric's activity keeps its own focus record
        // This text occurs only in paragraph 30 of the second chapter, which gives exactly one hit
        // and chapter index 1.
        input.setText("天明的第30段");
        activity.findViewById(R.id.layout_actionbar_search_iv).performClick();
        ListView list = (ListView) activity.findViewById(R.id.layout_reader_search_lv);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1 && "搜索完毕".equals(ShadowToast.getTextOfLatestToast()));
        shadowOf(list).performItemClick(0);
        // A pageStart above 0 shows that the jump landed past the chapter's first page.
        waitFor(() -> helper().getChapterIndex() == 1 && pageStart() > 0);
        assertTrue(reader().getCurPageInfo().getText().contains("天明的第30段"));
    }

    @Test
    public void fontSizeAndNightModePersistAcrossReopen() {
        open();
        int size = BookReadingActivityNew.getReaderStyle().getFontSize();
        // One tap on plus raises the size by one ReaderStyle.FONT_SIZE_STEP.
        activity.findViewById(R.id.layout_reader_style_font_size_plus).performClick();
        activity.findViewById(R.id.layout_reader_bottom_menu_night).performClick();
        controller.pause().stop().destroy();

        // Clearing the static style makes the reopened reader load it from storage, so the
        // assertions check what was saved.
        ReflectionHelpers.setStaticField(BookReadingActivityNew.class, "readerStyle", null);
        open();
        ReaderStyle style = BookReadingActivityNew.getReaderStyle();
        assertEquals(size + ReaderStyle.FONT_SIZE_STEP, style.getFontSize());
        assertTrue(style.isNightMode());
    }

    @Test
    public void moreSettingsTurnOnPageTurningByTheVolumeKeys() {
        open();
        activity.findViewById(R.id.layout_reader_style_more_setting).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        BookReadSetting settings = Robolectric.buildActivity(BookReadSetting.class, next).setup().get();
        ((CheckBox) settings.findViewById(R.id.act_book_read_setting_volume_cb)).setChecked(true);
        // Waits until the shared reader style holds the volume-key setting.
        waitFor(() -> BookReadingActivityNew.getReaderStyle().getVolumeKeyTurnPage() == 1);
        int first = pageStart();
        // With volume-key turning on, volume down turns one page forward.
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        ShadowLooper.idleMainLooper();
        assertTrue(pageStart() > first);
    }

    @Test
    public void readingAloudTurnsThePageOnceItIsRead() {
        open();
        ShareRefrenceUtil.setTtsSpeedNum(100);
        int first = pageStart();
        // the stand-in speaks a character every 10000 / speed ms: the page is read in time only at the stored speed
        long readMillis = reader().getCurPageInfo().getText().length() * 100L;
        activity.findViewById(R.id.layout_reader_bottom_menu_yunyin).performClick();
        // At speed 100 each character takes 10000 / 100 = 100 ms, so a 300-character page needs 30
        // seconds, and the extra second gives slack; idleFor advances the looper's clock without
        // real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(readMillis + 1000));
        assertTrue(pageStart() > first);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_reader_yuyin_menu_root).getVisibility());
    }

    @Test
    public void speechStartsAgainAfterAPaidChapterSentTheReaderToThePurchaseScreen() throws Exception {
        // This test alone needs the server, for the online book and its paid chapter; the finally
        // block stops the server even on failure.
        PlatformServer server = PlatformServer.start(18480);
        try {
            Context app = RuntimeEnvironment.getApplication();
            AccountManager.get(app).addAccountExplicitly(new Account("poorguy", app.getPackageName()), "poor000", null);
            book = new BookService().getBooksByIds("5d1e8b3a9c2f47e6b0a4c7d9e2f11008").get(0);
            // Runs the download task directly on this thread before the reader opens the book.
            new DownloadOnLineFreeBookTask(app, book, "", "").call();
            open();
            View speech = activity.findViewById(R.id.layout_reader_bottom_menu_yunyin);
            speech.performClick();
            // Speech is running before the reader is sent to the purchase screen.
            waitFor(() -> activity.ttsHelper != null && activity.ttsHelper.isPlaying());

            // the fourth chapter is paid: the reader asks to buy it, and the purchase is left
            activity.findViewById(R.id.layout_reader_bottom_menu_dir).performClick();
            BookDirNewActivity dir = startedForResult(BookDirNewActivity.class);
            ListView list = (ListView) dir.findViewById(R.id.act_book_dir_lv);
            waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 3);
            // Position 3 is the fourth chapter.
            shadowOf(list).performItemClick(3);
            returnResult(dir);
            waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
            request = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(BatchBuyActivity.class.getName(), request.intent.getComponent().getClassName());
            // Answering with RESULT_CANCELED and no data acts as leaving the purchase screen.
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);

            // A second tap must start speech again rather than leave it stopped.
            speech.performClick();
            waitFor(() -> activity.ttsHelper != null && activity.ttsHelper.isPlaying());
        } finally {
            server.stop();
        }
    }

    @Test
    public void translateOpensTheChosenDictionaryPage() {
        open();
        activity.onTextTranslate("灯火");
        Intent next = shadowOf(activity).getNextStartedActivity();
        TranslationActivity translation = Robolectric.buildActivity(TranslationActivity.class, next).setup().get();
        WebView web = (WebView) translation.findViewById(R.id.act_translation_web);
        // "灯火" is sent as its six UTF-8 bytes, percent-encoded, in the q parameter of the default
        // dictionary page.
        assertEquals("http://dict.bing.com.cn/?view=touch&x=0&y=0&q=%E7%81%AF%E7%81%AB", shadowOf(web).getLastLoadedUrl());

        // The second action-bar item opens the list of translation ways.
        translation.getActionBarMenu().getChildItemView(1).performClick();
        PopupWindow popup = ReflectionHelpers.getField(translation, "popupWindow");
        assertTrue(popup.isShowing());
        ListView ways = (ListView) popup.getContentView().findViewById(R.id.pop_translation_way_lv);
        // Choosing the fourth way closes the popup and reloads the page with the same query in
        // that site's URL format.
        shadowOf(ways).performItemClick(3);
        assertFalse(popup.isShowing());
        assertEquals("http://m.youdao.com/translate?inputtext=%E7%81%AF%E7%81%AB", shadowOf(web).getLastLoadedUrl());
    }
}
