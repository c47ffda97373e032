/*
 * Shows BookGroup items as rows with one view type and GroupHolder. It registers a single row
 * layout for BookGroup and makes a GroupHolder for each row view. The holder finds its name view
 * once in onInitViews and writes the group's name in onBindItem.
 */
package com.pelverix.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.core.sdk.ui.adapter.MyBaseAdapter;
import com.core.sdk.ui.holder.BaseViewHolder;
import com.pelverix.R;
import com.pelverix.model.BookGroup;

/** The groups a move can go to, one name a row. */
public class BookGroupAdapter extends MyBaseAdapter<BookGroup, Void> {

    public BookGroupAdapter(Context context) {
        super(context);
    }

    @Override
    protected void onInitViewType() {
        addViewType(BookGroup.class, R.layout.item_book_group);
    }

    @Override
    protected BaseViewHolder<BookGroup, Void> onCreateViewHolder(View convertView, Context context) {
        return new GroupHolder(convertView, context);
    }

    /**
     * Keeps the name view found once, so rebinding a reused row only sets text.
     */
    private static class GroupHolder extends BaseViewHolder<BookGroup, Void> {

        TextView nameView;

        GroupHolder(View itemView, Context context) {
            super(itemView, context);
        }

        @Override
        protected void onInitViews(View itemView) {
            nameView = find(R.id.item_book_group_tv_name);
        }

        @Override
        protected void onBindItem() {
            // The row's BookGroup comes from getItem().getData().
            nameView.setText(getItem().getData().getGroupName());
        }

        @Override
        protected void onRefreshView() {
            // A refresh redraws exactly as a first bind does.
            onBindItem();
        }
    }
}
