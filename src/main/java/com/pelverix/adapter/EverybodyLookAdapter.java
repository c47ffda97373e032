/*
 * Shows books as cells with a cover and a title, using one view type and LookHolder. A first bind
 * loads the cover through ImageLoaderUtil and sets the title. A refresh only rewrites the title,
 * so the image is not loaded again.
 */
package com.pelverix.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.core.sdk.ui.adapter.MyBaseAdapter;
import com.core.sdk.ui.holder.BaseViewHolder;
import com.pelverix.R;
import com.pelverix.model.Book;
import com.pelverix.util.ImageLoaderUtil;

// The "everybody look" row of the details screen: a cover and a title for each book.
public class EverybodyLookAdapter extends MyBaseAdapter<Book, Void> {

    public EverybodyLookAdapter(Context context) {
        super(context);
    }

    @Override
    protected void onInitViewType() {
        addViewType(Book.class, R.layout.item_everybody_look);
    }

    @Override
    protected BaseViewHolder<Book, Void> onCreateViewHolder(View convertView, Context context) {
        return new LookHolder(convertView, context);
    }

    /**
     * Finds its image and title views once in onInitViews.
     */
    static class LookHolder extends BaseViewHolder<Book, Void> {

        ImageView coverIv;
        TextView titleTv;

        LookHolder(View itemView, Context context) {
            super(itemView, context);
        }

        @Override
        protected void onInitViews(View itemView) {
            coverIv = find(R.id.item_everybody_look_iv);
            titleTv = find(R.id.item_everybody_look_title);
        }

        @Override
        protected void onBindItem() {
            Book book = getItem().getData();
            titleTv.setText(book.getBookTitle());
            // The Book itself goes along with its cover URL to ImageLoaderUtil.displayBookCover.
            ImageLoaderUtil.displayBookCover(book.getGenericBookCoverURL(), book, coverIv);
        }

        @Override
        protected void onRefreshView() {
            // Only the title is reset here; the cover stays as the last full bind left it.
            titleTv.setText(getItem().getData().getBookTitle());
        }
    }
}
