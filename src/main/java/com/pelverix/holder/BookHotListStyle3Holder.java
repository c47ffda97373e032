/*
 * Same grid cell as the style-0 holder, but with the author view hidden. It sizes the cover from
 * the screen width and column count on init, and writes title and author text on bind and refresh.
 * On a full bind it resets the cover to the default image, then loads the book's cover.
 */
package com.pelverix.holder;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.core.sdk.ui.holder.BaseViewHolder;
import com.core.sdk.utils.ImageUtil;
import com.core.sdk.utils.ScreenUtil;
import com.pelverix.R;
import com.pelverix.model.Book;
import com.pelverix.util.ImageLoaderUtil;

/**
 * 和{@link BookHotListStyle0Holder}相同，但是不显示作者
 * 
 */
public class BookHotListStyle3Holder extends BaseViewHolder<Book, Void> {

	private final String tag = BookHotListStyle3Holder.class.getSimpleName();

	/**
	 * The width is static and is computed only while it is zero, so the first holder's column
	 * count fixes the width for every later instance.
	 */
	private static int itemWidth = 0;

	ImageView coverView;
	TextView titleView, authorView;

	private int columnCount = 0;

	public BookHotListStyle3Holder(View itemView, Context context,
			int columnCount) {
		super(itemView, context);
		this.columnCount = columnCount;
	}

	@Override
	protected void onInitViews(View itemView) {
		coverView = find(R.id.item_book_list_iv);
		titleView = find(R.id.item_book_list_title);
		authorView = find(R.id.item_book_list_author);
		// bindTexts still sets the author text, but it is never shown because the view is taken
		// out of the layout here.
		authorView.setVisibility(View.GONE);
		if (itemWidth == 0) {
			DisplayMetrics metrics = ScreenUtil
					.getDisplayMetrics(getMyContext());
			int screenWidth = metrics.widthPixels;
			int paddingPix = ((ScreenUtil.dip2px(getMyContext(), 10) / 10) * 14)
					* 2;
			int splitWidth = Math
					.round((screenWidth * 70 / 720f));// 分隔宽度：按720px宽度下的70px等比换算
			// Example: width 1080px, 10dp = 30px (padding 3*14*2 = 84px), gap round(1080*70/720) =
			// 105px and 4 columns give (1080 - 84 - 3*105) / 4 = 170px, with height round(170*1.3)
			// = 221px.
			itemWidth = (screenWidth - paddingPix - (columnCount - 1)
					* splitWidth)
					/ columnCount;
		}
		int itemHeight = Math.round(itemWidth * 1.3f);
		ImageUtil.setLayoutParamsByPX(coverView, itemWidth, itemHeight);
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
		titleView.setText(data.getBookTitle());
		authorView.setText(data.getBookAuthor());
	}

	private void bindCover() {
		Book data = getItem().getData();
		// The default image is set first so that a recycled cell does not keep the previous book's
		// cover when the URL is blank.
		coverView.setImageResource(R.drawable.ic_book_default);
		if (data.getBookCoverURL() == null
				|| data.getBookCoverURL().trim().length() == 0)
			return;
		String url = null;
		try {
			url = data.getGenericBookCoverURL();
		} catch (Exception e) {
			e.printStackTrace();
		}
		ImageLoaderUtil.displayBookCover(url, data, coverView);
	}
}
