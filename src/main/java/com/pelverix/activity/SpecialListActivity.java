/*
 * Lists specials through PagedListActivity. Each page comes from SpecialListLoadTask, each special
 * is added to a SpecialListAdapter row, and tapping a special opens the book list for it.
 */
package com.pelverix.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.core.sdk.core.ActionBarMenu;
import com.pelverix.R;
import com.pelverix.adapter.SpecialListAdapter;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.model.Special;
import com.pelverix.task.SpecialListLoadTask;


import roboguice.inject.InjectView;

/** All the specials, page by page ("加载更多" loads the next); a special opens its books. */
public class SpecialListActivity extends PagedListActivity<Special> implements AdapterView.OnItemClickListener {

    @InjectView(R.id.act_special_list_lv)
    ListView listView;

    SpecialListAdapter adapter;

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
        // Created before startPaging, which sets it on the list and loads page 1.
        adapter = new SpecialListAdapter(this, 1);
        listView.setOnItemClickListener(this);
        startPaging(listView, adapter);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position counts header views, so they are subtracted to index the adapter. The
        // footer is not selectable, so taps on it never reach this method.
        Special special = adapter.getItem(position - listView.getHeaderViewsCount()).getData();
        startActivity(BookListActivity.createSpecialIntent(this, special));
    }

    @Override
    protected BaseRoboAsyncTask<?> newPageTask(int page) {
        // page starts at 1 and is page+1 as computed by the base class.
        return new SpecialListLoadTask(this, page);
    }

    @Override
    protected void addRow(Special special) {
        // notifyDataSetChanged is left to showPage, which calls it once after the whole page has
        // been added.
        adapter.addItem(special, null);
    }
}
