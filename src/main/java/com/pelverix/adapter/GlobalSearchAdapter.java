/*
 * Registers one layout for ReglexUtil.SearchResult and makes a GlobalSearchHolder for each view,
 * with Object as the status type. All the binding is left to the holder.
 */
package com.pelverix.adapter;

import android.content.Context;
import android.view.View;

import com.core.sdk.ui.adapter.MyBaseAdapter;
import com.core.sdk.ui.holder.BaseViewHolder;
import com.pelverix.R;
import com.pelverix.holder.GlobalSearchHolder;
import com.pelverix.util.ReglexUtil;

// The hits of a search in the open book.
public class GlobalSearchAdapter extends MyBaseAdapter<ReglexUtil.SearchResult, Object> {

    public GlobalSearchAdapter(Context context) {
        super(context);
    }

    @Override
    protected void onInitViewType() {
        addViewType(ReglexUtil.SearchResult.class, R.layout.item_global_search);
    }

    @Override
    protected BaseViewHolder<ReglexUtil.SearchResult, Object> onCreateViewHolder(View convertView, Context context) {
        return new GlobalSearchHolder(convertView, context);
    }
}
