/*
 * Carries one book through listing, shelf storage and reading. Server fields arrive through Gson
 * by name, while group, download state, read times and origin are set on the device. Derived views
 * are computed on demand from the raw fields: the type from bookFormat, the intro from bookDesc,
 * the full cover address from bookCoverURL, the status text from writestatus and the imported-file
 * id from tmpImportFilePath. Every field is a primitive or a String, so the shallow clone shares
 * nothing that can be changed.
 */
package com.pelverix.model;

import com.core.sdk.ui.adapter.AdapterEntity;
import com.core.sdk.utils.MD5Util;
import com.pelverix.http.HttpService;

import java.io.Serializable;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * A book of the library or of the shelf. The server's fields come by name through Gson; the shelf
 * fields (group, download, read time, origin) are the device's own.
 */
public class Book implements AdapterEntity, Serializable, Cloneable {

    /**
     * A fixed value keeps serialised Books readable while the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    /** bookFrom of a book imported from a file on the device; 1 is a book downloaded from the library. */
    private static final int FROM_IMPORT = 2;

    /** Separates the intro from what the server appends to the description. */
    private static final String DESC_SEPARATOR = "||";

    /**
     * The constant names are the only accepted bookFormat values, so renaming a constant changes
     * which formats getBookType recognises.
     */
    public enum BookType {
        TXT, EPUB, PDF, PDFV2, ONLINE
    }

    private String bookID;

    private String bookTitle;

    private String bookAuthor;

    private String bookDesc;

    private String bookCoverURL;

    private String bookURL;

    /** The name of a BookType, in any letter case. */
    private String bookFormat;

    /** File size in bytes. */
    private long bookSize;

    /** Price in yuan; the price in gold is bookScore * 100. */
    private float bookScore;

    /** Out of 10. */
    private float bookAverageRating;

    private int bookWords;

    private String bookPartner;

    private String bookUploadedUserName;

    /** The book's key, encrypted. */
    private String bookKey2;

    /** Of online books: 101 and 102 are still being written, any other value is finished. */
    private int writestatus;

    private boolean vip;

    /** 0 buys at the full price, 1 offers the discounted batch purchase. */
    private int purchaseFlag;

    /** In a time-limited free promotion until endDate. */
    private boolean free;

    /** In a time-limited discount until endDate, at discountGoldNum gold a chapter. */
    private boolean discount;

    /**
     * Gives the per-chapter gold price; it only has meaning while discount is true.
     */
    private int discountGoldNum;

    /** End of the promotion, "yyyy/MM/dd HH:mm:ss". */
    private String endDate;

    /**
     * Id of the BookGroup that holds this book on the shelf.
     */
    private int groupId;

    private int lastUpdateChapterOrder;

    private int downloadStatus;

    private long downloadTime;

    private long lastReadTime;

    /**
     * isImportedBook compares this with FROM_IMPORT, so any other value counts as a library book,
     * including the default 0 of a Book parsed from the server.
     */
    private int bookFrom;

    /** Where an imported book's file was found. */
    private String tmpImportFilePath;

    public String getBookID() {
        return bookID;
    }

    public void setBookID(String bookID) {
        this.bookID = bookID;
    }

    public String getBookTitle() {
        return bookTitle;
    }

    public void setBookTitle(String bookTitle) {
        this.bookTitle = bookTitle;
    }

    public String getBookAuthor() {
        return bookAuthor;
    }

    public void setBookAuthor(String bookAuthor) {
        this.bookAuthor = bookAuthor;
    }

    public String getBookDesc() {
        return bookDesc;
    }

    public void setBookDesc(String bookDesc) {
        this.bookDesc = bookDesc;
    }

    /** The description split at DESC_SEPARATOR, trimmed; the first part is the intro. Null without one. */
    public String[] splitBookDesc() {
        // A null description gives null rather than an empty array, so callers must check before
        // indexing.
        if (bookDesc == null) {
            return null;
        }
        // Pattern.quote is needed because "|" is regex alternation; unquoted, "||" matches the
        // empty string and splits between characters. For example, "Intro || more" gives ["Intro",
        // "more"], and split drops trailing empty parts, so "Intro||" gives ["Intro"].
        String[] parts = bookDesc.split(Pattern.quote(DESC_SEPARATOR));
        for (int i = 0; i < parts.length; i++) {
            parts[i] = parts[i].trim();
        }
        return parts;
    }

