/*
 * Feeds books to BookHotListStyle2Holder through two row layouts. getItemViewType picks between
 * them from the position alone, never from the item.
 */
package com.pelverix.adapter;

import android.content.Context;
import android.view.View;

import com.core.sdk.ui.adapter.MyBaseAdapter;
import com.core.sdk.ui.holder.BaseViewHolder;
import com.pelverix.R;
import com.pelverix.holder.BookHotListStyle2Holder;
import com.pelverix.model.Book;

/**
 * A ranked hot section: the first book in a large row with cover and author, the others in
 * compact rows. The holder picks its views by position when created, so row 0 has a view type of
 * its own and its view is never reused for another position.
 */
public class BookHotListStyle2Adapter extends MyBaseAdapter<Book, Void> {

    public BookHotListStyle2Adapter(Context context) {
        super(context);
    }

    @Override
    protected void onInitViewType() {
        // Type 0 (the first row) and type 1 (the others); the class keys only tell them apart.
        addViewType(Book.class, R.layout.item_book_hot_style_2_layout_1);
        // The second layout needs a class key of its own, so Object.class stands in beside
        // Book.class.
        addViewType(Object.class, R.layout.item_book_hot_style_2_layout_2);
    }

    @Override
    public int getItemViewType(int position) {
        // With five books, row 0 is type 0 and rows 1 to 4 are type 1, so only those four can swap
        // views among themselves.
        return position == 0 ? 0 : 1;
    }

    @Override
    protected BaseViewHolder<Book, Void> onCreateViewHolder(View convertView, Context context) {
        // The same holder class serves both layouts.
        return new BookHotListStyle2Holder(convertView, context);
    }
}
