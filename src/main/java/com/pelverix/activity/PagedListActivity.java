/*
 * Base for list screens that fetch their rows in pages. A subclass supplies the page task and says
 * how a row enters its adapter, then calls startPaging once its list view exists. Each load asks
 * for page+1, and only a successful result advances page and appends rows. The "load more" footer
 * appears only after a full page, and the loading flag drops repeat requests while a load is
 * running.
 */
package com.pelverix.activity;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.core.sdk.ui.adapter.MyBaseAdapter;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.base.SupperActivity;
import com.pelverix.base.TaskResultTempHandler;

import java.util.List;

/**
 * A list screen that loads page by page: "加载更多" under the rows loads the next page, and a page
 * shorter than a full one is the last.
 */
abstract class PagedListActivity<D> extends SupperActivity implements View.OnClickListener {

    /** Rows of a full page; a shorter page is the last. */
    private static final int PAGE_SIZE = 10;

    TextView moreView;
    /**
     * Set only in startPaging; onDestroy uses it, so startPaging must have run before the screen
     * is destroyed.
     */
    private MyBaseAdapter<D, ?> rowsAdapter;
    /** The last page loaded; 0 before the first. */
    int page = 0;
    /**
     * True from the task's onStart until its onFinish.
     */
    boolean loading = false;

    /** The task that loads page number page (from 1) as a List of D. */
    protected abstract BaseRoboAsyncTask<?> newPageTask(int page);

    /** Adds one loaded row to the adapter. */
    protected abstract void addRow(D item);

    /** Puts the footer under the list, sets the adapter and loads the first page. */
    protected void startPaging(ListView listView, MyBaseAdapter<D, ?> adapter) {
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
        // The footer is added as not selectable, so it never counts as a list item; taps on it
        // reach only moreView's own listener.
        listView.addFooterView(footer, null, false);
        rowsAdapter = adapter;
        listView.setAdapter(adapter);
        loadNextPage();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        rowsAdapter.destory();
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
        // The requested number is fixed when the task is built. page itself changes only in
        // showPage, and onError leaves page, the rows and the footer as they were, so a failed
        // load asks for the same number next time.
        newPageTask(page + 1).setResultHandler(new TaskResultTempHandler<List<D>>() {
            @Override
            public void onStart() {
                loading = true;
                showProgressDialog("努力加载中...");
            }

            @Override
            public void onSuccess(List<D> items) {
                showPage(items);
            }

            @Override
            public void onError(Exception e) {
            }

            @Override
            public void onFinish() {
                loading = false;
                closeProgressDialog();
            }
        }).execute();
    }

    /** Shows a loaded page: its rows, and the footer while more pages may follow. */
    protected void showPage(List<D> items) {
        // page is incremented before the rows are added. A page of 10 rows shows the link; a page
        // of 7 or 0 hides it, which ends the paging.
        page++;
        for (D item : items) {
            addRow(item);
        }
        rowsAdapter.notifyDataSetChanged();
        moreView.setVisibility(items.size() < PAGE_SIZE ? View.GONE : View.VISIBLE);
    }
}
