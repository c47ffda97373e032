/*
 * Binds books to grid cells through BookHotListStyle0Holder, with one cell layout registered for
 * Book. columnCount is stored here only to be passed, unchanged, to every holder the adapter
 * creates.
 */
package com.pelverix.adapter;

import android.content.Context;
import android.view.View;

import com.core.sdk.ui.adapter.MyBaseAdapter;
import com.core.sdk.ui.holder.BaseViewHolder;
import com.pelverix.R;
import com.pelverix.holder.BookHotListStyle0Holder;
import com.pelverix.model.Book;

/** A hot section drawn as a grid of covers with title and author, columnCount to a row. */
public class BookHotListStyle0Adapter extends MyBaseAdapter<Book, Void> {

    /**
     * Fixed at construction, so every holder of this adapter gets the same value.
     */
    private final int columnCount;

    public BookHotListStyle0Adapter(Context context, int columnCount) {
        super(context);
        this.columnCount = columnCount;
    }

    @Override
    protected void onInitViewType() {
        addViewType(Book.class, R.layout.item_book_grid);
    }

    @Override
    protected BaseViewHolder<Book, Void> onCreateViewHolder(View convertView, Context context) {
        return new BookHotListStyle0Holder(convertView, context, columnCount);
    }
}
