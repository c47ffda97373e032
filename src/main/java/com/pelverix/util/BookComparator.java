package com.pelverix.util;

import com.pelverix.model.Book;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

/**
 * Shelf order by the sort type of BookShelfFragment: 1 title, 2 author (both in Chinese
 * collation, blanks last), 3 download time, 4 read time (both newest first). Other types keep the
 * order.
 */
public class BookComparator implements Comparator<Book> {

    public static final int SORT_TITLE = 1;
    public static final int SORT_AUTHOR = 2;
    public static final int SORT_DOWNLOAD_TIME = 3;
    public static final int SORT_READ_TIME = 4;

    private final int sortType;

    private final Collator collator = Collator.getInstance(Locale.CHINA);

    public BookComparator(int sortType) {
        this.sortType = sortType;
    }

    @Override
    public int compare(Book a, Book b) {
        switch (sortType) {
            case SORT_TITLE:
                return compareText(a.getBookTitle(), b.getBookTitle());
            case SORT_AUTHOR:
                return compareText(a.getBookAuthor(), b.getBookAuthor());
            case SORT_DOWNLOAD_TIME:
                return compareNewestFirst(a.getDownloadTime(), b.getDownloadTime());
            case SORT_READ_TIME:
                return compareNewestFirst(a.getLastReadTime(), b.getLastReadTime());
            default:
                return 0;
        }
    }

    private int compareText(String a, String b) {
        boolean blankA = a == null || a.trim().length() == 0;
        boolean blankB = b == null || b.trim().length() == 0;
        if (blankA || blankB) {
            return blankA == blankB ? 0 : (blankA ? 1 : -1);
        }
        return collator.compare(a.trim(), b.trim());
    }

    private static int compareNewestFirst(long a, long b) {
        return a == b ? 0 : (a > b ? -1 : 1);
    }
}
