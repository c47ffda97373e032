/*
 * Binds a book to a ranked hot-list row and picks one of two layouts by position. The first row
 * uses the layout_1 views with cover, author and description. Every other row uses the layout_2
 * views with index, title and description only. A refresh rebinds only the text; the cover is
 * bound only on a full bind.
 */
package com.pelverix.holder;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.core.sdk.ui.holder.BaseViewHolder;
import com.pelverix.R;
import com.pelverix.model.Book;
import com.pelverix.util.ImageLoaderUtil;

public class BookHotListStyle2Holder extends BaseViewHolder<Book, Void> {

	private final String tag = BookHotListStyle2Holder.class.getSimpleName();

	TextView indexView;
	ImageView coverView;
	TextView titleView, authorView, descView;

	public BookHotListStyle2Holder(View itemView, Context context) {
		super(itemView, context);
	}

	@Override
	protected void onInitViews(View itemView) {
		// The layout is fixed by the position at init time. For later positions coverView and
		// authorView stay null, and bindTexts and bindCover check for that.
		if (getPosIndex() == 0) {
			indexView = find(R.id.item_book_hot_style_2_layout_1_index);
			coverView = find(R.id.item_book_hot_style_2_layout_1_iv);
			titleView = find(R.id.item_book_hot_style_2_layout_1_title);
			authorView = find(R.id.item_book_hot_style_2_layout_1_author);
			descView = find(R.id.item_book_hot_style_2_layout_1_desc);
		} else {
			indexView = find(R.id.item_book_hot_style_2_layout_2_index);
			titleView = find(R.id.item_book_hot_style_2_layout_2_title);
			descView = find(R.id.item_book_hot_style_2_layout_2_desc);
		}
	}

	@Override
	protected void onBindItem() {
		bindTexts();
		bindCover();
	}

	@Override
	protected void onResetViews() {

	}

	@Override
	protected void onRecycleItem() {

	}

	@Override
	protected void onRefreshView() {
		bindTexts();
	}

	@Override
	protected void onDestroy() {
		onRecycleItem();
	}

	private void bindTexts() {
		Book data = getItem().getData();
		// The rank shown is one-based, so position 0 shows 1.
		indexView.setText(String.valueOf(getPosIndex() + 1));
		titleView.setText(data.getBookTitle());
		descView.setText(data.getBookDesc());
		if (authorView != null)
			authorView.setText(data.getBookAuthor());

	}

	private void bindCover() {
		if (coverView == null)
			return;
		Book data = getItem().getData();
		coverView.setImageResource(R.drawable.ic_book_default);
		if (data.getBookCoverURL() == null
				|| data.getBookCoverURL().trim().length() == 0)
			return;
		// A failure while building the URL leaves url null, and that null is still passed on to
		// the loader.
		String url = null;
		try {
			url = data.getGenericBookCoverURL();
		} catch (Exception e) {
			e.printStackTrace();
		}
		ImageLoaderUtil.displayBookCover(url, data, coverView);
	}
}
