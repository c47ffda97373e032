package com.pelverix.util;

import android.content.Context;
import android.os.Environment;

import com.core.sdk.utils.MD5Util;
import com.core.sdk.utils.StringUtil;
import com.pelverix.base.SupperApplication;
import com.pelverix.model.AdvertLocationItem;
import com.pelverix.model.Book;

import java.io.File;

/**
 * The app's folders. Everything lives under the app root: the storage folder chosen in
 * ChoiceDevInfoActivity (ShareRefrenceUtil.getAppRootDir()), else ROOT_PATH. Folder paths end with "/".
 */
public class PathUtil {

    /** The build's channel kind: the shuxiang channel, or any other market. */
    public enum AppType {
        shuxiang, market_other
    }

    private static final String SHUXIANG_CHANNEL = "shuxiang";

    /** The default app root: the app's folder on the primary external storage, or internal storage without one. */
    public static final String ROOT_PATH = defaultRootPath();

    private static String defaultRootPath() {
        Context context = SupperApplication.getAppContext();
        File dir = context.getExternalFilesDir(null);
        if (dir == null || !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(dir))) {
            dir = context.getFilesDir();
        }
        return dir.getAbsolutePath();
    }

    public static AppType getAppType() {
        return SHUXIANG_CHANNEL.equalsIgnoreCase(SupperApplication.getChannelName()) ? AppType.shuxiang : AppType.market_other;
    }

    private static String getAppDir() {
        String root = ShareRefrenceUtil.getAppRootDir();
        if (StringUtil.isEmpty(root)) {
            root = ROOT_PATH;
        }
        return root.endsWith("/") ? root : root + "/";
    }

    /** Small files of the app's own: flags, bought-book lists, the device id. */
    public static String getAppDataDir() {
        return getAppDir() + "data/";
    }

    private static String getCacheDir() {
        return getAppDir() + "cache/";
    }

    private static String getImageCacheDir() {
        return getCacheDir() + "images/";
    }

    /** Where downloaded books are saved, under the file name of their url. */
    public static String getBookDir() {
        return getAppDir() + "books/";
    }

    /** Where book files uploaded over Wi-Fi wait to be imported. */
    public static String getImportDir() {
        return getAppDir() + "import/";
    }

    /** The copies of the device id, in the order they are read back. */
    public static String[] getDeviceIdFilePaths() {
        return new String[]{
                getAppDataDir() + "device_id.dat",
                SupperApplication.getAppContext().getFilesDir().getAbsolutePath() + "/device_id.dat"
        };
    }

    public static String getSplashConfigPath() {
        return getCacheDir() + "splash_config.json";
    }

    /** The cache file of an image downloaded from url. */
    public static String getCachedImagePath(String url) {
        return getImageCacheDir() + MD5Util.toMd5(url);
    }

    public static String getAdvertImagePath(AdvertLocationItem item) {
        return getCachedImagePath(item.getCoverUrl());
    }

    public static String getBookCoverPath(Book book) {
        return getAppDir() + "covers/" + MD5Util.toMd5(book.getBookID()) + ".jpg";
    }

    /**
     * The book's file: the chapter list of an online book, the downloaded file of a library book,
     * the file it was imported from for an imported book.
     */
    public static String getBookFilePath(Book book) {
        if (book.getBookType() == Book.BookType.ONLINE) {
            return getChapterListCachePath(book.getBookID());
        }
        if (StringUtil.isNotEmpty(book.getBookURL())) {
            return getBookDir() + StringUtil.getFileName(book.getBookURL());
        }
        return book.getTmpImportFilePath();
    }

    /** The snapshot of the book's details written when its download starts. */
    public static String getBookJsonPath(String bookURL) {
        return getBookDir() + StringUtil.getFileName(bookURL) + ".json";
    }

    /** The book's key as the server sent it. */
    public static String getBookKeyPath(String bookURL) {
        return getBookDir() + StringUtil.getFileName(bookURL) + ".key";
    }

    /** The folder an EPUB or PDF download is unpacked into. */
    public static String getBookUnzipPath(Book book) {
        return getBookDir() + "unzip/" + StringUtil.getFileName(book.getBookURL()) + "/";
    }

    public static String getBoughtBooksFilePath(String userId) {
        return getAppDataDir() + "bought_books_" + MD5Util.toMd5(userId) + ".json";
    }

    /** The folder of an online book: its chapter list, chapter texts and bought chapter ids. */
    public static String getOnlineBookDir(String bookId) {
        return getAppDir() + "online/" + MD5Util.toMd5(bookId) + "/";
    }

    public static String getChapterListCachePath(String bookId) {
        return getOnlineBookDir(bookId) + "chapters.json";
    }

    /** The text of one chapter of an online book, free or bought. */
    public static String getChapterContentPath(String bookId, String chapterId) {
        return getOnlineBookDir(bookId) + MD5Util.toMd5(chapterId) + ".txt";
    }

    public static String getBoughtChapterIdsPath(String bookId) {
        return getOnlineBookDir(bookId) + "bought_chapters.json";
    }

    /** True once the online book's chapter list is on the device, i.e. it was added to the shelf. */
    public static boolean isBookDownloaded(String bookId) {
        File file = new File(getChapterListCachePath(bookId));
        return file.exists() && file.length() > 10;
    }
}
