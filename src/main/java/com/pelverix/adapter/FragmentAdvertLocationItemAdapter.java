/*
 * Shows AdvertLocationItem objects as cells, with one view type and AdvertHolder. A first bind
 * sets the title and loads the cover image through ImageLoaderUtil. A refresh only rewrites the
 * title, so images are not fetched again.
 */
package com.pelverix.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.core.sdk.ui.adapter.MyBaseAdapter;
import com.core.sdk.ui.holder.BaseViewHolder;
import com.pelverix.R;
import com.pelverix.model.AdvertLocationItem;
import com.pelverix.util.ImageLoaderUtil;

/** Advert cells (partners, categories, purchase): the advert's image and title. */
public class FragmentAdvertLocationItemAdapter extends MyBaseAdapter<AdvertLocationItem, Void> {

    public FragmentAdvertLocationItemAdapter(Context context) {
        super(context);
    }

    @Override
    protected void onInitViewType() {
        addViewType(AdvertLocationItem.class, R.layout.item_advert_location);
    }

    @Override
    protected BaseViewHolder<AdvertLocationItem, Void> onCreateViewHolder(View convertView, Context context) {
        return new AdvertHolder(convertView, context);
    }

    /**
     * Looks up the image and title views once, then reuses them for each advert bound to the view.
     */
    static class AdvertHolder extends BaseViewHolder<AdvertLocationItem, Void> {

        ImageView imageView;
        TextView titleView;

        AdvertHolder(View itemView, Context context) {
            super(itemView, context);
        }

        @Override
        protected void onInitViews(View itemView) {
            imageView = find(R.id.item_advert_location_iv);
            titleView = find(R.id.item_advert_location_title);
        }

        @Override
        protected void onBindItem() {
            titleView.setText(getItem().getData().getTitle());
            // The cover URL goes straight to ImageLoaderUtil.displayImage, unlike the rank images,
            // which pass through HttpService first.
            ImageLoaderUtil.displayImage(getItem().getData().getCoverUrl(), imageView);
        }

        @Override
        protected void onRefreshView() {
            // Only the title is rewritten; the image stays as the last full bind left it.
            titleView.setText(getItem().getData().getTitle());
        }
    }
}
