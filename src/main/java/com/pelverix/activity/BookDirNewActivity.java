/*
 * On creation the screen reads the book and the reader's chapter index, then loads the bookmarks,
 * the notes and the chapter list in one background task. The lists are swapped in on the main
 * thread and showTab draws the current tab. showTab rebuilds a SimpleAdapter of title and detail
 * rows each time a tab is picked, and onItemClick maps the tapped position back into that tab's
 * list to build the result.
 */
package com.pelverix.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.core.sdk.core.ActionBarMenu;
import com.core.sdk.utils.DateUtil;
import com.google.inject.Inject;
import com.pelverix.R;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.base.SupperActivity;
import com.pelverix.core.ChapterInfo;
import com.pelverix.core.ReadRecord;
import com.pelverix.db.PageInfoPositionRecordDao;
import com.pelverix.db.ReadRecordDao;
import com.pelverix.model.Book;
import com.pelverix.model.Bookmark;
import com.pelverix.model.PageInfoPositionRecord;
import com.pelverix.task.BookOpenInitTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import roboguice.inject.InjectView;

/**
 * The contents of the open book in three tabs: chapters, bookmarks and notes. The choice goes back
 * to the reader as the result: ACTION_BOOK_DIR with the chapter "index", ACTION_BOOK_MARK with the
 * Bookmark, or ACTION_BOOK_NOTE with the note, both as "data".
 */
