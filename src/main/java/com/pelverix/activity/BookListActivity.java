/*
 * Every list screen is launched through listIntent, which stores three extras. "list_type" picks
 * the kind of list, "value" is that list's key (keyword, series id, rank id, tag name, partner,
 * author) and "title" goes to the action bar. onCreate hands the list view and adapter to
 * startPaging. For each page, newPageTask reads "list_type" and "value" back from the intent and
 * adds the saved hobby tag id and the page number. addRow appends each book, showPage toggles the
 * empty view, and a tap opens BookDetailsActivity.
 */
package com.pelverix.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.core.sdk.core.ActionBarMenu;
import com.pelverix.R;
import com.pelverix.adapter.BookListAdapter;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.model.Book;
import com.pelverix.model.BookTag;
import com.pelverix.model.Rank;
import com.pelverix.model.Special;
import com.pelverix.task.BookListLoadTask;
import com.pelverix.util.ShareRefrenceUtil;

import java.util.List;

import roboguice.inject.InjectView;

/**
 * The books of one list, page by page ("加载更多" under the rows loads the next): a search
 * keyword, a special, a hot section, a rank, a partner or uploader, a tag or an author. A book
 * opens its details.
 */
public class BookListActivity extends PagedListActivity<Book> implements AdapterView.OnItemClickListener {

    @InjectView(R.id.act_book_list_lv)
    ListView listView;
    @InjectView(R.id.act_book_list_empty)
    TextView emptyView;

    BookListAdapter adapter;

    /**
     * Protected and static so that a subclass can pass its own class and still share the extras;
     * onActionBarCreate and newPageTask read these same three keys back, so the key names must
     * stay in step.
     */
    protected static Intent listIntent(Context context, Class<?> clazz, String listType, String value, String title) {
        Intent intent = new Intent(context, clazz);
        intent.putExtra("list_type", listType);
        intent.putExtra("value", value);
        intent.putExtra("title", title);
        return intent;
    }

    /** The books found by a search keyword. */
    public static Intent newIntent(Context context, String keyword) {
        // The title gets a prefix; for example, keyword "abc" gives the title "搜索：abc".
        return listIntent(context, BookListActivity.class, "keyword", keyword, "搜索：" + keyword);
    }

    /** All the books of a hot section (of the hobby chosen on the hot tab), by the section's key and name. */
    public static Intent newIntent(Context context, String key, String name) {
        return listIntent(context, BookListActivity.class, "section", key, name);
    }

    public static Intent createSpecialIntent(Context context, Special special) {
        // The series id becomes the list key and the series name the title.
        return listIntent(context, BookListActivity.class, "special", special.getSeriesID(), special.getSeriesName());
    }

    public static Intent createRankIntent(Context context, Rank rank) {
        return listIntent(context, BookListActivity.class, "rank", rank.getID(), rank.getRankName());
    }

    public static Intent createPartnerIntent(Context context, String partnerId, String title) {
        return listIntent(context, BookListActivity.class, "partner", partnerId, title);
    }

    public static Intent newTagIntent(Context context, BookTag tag) {
        // The tag name serves as both the list key and the title.
        return listIntent(context, BookListActivity.class, "tag", tag.getName(), tag.getName());
    }

    /** The books an uploader put into the library, which are those of its partner. */
    public static Intent newUploaderIntent(Context context, String uploaderName, String partner) {
        // Uses the same "partner" list type and key as createPartnerIntent, so the rows match the
        // partner's list; only the title differs, built from the uploader name.
        return listIntent(context, BookListActivity.class, "partner", partner, uploaderName + "上传的书");
    }

    public static Intent newAuthorIntent(Context context, String author) {
        // The author name serves as both the list key and the title.
        return listIntent(context, BookListActivity.class, "author", author, author);
    }

    @Override
    protected int getContentView() {
        return R.layout.act_book_list;
    }

    @Override
    protected ActionBarMenu onActionBarCreate() {
        return new ActionBarMenu(getIntent().getStringExtra("title"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before startPaging, which receives this adapter.
        adapter = new BookListAdapter(this);
        listView.setOnItemClickListener(this);
        startPaging(listView, adapter);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The click position counts header views, so they are subtracted to index the adapter;
        // with one header, position 1 is adapter item 0.
        Book book = adapter.getItem(position - listView.getHeaderViewsCount()).getData();
        startActivity(BookDetailsActivity.newIntent(this, book));
    }

    @Override
    protected BaseRoboAsyncTask<?> newPageTask(int page) {
        Intent intent = getIntent();
        // The hobby tag id is read anew for every page, so a change made between pages applies to
        // the later pages.
        return new BookListLoadTask(this, intent.getStringExtra("list_type"), intent.getStringExtra("value"),
                ShareRefrenceUtil.getHobbyTagId(), page);
    }

    @Override
    protected void addRow(Book book) {
        // Book rows carry no per-row state object.
        adapter.addItem(book, null);
    }

    @Override
    protected void showPage(List<Book> books) {
        super.showPage(books);
        // Checked after super.showPage has run; the empty view shows only while the adapter holds
        // no rows, for example when the first page returns zero books.
        emptyView.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
    }
}
