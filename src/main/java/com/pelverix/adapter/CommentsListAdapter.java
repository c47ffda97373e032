/*
 * Shows Comments items as rows, with one view type and CommentsHolder. The holder looks up its
 * four views once. Each bind then copies nickname, date, content and rating from the item; a
 * refresh repeats the full bind.
 */
package com.pelverix.adapter;

import android.content.Context;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import com.core.sdk.ui.adapter.MyBaseAdapter;
import com.core.sdk.ui.holder.BaseViewHolder;
import com.pelverix.R;
import com.pelverix.model.Comments;

// Rows of a book's comments: who, when, the stars and the text.
public class CommentsListAdapter extends MyBaseAdapter<Comments, Void> {

    public CommentsListAdapter(Context context) {
        super(context);
    }

    @Override
    protected void onInitViewType() {
        addViewType(Comments.class, R.layout.item_comments_list);
    }

    @Override
    protected BaseViewHolder<Comments, Void> onCreateViewHolder(View convertView, Context context) {
        return new CommentsHolder(convertView, context);
    }

    static class CommentsHolder extends BaseViewHolder<Comments, Void> {

        /**
         * Looked up once in onInitViews and reused for every comment the row view shows.
         */
        TextView nameTv, dateTv, contentTv;
        RatingBar ratingBar;

        CommentsHolder(View itemView, Context context) {
            super(itemView, context);
        }

        @Override
        protected void onInitViews(View itemView) {
            nameTv = find(R.id.item_comments_list_name);
            dateTv = find(R.id.item_comments_list_date);
            contentTv = find(R.id.item_comments_list_content);
            ratingBar = find(R.id.item_comments_list_rating_bar);
        }

        /**
         * Sets all four views from one Comments. The rating is divided by a float, so 7 gives 3.5
         * stars rather than integer division's 3.
         */
        @Override
        protected void onBindItem() {
            Comments comment = getItem().getData();
            nameTv.setText(comment.getNickName());
            dateTv.setText(comment.getDate());
            contentTv.setText(comment.getContent());
            // the rating is 0 to 10, two for each star
            ratingBar.setRating(comment.getRating() / 2f);
        }

        @Override
        protected void onRefreshView() {
            // A refresh repeats the full bind, rating included.
            onBindItem();
        }
    }
}
