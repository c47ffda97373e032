/*
 * Shows UserCenterItemLine items as rows, with one view type and RowHolder. Each bind sets the
 * text, its colour, the selection mark and the arrow from the line's own fields. Every view's
 * state is written on every bind, so a reused row never keeps the look of the line it showed
 * before.
 */
package com.pelverix.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.core.sdk.ui.adapter.MyBaseAdapter;
import com.core.sdk.ui.holder.BaseViewHolder;
import com.pelverix.R;
import com.pelverix.model.UserCenterItemLine;

/** Settings-style rows: the line's text (its title when it has none), a mark when selected, an arrow when asked. */
public class CommonRowItemAdapter extends MyBaseAdapter<UserCenterItemLine, Void> {

    public CommonRowItemAdapter(Context context) {
        super(context);
    }

    @Override
    protected void onInitViewType() {
        addViewType(UserCenterItemLine.class, R.layout.item_common_row);
    }

    @Override
    protected BaseViewHolder<UserCenterItemLine, Void> onCreateViewHolder(View convertView, Context context) {
        return new RowHolder(convertView, context);
    }

    /**
     * Finds its three views once; onBindItem and onRefreshView then only change their content.
     */
    private static class RowHolder extends BaseViewHolder<UserCenterItemLine, Void> {

        TextView textView;
        View selectedView;
        View arrowView;

        RowHolder(View itemView, Context context) {
            super(itemView, context);
        }

        @Override
        protected void onInitViews(View itemView) {
            textView = find(R.id.item_common_row_tv);
            selectedView = find(R.id.item_common_row_selected);
            arrowView = find(R.id.item_common_row_arrow);
        }

        @Override
        protected void onBindItem() {
            UserCenterItemLine line = getItem().getData();
            // Falls back to the title only when the text is null; an empty text still shows as
            // empty.
            textView.setText(line.getText() != null ? line.getText() : line.getTitle());
            // Selected rows take the col_18B0F4 colour resource and the others a fixed ARGB value;
            // both branches set a colour, so a reused row loses the previous line's colour.
            textView.setTextColor(line.isSelected() ? getMyContext().getResources().getColor(R.color.col_18B0F4) : 0xFF333333);
            // The mark and the arrow are each set to VISIBLE or GONE on every bind, never left as
            // they were.
            selectedView.setVisibility(line.isSelected() ? View.VISIBLE : View.GONE);
            arrowView.setVisibility(line.isShowArraw() ? View.VISIBLE : View.GONE);
        }

        @Override
        protected void onRefreshView() {
            onBindItem();
        }
    }
}
