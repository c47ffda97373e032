package com.pelverix.util;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.core.sdk.extra.task.ImageLoadTask;
import com.core.sdk.utils.StringUtil;
import com.pelverix.R;
import com.pelverix.model.Book;
import com.pelverix.model.BookReviewInfo;

import java.util.Map;
import java.util.WeakHashMap;

/** Shows book covers: the default cover at once, then the cover from the file cache or the network. */
public class ImageLoaderUtil {

    /** The url each view waits for, so a recycled list view only takes its latest cover. Used on the UI thread. */
    private static final Map<ImageView, String> pendingUrls = new WeakHashMap<ImageView, String>();

    /**
     * Loads url into iv off the UI thread and sets it on the UI thread. data is the Book or the
     * BookReviewInfo the cover belongs to: the cover is cached under its book id.
     */
    public static void displayBookCover(final String url, Object data, final ImageView iv) {
        iv.setImageResource(R.drawable.ic_book_default);
        pendingUrls.put(iv, url);
        if (StringUtil.isEmpty(url)) {
            return;
        }
        Book book;
        if (data instanceof BookReviewInfo) {
            book = new Book();
            book.setBookID(((BookReviewInfo) data).getBookID());
        } else {
            book = (Book) data;
        }
        String localPath = StringUtil.isEmpty(book.getBookID()) ? PathUtil.getCachedImagePath(url) : PathUtil.getBookCoverPath(book);
        load(url, localPath, iv);
    }

    /** Loads the image at url (a special's, a rank's or an advert's) into iv, cached under its url; iv is empty meanwhile. */
    public static void displayImage(String url, ImageView iv) {
        iv.setImageDrawable(null);
        pendingUrls.put(iv, url);
        if (StringUtil.isEmpty(url)) {
            return;
        }
        load(url, PathUtil.getCachedImagePath(url), iv);
    }

    private static void load(final String url, String localPath, final ImageView iv) {
        new ImageLoadTask(iv.getContext(), url, localPath) {
            @Override
            protected void onSuccess(Bitmap bitmap) throws Exception {
                if (bitmap != null && url.equals(pendingUrls.get(iv))) {
                    pendingUrls.remove(iv);
                    iv.setImageBitmap(bitmap);
                }
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                // the default cover stays
            }
        }.execute();
    }
}