    public String getBookCoverURL() {
        return bookCoverURL;
    }

    /** The cover's address on one of the server's hosts. */
    public String getGenericBookCoverURL() {
        // Passes the raw cover through buildRandomHostUrl, so a relative path gains the server
        // base and an empty or absolute one comes back unchanged.
        return HttpService.buildRandomHostUrl(bookCoverURL);
    }

    public String getBookURL() {
        return bookURL;
    }

    public String getBookFormat() {
        return bookFormat;
    }

    public void setBookFormat(String bookFormat) {
        this.bookFormat = bookFormat;
    }

    /** The type named by bookFormat; null when it names none. */
    public BookType getBookType() {
        if (bookFormat == null) {
            return null;
        }
        try {
            // Trimming plus Locale.ENGLISH upper-casing maps " epub" and "Epub" to EPUB. The fixed
            // locale keeps "online" from becoming "ONLİNE" under a Turkish default locale.
            return BookType.valueOf(bookFormat.trim().toUpperCase(Locale.ENGLISH));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public long getBookSize() {
        return bookSize;
    }

    public void setBookSize(long bookSize) {
        this.bookSize = bookSize;
    }

    public float getBookScore() {
        return bookScore;
    }

    public float getBookAverageRating() {
        return bookAverageRating;
    }

    public int getBookWords() {
        return bookWords;
    }

    public String getBookPartner() {
        return bookPartner;
    }

    public String getBookUploadedUserName() {
        return bookUploadedUserName;
    }

    public String getBookKey2() {
        return bookKey2;
    }

    public void setBookKey2(String bookKey2) {
        this.bookKey2 = bookKey2;
    }

    public int getWritestatus() {
        return writestatus;
    }

    public String getWriteStatusText() {
        // Values 101 and 102 give "连载中"; any other value, including the default 0, gives "已完结".
        return (writestatus == 101 || writestatus == 102) ? "连载中" : "已完结";
    }

    public boolean isVip() {
        return vip;
    }

    public int getPurchaseFlag() {
        return purchaseFlag;
    }

    public boolean hasFree() {
        // Returns the server's flag only; endDate is not compared with the current time here.
        return free;
    }

    public boolean hasDiscount() {
        return discount;
    }

    public int getDiscountGoldNum() {
        return discountGoldNum;
    }

    public String getEndDate() {
        return endDate;
    }

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public int getLastUpdateChapterOrder() {
        return lastUpdateChapterOrder;
    }

    public void setLastUpdateChapterOrder(int lastUpdateChapterOrder) {
        this.lastUpdateChapterOrder = lastUpdateChapterOrder;
    }

    public void setDownloadStatus(int downloadStatus) {
        this.downloadStatus = downloadStatus;
    }

    public long getDownloadTime() {
        return downloadTime;
    }

    public long getLastReadTime() {
        return lastReadTime;
    }

    public void setDownloadTime(long downloadTime) {
        this.downloadTime = downloadTime;
    }

    public void setLastReadTime(long lastReadTime) {
        this.lastReadTime = lastReadTime;
    }

    public void setBookFrom(int bookFrom) {
        this.bookFrom = bookFrom;
    }

    public boolean isImportedBook() {
        return bookFrom == FROM_IMPORT;
    }

    /** A book of the library (downloaded, to download or read online), not one imported from a file. */
    public boolean isDownloadBook() {
        // This is the exact complement of isImportedBook, so every book is one or the other.
        return !isImportedBook();
    }

    public String getTmpImportFilePath() {
        return tmpImportFilePath;
    }

    public void setTmpImportFilePath(String tmpImportFilePath) {
        this.tmpImportFilePath = tmpImportFilePath;
    }

    /** The id a book imported from tmpImportFilePath gets: the path's MD5. Null without a path. */
    public String getMd5BookId() {
        // The id depends only on the path string: the same path always gives the same id, and the
        // same file found at another path gives a different one.
        if (tmpImportFilePath == null) {
            return null;
        }
        return MD5Util.toMd5(tmpImportFilePath);
    }

    @Override
    public Book clone() {
        try {
            // super.clone copies each field; Book implements Cloneable, so
            // CloneNotSupportedException cannot occur, and the AssertionError marks that case as
            // impossible.
            return (Book) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
