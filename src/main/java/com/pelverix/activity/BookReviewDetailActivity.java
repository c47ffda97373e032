/*
 * Everything shown comes from the BookReviewInfo serialized under "data"; only the cover image is
 * loaded from the network. A tap on the book block uses that review's book id and title to open
 * BookDetailsActivity, as the buttons in the review list do.
 */
package com.pelverix.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.core.sdk.core.ActionBarMenu;
import com.pelverix.R;
import com.pelverix.base.SupperActivity;
import com.pelverix.http.HttpService;
import com.pelverix.model.BookReviewInfo;
import com.pelverix.util.ImageLoaderUtil;

import roboguice.inject.InjectView;

/** One review in full with its book; the book opens its details. */
public class BookReviewDetailActivity extends SupperActivity implements View.OnClickListener {

    @InjectView(R.id.act_book_review_detail_user)
    TextView userView;
    @InjectView(R.id.act_book_review_detail_date)
    TextView dateView;
    @InjectView(R.id.act_book_review_detail_rating)
    RatingBar ratingBar;
    @InjectView(R.id.act_book_review_detail_content)
    TextView contentView;
    @InjectView(R.id.act_book_review_detail_book)
    View bookView;
    @InjectView(R.id.act_book_review_detail_cover)
    ImageView coverView;
    @InjectView(R.id.act_book_review_detail_title)
    TextView titleView;
    @InjectView(R.id.act_book_review_detail_author)
    TextView authorView;

    BookReviewInfo review;

    public static Intent newIntent(Context context, BookReviewInfo review) {
        Intent intent = new Intent(context, BookReviewDetailActivity.class);
        intent.putExtra("data", review);
        return intent;
    }

    @Override
    protected int getContentView() {
        return R.layout.act_book_review_detail;
    }

    @Override
    protected ActionBarMenu onActionBarCreate() {
        return new ActionBarMenu("书评详情");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once here and kept in the field, so that onClick uses the same review.
        review = (BookReviewInfo) getIntent().getSerializableExtra("data");
        // The user line shows the value of getBookCommentsByUserID.
        userView.setText(review.getBookCommentsByUserID());
        dateView.setText(review.getBookCommentsDate());
        // The rating is out of 10, the bar shows five stars.
        ratingBar.setRating(review.getBookRating() / 2f);
        contentView.setText(review.getBookComments());
        titleView.setText(review.getBookTitle());
        authorView.setText(review.getBookAuthor());
        // The cover path passes through HttpService.buildRandomHostUrl to get a full URL, and the
        // review itself is also handed to the image loader.
        ImageLoaderUtil.displayBookCover(HttpService.buildRandomHostUrl(review.getBookCoverURL()), review, coverView);
        bookView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == bookView) {
            startActivity(BookDetailsActivity.newIntentWithIdAndTitle(this, review.getBookID(), review.getBookTitle()));
        }
    }
}
