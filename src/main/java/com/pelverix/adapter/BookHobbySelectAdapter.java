/*
 * Binds BookHobby items to the item_hobby1 layout for selection screens. BookHobbySelectHolder
 * fills each view, with BookHobbyStatus as the shared state type.
 */
package com.pelverix.adapter;

import android.content.Context;
import android.view.View;

import com.core.sdk.ui.adapter.MyBaseAdapter;
import com.core.sdk.ui.holder.BaseViewHolder;
import com.pelverix.R;
import com.pelverix.holder.BookHobbySelectHolder;
import com.pelverix.holder.BookHobbyStatus;
import com.pelverix.model.BookHobby;

public class BookHobbySelectAdapter extends MyBaseAdapter<BookHobby,BookHobbyStatus> {

    public BookHobbySelectAdapter(Context context) {
        super(context);
    }

    @Override
    protected void onInitViewType() {
        // This has the same item type as the list adapter but a different layout, so the two
        // screens can look different while sharing the model.
        addViewType(BookHobby.class, R.layout.item_hobby1);
    }

    @Override
    protected BaseViewHolder<BookHobby, BookHobbyStatus> onCreateViewHolder(View convertView, Context context) {
        return new BookHobbySelectHolder(convertView,context);
    }

    @Override
    protected void onDestory() {

    }
}
