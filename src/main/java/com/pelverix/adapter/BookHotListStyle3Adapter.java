/*
 * Binds books to grid cells through BookHotListStyle3Holder, with a single cell layout registered
 * for Book. columnCount is kept only to be passed, unchanged, to every holder created.
 */
package com.pelverix.adapter;

import android.content.Context;
import android.view.View;

import com.core.sdk.ui.adapter.MyBaseAdapter;
import com.core.sdk.ui.holder.BaseViewHolder;
import com.pelverix.R;
import com.pelverix.holder.BookHotListStyle3Holder;
import com.pelverix.model.Book;

/** The grid under a style 3 section's first book: covers with titles, columnCount to a row. */
public class BookHotListStyle3Adapter extends MyBaseAdapter<Book, Void> {

    /**
     * Set once at construction; every holder of this adapter sees the same value.
     */
    private final int columnCount;

    public BookHotListStyle3Adapter(Context context, int columnCount) {
        super(context);
        this.columnCount = columnCount;
    }

    @Override
    protected void onInitViewType() {
        addViewType(Book.class, R.layout.item_book_grid);
    }

    @Override
    protected BaseViewHolder<Book, Void> onCreateViewHolder(View convertView, Context context) {
        return new BookHotListStyle3Holder(convertView, context, columnCount);
    }
}
