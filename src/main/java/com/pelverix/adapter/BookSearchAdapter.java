/*
 * Shows StringItem keywords as cells, with one view type. KeyHolder looks up its text view once in
 * onInitViews and then writes the keyword in onBindItem each time a cell is bound or refreshed.
 */
package com.pelverix.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.core.sdk.ui.adapter.MyBaseAdapter;
import com.core.sdk.ui.holder.BaseViewHolder;
import com.pelverix.R;
import com.pelverix.model.StringItem;

/** The hot search keywords, one cell each. */
public class BookSearchAdapter extends MyBaseAdapter<StringItem, Void> {

    public BookSearchAdapter(Context context) {
        super(context);
    }

    @Override
    protected void onInitViewType() {
        addViewType(StringItem.class, R.layout.item_hot_key);
    }

    @Override
    protected BaseViewHolder<StringItem, Void> onCreateViewHolder(View convertView, Context context) {
        return new KeyHolder(convertView, context);
    }

    /**
     * Holds the keyword view found once, so a reused cell only needs its text replaced.
     */
    static class KeyHolder extends BaseViewHolder<StringItem, Void> {

        TextView keyView;

        KeyHolder(View itemView, Context context) {
            super(itemView, context);
        }

        @Override
        protected void onInitViews(View itemView) {
            keyView = find(R.id.item_hot_key_tv);
        }

        @Override
        protected void onBindItem() {
            // The keyword text is the StringItem's getStr().
            keyView.setText(getItem().getData().getStr());
        }

        @Override
        protected void onRefreshView() {
            // A refresh rewrites the keyword exactly as the first bind does.
            onBindItem();
        }
    }
}
