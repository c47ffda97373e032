/*
 * Helpers for book downloads: two turn a url into a file name, one from its last path segment and
 * one from its MD5, and saveBookKey writes a book key as text to the path PathUtil gives for that
 * book's url.
 */
package com.pelverix.util.old;

import com.core.sdk.core.LogUtil;
import com.core.sdk.utils.IOUtil;
import com.core.sdk.utils.MD5Util;
import com.core.sdk.utils.StringUtil;
import com.pelverix.util.PathUtil;

/** File names from urls, and the store of book keys. */
public class Utilities {

    private static final String TAG = "Utilities";

    /** The last path segment of url ("http://h/a/b.apk?x" gives "b.apk"); "" when it has none. */
    public static String getFileNameFromUrl(String url) {
        String name = StringUtil.getFileName(url);
        // A null from StringUtil.getFileName becomes "", so callers never get null.
        return name == null ? "" : name;
    }

    /** A file name made from url: its MD5. */
    public static String createFileName(String url) {
        return MD5Util.toMd5(url);
    }

    /** Saves the book's key, as the server sent it, beside the book of bookURL. */
    public static boolean saveBookKey(String bookKey, String bookURL) {
        try {
            return IOUtil.saveFileForText(PathUtil.getBookKeyPath(bookURL), bookKey);
        } catch (Exception e) {
            LogUtil.e(TAG, "saveBookKey failed", e);
            return false;
        }
    }
}
