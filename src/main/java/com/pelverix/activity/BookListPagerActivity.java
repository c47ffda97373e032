/*
 * Shares all of BookListActivity's paging, rows and clicks; only the launch intent differs: this
 * class, list type "category", with the category id as key.
 */
package com.pelverix.activity;

import android.content.Context;
import android.content.Intent;

import com.pelverix.model.Category;

/** The books of a category, page by page, as BookListActivity shows a list. */
public class BookListPagerActivity extends BookListActivity {

    public static Intent createIntent(Context context, Category category) {
        return listIntent(context, BookListPagerActivity.class, "category", category.getCategoryID(), category.getCategoryName());
    }
}
