/*
 * Registers one row layout for BookReviewInfo and makes a BookReviewListHolder for every row view.
 * Its second type parameter is BookReviewStatus, so each row's holder works with that status type.
 * All drawing is left to the holder.
 */
package com.pelverix.adapter;

import android.content.Context;
import android.view.View;

import com.core.sdk.ui.adapter.MyBaseAdapter;
import com.core.sdk.ui.holder.BaseViewHolder;
import com.pelverix.R;
import com.pelverix.holder.BookReviewListHolder;
import com.pelverix.holder.BookReviewStatus;
import com.pelverix.model.BookReviewInfo;

/** Review rows with their book and its buttons; button clicks go to each item's listener. */
public class BookReviewListAdapter extends MyBaseAdapter<BookReviewInfo, BookReviewStatus> {

    public BookReviewListAdapter(Context context) {
        super(context);
    }

    @Override
    protected void onInitViewType() {
        addViewType(BookReviewInfo.class, R.layout.item_book_review_list);
    }

    @Override
    protected BaseViewHolder<BookReviewInfo, BookReviewStatus> onCreateViewHolder(View convertView, Context context) {
        return new BookReviewListHolder(convertView, context);
    }
}
