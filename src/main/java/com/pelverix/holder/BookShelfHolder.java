/*
 * Binds one shelf grid tile, whose data may be a Book, a BookGroup, an AdvertLocationItem or the
 * add tile, a Book whose id is "DEFAULT". onInitViews sizes the cover once from the grid's item
 * width; onBindItem picks the cover picture and then calls bindTexts, while onRefreshView calls
 * only bindTexts, so a refresh changes texts, progress, update mark and tick but never the
 * picture. Because views are reused across tiles, bindTexts sets every view on every call,
 * including empty and hidden states. The tick box depends on the tile's BookShelfStatus and on the
 * tile kind together.
 */
package com.pelverix.holder;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.core.sdk.ui.adapter.AdapterEntity;
import com.core.sdk.ui.holder.BaseViewHolder;
import com.core.sdk.utils.ImageUtil;
import com.core.sdk.utils.StringUtil;
import com.pelverix.R;
import com.pelverix.core.ReadRecord;
import com.pelverix.fragment.BookShelfFragment;
import com.pelverix.model.AdvertLocationItem;
import com.pelverix.model.Book;
import com.pelverix.model.BookGroup;
import com.pelverix.task.ReadRecordAllListLoadTask;
import com.pelverix.util.ImageLoaderUtil;

import java.util.Locale;

/**
 * One tile of the shelf grid: a book (cover, title, read progress, update mark), a group (folder),
 * the advert or the "add" tile. In edit mode editable books and groups show their tick.
 */
public class BookShelfHolder extends BaseViewHolder<AdapterEntity, BookShelfStatus> {

    /** The id of the shelf's "add book" tile (BookShelfFragment.DEFAULT_BOOK_ID). */
    private static final String ADD_TILE_ID = "DEFAULT";

    /**
     * Width in pixels of a grid cell; zero or less leaves the layout's own sizes untouched.
     */
    private final int itemWidth;

    ImageView coverView;
    TextView coverText, titleView, progressView, updateView;
    CheckBox checkBox;

    public BookShelfHolder(View itemView, Context context, int itemWidth) {
        super(itemView, context);
        this.itemWidth = itemWidth;
    }

    @Override
    protected void onInitViews(View itemView) {
        coverView = find(R.id.item_book_shelf_iv_cover);
        coverText = find(R.id.item_book_shelf_tv_cover);
        titleView = find(R.id.item_book_shelf_tv_title);
        progressView = find(R.id.item_book_shelf_tv_progress);
        updateView = find(R.id.item_book_shelf_tv_update);
        checkBox = find(R.id.item_book_shelf_cb_check);
        // Example: itemWidth 200 gives round(260.0) = 260 px; itemWidth 155 gives 201.5, which
        // Math.round makes 202.
        if (itemWidth > 0) {
            // covers are 1.3 times as tall as wide
            int height = Math.round(itemWidth * 1.3f);
            ImageUtil.setLayoutParamsByPX(coverView, itemWidth, height);
            // The cover text gets the same size as the picture so it lies exactly over it.
            ImageUtil.setLayoutParamsByPX(coverText, itemWidth, height);
        }
    }

    @Override
    protected void onBindItem() {
        AdapterEntity data = getItem().getData();
        // The add tile is itself a Book, so the instanceof test alone cannot tell it from a real
        // book; the id check keeps it out of the cover loader.
        if (data instanceof Book && !ADD_TILE_ID.equals(((Book) data).getBookID())) {
            Book book = (Book) data;
            // A book with an empty cover URL passes null, so no picture is loaded and bindTexts
            // lays the title over the default cover instead.
            String url = StringUtil.isEmpty(book.getBookCoverURL()) ? null : book.getGenericBookCoverURL();
            ImageLoaderUtil.displayBookCover(url, book, coverView);
        } else {
            // clears a cover still loading for the book this view showed before
            ImageLoaderUtil.displayBookCover(null, null, coverView);
            // Any non-Book data that is neither a group nor an advert, as well as the add tile,
            // gets the add picture.
            if (data instanceof BookGroup) {
                coverView.setImageResource(R.drawable.book_shelf_group);
            } else if (data instanceof AdvertLocationItem) {
                coverView.setImageResource(R.drawable.book_shelf_advert);
            } else {
                coverView.setImageResource(R.drawable.book_shelf_add);
            }
        }
        // Texts are bound after the picture in both branches, so the cover text sits on whichever
        // picture was chosen.
        bindTexts();
    }

    @Override
    protected void onRefreshView() {
        bindTexts();
    }

    /**
     * Each kind fills cover, title, progress and updatable; the defaults (null, null, false) are
     * what group, advert and add tiles end up showing.
     */
    private void bindTexts() {
        AdapterEntity data = getItem().getData();
        BookShelfStatus state = getItem().getState();
        String cover = null;
        String title;
        String progress = null;
        boolean updatable = false;
        // only books and groups can be ticked; the advert and the add tile never show a tick
        boolean tickable = !(data instanceof AdvertLocationItem);
        if (data instanceof BookGroup) {
            title = ((BookGroup) data).getGroupName();
            // A group shows its name both as the title and over the cover, so its cover text is
            // always visible.
            cover = title;
        } else if (data instanceof AdvertLocationItem) {
            title = ((AdvertLocationItem) data).getTitle();
            cover = title;
        } else {
            Book book = (Book) data;
            if (ADD_TILE_ID.equals(book.getBookID())) {
                title = "添加书籍";
                cover = "+";
                // The add tile is a Book, so it must switch off the tick explicitly; the advert is
                // already excluded above.
                tickable = false;
            } else {
                title = book.getBookTitle();
                // books without a cover picture show their title on the default cover
                if (StringUtil.isEmpty(book.getBookCoverURL())) {
                    cover = title;
                }
                // The record comes from ReadRecordAllListLoadTask by book id; no record shows
                // "未读". Example: readPercent 42.36 gives "已读42.4%", with "%%" producing the
                // literal percent sign and Locale.CHINA fixing "." as the decimal separator
                // whatever the device locale.
                ReadRecord record = ReadRecordAllListLoadTask.getRecord(book.getBookID());
                progress = record == null ? "未读" : String.format(Locale.CHINA, "已读%.1f%%", record.getReadPercent());
                // Only real books can carry the update mark; every other tile keeps updatable
                // false.
                updatable = BookShelfFragment.isUpdatable(book);
            }
        }
        coverText.setText(cover);
        // A null cover text hides the view entirely, so the picture underneath shows uncovered.
        coverText.setVisibility(cover == null ? View.GONE : View.VISIBLE);
        titleView.setText(title);
        progressView.setText(progress);
        // INVISIBLE keeps the progress line's space, so tiles without progress keep the same
        // height as book tiles.
        progressView.setVisibility(progress == null ? View.INVISIBLE : View.VISIBLE);
        updateView.setVisibility(updatable ? View.VISIBLE : View.GONE);
        // Example: a group with state (true, false) shows an empty box; an advert or the add tile
        // never shows one; a null state hides the box on every tile.
        boolean editable = tickable && state != null && state.isEditable();
        checkBox.setVisibility(editable ? View.VISIBLE : View.GONE);
        // The editable guard both resets a hidden box to unticked and makes state non-null before
        // isChecked is called.
        checkBox.setChecked(editable && state.isChecked());
    }
}
