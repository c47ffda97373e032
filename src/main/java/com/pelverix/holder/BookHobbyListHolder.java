/*
 * Binds a BookHobby to a list row with its name and description, and colours the row from the
 * item's BookHobbyStatus. A selected item enables the root view and uses white text. Any other
 * item disables the root and uses the accent colour. A refresh repeats the full bind.
 */
package com.pelverix.holder;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.core.sdk.ui.holder.BaseViewHolder;
import com.pelverix.R;
import com.pelverix.model.BookHobby;

/**
 * 书籍选择列表,item view
 * 
 */

public class BookHobbyListHolder extends
		BaseViewHolder<BookHobby, BookHobbyStatus> {

	TextView nameView, descView;

	public BookHobbyListHolder(View itemView, Context context) {
		super(itemView, context);
	}

	@Override
	protected void onInitViews(View itemView) {
		nameView = find(R.id.item_hobby_list_tv);
		descView = find(R.id.item_hobby_list_tv_desc);
	}

	@Override
	protected void onBindItem() {
		BookHobby data = getItem().getData();
		nameView.setText(data.getName());
		descView.setText(data.getDesc());
		// A missing state counts as unselected, so the row takes the disabled, accent-coloured
		// branch.
		BookHobbyStatus status = getItem().getState();
		if (status != null && status.isSelected()) {
			// The root's enabled flag carries the selection on the row itself, and the text
			// colours are set to match it.
			getRootView().setEnabled(true);
			nameView.setTextColor(getMyContext().getResources()
					.getColor(R.color.white));
			descView.setTextColor(getMyContext().getResources()
					.getColor(R.color.white));
		} else {
			getRootView().setEnabled(false);
			nameView.setTextColor(getMyContext().getResources()
					.getColor(R.color.col_18B0F4));
			descView.setTextColor(getMyContext().getResources()
					.getColor(R.color.col_18B0F4));
		}

	}

	@Override
	protected void onResetViews() {

	}

	@Override
	protected void onRecycleItem() {

	}

	@Override
	protected void onRefreshView() {
		onBindItem();
	}

	@Override
	protected void onDestroy() {
		this.nameView = null;
	}

}
