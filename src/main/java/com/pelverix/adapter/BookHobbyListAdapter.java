/*
 * Binds a list of BookHobby items to rows built from the item_hobby_list layout. Every row is
 * created and bound by BookHobbyListHolder, using BookHobbyStatus as the row state type.
 */
package com.pelverix.adapter;

import android.content.Context;
import android.view.View;

import com.core.sdk.ui.adapter.MyBaseAdapter;
import com.core.sdk.ui.holder.BaseViewHolder;
import com.pelverix.R;
import com.pelverix.holder.BookHobbyListHolder;
import com.pelverix.holder.BookHobbyStatus;
import com.pelverix.model.BookHobby;

public class BookHobbyListAdapter extends MyBaseAdapter<BookHobby,BookHobbyStatus> {

    public BookHobbyListAdapter(Context context) {
        super(context);
    }

    @Override
    protected void onInitViewType() {
        // BookHobby is the only registered item type, so every entry uses item_hobby_list.
        addViewType(BookHobby.class, R.layout.item_hobby_list);
    }

    @Override
    protected BaseViewHolder<BookHobby, BookHobbyStatus> onCreateViewHolder(View convertView, Context context) {
        return new BookHobbyListHolder(convertView,context);
    }

    @Override
    protected void onDestory() {

    }
}
