/*
 * Shows BookTag items as grid cells, with one view type. TagHolder finds its name view once in
 * onInitViews, then onBindItem and onRefreshView both write the tag's name into it.
 */
package com.pelverix.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.core.sdk.ui.adapter.MyBaseAdapter;
import com.core.sdk.ui.holder.BaseViewHolder;
import com.pelverix.R;
import com.pelverix.model.BookTag;

// The tag grid of the details screen: one cell a tag.
public class BookTagListAdapter extends MyBaseAdapter<BookTag, Void> {

    public BookTagListAdapter(Context context) {
        super(context);
    }

    @Override
    protected void onInitViewType() {
        addViewType(BookTag.class, R.layout.item_book_tag);
    }

    @Override
    protected BaseViewHolder<BookTag, Void> onCreateViewHolder(View convertView, Context context) {
        return new TagHolder(convertView, context);
    }

    /**
     * Keeps the looked-up name view, so rebinding a reused cell only changes its text.
     */
    static class TagHolder extends BaseViewHolder<BookTag, Void> {

        TextView nameTv;

        TagHolder(View itemView, Context context) {
            super(itemView, context);
        }

        @Override
        protected void onInitViews(View itemView) {
            nameTv = find(R.id.item_book_tag_name);
        }

        @Override
        protected void onBindItem() {
            // The tag shown is the BookTag from getItem().getData().
            nameTv.setText(getItem().getData().getName());
        }

        @Override
        protected void onRefreshView() {
            // A refresh redraws the same way as a first bind.
            onBindItem();
        }
    }
}
