/*
 * Feeds a bookshelf grid whose cells can be books, book groups or advert slots, all inflated from
 * item_book_shelf. Each cell is bound by BookShelfHolder, which receives the cell width given to
 * the constructor.
 */
package com.pelverix.adapter;

import android.content.Context;
import android.view.View;

import com.core.sdk.ui.adapter.AdapterEntity;
import com.core.sdk.ui.adapter.MyBaseAdapter;
import com.core.sdk.ui.holder.BaseViewHolder;
import com.pelverix.R;
import com.pelverix.holder.BookShelfHolder;
import com.pelverix.holder.BookShelfStatus;
import com.pelverix.model.AdvertLocationItem;
import com.pelverix.model.Book;
import com.pelverix.model.BookGroup;

public class BookShelfAdapter extends MyBaseAdapter<AdapterEntity,BookShelfStatus> {

    private final int spanCount;
    /**
     * Width handed unchanged to every BookShelfHolder created by this adapter.
     */
    private final int itemWidth;

    public BookShelfAdapter(Context context,int spanCount,int itemWidth) {
        super(context);
        this.spanCount = spanCount;
        this.itemWidth=itemWidth;
    }

    @Override
    protected void onInitViewType() {
        // All three entity classes share one layout; BookShelfHolder receives the AdapterEntity
        // and is left to tell the kinds apart.
        addViewType(Book.class, R.layout.item_book_shelf);
        addViewType(BookGroup.class, R.layout.item_book_shelf);
        addViewType(AdvertLocationItem.class, R.layout.item_book_shelf);
    }

    @Override
    protected BaseViewHolder<AdapterEntity, BookShelfStatus> onCreateViewHolder(View convertView, Context context) {
        // The same itemWidth goes to every holder, so all cells get the same width.
        return new BookShelfHolder(convertView,context,itemWidth);
    }

    @Override
    protected void onDestory() {

    }
}
