package com.pelverix.adapter;

import android.content.Context;
import android.view.View;

import com.core.sdk.ui.adapter.MyBaseAdapter;
import com.core.sdk.ui.holder.BaseViewHolder;
import com.pelverix.R;
import com.pelverix.holder.BookListHolder;
import com.pelverix.holder.BookListStatus;
import com.pelverix.model.Book;

/** Rows of books: cover, title, author and intro. */
public class BookListAdapter extends MyBaseAdapter<Book, BookListStatus> {

    public BookListAdapter(Context context) {
        super(context);
    }

    @Override
    protected void onInitViewType() {
        addViewType(Book.class, R.layout.item_book_hot_style_1_layout);
    }

    @Override
    protected BaseViewHolder<Book, BookListStatus> onCreateViewHolder(View convertView, Context context) {
        return new BookListHolder(convertView, context);
    }
}