public class BookDirNewActivity extends SupperActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * These values also index the tab view array and the empty-text array in showTab.
     */
    private static final int TAB_CHAPTERS = 0;
    private static final int TAB_BOOKMARKS = 1;
    private static final int TAB_NOTES = 2;

    @InjectView(R.id.act_book_dir_tab_chapters)
    TextView chaptersTab;
    @InjectView(R.id.act_book_dir_tab_bookmarks)
    TextView bookmarksTab;
    @InjectView(R.id.act_book_dir_tab_notes)
    TextView notesTab;
    @InjectView(R.id.act_book_dir_lv)
    ListView listView;
    @InjectView(R.id.act_book_dir_empty_tv)
    TextView emptyText;

    @Inject
    ReadRecordDao readRecordDao;
    @Inject
    PageInfoPositionRecordDao pageInfoPositionRecordDao;

    private Book book;
    /**
     * The chapter the reader is on; it decides which chapter row is checked and is 0 when the
     * intent has none.
     */
    private int chapterIndex;
    private int tab = TAB_CHAPTERS;
    private List<ChapterInfo> chapters = new ArrayList<ChapterInfo>();
    private List<Bookmark> bookmarks = new ArrayList<Bookmark>();
    private List<PageInfoPositionRecord> notes = new ArrayList<PageInfoPositionRecord>();

    public static Intent newIntent(Context context, Book book, int chapterIndex) {
        Intent intent = new Intent(context, BookDirNewActivity.class);
        intent.putExtra("book", book);
        intent.putExtra("chapterIndex", chapterIndex);
        return intent;
    }

    @Override
    protected int getContentView() {
        return R.layout.act_book_dir_new;
    }

    @Override
    protected ActionBarMenu onActionBarCreate() {
        // Reads the book from the intent itself rather than from the field; with no book the title
        // falls back to a fixed text.
        Book b = (Book) getIntent().getSerializableExtra("book");
        return new ActionBarMenu(b == null ? "目录" : b.getBookTitle());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        book = (Book) getIntent().getSerializableExtra("book");
        chapterIndex = getIntent().getIntExtra("chapterIndex", 0);
        chaptersTab.setOnClickListener(this);
        bookmarksTab.setOnClickListener(this);
        notesTab.setOnClickListener(this);
        listView.setOnItemClickListener(this);
        // Single choice mode is what lets the current chapter be shown checked.
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        loadContents();
    }

    private void loadContents() {
        // The dialog stays up until the task's onFinally, whether loading worked or not.
        showProgressDialog("加载中...");
        new BaseRoboAsyncTask<Object>(this) {
            // Results are held in the task and handed over only in onSuccess, on the main thread,
            // so the screen's lists are replaced in one step and are not touched at all when
            // loading fails.
            List<ChapterInfo> loadedChapters;
            List<Bookmark> loadedBookmarks;
            List<PageInfoPositionRecord> loadedNotes;

            @Override
            protected Object runTask() throws Exception {
                loadedBookmarks = readRecordDao.getBookmarks(book.getBookID());
                loadedNotes = pageInfoPositionRecordDao.getRecords(book.getBookID());
                // the chapters of the book as the reader has it open: at the current chapter
                ReadRecord record = ReadRecord.createRecord(book.getBookID());
                record.setChapterIndex(chapterIndex);
                // Opening the book through BookOpenInitTask.openHelper with the reader's style is
                // what yields the chapter list.
                loadedChapters = BookOpenInitTask.openHelper(book, BookReadingActivityNew.getReaderStyle(), record).getChapterList();
                return null;
            }

            @Override
            protected void onSuccess(Object o) throws Exception {
                chapters = loadedChapters;
                bookmarks = loadedBookmarks;
                notes = loadedNotes;
                // Redraws whichever tab is current, so a tab picked while loading stays picked.
                showTab(tab);
            }

            @Override
            protected void onFinally() throws RuntimeException {
                closeProgressDialog();
            }
        }.execute();
    }

    private void showTab(int which) {
        tab = which;
        TextView[] tabs = {chaptersTab, bookmarksTab, notesTab};
        for (int i = 0; i < tabs.length; i++) {
            tabs[i].setSelected(i == which);
            tabs[i].setTextColor(i == which ? 0xFFFF6518 : 0xFF333333);
        }
        // Each row is a map with "title" and "detail", the keys bound below to the item's two text
        // views.
        List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        if (which == TAB_CHAPTERS) {
            for (ChapterInfo ci : chapters) {
                rows.add(row(ci.getTitle(), null));
            }
        } else if (which == TAB_BOOKMARKS) {
            for (Bookmark b : bookmarks) {
                // A bookmark's title is its chapter title, two spaces, then its creation time as
                // yyyy-MM-dd HH:mm; its detail is its text.
                rows.add(row(b.getChapterTitle() + "  " + DateUtil.formatDate(b.getCreateTime(), "yyyy-MM-dd HH:mm"), b.getText()));
            }
        } else {
            for (PageInfoPositionRecord n : notes) {
                rows.add(row(n.getSelectedText(), n.getNoteContent()));
            }
        }
        SimpleAdapter adapter = new SimpleAdapter(this, rows, R.layout.item_book_dir, new String[]{"title", "detail"},
                new int[]{R.id.item_book_dir_title_tv, R.id.item_book_dir_detail_tv});
        adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Object data, String textRepresentation) {
                // an empty line (a chapter's detail) takes no room
                view.setVisibility(textRepresentation.length() == 0 ? View.GONE : View.VISIBLE);
                // Returning false leaves the text binding to SimpleAdapter; the binder only sets
                // visibility.
                return false;
            }
        });
        listView.setAdapter(adapter);
        // Clears any check left over from an earlier tab before the chapter tab checks the current
        // chapter.
        listView.clearChoices();
        // The range check covers an index from the intent that the loaded list does not reach,
        // such as 40 in a 30-chapter book, which leaves nothing checked.
        if (which == TAB_CHAPTERS && chapterIndex >= 0 && chapterIndex < rows.size()) {
            listView.setItemChecked(chapterIndex, true);
            listView.setSelection(chapterIndex);
        }
        String[] empty = {"没有章节", "还没有书签", "还没有笔记"};
        // Indexed by the tab, so this array has to keep the order of the TAB constants.
        emptyText.setText(empty[which]);
        emptyText.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private static Map<String, String> row(String title, String detail) {
        Map<String, String> map = new HashMap<String, String>();
        // Null becomes "" and text is trimmed, so the binder always gets a string and a blank
        // detail is hidden.
        map.put("title", title == null ? "" : title.trim());
        map.put("detail", detail == null ? "" : detail.trim());
        return map;
    }

    @Override
    public void onClick(View v) {
        if (v == chaptersTab) {
            showTab(TAB_CHAPTERS);
        } else if (v == bookmarksTab) {
            showTab(TAB_BOOKMARKS);
        } else if (v == notesTab) {
            showTab(TAB_NOTES);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent data = new Intent();
        if (tab == TAB_CHAPTERS) {
            data.setAction("ACTION_BOOK_DIR");
            // The position is the chapter's index in the loaded list, which has one row per
            // chapter in order.
            data.putExtra("index", position);
        } else if (tab == TAB_BOOKMARKS) {
            data.setAction("ACTION_BOOK_MARK");
            // Bookmarks and notes go back whole under "data"; the position indexes the list
            // showTab drew, and onSuccess replaces that list only together with a redraw.
            data.putExtra("data", bookmarks.get(position));
        } else {
            data.setAction("ACTION_BOOK_NOTE");
            data.putExtra("data", notes.get(position));
        }
        setResult(RESULT_OK, data);
        finish();
    }
}
