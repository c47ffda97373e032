/*
 * Reuses BookHotListStyle1Adapter unchanged under another name, adding nothing of its own.
 */
package com.pelverix.adapter;

import android.content.Context;

/** Rows of books: cover, title, author and intro, as a style 1 hot section draws them. */
public class BookListAdapter extends BookHotListStyle1Adapter {

    public BookListAdapter(Context context) {
        super(context);
    }
}
