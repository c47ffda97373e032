/*
 * Binds a BookReviewInfo to a review row with the reviewer, date, a halved rating, the comment
 * text, and the reviewed book's title, author and cover. It also shows a collect label and an
 * action label, whose text depends on whether the book is imported or being downloaded. Clicks on
 * the detail, collect and action views record a click type on the model, then pass the event on
 * through notifyStateChanged with the row position. A refresh rebinds only the text and labels;
 * the cover is reloaded only on a full bind.
 */
package com.pelverix.holder;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.core.sdk.task.TaskService;
import com.core.sdk.ui.holder.BaseViewHolder;
import com.pelverix.R;
import com.pelverix.http.HttpService;
import com.pelverix.model.BookReviewInfo;
import com.pelverix.task.MyFavoritesBooksLoadTask;
import com.pelverix.util.ImageLoaderUtil;

public class BookReviewListHolder extends BaseViewHolder<BookReviewInfo, BookReviewStatus> implements View.OnClickListener {
    private ImageView coverView;
    private TextView userNameView;
    private TextView dateView;
    private TextView contentView;
    private TextView bookTitleView;
    private TextView bookAuthorView;
    private TextView collectView;
    private TextView typeView;
    private RatingBar ratingBar;
    private View detailView;

    /**
     * The context is kept separately for the resource lookups in setLeftDrawable.
     */
    private Context context;

    public BookReviewListHolder(View itemView, Context context) {
        super(itemView, context);
        this.context = context;
    }

    @Override
    protected void onResetViews() {

    }

    @Override
    protected void onBindItem() {
        bindContent();
        bindCover();
    }

    @Override
    protected void onInitViews(View itemView) {
        userNameView = find(R.id.item_book_review_list_user_name);
        ratingBar = find(R.id.item_book_review_list_rating);
        dateView = find(R.id.item_book_review_list_date);
        contentView = find(R.id.item_book_review_list_content);
        coverView = find(R.id.item_book_review_book);
        bookTitleView = find(R.id.item_book_review_list_book_title);
        bookAuthorView = find(R.id.item_book_review_book_author);
        collectView = find(R.id.item_book_review_collect);
        // Only these three views get this holder as their listener, so onClick always receives one
        // of them.
        collectView.setOnClickListener(this);
        typeView = find(R.id.item_book_review_type);
        typeView.setOnClickListener(this);
        detailView = find(R.id.item_book_review_list_detail);
        detailView.setOnClickListener(this);
    }

    void bindContent() {
        BookReviewInfo model = getItem().getData();
        userNameView.setText(model.getBookCommentsByUserID());
        String date = model.getBookCommentsDate();
        // Keeps only the text before the first space; a date with no time is shown whole.
        int space = date.indexOf(" ");
        dateView.setText(space < 0 ? date : date.substring(0, space));
        // The stored rating is halved for the bar, so a value of 7 shows as 3.5.
        float rating = model.getBookRating() / 2f;
        ratingBar.setRating(rating);
        contentView.setText(model.getBookComments());

        bookTitleView.setText(model.getBookTitle());
        bookAuthorView.setText(model.getBookAuthor());
        // The collected state comes from MyFavoritesBooksLoadTask, not from the model, so the
        // label follows that task's data at each bind.
        if (MyFavoritesBooksLoadTask.isBookCollected(model.getBookID())) {
            setLeftDrawable(R.drawable.ic_book_collect_selected, collectView);
            collectView.setText("已收藏");
        } else {
            setLeftDrawable(R.drawable.ic_book_collect, collectView);
            collectView.setText("未收藏");
        }
        // The item's state must be set: it says whether the book is on the device.
        boolean imported = getItem().getState().isImported();
        if (imported) {
            typeView.setText("打开");
        } else {
            // A book that is not imported reads 免费, and this is replaced by 下载中... while a poll
            // task is registered under its book id.
            typeView.setText("免费");
            if (TaskService.isExistsFromPollTaskMap(model.getBookID())) {
                typeView.setText("下载中...");
            }
        }
    }

    private void setLeftDrawable(int drawableId, TextView textView) {
        Drawable drawable = context.getResources().getDrawable(drawableId);
        if (drawable != null) {
            // setCompoundDrawables draws with the bounds already set on the drawable, so they are
            // set to its minimum size first; without bounds the icon would not appear.
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            textView.setCompoundDrawables(drawable, null, null, null);
        }
    }

    private void bindCover() {
        BookReviewInfo model = getItem().getData();
        // An empty URL shows the default cover, in place of the one this row showed before.
        if (model.getBookCoverURL() == null
                || model.getBookCoverURL().trim().length() == 0) {
            ImageLoaderUtil.displayBookCover(null, model, coverView);
            return;
        }
        // A non-empty cover path is turned into a full URL through HttpService before loading.
        String url = HttpService.buildRandomHostUrl(model.getBookCoverURL());
        ImageLoaderUtil.displayBookCover(url, model, coverView);
    }

    @Override
    public void onClick(View v) {
        BookReviewInfo model = getItem().getData();
        // Click types are 1 for detail, 2 for collect and 3 for the action label; the value stays
        // on the model for whoever handles the notification.
        if (v == detailView) {
            model.setClickType(1);
        } else if (v == collectView) {
            model.setClickType(2);
        } else if (v == typeView) {
            model.setClickType(3);
        }
        // A tap on the action label is not reported when the model's write status is 0 and a poll
        // task already exists for the book; every other click is passed on.
        if (!(model.getWriteStatus() == 0
                && TaskService.isExistsFromPollTaskMap(model.getBookID())
                && model.getClickType() == 3)) {
            getItem().notifyStateChanged(v, posIndex);
        }
    }

    @Override
    protected void onRecycleItem() {

    }

    @Override
    protected void onDestroy() {

    }

    @Override
    protected void onRefreshView() {
        // A refresh skips bindCover, so the cover loaded at the last full bind stays in place.
        bindContent();
    }
}
