/*
 * Keeps one static set of book ids, shared by all instances and guarded by locking on the set
 * itself. The static methods read and change the set, while runTask pages through the server's
 * favourites and replaces the whole set at the end.
 */
package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.base.SupperApplication;
import com.pelverix.http.BookService;
import com.pelverix.model.Book;
import com.pelverix.model.User;
import com.pelverix.util.ShareRefrenceUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The ids of the signed-in user's favourite books, kept for the screens' collect icons. Sign-in
 * fills it; this task reloads it from the server for a signed-in (not temporary) user.
 */
public class MyFavoritesBooksLoadTask extends BaseRoboAsyncTask {

    private static final int PAGE_SIZE = 10;

    private static final Set<String> favoriteBookIds = new HashSet<String>();

    @Inject
    BookService bookService;

    public MyFavoritesBooksLoadTask(Context context) {
        super(context);
    }

    public static void clearCache() {
        synchronized (favoriteBookIds) {
            favoriteBookIds.clear();
        }
    }

    public static void addFavoriteBookId(String bookId) {
        synchronized (favoriteBookIds) {
            favoriteBookIds.add(bookId);
        }
    }

    public static boolean isBookCollected(String bookId) {
        synchronized (favoriteBookIds) {
            return bookId != null && favoriteBookIds.contains(bookId);
        }
    }

    @Override
    public Object runTask() throws Exception {
        User user = ShareRefrenceUtil.getUser();
        // With no user or a temporary one, nothing is fetched and the set is left as it is.
        if (user == null || user.isTempUser()) {
            return null;
        }
        String token = SupperApplication.getLoginUserToken();
        Set<String> ids = new HashSet<String>();
        // Pages start at 1 and stop on null or on a page shorter than PAGE_SIZE: 23 favourites
        // come as 10, 10 and 3, ending after page 3. With exactly 20, page 3 must come back empty
        // or null to end the loop.
        for (int page = 1; ; page++) {
            List<Book> books = bookService.getFavoriteBooks(user.getUserID(), token, page);
            if (books == null) {
                break;
            }
            for (Book book : books) {
                ids.add(book.getBookID());
            }
            if (books.size() < PAGE_SIZE) {
                break;
            }
        }
        // The ids are gathered in a local set first, so readers never see a half-filled set, and a
        // failed page leaves the old set in place.
        synchronized (favoriteBookIds) {
            favoriteBookIds.clear();
            favoriteBookIds.addAll(ids);
        }
        return null;
    }

    @Override
    protected boolean shouldShowErrorDialog() {
        return false;
    }
}
