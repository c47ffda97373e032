/*
 * Two loads run side by side: loadImportedBooks fetches the ids of books already on the device
 * while paging loads the reviews. A row added before the ids arrive reads its imported flag from a
 * map that is still empty. onSuccess therefore recomputes the flag on every existing row, and rows
 * added later get it in addRow. A row click opens the review, and a row button opens the review's
 * book.
 */
package com.pelverix.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.core.sdk.core.ActionBarMenu;
import com.core.sdk.ui.adapter.AdapterItem;
import com.core.sdk.ui.adapter.OnAdapterItemStateChangeListener;
import com.pelverix.R;
import com.pelverix.adapter.BookReviewListAdapter;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.holder.BookReviewStatus;
import com.pelverix.model.BookReviewInfo;
import com.pelverix.task.BookReviewListDataTask;
import com.pelverix.task.LoadReviewImportedBookList;

import java.util.HashMap;
import java.util.Map;

import roboguice.inject.InjectView;

/**
 * All the featured reviews, page by page ("加载更多" loads the next). A row opens the review; its
 * buttons open the book's details, where it can be collected, fetched or opened.
 */
public class BookReviewActivity extends PagedListActivity<BookReviewInfo> implements AdapterView.OnItemClickListener {

    @InjectView(R.id.act_book_review_lv)
    ListView listView;

    BookReviewListAdapter adapter;
    /** Ids of the books on the device, which the rows label "打开". */
    final Map<String, String> importedBookIds = new HashMap<String, String>();

    /**
     * One listener is shared by every row, so any row button opens the details of that row's book
     * by id and title.
     */
    private final OnAdapterItemStateChangeListener<BookReviewInfo, BookReviewStatus> buttonListener = new OnAdapterItemStateChangeListener<BookReviewInfo, BookReviewStatus>() {
        @Override
        public void onStateChanged(AdapterItem<BookReviewInfo, BookReviewStatus> adapterItem, View targetView, int... position) {
            BookReviewInfo review = adapterItem.getData();
            startActivity(BookDetailsActivity.newIntentWithIdAndTitle(BookReviewActivity.this, review.getBookID(), review.getBookTitle()));
        }
    };

    public static Intent newIntent(Context context) {
        return new Intent(context, BookReviewActivity.class);
    }

    @Override
    protected int getContentView() {
        return R.layout.act_book_review;
    }

    @Override
    protected ActionBarMenu onActionBarCreate() {
        return new ActionBarMenu("书评");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new BookReviewListAdapter(this);
        listView.setOnItemClickListener(this);
        // Started before the first page is requested; whichever load finishes first, the flags end
        // up correct through the refresh in onSuccess and the lookup in addRow.
        loadImportedBooks();
        startPaging(listView, adapter);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Header views are subtracted so the click position indexes the adapter.
        BookReviewInfo review = adapter.getItem(position - listView.getHeaderViewsCount()).getData();
        startActivity(BookReviewDetailActivity.newIntent(this, review));
    }

    private void loadImportedBooks() {
        new LoadReviewImportedBookList(this) {
            @Override
            protected void onSuccess(Object o) throws Exception {
                // The task's result is taken as a map keyed by book id; its values are not used
                // here.
                importedBookIds.putAll((Map<String, String>) o);
                // Rows already shown were built against the older map, so their flag is recomputed
                // before notifyDataSetChanged redraws them.
                for (AdapterItem<BookReviewInfo, BookReviewStatus> item : adapter.getItems()) {
                    item.getState().setImported(importedBookIds.containsKey(item.getData().getBookID()));
                }
                adapter.notifyDataSetChanged();
            }
        }.execute();
    }

    @Override
    protected BaseRoboAsyncTask<?> newPageTask(int page) {
        return new BookReviewListDataTask(this, page);
    }

    @Override
    protected void addRow(BookReviewInfo review) {
        // Each row gets its own BookReviewStatus, set from the ids known at the time it is added.
        adapter.addItem(review, new BookReviewStatus(importedBookIds.containsKey(review.getBookID())), buttonListener);
    }
}
