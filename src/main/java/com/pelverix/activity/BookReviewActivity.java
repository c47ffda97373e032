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
import com.core.sdk.ui.adapter.AdapterItem;
import com.core.sdk.ui.adapter.OnAdapterItemStateChangeListener;
import com.pelverix.R;
import com.pelverix.adapter.BookReviewListAdapter;
import com.pelverix.base.SupperActivity;
import com.pelverix.holder.BookReviewStatus;
import com.pelverix.model.BookReviewInfo;
import com.pelverix.task.BookReviewListDataTask;
import com.pelverix.task.LoadReviewImportedBookList;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import roboguice.inject.InjectView;

/**
 * All the featured reviews, page by page ("加载更多" loads the next). A row opens the review; its
 * buttons open the book's details, where it can be collected, fetched or opened.
 */
public class BookReviewActivity extends SupperActivity implements AdapterView.OnItemClickListener, View.OnClickListener {

    /** Reviews of a full page; a shorter page is the last. */
    private static final int PAGE_SIZE = 10;

    @InjectView(R.id.act_book_review_lv)
    ListView listView;
    TextView moreView;

    BookReviewListAdapter adapter;
    int page = 0;
    boolean loading = false;
    /** Ids of the books on the device, which the rows label "打开". */
    final Map<String, String> importedBookIds = new HashMap<String, String>();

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
        moreView = new TextView(this);
        moreView.setText("加载更多");
        moreView.setGravity(Gravity.CENTER);
        int padding = Math.round(14 * getResources().getDisplayMetrics().density);
        moreView.setPadding(padding, padding, padding, padding);
        moreView.setOnClickListener(this);
        moreView.setVisibility(View.GONE);
        FrameLayout footer = new FrameLayout(this);
        footer.addView(moreView);
        listView.addFooterView(footer, null, false);
        adapter = new BookReviewListAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        loadImportedBooks();
        loadNextPage();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        adapter.destory();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        BookReviewInfo review = adapter.getItem(position - listView.getHeaderViewsCount()).getData();
        startActivity(BookReviewDetailActivity.newIntent(this, review));
    }

    @Override
    public void onClick(View v) {
        if (v == moreView) {
            loadNextPage();
        }
    }

    private void loadImportedBooks() {
        new LoadReviewImportedBookList(this) {
            @Override
            protected void onSuccess(Object o) throws Exception {
                importedBookIds.putAll((Map<String, String>) o);
                for (AdapterItem<BookReviewInfo, BookReviewStatus> item : adapter.getItems()) {
                    item.getState().setImported(importedBookIds.containsKey(item.getData().getBookID()));
                }
                adapter.notifyDataSetChanged();
            }
        }.execute();
    }

    private void loadNextPage() {
        if (loading) {
            return;
        }
        new BookReviewListDataTask(this, page + 1) {
            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                loading = true;
                showProgressDialog("努力加载中...");
            }

            @Override
            protected void onSuccess(Object o) throws Exception {
                showPage((List<BookReviewInfo>) o);
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                loading = false;
                closeProgressDialog();
            }
        }.execute();
    }

    private void showPage(List<BookReviewInfo> reviews) {
        page++;
        for (BookReviewInfo review : reviews) {
            adapter.addItem(review, new BookReviewStatus(importedBookIds.containsKey(review.getBookID())), buttonListener);
        }
        adapter.notifyDataSetChanged();
        moreView.setVisibility(reviews.size() < PAGE_SIZE ? View.GONE : View.VISIBLE);
    }
}
