/*
 * Shows Rank items with an image and a name; the row or cell layout is picked from the Orientation
 * given at construction. RankHolder finds its views once. A first bind loads the image (or a fixed
 * arrow for the "-1" marker), while a refresh only rewrites the name.
 */
package com.pelverix.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.core.sdk.ui.adapter.MyBaseAdapter;
import com.core.sdk.ui.holder.BaseViewHolder;
import com.pelverix.R;
import com.pelverix.common.Orientation;
import com.pelverix.http.HttpService;
import com.pelverix.model.Rank;
import com.pelverix.util.ImageLoaderUtil;

/** Ranks with their image and name: rows (horizontal) or grid cells (vertical). */
public class RankListAdapter extends MyBaseAdapter<Rank, Void> {

    /**
     * Picks the layout; anything other than vertical, including null, takes the horizontal one.
     */
    private final Orientation orientation;

    public RankListAdapter(Context context, Orientation orientation) {
        super(context);
        this.orientation = orientation;
        // This second call registers the layout for the real orientation; the super constructor's
        // call saw orientation still null and took the else branch.
        onInitViewType();
    }

    @Override
    protected void onInitViewType() {
        // The super constructor calls this before orientation is set; the constructor calls it again.
        if (orientation == Orientation.vertical) {
            addViewType(Rank.class, R.layout.item_rank_list_ver);
        } else {
            addViewType(Rank.class, R.layout.item_rank_list_hor);
        }
    }

    @Override
    protected BaseViewHolder<Rank, Void> onCreateViewHolder(View convertView, Context context) {
        return new RankHolder(convertView, context);
    }

    /**
     * Same holder for both layouts, so both must contain the item_rank_iv and item_rank_name ids.
     */
    static class RankHolder extends BaseViewHolder<Rank, Void> {

        ImageView imageView;
        TextView nameView;

        RankHolder(View itemView, Context context) {
            super(itemView, context);
        }

        @Override
        protected void onInitViews(View itemView) {
            imageView = find(R.id.item_rank_iv);
            nameView = find(R.id.item_rank_name);
        }

        @Override
        protected void onBindItem() {
            Rank rank = getItem().getData();
            nameView.setText(rank.getRankName());
            // "-1" marks the "更多" cell, which has no image of its own.
            if ("-1".equals(rank.getImageUrl())) {
                imageView.setImageResource(R.drawable.arrow_right_black);
            } else {
                // Every other image path goes through HttpService.buildRandomHostUrl before it is
                // loaded.
                ImageLoaderUtil.displayImage(HttpService.buildRandomHostUrl(rank.getImageUrl()), imageView);
            }
        }

        @Override
        protected void onRefreshView() {
            // Only the name is rewritten; the image stays as the last full bind left it.
            nameView.setText(getItem().getData().getRankName());
        }
    }
}
