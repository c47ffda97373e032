/*
 * Shows Category items as grid cells, with one view type and CategoryHolder. The adapter's second
 * type parameter is CategoryStatus, but the holder here reads only the category's name. It looks
 * that view up once and writes it on every bind or refresh.
 */
package com.pelverix.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.core.sdk.ui.adapter.MyBaseAdapter;
import com.core.sdk.ui.holder.BaseViewHolder;
import com.pelverix.R;
import com.pelverix.holder.CategoryStatus;
import com.pelverix.model.Category;

/** The category grid: one cell with the name of each category. */
public class CategoryListAdapter extends MyBaseAdapter<Category, CategoryStatus> {

    public CategoryListAdapter(Context context) {
        super(context);
    }

    @Override
    protected void onInitViewType() {
        addViewType(Category.class, R.layout.item_category);
    }

    @Override
    protected BaseViewHolder<Category, CategoryStatus> onCreateViewHolder(View convertView, Context context) {
        return new CategoryHolder(convertView, context);
    }

    /**
     * Holds the name view found in onInitViews, so reused cells only get new text.
     */
    static class CategoryHolder extends BaseViewHolder<Category, CategoryStatus> {

        TextView nameView;

        CategoryHolder(View itemView, Context context) {
            super(itemView, context);
        }

        @Override
        protected void onInitViews(View itemView) {
            nameView = find(R.id.item_category_name);
        }

        @Override
        protected void onBindItem() {
            // The cell shows only the category name; the status is not read here.
            nameView.setText(getItem().getData().getCategoryName());
        }

        @Override
        protected void onRefreshView() {
            // A refresh redraws exactly as a first bind.
            onBindItem();
        }
    }
}
