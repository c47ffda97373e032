/*
 * Binds a Book to a list row. A full bind sets the three texts and starts the cover load; a
 * refresh rewrites only the texts, so the cover already shown is left as it is. Only the first
 * part that splitBookDesc returns is shown as the description.
 */
package com.pelverix.holder;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.core.sdk.ui.holder.BaseViewHolder;
import com.pelverix.R;
import com.pelverix.model.Book;
import com.pelverix.util.ImageLoaderUtil;

/** A book row: cover, title, author and the intro of the description. */
public class BookListHolder extends BaseViewHolder<Book, BookListStatus> {

    ImageView coverView;
    TextView titleView, authorView, descView;

    public BookListHolder(View itemView, Context context) {
        super(itemView, context);
    }

    @Override
    protected void onInitViews(View itemView) {
        coverView = find(R.id.item_book_list_iv);
        titleView = find(R.id.item_book_list_title);
        authorView = find(R.id.item_book_list_author);
        descView = find(R.id.item_book_list_desc);
    }

    @Override
    protected void onBindItem() {
        bindTexts();
        Book data = getItem().getData();
        // The book itself goes to the loader with its generic cover URL, alongside the target
        // view.
        ImageLoaderUtil.displayBookCover(data.getGenericBookCoverURL(), data, coverView);
    }

    @Override
    protected void onRefreshView() {
        // No image call here, so a refresh never restarts the cover load.
        bindTexts();
    }

    private void bindTexts() {
        Book data = getItem().getData();
        titleView.setText(data.getBookTitle());
        authorView.setText(data.getBookAuthor());
        String[] desc = data.splitBookDesc();
        // A null split sets an empty text rather than skipping, because the reused row would
        // otherwise keep the previous book's description.
        descView.setText(desc == null ? "" : desc[0]);
    }
}
