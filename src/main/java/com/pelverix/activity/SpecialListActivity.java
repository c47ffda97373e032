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
import com.pelverix.adapter.SpecialListAdapter;
import com.pelverix.base.SupperActivity;
import com.pelverix.model.Special;
import com.pelverix.task.SpecialListLoadTask;

import java.util.List;

import roboguice.inject.InjectView;

/** All the specials, page by page ("加载更多" loads the next); a special opens its books. */
public class SpecialListActivity extends SupperActivity implements AdapterView.OnItemClickListener, View.OnClickListener {

    /** Specials of a full page; a shorter page is the last. */
    private static final int PAGE_SIZE = 10;

    @InjectView(R.id.act_special_list_lv)
    ListView listView;
    TextView moreView;

    SpecialListAdapter adapter;
    int page = 0;
    boolean loading = false;

    public static Intent createIntent(Context context) {
        return new Intent(context, SpecialListActivity.class);
    }

    @Override
    protected int getContentView() {
        return R.layout.act_special_list;
    }

    @Override
    protected ActionBarMenu onActionBarCreate() {
        return new ActionBarMenu("专题");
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
        adapter = new SpecialListAdapter(this, 1);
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
        Special special = adapter.getItem(position - listView.getHeaderViewsCount()).getData();
        startActivity(BookListActivity.createSpecialIntent(this, special));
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
        new SpecialListLoadTask(this, page + 1) {
            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                loading = true;
                showProgressDialog("努力加载中...");
            }

            @Override
            protected void onSuccess(Object o) throws Exception {
                showPage((List<Special>) o);
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                loading = false;
                closeProgressDialog();
            }
        }.execute();
    }

    private void showPage(List<Special> specials) {
        page++;
        for (Special special : specials) {
            adapter.addItem(special, null);
        }
        adapter.notifyDataSetChanged();
        moreView.setVisibility(specials.size() < PAGE_SIZE ? View.GONE : View.VISIBLE);
    }
}
