package com.pelverix.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.core.sdk.core.ActionBarMenu;
import com.pelverix.R;
import com.pelverix.adapter.BookListAdapter;
import com.pelverix.base.SupperActivity;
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
public class BookListActivity extends SupperActivity implements AdapterView.OnItemClickListener, View.OnClickListener {

    /** Books of a full page; a shorter page is the last. */
    private static final int PAGE_SIZE = 10;

    @InjectView(R.id.act_book_list_lv)
    ListView listView;
    @InjectView(R.id.act_book_list_empty)
    TextView emptyView;
    TextView moreView;

    BookListAdapter adapter;
    /** The last page loaded; 0 before the first. */
    int page = 0;
    boolean loading = false;

    protected static Intent listIntent(Context context, Class<?> clazz, String listType, String value, String title) {
        Intent intent = new Intent(context, clazz);
        intent.putExtra("list_type", listType);
        intent.putExtra("value", value);
        intent.putExtra("title", title);
        return intent;
    }

    /** The books found by a search keyword. */
    public static Intent newIntent(Context context, String keyword) {
        return listIntent(context, BookListActivity.class, "keyword", keyword, "搜索：" + keyword);
    }

    /** All the books of a hot section (of the hobby chosen on the hot tab), by the section's key and name. */
    public static Intent newIntent(Context context, String key, String name) {
        return listIntent(context, BookListActivity.class, "section", key, name);
    }

    public static Intent createSpecialIntent(Context context, Special special) {
        return listIntent(context, BookListActivity.class, "special", special.getSeriesID(), special.getSeriesName());
    }

    public static Intent createRankIntent(Context context, Rank rank) {
        return listIntent(context, BookListActivity.class, "rank", rank.getID(), rank.getRankName());
    }

    public static Intent createPartnerIntent(Context context, String partnerId, String title) {
        return listIntent(context, BookListActivity.class, "partner", partnerId, title);
    }

    public static Intent newTagIntent(Context context, BookTag tag) {
        return listIntent(context, BookListActivity.class, "tag", tag.getName(), tag.getName());
    }

    /** The books an uploader put into the library, which are those of its partner. */
    public static Intent newUploaderIntent(Context context, String uploaderName, String partner) {
        return listIntent(context, BookListActivity.class, "partner", partner, uploaderName + "上传的书");
    }

    public static Intent newAuthorIntent(Context context, String author) {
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
        moreView = new TextView(this);
        moreView.setText("加载更多");
        moreView.setGravity(Gravity.CENTER);
        int padding = Math.round(14 * getResources().getDisplayMetrics().density);
        moreView.setPadding(padding, padding, padding, padding);
        moreView.setOnClickListener(this);
        moreView.setVisibility(View.GONE);
        // Wrapped, so the footer takes no room while the link is gone.
        FrameLayout footer = new FrameLayout(this);
        footer.addView(moreView);
        listView.addFooterView(footer, null, false);
        adapter = new BookListAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        loadNextPage();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        adapter.destory();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Book book = adapter.getItem(position - listView.getHeaderViewsCount()).getData();
        startActivity(BookDetailsActivity.newIntent(this, book));
    }

    @Override
    public void onClick(View v) {
        if (v == moreView) {
            loadNextPage();
        }
    }

    private void loadNextPage() {
        if (loading) {
            return;
        }
        Intent intent = getIntent();
        new BookListLoadTask(this, intent.getStringExtra("list_type"), intent.getStringExtra("value"),
                ShareRefrenceUtil.getHobbyTagId(), page + 1) {
            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                loading = true;
                showProgressDialog("努力加载中...");
            }

            @Override
            protected void onSuccess(Object o) throws Exception {
                showPage((List<Book>) o);
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                loading = false;
                closeProgressDialog();
            }
        }.execute();
    }

    private void showPage(List<Book> books) {
        page++;
        for (Book book : books) {
            adapter.addItem(book, null);
        }
        adapter.notifyDataSetChanged();
        moreView.setVisibility(books.size() < PAGE_SIZE ? View.GONE : View.VISIBLE);
        emptyView.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
    }
}
