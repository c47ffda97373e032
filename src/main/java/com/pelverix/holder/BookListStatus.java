package com.pelverix.holder;

// The view state of a book row of a list; the rows keep none yet.
public class BookListStatus {
}
