/*
 * Binds a Special to a grid cell or list row: a full bind sets the series name and loads the
 * image, while a refresh only rewrites the name, leaving the loaded image in place.
 */
package com.pelverix.holder;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.core.sdk.ui.holder.BaseViewHolder;
import com.pelverix.R;
import com.pelverix.http.HttpService;
import com.pelverix.model.Special;
import com.pelverix.util.ImageLoaderUtil;

/** A special's cell (grid, layout style above 1) or row (list, style 1): its image and name. */
public class SpecialListHolder extends BaseViewHolder<Special, Void> {

    ImageView imageView;
    TextView nameView;

    public SpecialListHolder(View itemView, Context context, int layoutStyle) {
        super(itemView, context);
    }

    @Override
    protected void onInitViews(View itemView) {
        imageView = find(R.id.item_book_special_iv);
        nameView = find(R.id.item_book_special_name);
    }

    @Override
    protected void onBindItem() {
        Special data = getItem().getData();
        nameView.setText(data.getSeriesName());
        // The image URL is passed through HttpService.buildRandomHostUrl before loading, so the
        // loader receives that rewritten address rather than the raw one.
        ImageLoaderUtil.displayImage(HttpService.buildRandomHostUrl(data.getImageUrl()), imageView);
    }

    @Override
    protected void onRefreshView() {
        // Only the name is rewritten, so a refresh never restarts the image load.
        nameView.setText(getItem().getData().getSeriesName());
    }
}
