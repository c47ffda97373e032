/*
 * Binds a BookHobby to a selectable tile. bindStatus writes the title and ticks the check box from
 * the item's BookHobbyStatus, and bindStyle applies the item's icon and background colour. A full
 * bind runs both, but a refresh reruns only bindStatus, so the icon and background set at bind
 * time stay as they are.
 */
package com.pelverix.holder;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.core.sdk.ui.holder.BaseViewHolder;
import com.pelverix.R;
import com.pelverix.model.BookHobby;

public class BookHobbySelectHolder extends
        BaseViewHolder<BookHobby, BookHobbyStatus> {

    private final String tag = BookHobbySelectHolder.class.getSimpleName();

    ImageView iconView;
    CheckBox checkBox;
    TextView titleView;

    View rootView = null;

    public BookHobbySelectHolder(View itemView, Context context) {
        super(itemView, context);
    }

    @Override
    protected void onInitViews(View itemView) {
        iconView = find(R.id.item_hobby1_iv);
        checkBox = find(R.id.item_hobby1_cb);
        titleView = find(R.id.item_hobby1_tv_title);
        rootView = find(R.id.item_hobby1_root_layout);
    }

    @Override
    protected void onBindItem() {
        bindStatus();
        bindStyle();

    }

    @Override
    protected void onResetViews() {

    }

    @Override
    protected void onRecycleItem() {

    }

    @Override
    protected void onRefreshView() {
        bindStatus();
    }

    @Override
    protected void onDestroy() {

    }

    private void bindStatus() {
        BookHobby data = getItem().getData();
        titleView.setText(data.getName());
        // A null state is treated as not selected, which leaves the box unticked.
        BookHobbyStatus status = getItem().getState();
        if (status != null && status.isSelected()) {
            checkBox.setChecked(true);
        } else {
            checkBox.setChecked(false);
        }
    }

    private void bindStyle() {
        BookHobby data = getItem().getData();
        // Only positive resource ids and non-zero colours are applied; otherwise the icon and
        // background keep whatever the view already showed.
        if (data.getImgResourceId() > 0) {
            iconView.setImageResource(data.getImgResourceId());
        }
        if(data.getBgColor()!=0){
            rootView.setBackgroundColor(data.getBgColor());
        }
    }

}
