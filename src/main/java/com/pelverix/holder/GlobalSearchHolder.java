/*
 * Binds one search result to a row: the chapter title and the matched text are set on every bind,
 * and a refresh simply repeats the bind. The state type is Object because the rows keep no view
 * state, and onDestroy drops both view references.
 */
package com.pelverix.holder;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.core.sdk.ui.holder.BaseViewHolder;
import com.pelverix.R;
import com.pelverix.util.ReglexUtil;

/**
 * One search hit: its chapter's title and the text around it.
 */
public class GlobalSearchHolder extends BaseViewHolder<ReglexUtil.SearchResult, Object> {

    TextView titleView, contentView;

    public GlobalSearchHolder(View itemView, Context context) {
        super(itemView, context);
    }

    @Override
    protected void onInitViews(View itemView) {
        titleView = find(R.id.item_global_search_title_tv);
        contentView = find(R.id.item_global_search_content_tv);
    }

    @Override
    protected void onBindItem() {
        // Both texts are overwritten on every bind, so a reused row keeps nothing of its previous
        // result.
        ReglexUtil.SearchResult result = getItem().getData();
        titleView.setText(result.getChapterTitle());
        contentView.setText(result.getContent());
    }

    @Override
    protected void onRefreshView() {
        // Both texts are cheap to set, so a refresh is simply a full bind.
        onBindItem();
    }

    @Override
    protected void onDestroy() {
        titleView = null;
        contentView = null;
    }
}
