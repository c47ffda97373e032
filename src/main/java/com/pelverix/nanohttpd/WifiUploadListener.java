package com.pelverix.nanohttpd;

/** The shelf as the Wi-Fi upload page sees it. */
public interface WifiUploadListener {

    /** A book file arrived: filename as the browser named it, path where it was saved. Called on the UI thread. */
    void onFileUploaded(String filename, String path);

    /** The shelf's books as a JSON array of objects, or null for none. */
    String getBookListJson();

    /** Removes the book from the shelf. Called on the UI thread. */
    void deleteBook(String bookId);

    /** The file of the book, or null when it has none. */
    String getBookPath(String bookId);
}
